/*
 * Runs HealthCardPro and PortsOperation calls over a pty pair from socat to ReaderStandIn.
 * ReaderStandIn records the last request as "command data", so each test checks both the mapped
 * result and the exact bytes sent. Every test gets a fresh line and an open port before its body
 * runs, and the port is closed and the line stopped after it, even when the test fails.
 */
package com.alrilor.portdrivelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrilor.portdrivelibrary.procotol.HealthCardPro;
import com.alrilor.portdrivelibrary.procotol.PortsOperation;
import com.alrilor.portdrivelibrary.utils.Quantity;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import standin.ReaderStandIn;

/** Jobs 2, 4 and 5 to 11 over a serial line to the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SerialJobsTest {

    private final ReaderStandIn reader = new ReaderStandIn();
    private final PortsOperation ports = new PortsOperation();
    private final HealthCardPro card = new HealthCardPro();
    private String line;

    @Before
    public void open() throws Exception {
        line = reader.start();
        assertEquals(0, ports.openPort(line, 115200));
        // Opening is expected to send 0F10 with empty data.
        assertEquals("0F10 ", ReaderStandIn.lastRequest);
    }

    @After
    public void close() throws Exception {
        ports.closePort();
        reader.stop();
    }

    @Test
    public void setCpuGivesZeroOnSuccessAndMinusOneOnAnotherStatus() {
        assertEquals(0, card.setCpu("07"));
        assertEquals("0300 07", ReaderStandIn.lastRequest);
        // "09" is not in ReaderStandIn.SLOTS, so the reply status is 0001, which setCpu maps to
        // -1.
        assertEquals(-1, card.setCpu("09"));
    }

    @Test
    public void resetClosesTheFieldForZeroOnly() {
        assertEquals(0, card.reset(0));
        assertEquals("040D ", ReaderStandIn.lastRequest);
        // Any argument other than 0, here -1, sends 0400 instead of 040D.
        assertEquals(0, card.reset(-1));
        assertEquals("0400 ", ReaderStandIn.lastRequest);
    }

    @Test
    public void cardSearchGivesStatusAndUid() {
        assertEquals("0000 " + ReaderStandIn.UID, card.card(0));
        assertEquals("0401 26", ReaderStandIn.lastRequest);
        // card(1) changes only the data byte, to 52 instead of 26.
        card.card(1);
        assertEquals("0401 52", ReaderStandIn.lastRequest);
    }

    @Test
    public void proResetSkipsTheHeaderBeforeTheAts() {
        // The reply data is 08, a UID length byte of 04, the UID and then the ATS. Only the ATS
        // part is returned after the status.
        assertEquals("0000 " + ReaderStandIn.ATS, card.pro_reset());
    }

    @Test
    public void proResetWithTooShortDataGivesTheParseFailureCode() {
        ReaderStandIn.shortAts = true;
        try {
            // With shortAts set, the reply data is only 08, too short to hold the length byte and
            // the UID, and pro_reset gives "7772".
            assertEquals("7772", card.pro_reset());
        } finally {
            ReaderStandIn.shortAts = false;
        }
    }

    @Test
    public void cpuresetSendsTheTimeWithFourZeros() {
        assertTrue(card.cpureset("01").startsWith("0000 3B"));
        // The argument "01" goes out with 0000 after it.
        assertEquals("0301 010000", ReaderStandIn.lastRequest);
    }

    @Test
    public void contactlessApduGoesWithItsByteCount() {
        // The five-byte APDU gets 0005 put in front. Le 08 comes back as 16 hex digits followed by
        // 9000.
        assertTrue(card.pro_commandlink("0084000008").matches("0000 [0-9A-F]{16}9000"));
        assertEquals("0411 00050084000008", ReaderStandIn.lastRequest);
    }

    @Test
    public void contactApduGoesAsGiven() {
        assertTrue(card.cpuapdusource("0005", "0084000008").matches("0000 [0-9A-F]{16}9000"));
        // Here the caller passes the count itself, and it goes out unchanged under 0304.
        assertEquals("0304 00050084000008", ReaderStandIn.lastRequest);
    }

    @Test
    public void closeThenOpenAgainWorks() throws Exception {
        assertEquals(0, ports.closePort());
        // A path that does not exist gives -1 rather than an exception, and reopening the live
        // line still works afterwards.
        assertEquals(-1, ports.openPort("target/no-such-line", 115200));
        assertEquals(0, ports.openPort(line, 115200));
        assertEquals("0000 " + ReaderStandIn.UID, card.card(0));
    }

    @Test
    public void sequenceAdvancesAfterEachFrameAndWraps() {
        int seq = Quantity.bseq;
        card.card(0);
        // Each exchanged frame moves bseq on by one. After 255 it wraps to 0.
        assertEquals(seq + 1, Quantity.bseq);
        Quantity.bseq = 255;
        card.card(0);
        assertEquals(0, Quantity.bseq);
    }

    @Test
    public void replySplitOverReadsIsPutTogether() {
        // Each reply arrives in two writes 50 ms apart, so the two reads have to be joined into
        // one frame.
        reader.splitReplies = true;
        assertEquals("0000 " + ReaderStandIn.UID, card.card(0));
    }

    @Test
    public void replyWithWrongChecksumIsNotTaken() throws Exception {
        reader.corruptReplies = true;
        // Robolectric's SystemClock does not move on its own. This thread pushes it forward a
        // second at a time, so a wait timed on that clock runs out without real seconds passing.
        Thread clock = new Thread(() -> {
            while (!Thread.interrupted()) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            }
        });
        clock.start();
        try {
            // The corrupted reply is not accepted, and once the wait has run out setCpu gives -3.
            assertEquals(-3, card.setCpu("07"));
        } finally {
            clock.interrupt();
            clock.join();
        }
    }

    @Test
    public void brokenLineGivesTheIoFailureCodes() throws Exception {
        // Stopping socat closes both pty ends while the port is still open. Int calls then give -2
        // and string calls give "7771".
        reader.stop();
        assertEquals(-2, card.setCpu("07"));
        assertEquals("7771", card.card(0));
    }

    @Test
    public void readerThreadEndsAtEndOfStream() throws Exception {
        // Two bytes and then end of stream: the thread has to end on its own. The callback does
        // nothing.
        Thread thread = new StreamReader(new ByteArrayInputStream(new byte[] {2, 3}), (data, size) -> { });
        thread.start();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
