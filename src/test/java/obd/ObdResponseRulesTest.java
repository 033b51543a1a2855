/*
 * Pins down the reply-text rules of ObdResponseParser, NegativeResponseChecker, HexResponseUtils
 * and ElmCommands, using fixed reply strings. ElmCommands' legacy mode is static and outlives a
 * test, so the @After hook sets it back to false; that way the order the tests run in cannot
 * change a command prefix.
 */
package obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import obd.elm.ElmCommands;
import obd.parse.ObdResponseParser;
import org.junit.After;
import org.junit.Test;

/** The reply rules every scan and live-data read rests on: frames, negative responses, words. */
public class ObdResponseRulesTest {

    @After
    public void restoreMode() {
        ElmCommands.setLegacyMode(false);
    }

    @Test
    public void headerIsStrippedAndOnlyDataBytesRemain() {
        // a CAN reply to "01 0C" (engine speed) from the engine ECU 7E8
        assertTrue(ObdResponseParser.isValidResponse("7E8 04 41 0C 1A F8"));
        // The header token, the trailing carriage returns and the prompt go, but the length byte
        // 04 stays first in the list.
        assertEquals(Arrays.asList(4, 0x41, 0x0C, 0x1A, 0xF8),
                ObdResponseParser.parseResponseBytes("7E8 04 41 0C 1A F8\r\r>"));
        // a header-less reply is parsed as it is
        assertFalse(ObdResponseParser.isValidResponse("41 0C 1A F8"));
        assertEquals(Arrays.asList(0x41, 0x0C, 0x1A, 0xF8), ObdResponseParser.parseResponseBytes("41 0C 1A F8"));
    }

    @Test
    public void multiFrameReplyDropsEachFrameCounter() {
        // first-frame marker "10" after the header goes; every eighth token (the next frame's
        // sequence byte) is removed
        String vin = "7E8 10 14 49 02 01 31 46 41 21 44 50 33 46 32 34 30";
        String[] frames = ObdResponseParser.parseFrames(vin);
        // Traced: after the header, 10 is dropped; of the rest, 14 49 02 01 31 46 41 21, the
        // eighth token 21 is removed, leaving the data bytes in order.
        assertArrayEquals(new String[] {"14", "49", "02", "01", "31", "46", "41", "44", "50", "33", "46", "32", "34", "30"},
                frames);
    }

    @Test
    public void negativeResponsesAreToldApartByTheirCode() {
        assertTrue(NegativeResponseChecker.isNak31("7E8 03 7F 22 31"));
        assertFalse(NegativeResponseChecker.isNak31("7E8 03 7F 22 12"));
        assertTrue(NegativeResponseChecker.isNak12("7F 19 12"));
        assertTrue(NegativeResponseChecker.isNakAny("7E8 03 7F 19 11"));
        // A positive reply, without 7F, is not counted as negative.
        assertFalse(NegativeResponseChecker.isNakAny("7E8 06 59 02 FF 01 23"));
        // "response pending" counts among the retry codes
        assertTrue(NegativeResponseChecker.isNak37Or10Or23("7E8 03 7F 22 78"));
        assertTrue(NegativeResponseChecker.isNak37Or10Or23("7E8 03 7F 27 37"));
        assertFalse(NegativeResponseChecker.isNak37Or10Or23("7E8 03 7F 22 31"));
    }

    @Test
    public void wordsAndFlagsOfARawReply() {
        String[] bytes = {"7E8", "06", "41", "34", "12", "00", "05"};
        // The expectations match reading each pair of bytes low byte first: 34 12 gives 1234, and
        // 00 05 gives 0500, returned as 500 without its leading zero.
        assertEquals("1234", HexResponseUtils.decodeFirstWord(bytes));
        assertEquals("500", HexResponseUtils.decodeSecondWord(bytes));
        // 0F and 2F differ only in bit 0x20, so that bit alone decides this check.
        assertTrue(HexResponseUtils.isFirstByteFlagClear("0F"));
        assertFalse(HexResponseUtils.isFirstByteFlagClear("2F"));
        assertTrue(HexResponseUtils.isBroadcastFrame("7E8 B0 01"));
        assertFalse(HexResponseUtils.isBroadcastFrame("7E8 41 01"));
        assertEquals("41 0C", HexResponseUtils.stripFirstLine("SEARCHING...\r41 0C"));
    }

    @Test
    public void commandPrefixFollowsTheSensorMode() {
        assertEquals("ATSP6", ElmCommands.getSp6Command());
        ElmCommands.setLegacyMode(true);
        assertEquals("LMSP6", ElmCommands.getSp6Command());
        assertEquals("LMSH", ElmCommands.getShCommand());
    }
}
