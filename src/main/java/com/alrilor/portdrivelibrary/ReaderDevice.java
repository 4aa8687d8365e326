/*
 * Drives one reader device over either USB or a serial port, choosing the transport from the mode
 * string that connect sets. For USB, requestPermission must run first, because it sets the
 * UsbManager and finds the device that connect opens. Each command goes through writeCommand,
 * which validates it, frames it and sends it on the open transport. sendAndReceive then reads the
 * reply from that same transport and returns it as a JSON string, or "" on any failure.
 */
package com.alrilor.portdrivelibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.alrilor.portdrivelibrary.utils.Quantity;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;

public final class ReaderDevice {

    private String mode = "";
    private UsbManager usbManager;

    private UsbDevice usbDevice;

    private UsbChannel usbChannel;
    private SerialSession serial;

    /**
     * Returns the first attached device whose vendor and product ids match the values in Quantity,
     * or null when none is attached.
     */
    private UsbDevice findDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();

        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();

            if (device.getVendorId() == Quantity.vendorId && device.getProductId() == Quantity.productId) {
                return device;
            }
        }

        return null;
    }

    public final void requestPermission(Context context) {
        if (usbManager != null) {
            usbManager = null;
        }
        if (usbDevice != null) {
            usbDevice = null;
        }

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The permission result arrives later as a broadcast of this action; this method does not
        // wait for it.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(Quantity.ACTION_USB_PERMISSION), 0);

        usbDevice = findDevice();

        Log.i("getPermission", usbDevice + " " + intent);
        if (usbDevice != null && intent != null) {
        	Log.i("getPermission", "getPermission1");
            // Permission is requested only when a matching device and an intent exist and the
            // permission is not already held.
            if (!usbManager.hasPermission(usbDevice)) {
            	Log.i("getPermission", "getPermission2");
                usbManager.requestPermission(usbDevice, intent);
            }
        }

    }

    public final void connect(String devicePath, int baudrate) throws InvalidParameterException, SecurityException, IOException {
        // mode selects the transport for all later calls. Only the exact string "USB" selects USB;
        // any other value is a serial device path. The last connect's transport is closed first, so
        // switching between USB and serial does not leave the old one open.
        disconnect();
        // This is assigned only after disconnect(), which reads the old mode to decide which
        // transport to close.
        mode = devicePath;

        if (devicePath.equals("USB")) {
            // Uses the manager and device that requestPermission found; both are null if
            // requestPermission was never called.
            usbChannel = new UsbChannel(usbManager);
            usbChannel.open(usbDevice);

            // Connect sends 0F10 with a 5 s timeout and reads its reply, over USB and serial alike.
            sendAndReceive(Quantity.versions, "", 5);

        } else { 
            serial = new SerialSession();
            serial.open(devicePath, baudrate);
            sendAndReceive(Quantity.versions, "", 5);
        }
    }

    public final void disconnect() throws IOException {
        if (mode.equals("USB")) {
            if (usbChannel != null) {
                usbChannel.close();
                usbChannel = null;
            }
        } else {
            if (serial != null) {
                serial.close();
                serial = null;
            }
        }
    }

    /**
     * Returns -1 when the command is not exactly 4 chars, when data is null, or when the frame
     * builder returns "". Returns 0 when no channel for the current mode is open, and otherwise
     * returns the transport's status.
     */
    private int writeCommand(String command, String data, int timeout) throws IOException {
        if (command == null) {
            return -1;
        } else if (command.equals("")) {
            return -1;
        } else if (command.length() != 4) {
            return -1;
        }

        if (data == null) {
            return -1;
        }

        // Odd-length data is left-padded to whole bytes, so "ABC" becomes "0ABC".
        if (!data.equals("") && data.length() % 2 != 0) {
            data = "0" + data;
        }

        int status = 0;

        String frame = Quantity.buildFrame(command, data);
        if (frame.equals("")) {
            return -1;
        }

        if (mode.equals("USB")) {
            if (usbChannel != null) {
                status = usbChannel.sendControl(frame, timeout);
            }
        } else {
            if (serial != null) {
                status = serial.write(frame);
            }
        }

        // Sequence number wraps after 255
        if (status > 0) {
        	// Quantity.bseq is static, so every ReaderDevice advances one shared counter, and it
        	// advances only after a send reports success.
        	if (Quantity.bseq == 255) {
	            Quantity.bseq = 0;
	        } else {
	            ++Quantity.bseq;
	        }
        }

        return status;
    }
    
    public final String sendCommand(String command, int timeoutSec) throws IOException {
        return sendAndReceive(command, "", 5);
    }

    /**
     * The timeout is in seconds. Returns "" when the write fails or no channel is open, and a null
     * reply from the channel is also turned into "".
     */
    public final String sendAndReceive(String command, String data, int timeout) throws IOException {
        int status = writeCommand(command, data, timeout);
        if (status > 0) {
        	String response = "";
        	if (mode.equals("USB")) {
        		if (usbChannel != null) {
	        		response = usbChannel.receiveResponse(command, timeout);
	        	}
	        } else {
	        	if (serial != null) {
	        		response = serial.waitResponse(timeout);
	        	}
	        }
        	if (response == null) {
        		response = "";
        	}
            return response;
        }
        
        return "";
    }
    
}
