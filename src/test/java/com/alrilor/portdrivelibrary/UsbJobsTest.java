/*
 * Drives the USB link under Robolectric. The reader is listed with the shadow UsbManager, with or
 * without permission, and its control transfers are answered by ShadowReaderConnection through
 * ReaderStandIn. closePort runs after each test.
 */
package com.alrilor.portdrivelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alrilor.portdrivelibrary.procotol.HealthCardPro;
import com.alrilor.portdrivelibrary.procotol.PortsOperation;
import com.alrilor.portdrivelibrary.utils.Quantity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ReaderStandIn;
import standin.ShadowReaderConnection;

/** Jobs 1, 3 and 4, and a card call, over USB to the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final UsbDevice reader = ShadowReaderConnection.readerDevice();
    private final PortsOperation ports = new PortsOperation();
    private final HealthCardPro card = new HealthCardPro();

    @After
    public void close() {
        ports.closePort();
    }

    private boolean asked() {
        // True when the library logged "getPermission2" under the tag "getPermission", which is
        // taken as proof that permission was asked for.
        return ShadowLog.getLogsForTag("getPermission").stream().anyMatch(log -> log.msg.equals("getPermission2"));
    }

    @Test
    public void permissionIsAskedUntilGrantedThenTheReaderOpens() {
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, false);
        ports.setUsbPermission(app);
        assertTrue(asked());
        // FLAG_NO_CREATE gives null unless a matching broadcast PendingIntent already exists, so
        // this proves an ACTION_USB_PERMISSION intent was made.
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent(Quantity.ACTION_USB_PERMISSION),
                PendingIntent.FLAG_NO_CREATE));
        assertEquals(-1, ports.openPort("USB", 0));

        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        // Logs are cleared so that asked() sees only what the second call logs.
        ShadowLog.clear();
        ports.setUsbPermission(app);
        assertFalse(asked());
        assertEquals(0, ports.openPort("USB", 0));
        assertEquals("0F10 ", ReaderStandIn.lastRequest);
        assertEquals("0000 " + ReaderStandIn.UID, card.card(0));
        assertEquals(0, ports.closePort());
    }

    @Test
    public void replyLongerThanOnePacketComesBackWhole() {
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        ports.setUsbPermission(app);
        assertEquals(0, ports.openPort("USB", 0));
        // Le 40 asks for 64 bytes, which makes the reply frame 76 bytes: 7 of framing, 2 of
        // status, 1 of sequence, 64 of data and 2 of 9000. That is more than one 64-byte IN
        // transfer, so the reply has to be rebuilt from two.
        assertTrue(card.pro_commandlink("0084000040").matches("0000 [0-9A-F]{128}9000"));
    }
}
