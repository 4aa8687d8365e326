/*
 * Opens a USB connection to the reader, claims one of its interfaces, and holds both until they
 * are closed or replaced. open checks the device and picks an interface, then openAndClaim
 * releases any earlier claim before making the new one. close passes nulls to openAndClaim so that
 * it only tears down.
 */
package com.alrilor.portdrivelibrary.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class UsbConnection {

    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;

    public final UsbDeviceConnection getConnection() {
        return this.connection;
    }

    public UsbConnection(UsbManager usbManager) {
        this.usbManager = usbManager;
    }


    /*
     * 打开指定的USB设备并且获得权限时返回true
     */
    public final boolean open(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        if (!this.usbManager.hasPermission(usbDevice)) {
            return false;
        }
        UsbInterface usbInterface = null;
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface candidate = usbDevice.getInterface(i);
            // The test checks the device's vendor and product IDs rather than the candidate, so
            // for a matching device the loop ends holding the last interface, and for any other
            // device it holds none.
            if (usbDevice.getVendorId() == Quantity.vendorId &&
                    usbDevice.getProductId() == Quantity.productId) {
                usbInterface = candidate;
            }
        }
        if (usbInterface != null) {
            return openAndClaim(usbDevice, usbInterface);
        }
        return false;
    }


    public final void close() {
        openAndClaim(null, null);
    }

    private boolean openAndClaim(UsbDevice usbDevice, UsbInterface usbInterface) {
        UsbDeviceConnection usbDeviceConnection = null;
        // The old interface is released and its connection closed first, so the earlier state is
        // gone even if the new open then fails.
        if (this.connection != null) {
            if (this.usbInterface != null) {
                this.connection.releaseInterface(this.usbInterface);
                this.usbInterface = null;
            }
            this.connection.close();
            this.connection = null;
        }
        if (!(usbDevice == null || usbInterface == null)) {

            usbDeviceConnection = this.usbManager.openDevice(usbDevice);
            if (usbDeviceConnection != null) {
                // With force set to true the claim may detach a kernel driver bound to the
                // interface. If the claim is refused, the new connection is closed and false is
                // returned, so no connection is held.
                if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                    this.connection = usbDeviceConnection;
                    this.usbInterface = usbInterface;

                    return true;
                }
                usbDeviceConnection.close();
            }
        }
        return false;
    }
}
