/*
 * Walks one session over each link, printing every result and failing on none. The serial part
 * opens the path from ReaderStandIn.start at 115200 and runs a card search, a contactless reset
 * and two APDU calls before closing. The USB part registers the reader with Robolectric's
 * UsbManager and opens the port named "USB".
 */
package com.alrilor.portdrivelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alrilor.portdrivelibrary.procotol.HealthCardPro;
import com.alrilor.portdrivelibrary.procotol.PortsOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderStandIn;
import standin.ShadowReaderConnection;

/**
 * An app's use of the library, on the reader stand-in: it prints each call and its result and
 * checks nothing. Run it with: mvn -q test -Dtest=ReadCardExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    private final PortsOperation ports = new PortsOperation();
    private final HealthCardPro card = new HealthCardPro();

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void readCard() throws Exception {
        ReaderStandIn reader = new ReaderStandIn();
        String line = reader.start();
        print("openPort(" + line + ", 115200)", ports.openPort(line, 115200));
        print("card(0)", card.card(0));
        print("pro_reset()", card.pro_reset());
        print("cpuapdusource(\"0005\", \"0084000008\")", card.cpuapdusource("0005", "0084000008"));
        print("pro_commandlink(\"0084000008\")", card.pro_commandlink("0084000008"));
        print("closePort()", ports.closePort());
        // The line is stopped before the USB part, whose transfers go through
        // ShadowReaderConnection rather than socat.
        reader.stop();

        Application app = RuntimeEnvironment.getApplication();
        UsbDevice device = ShadowReaderConnection.readerDevice();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The reader is listed without permission first, so setUsbPermission has a request to
        // make. It is then listed again with permission granted before openPort is called.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        ports.setUsbPermission(app);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // The name "USB" with rate 0 selects the USB link instead of a device path.
        print("openPort(\"USB\", 0)", ports.openPort("USB", 0));
        print("card(0)", card.card(0));
        print("closePort()", ports.closePort());
    }
}
