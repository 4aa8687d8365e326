/*
 * Checks frame building and reply checking against exact hex, with Quantity.bseq pinned so the
 * sequence byte is known. A frame is 02, a four-byte payload length, the command, the sequence,
 * the data, an XOR of all earlier bytes, and then 03.
 */
package com.alrilor.portdrivelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrilor.portdrivelibrary.utils.HexUtils;
import com.alrilor.portdrivelibrary.utils.Quantity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame rules the jobs rest on: Quantity builds frames, PortHelper accepts replies. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @After
    public void rewind() {
        // bseq is static and shared by the whole run, so each test sets it back to 0.
        Quantity.bseq = 0;
    }

    @Test
    public void buildFrameFollowsEachCommandGroup() {
        Quantity.bseq = 7;
        // The length 3 counts the command and the sequence, and 02^03^03^07 gives 05. 07 stays the
        // same across all four frames, so buildFrame does not advance bseq.
        assertEquals("02000000030300070503", Quantity.buildFrame("0300", ""));
        // Data per group: "1" is padded to 01, the APDU goes after its byte count 0005, and
        // decimal "10" is sent as 0A.
        assertEquals("0200000004030107010203", Quantity.buildFrame("0301", "1"));
        assertEquals("020000000A041107000500840000089303", Quantity.buildFrame("0411", "0084000008"));
        assertEquals("02000000040700070A0C03", Quantity.buildFrame("0700", "10"));
    }

    @Test
    public void replyFrameIsCheckedByLengthAndChecksum() throws Exception {
        String frame = "02000000030401070303";
        assertTrue(PortHelper.checkFrameLength(frame));
        assertFalse(PortHelper.checkFrameLength("02000000040401070303"));
        assertFalse(PortHelper.checkFrameLength("02XXXXXXXX0303"));
        assertTrue(PortHelper.checkChecksum(HexUtils.hexToBytes(frame)));
        // Sequence 08 would need a checksum of 0C, not 03, so the check fails.
        assertFalse(PortHelper.checkChecksum(HexUtils.hexToBytes("02000000030401080303")));
        assertArrayEquals(HexUtils.hexToBytes("040107"), PortHelper.extractPayload(HexUtils.hexToBytes(frame)));
    }
}
