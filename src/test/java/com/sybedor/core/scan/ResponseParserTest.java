/*
 * Checks ResponseParser, which takes a service number and a raw reply and returns the reply's
 * trouble codes as strings. It joins the frames of a multi-frame reply before decoding and throws
 * OBD2ParseException when the reply mode or length does not fit.
 */
package com.sybedor.core.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Reading stored codes (service 03) and pending codes (07): DTC decoding of one or more frames. */
public class ResponseParserTest {

    @Test
    public void singleFrameCodesDecodeToTheirLetters() throws Exception {
        // header 7E8, length 6, response mode 0x43, two codes: 01 33 and C1 00
        ResponseParser parser = new ResponseParser(3, "7E8 06 43 02 01 33 C1 00\r\r>");
        // Each code is two bytes, and the top two bits pick the letter: 01 33 has bits 00, so
        // P0133, and C1 00 has bits 11, so U0100. The trailing carriage returns and prompt do not
        // disturb parsing.
        assertEquals(Arrays.asList("P0133", "U0100"), parser.parse());
        // 41 23 starts with bits 01, so C0123, and 92 34 starts with bits 10, so B1234. Mode byte
        // 0x47 is accepted for service 7.
        assertEquals(Arrays.asList("C0123", "B1234"),
                new ResponseParser(7, "7E8 06 47 02 41 23 92 34").parse());
    }

    @Test
    public void multiFrameReplyIsJoinedBeforeDecoding() throws Exception {
        String reply = "7E8 10 0A 43 04 01 33 C1 00\r21 02 00 02 01 00 00 00";
        // First frame 10 0A announces ten bytes: six come in this frame and four from consecutive
        // frame 21. The last three zero bytes are therefore padding and add no code.
        assertEquals(Arrays.asList("P0133", "U0100", "P0200", "P0201"), new ResponseParser(3, reply).parse());
    }

    @Test
    public void noCodesIsAnEmptyList() throws Exception {
        assertEquals(Collections.emptyList(), new ResponseParser(3, "7E8 02 43 00").parse());
    }

    @Test
    public void aReplyToAnotherServiceOrCutShortIsRejected() {
        try {
            new ResponseParser(3, "7E8 06 47 02 01 33 C1 00").parse();
            fail("pending-code reply accepted for stored codes");
        } catch (OBD2ParseException expected) {
        }
        try {
            // The length byte 06 promises six bytes, but only five follow.
            new ResponseParser(3, "7E8 06 43 02 01 33 C1").parse();
            fail("truncated reply accepted");
        } catch (OBD2ParseException expected) {
        }
    }
}
