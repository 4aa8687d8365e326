/*
 * Stand-in for the reader's USB side under Robolectric, whose UsbManager is the host: the reader's
 * UsbDevice, and a shadow of UsbDeviceConnection that hands control transfers to ReaderStandIn.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

    private byte[] reply = new byte[0];
    private int sent;

    /** OUT (33, 9) takes a request frame; each IN (161, 1) gives the next 64 bytes of its reply. */
    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        if (requestType == 33 && request == 9) {
            reply = ReaderStandIn.answer(Arrays.copyOf(buffer, length));
            sent = 0;
            return length;
        }
        // value, index and timeout are never read, so every transfer here returns at once. On a
        // device, UsbDeviceConnection.controlTransfer can block for up to timeout milliseconds.
        if (requestType != 161 || request != 1 || sent >= reply.length) {
            return -1;
        }
        Arrays.fill(buffer, 0, length, (byte) 0);
        System.arraycopy(reply, sent, buffer, 0, Math.min(length, reply.length - sent));
        sent += length;
        return length;
    }

    /** The reader as the USB host lists it: vendor 9595, product 12305, one interface of class 3. */
    public static UsbDevice readerDevice() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 3, 0, 0);
        usbInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 9595, 12305, 0, 0, 0, "alrilor", "T10",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false,
                false).build(new IUsbSerialReader.Default());
    }
}
