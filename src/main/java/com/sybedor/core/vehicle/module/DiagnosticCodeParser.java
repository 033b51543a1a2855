/*
 * Turns diagnostic responses from a vehicle module into trouble codes with status text and, for
 * some layouts, descriptions; responses arrive as space-separated hex tokens with carriage-return
 * line breaks and a > prompt. Each decode method reads one response layout and turns two or three
 * bytes per code into a five-character code, a hex-pair text or a decimal id. It adds that to the
 * codes, statuses and descriptions lists, which the instance keeps across calls, mostly through
 * addCode or mergeCode so that a repeated code merges its status words. Most decoders end with
 * syncLists, which folds in the module's existing lists and hands the instance's lists to the
 * module, while a few set the module's lists directly. sendCommand and the retry helpers send
 * requests through the connection and can raise responseState as answers come in.
 */
package com.sybedor.core.vehicle.module;

import android.text.TextUtils;

import com.sybedor.core.utilities.communication.ResponseState;
import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.Manufacturer;
import com.sybedor.core.vehicle.ModuleInfo;
import com.sybedor.core.vehicle.DtcDescriptions;
import com.sybedor.core.vehicle.VehicleScanBase;
import com.sybedor.core.vehicle.VehicleScanner;
import obd.ObdUtils;
import obd.NegativeResponseChecker;
import obd.parse.ObdResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Parses Diagnostic Trouble Codes from module responses.
 */

public abstract class DiagnosticCodeParser extends VehicleScanBase implements ModuleInfo {
    /**
     * The module these decoders report into: its acronym, request id, description, bus type and
     * extras steer some decodes, and syncLists reads its code, status and description lists before
     * most decode methods overwrite them.
     */
    EnhancedModule module;
    /**
     * Codes found so far on this instance; they persist across decode calls, so a decoder's
     * returned count includes codes from earlier calls unless something cleared the list. addCode
     * and mergeCode append to codes and statuses together, and to descriptions only when a
     * description is given, so index i lines up across all three only where every path supplied
     * one.
     */
    ArrayList codes;
    ArrayList statuses;
    ArrayList descriptions;
    /**
     * Codes equal to this text are dropped as empty entries; decodeDtcList and the two UDS frame
     * decoders match by prefix or substring, so a suffixed form such as P0000-12 is dropped there
     * too.
     */
    final String defaultCode = "P0000";
    /**
     * Token count per code in decodeIsoCodes, which reads two tokens per code; decodeSimpleCodes
     * and decodeStatusLines declare their own local of the same name with other values.
     */
    private static int bytesPerCode = 2;
    final String[] probeCommands = {"21", "37", "78", "10", "23"};
    final int minHeaderBytes = 3;
    final int frameStride = 4;
    final int codeFieldCount = 4;
    final int lineCountHint = 1;
    /**
     * Highest-ordinal ResponseState recorded by sendCommand so far; it starts at Unknown and
     * updateResponseState only ever raises it, never resets it.
     */
    private ResponseState responseState = ResponseState.Unknown;

    /**
     * Starts with empty lists; the decoders below append to them and hand them to the module, so
     * one instance collects codes across several requests to the same module.
     */
    public DiagnosticCodeParser(EnhancedModule module) {
        this.module = module;
        codes = new ArrayList();
        statuses = new ArrayList();
        descriptions = new ArrayList();

    }

    /**
     * Classifies one response and keeps the result only when its ordinal is higher than the stored
     * one, so the stored state reflects the highest-ordinal outcome of any command sent, whatever
     * order the answers came in.
     */
    private void updateResponseState(String response) {
        ResponseState newState;
        if (response == null || response.length() == 0) {
            newState = ResponseState.Unknown;
        } else if (response.contains("NO DATA")) {
            newState = ResponseState.NoData;
        } else if (NegativeResponseChecker.isNakAny(response)) {
            // A negative response is split by manufacturer: for the two constants tested here the
            // code looks at where 7F appears, and a response whose 7F sits elsewhere still counts
            // as HasData; any other manufacturer gets HasNakData outright.
            if (getConnection().getManufacturer() == Manufacturer.GM) {
                // Upper-cases with Locale.US so a lower-case 7f prefix also matches; only a
                // response that begins with 7F counts as negative data.
                if (response.toUpperCase(Locale.US).startsWith("7F")) {
                    newState = ResponseState.HasNakData;
                } else {
                    newState = ResponseState.HasData;
                }
            } else if (getConnection().getManufacturer() == Manufacturer.BMW) {
                // Compares the second space-separated token, so the response must contain at least
                // one space to get through this test.
                if (response.split(" ")[1].equals("7F")) {
                    newState = ResponseState.HasNakData;
                } else {
                    newState = ResponseState.HasData;
                }
            } else {
                newState = ResponseState.HasNakData;
            }
        } else {
            newState = ResponseState.HasData;
        }
        if (newState.ordinal() > responseState.ordinal()) {
            responseState = newState;
        }
    }

    /**
     * Builds a slash-joined status from a fault-flag byte: bit 0x80 gives MIL, bits 0x40 and 0x20
     * together give STATIC, and otherwise each alone gives BRIEF or SPORADIC. For example 0xE0
     * yields MIL/STATIC, 0xA0 yields MIL/SPORADIC and 0x00 an empty string. processFaultCodes uses
     * it when faultFlagStatus is true.
     */
    private String describeFaultFlags(Integer flags) {
        ArrayList statusList = new ArrayList();
        if ((flags & 128) != 0) {
            statusList.add("MIL");
        }
        if ((flags & 96) == 96) {
            statusList.add("STATIC");
        } else {
            if ((flags & 64) != 0) {
                statusList.add("BRIEF");
            }
            if ((flags & 32) != 0) {
                statusList.add("SPORADIC");
            }
        }
        return TextUtils.join("/", statusList);
    }

    /**
     * Maps bit 0x80 to MIL, 0x40 to ACTIVE and 0x20 to STORED, in that order, and ignores the
     * lower bits; 0xE0 gives MIL/ACTIVE/STORED. processFaultCodes uses it only when isStatus is
     * true.
     */
    private String describeActiveStoredFlags(Integer flags) {
        ArrayList statusList = new ArrayList();
        if ((flags & 128) != 0) {
            statusList.add("MIL");
        }
        if ((flags & 64) != 0) {
            statusList.add("ACTIVE");
        }
        if ((flags & 32) != 0) {
            statusList.add("STORED");
        }
        return TextUtils.join("/", statusList);
    }

    /**
     * Reads the byte as a count rather than as flags: 1 to 127 is STATIC, 128 and above is
     * SPORADIC, and zero or a negative value leaves the result empty. For example 0x05 gives
     * STATIC and 0x80 gives SPORADIC.
     */
    private String describeFrequency(Integer freq) {
        ArrayList statusList = new ArrayList();
        String result = "";
        if (freq > 0) {
            if (freq <= 127) {
                statusList.add("STATIC");
            } else {
                statusList.add("SPORADIC");
            }
            result = TextUtils.join("/", statusList);
        }
        return result;
    }

    /**
     * Gate for decodeDtcList: it rejects null, empty and NO DATA responses, negative responses,
     * and anything under 10 characters.
     */
    private boolean isDecodable(String data) {
        boolean result = true;
        if (!isValidResponse(data)) {
            result = false;
        } else if (NegativeResponseChecker.isNakAny(data)) {
            result = false;
        } else if (data.length() < 10) {
            logInfo("Decoding: String too short! : " + data);
            result = false;
        }
        return result;
    }

    /**
     * Counts set bits without a loop: the first step leaves a count per bit pair, the second a
     * count per nibble, and the multiply by 0x01010101 sums the four byte counts into the top
     * byte, which the shift by 24 returns. For example 0xB3 (10110011) gives 5.
     */
    private int countSetBits(int i) {
        i = i - ((i >> 1) & 0x55555555);
        i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
        return (((i + (i >> 4)) & 0x0F0F0F0F) * 0x01010101) >> 24;
    }

    /**
     * Counts the set bits in the first three bytes of the response
     */
    protected int countBitsFromHeader(String fullResponse) {
        int bits = 0;
        int byte1 = 0;
        int byte2 = 0;
        int byte3 = 0;
        // Splits on single spaces, so the response must begin directly with the three bytes; fewer
        // than three tokens logs and returns 0. For example FF 01 80 gives 8 + 1 + 1 = 10.
        String[] dataArray = fullResponse.split(" ");
        if (dataArray.length < 3) {
            if (getLogger().isLoggingEnabled()) {
                VehicleScanner.getLogger().logException(new Throwable("Invalid String Length Module: " + module.getAcronym() + "RequestID: " + module.getRequestId() + " length: " + dataArray.length + " Expected >3, fullResponse: " + fullResponse));
            }
            return bits;
        }

        // Each token is parsed on its own, so an unparseable token contributes zero bits while the
        // others still count.
        try {
            byte1 = Integer.parseInt(dataArray[0], 16);
        } catch (NumberFormatException e) {
            if (getLogger().isLoggingEnabled()) {
                VehicleScanner.getLogger().logException(e);
            } else {
                logDebug(e.getMessage());
            }
        }


        try {
            byte2 = Integer.parseInt(dataArray[1], 16);
        } catch (NumberFormatException e) {
            if (getLogger().isLoggingEnabled()) {
                VehicleScanner.getLogger().logException(e);
            } else {
                logDebug(e.getMessage());
            }
        }


        try {
            byte3 = Integer.parseInt(dataArray[2], 16);
        } catch (NumberFormatException e) {
            if (getLogger().isLoggingEnabled()) {
                VehicleScanner.getLogger().logException(e);
            } else {
                logDebug(e.getMessage());
            }
        }

        bits = countSetBits(byte1) + countSetBits(byte2) + countSetBits(byte3);
        return bits;
    }

    /**
     * Decodes the Codes into the codes List
     *
     * @param data the data to decode
     * @return the number of codes found
     */
    protected int decodeCodes(String data) {
        // Runs decodeDtcList in its three-bytes-per-code layout, where the third byte is a status.
        return decodeDtcList(data, false);
    }

    /**
     * Decodes a packed code list in one of two layouts. By default each code is three bytes, with
     * a status byte matched by exact value. With udsMode each code is four bytes, giving the
     * five-character code plus a dash and the third byte's text, with no status. Codes go through
     * addCode, so repeats merge statuses, and syncLists pushes the result to the module; the
     * return counts every code this instance holds.
     */
    protected int decodeDtcList(String data, boolean udsMode) {
        int numCodes = 0;
        if (!isDecodable(data)) return numCodes;
        int byte1;
        int byte2;
        int byte3;
        int offset;
        String status;
        char firstChar;
        char secondChar;
        char thirdChar;
        char fourthChar;
        String trouble;

        // normalizeResponse pads a response that starts with 58 or 59 with XX, drops two
        // characters after each line break and removes spaces, so the offsets below count
        // characters, two per byte. For example 58 02 01 23 60\r22 04 56 20 becomes
        // XX5802012360045620.
        String fullResponse = normalizeResponse(data);
        if (!udsMode) {
            // Outside UDS mode the first 58 in the character string marks the header and the two
            // characters after it are the announced count; a count of zero returns 0 before any
            // list changes.
            offset = fullResponse.indexOf("58");
            if (offset < 0) return numCodes;

            int count = Integer.parseInt(fullResponse.substring(offset + 2, offset + 4), 16);
            logInfo(ObdUtils.formatString("Expecting %d codes.", count));
            if (count == 0) return numCodes;
        }

        // stripAmount is both the number of leading characters skipped (XX, 58 and the count in
        // the padded default layout) and the character width of one code record: six for three
        // bytes, eight for four.
        int stripAmount = 0;
        if (udsMode) {
            stripAmount = 8;
        } else {
            stripAmount = 6;
        }
        int codeCount = 0;
        // The count that bounds the loop is read from characters 4 to 6, the third byte of the
        // normalized string; a string of six characters or fewer leaves it at zero, so no record
        // is read.
        if (fullResponse.length() > 6) {
            codeCount = Integer.parseInt(fullResponse.substring(4, 6), 16);
        }

        String multiLineResponse;

        if (fullResponse.length() >= stripAmount) {
            multiLineResponse = fullResponse.substring(stripAmount);
        } else {
            return numCodes;
        }

        int index = 0;
        String[] codeArray;
        // Walks whole records only, stopping when fewer than stripAmount characters remain or
        // codeCount records have been read. With XX5802012360045620 the records are 012360 and
        // 045620, giving P0123 with status ACTIVE (0x60) and P0456 with STORED (0x20).
        for (int counter = 0; index <= (multiLineResponse.length() - stripAmount) && counter < codeCount; counter++, index += stripAmount) {
            String tCode = multiLineResponse.substring(index, index + stripAmount);

            if (udsMode) {
                codeArray = new String[4];
            } else {
                codeArray = new String[3];
            }
            codeArray[0] = tCode.substring(0, 2).trim();
            codeArray[1] = tCode.substring(2, 4).trim();
            codeArray[2] = tCode.substring(4, 6).trim();
            if (udsMode) {
                codeArray[3] = tCode.substring(6, 8).trim();
                logInfo(ObdUtils.formatString("UDS Code: %s %s %s %s", codeArray[0], codeArray[1], codeArray[2], codeArray[3]));
            }

            // A byte that fails to parse becomes zero instead of aborting the record, so the code
            // is still built from the other bytes.
            try {
                byte1 = Integer.parseInt(codeArray[0], 16);
            } catch (NumberFormatException e) {
                byte1 = 0;
                logDebug(e.getMessage());
            }

            try {
                byte2 = Integer.parseInt(codeArray[1], 16);
            } catch (NumberFormatException e) {
                byte2 = 0;
                logDebug(e.getMessage());
            }

            try {
                byte3 = Integer.parseInt(codeArray[2], 16);
            } catch (NumberFormatException e) {
                byte3 = 0;
                logDebug(e.getMessage());
            }


            status = "";
            if (!udsMode) {
                // Status is chosen by exact byte value, not by bits; any value outside the seven
                // listed, such as 0x61 or 0x00, leaves the status empty.
                if (byte3 == 32) {
                    status = "STORED";
                }
                if (byte3 == 64) {
                    status = "PENDING";
                }
                if (byte3 == 96) {
                    status = "ACTIVE";
                }
                if (byte3 == 128) {
                    status = "MIL";
                }
                if (byte3 == 160) {
                    status = "STORED/MIL";
                }
                if (byte3 == 192) {
                    status = "PENDING/MIL";
                }
                if (byte3 == 224) {
                    status = "ACTIVE/MIL";
                }
            }

            // The top two bits pick the letter (00 P, 01 C, 10 B, 11 U), bits 5-4 give the second
            // character, the low nibble the third, and the two nibbles of the second byte the
            // fourth and fifth; values from 0 to 255 always land on one of the four letters.
            switch (byte1 >> 6) {
                case 0:
                    firstChar = 'P';
                    break;
                case 1:
                    firstChar = 'C';
                    break;
                case 2:
                    firstChar = 'B';
                    break;
                case 3:
                    firstChar = 'U';
                    break;
                default:
                    firstChar = ' ';
                    break;
            }

            // second char
            secondChar = ObdUtils.toHexDigit(byte1 >> 4 & 0x3);
            // third char
            thirdChar = ObdUtils.toHexDigit(byte1 & 0xf);
            // fourth char
            fourthChar = ObdUtils.toHexDigit(byte2 >> 4);
            // fifth char
            char fifthChar = ObdUtils.toHexDigit(byte2 & 0xf);

            // In UDS mode the code carries the third byte's text after a dash, so bytes C1 23 45
            // 08 give U0123-45; the fourth byte is logged but not decoded.
            if (udsMode) {
                trouble = ObdUtils.formatString("%s%s%s%s%s-%s", firstChar, secondChar, thirdChar, fourthChar, fifthChar, codeArray[2]);
                logInfo("Ford FTB Code: " + trouble);

            } else {
                trouble = ObdUtils.formatString("%s%s%s%s%s", firstChar, secondChar, thirdChar, fourthChar, fifthChar);
            }
            logInfo("Code found: " + trouble);
            logInfo("Status: " + status);

            if (!trouble.startsWith(defaultCode)) {
                addCode(trouble, status);
            }

        }

        // numCodes, which is only logged, is taken before syncLists; the returned size also
        // includes codes merged in from the module's lists.
        numCodes = codes.size();
        logInfo("ENHANCED: found " + numCodes + " codes");

        syncLists();
        return codes.size();

    }

    /**
     * Decodes one code per line: each line must start with token 81 and be followed by two code
     * bytes, one skipped token and a status byte, at least seven tokens in all. Status bits 0x02,
     * 0x10 and 0x80 give CURRENT, HISTORY and MIL in that order, so 81 01 23 00 92 00 00 yields
     * P0123 with CURRENT/HISTORY/MIL.
     */
    protected int decodeGmCodes(String data) {

        int numCodes = 0;
        // Empty, NO DATA or 7F-prefixed responses return 0 before the lists or the module are
        // touched; data must not be null.
        if (data.isEmpty() || data.contains("NO DATA") || data.startsWith("7F"))
            return numCodes;
        logInfo(ObdUtils.formatString("String: %s => expecting %s codes", data, data.split("\r").length));
        String[] codeLines = data.split("\r");
        int byte1;
        int byte2;
        int stats;
        String trouble;
        int numBytesPerCode = 7;
        int offset = 8;
        char firstChar;
        char secondChar;
        char thirdChar;
        char fourthChar;
        String status;
        for (String codeLine : codeLines) {
            // A line shorter than eight characters ends the whole loop, so later lines are
            // ignored, whereas a line with too few tokens or the wrong first token only skips
            // itself.
            if (codeLine.length() < offset) {
                break;
            }
            logInfo(ObdUtils.formatString("item: %s", codeLine));
            ArrayList<String> lineArray = new ArrayList<String>(Arrays.asList(codeLine.split(" ")));
            if (lineArray.size() < numBytesPerCode) {
                logTrace("Unexpected line format, skipping line: " + codeLine);
                continue;
            }
            //Check to make sure first byte is 81
            if (!lineArray.get(0).equals("81")) {

                logTrace("GM Response Line Invalid Start - skipping line");
                continue;
            }
            // After the 81 is removed, index 0 and 1 are the code bytes and index 3 the status.
            lineArray.remove(0);

            //parse bytes
            try {
                byte1 = Integer.parseInt(lineArray.get(0), 16);
            } catch (NumberFormatException e) {
                logDebug(e.getMessage());

                byte1 = 0;
            }
            try {
                byte2 = Integer.parseInt(lineArray.get(1), 16);
            } catch (NumberFormatException e) {
                logDebug(e.getMessage());

                byte2 = 0;
            }

            //status byte
            if (lineArray.size() > 3) {
                try {
                    stats = Integer.parseInt(lineArray.get(3), 16);
                } catch (NumberFormatException e) {
                    logDebug(e.getMessage());
                    stats = 0;
                }
            } else {
                stats = 0;
            }

            status = "";
            if ((stats & 0x02) != 0) {
                status = "CURRENT";
            }

            if ((stats & 0x10) != 0) {
                if (status.length() > 0) {
                    status += "/HISTORY";
                } else {
                    status = "HISTORY";
                }
            }

            //Check if MIL bit is set
            if ((stats & 0x80) != 0) {
                if (status.length() > 0) {
                    status += "/MIL";
                } else {
                    status = "MIL";
                }
            }

            switch ((byte1) >> 6) {
                case 0:
                    firstChar = 'P';
                    break;
                case 1:
                    firstChar = 'C';
                    break;
                case 2:
                    firstChar = 'B';
                    break;
                case 3:
                    firstChar = 'U';
                    break;
                default:
                    firstChar = ' ';
                    break;
            }

            // second char
            secondChar = ObdUtils.toHexDigit((byte1) >> 4 & 0x3);
            // third char
            thirdChar = ObdUtils.toHexDigit((byte1) & 0xf);
            // fourth char
            fourthChar = ObdUtils.toHexDigit((byte2) >> 4);
            // fifth char
            char fifthChar = ObdUtils.toHexDigit((byte2) & 0xf);


            trouble = ObdUtils.formatString("%s%s%s%s%s", firstChar, secondChar, thirdChar, fourthChar, fifthChar);
            // Codes go through addCode, so a repeat merges its status words instead of adding a
            // second entry.
            if (!trouble.equals("P0000")) {
                addCode(trouble, status);
            }


        }
        syncLists();
        return codes.size();
    }

    /**
     * Decodes a response announced by a 57 token. After the token stream is thinned, the token
     * after 57 is the count, and each code is two code bytes plus a status byte. Codes are
     * appended directly rather than via addCode, so a repeat is ignored without merging statuses,
     * and a description is built for each new code. The module's lists are replaced outright,
     * without syncLists, so codes the module held before are not merged in.
     */
    protected int decodeNissanCodes(String data) {
        if (data.contains("NO DATA") || data.startsWith("7F"))
            return 0;
        String fullResponse = data;
        int index;
        String message;
        String[] messageArray;
        String[] byteArray;

        int byte1 = 0;
        int byte2 = 0;
        int byte3;

        int codeCount = 0;

        if (fullResponse.indexOf("57") < 0) {
            return 0;
        }
        //Remove prompt
        message = fullResponse.replace(">", "").trim();
        //Add extra byte and split line by space
        messageArray = ("00 " + message).split(" ");

        //Get rid of the extra bytes
        message = "";
        // With 00 prepended, every token at an index divisible by eight is dropped: the added 00
        // and the original tokens at positions 7, 15, 23 and so on. For example 57 01 01 23 25,
        // with nothing past position 6, keeps all five original tokens.
        for (int i = 0; i < messageArray.length; i++) {
            if (i % 8 > 0) {
                message = message + " " + messageArray[i];
            }
        }
        message = message.trim();
        logInfo(ObdUtils.formatString("Decoding message: " + message));

        //Create byte array
        index = message.indexOf("57");
        // The record stream starts at the first 57 in the thinned text, so token 0 is 57 and token
        // 1 is the count.
        message = message.substring(index).trim();
        byteArray = message.split(" ");

        if (byteArray.length < 5) {
            //not enough data for a code
            logDebug("Invalid response length");
            return 0;
        }

        // The token after 57 is the stated number of codes, capped at the number of whole
        // three-token records received. Each code takes three tokens: two code bytes and a status byte.
        codeCount = Integer.parseInt(byteArray[1], 16);
        int codesFoundCount = (byteArray.length - 2) / 3;
        if (codeCount > codesFoundCount) {
            codeCount = codesFoundCount;
        }

        String trouble = "";
        int nissanCode = 0;
        for (int codeIndex = 0; codeIndex < codeCount; codeIndex++) {

            byte1 = Integer.parseInt(byteArray[2 + codeIndex * 3], 16);
            byte2 = Integer.parseInt(byteArray[3 + codeIndex * 3], 16);
            byte3 = Integer.parseInt(byteArray[4 + codeIndex * 3], 16);
            trouble = ObdUtils.toHexPair(byte1, byte2);
            String status = "";
            // Bits 0x60 act as a two-bit field: 0x20 CURRENT, 0x40 HISTORY, 0x60 both, 0x00 empty.
            // For example a status byte of 0x25 gives CURRENT and, with bit 0x80 clear, a
            // description key of the code plus -N05; 0xC0 gives HISTORY and looks up the bare
            // code.
            switch (byte3 & 0x60) {
                case 0x00:
                    status = "";
                    break;
                case 0x20:
                    status = "CURRENT";
                    break;
                case 0x40:
                    status = "HISTORY";
                    break;
                case 0x60:
                    status = "HISTORY / CURRENT";
                    break;
            }

            //The description is looked up with the Nissan sub code when bit 7 is clear
            String lookupCode = trouble;
            if ((byte3 & 0x80) == 0x00) {
                nissanCode = (byte3 & 0x1F);
                lookupCode = ObdUtils.formatString("%s-N%02x", trouble, nissanCode).toUpperCase(Locale.US);
            }
            if (!trouble.equals("P0000")) {
                if (!codes.contains(trouble)) {
                    codes.add(trouble);
                    statuses.add(status);
                    // Descriptions are appended only together with a new code and its status, so
                    // in this decoder the three lists stay index-aligned if they started aligned.
                    descriptions.add(DtcDescriptions.getInstance().buildSignature(lookupCode, Manufacturer.NISSAN.toString()));
                }
            }

        }
        module.setCodeList(codes);
        module.setStatusList(statuses);
        module.setDescriptionList(descriptions);
        return codes.size();
    }

    /**
     * Decodes with an empty status attached to every code.
     */
    protected int decodeE3Codes(String data) {
        return decodeE3Messages(data, "");
    }

    /**
     * Decode E3 and E2 responses.
     *
     * @param data   the response to decode
     * @param status the status given to every decoded code
     * @return the number of codes
     */
    protected int decodeE3Messages(String data, String status) {
        // Responses that contain NO DATA or start with 7F return 0 before syncLists runs.
        if (data.contains("NO DATA") || data.startsWith("7F"))
            return 0;

        int index;
        String trouble = "";
        String[] breakUpArray;
        String message;

        int startAdjust;
        message = data.replace(">", "").trim();
        int offset = 3;
        // The E3 or E2 marker must start at character 3 of the prompt-stripped text, as it does
        // after one two-character leading token; E3 records are three tokens and E2 records two,
        // but only the first two tokens of each record, the code bytes, are read.
        index = message.indexOf("E3");

        if (index == offset) {
            startAdjust = 3;
        } else {
            index = message.indexOf("E2");
            if (index == offset) {
                startAdjust = 2;
            } else {
                return 0;
            }
        }

        int count;
        ArrayList tempList;
        tempList = new ArrayList();
        // The text after the marker begins with a space, so splitting it yields an empty token
        // first: index 1 is the count and records start at index 2. For example 10 E3 02 01 23 00
        // 04 56 00 splits into eight tokens; the count 2 is capped at (8 - 2) / 3 = 2 and yields
        // codes from 01 23 and 04 56.
        message = message.substring(index + 2);
        breakUpArray = message.split(" ");

        // A response too short for the count and one record adds nothing, but syncLists still
        // runs.
        if (breakUpArray.length > startAdjust + 2) {
            String byte1 = null;
            String byte2 = null;
            count = Integer.parseInt(breakUpArray[1], 16);
            count = Math.min(count, (breakUpArray.length - 2) / startAdjust);
            logDebug("Message bytes do not match expected length");

            int pendingCount;
            for (pendingCount = 0; pendingCount < count; pendingCount++) {
                byte1 = breakUpArray[2 + (pendingCount * startAdjust)];
                byte2 = breakUpArray[3 + (pendingCount * startAdjust)];
                trouble = ObdUtils.toHexPair(Integer.parseInt(byte1, 16), Integer.parseInt(byte2, 16));

                // Duplicates within this response are collapsed here; addCode then merges the
                // given status into any code already held.
                if (!trouble.equals(defaultCode)) {
                    if (!tempList.contains(trouble)) {
                        tempList.add(trouble);
                    }
                }

            }

        }
        //TempList should have all codes currently in the ECU
        for (Object aTempList : tempList) {
            addCode((String) aTempList, status);
        }
        syncLists();
        return codes.size();

    }

    /**
     * Decodes lines that each carry up to three codes, read as the token pairs 1-2, 3-4 and 5-6,
     * with token 0 skipped; every code gets an empty status and no description. For example 43 01
     * 23 04 56 00 00 yields P0123 and P0456, and the 00 00 pair is dropped as the zero code. Codes
     * go straight onto the lists, skipping any already held, and the module's code and status
     * lists are replaced without syncLists.
     */
    protected int decodeSimpleCodes(String data) {

        if (data.contains("NO DATA")) {
            return 0;
        }
        int firstByte = 0;
        int secondByte = 0;
        String trouble = "";

        logInfo(ObdUtils.formatString("String: %s, %s codes", data, data.split("\r").length));
        int start = 1;
        int bytesPerCode = 6;
        String[] lines = data.split("\r");
        for (String line : lines) {
            // A line under eight characters ends the loop for all later lines as well.
            if (line.length() < 8) {
                break;
            }
            for (int offset = start; offset < bytesPerCode; offset += 2) {
                logInfo(ObdUtils.formatString("item: %s", line));
                String[] dataArray = line.split(" ");

                // A line needs at least six tokens and the pair at offset must fit, so a six-token
                // line yields only two codes; a failing pair ends that line but not the loop over
                // lines.
                if (dataArray.length < 6 || dataArray.length <= offset + 1) {
                    logDebug("Invalid response length");
                    if (getLogger().isLoggingEnabled()) {
                        VehicleScanner.getLogger().logException(new Throwable("Invalid String Length Module: " + module.getAcronym() + "RequestID: " + module.getRequestId() + " length: " + dataArray.length + " Expected >6, fullResponse: " + data + " currently parsing:" + line));
                    }
                    break;
                }
                try {
                    firstByte = Integer.parseInt(dataArray[offset], 16);
                } catch (NumberFormatException e) {
                    logDebug(e.getMessage());
                    firstByte = 0;
                }

                try {
                    secondByte = Integer.parseInt(dataArray[offset + 1], 16);
                } catch (NumberFormatException e) {
                    logDebug(e.getMessage());
                    secondByte = 0;
                }

                char dtcChar;
                switch (firstByte >> 6) {
                    case 0:
                        dtcChar = 'P';
                        break;
                    case 1:
                        dtcChar = 'C';
                        break;
                    case 2:
                        dtcChar = 'B';
                        break;
                    case 3:
                        dtcChar = 'U';
                        break;
                    default:
                        dtcChar = ' ';
                        break;
                }

                // second char
                char electronicCode = ObdUtils.toHexDigit(firstByte >> 4 & 0x3);
                // third char
                char subsystemCode = ObdUtils.toHexDigit(firstByte & 0xf);
                // fourth char
                char faultCode1 = ObdUtils.toHexDigit(secondByte >> 4);
                // fifth char
                char faultCode2 = ObdUtils.toHexDigit(secondByte & 0xf);

                trouble = String.format("%s%s%s%s%s", dtcChar, electronicCode, subsystemCode, faultCode1, faultCode2);

                if (!trouble.equals(defaultCode) && !codes.contains(trouble)) {
                    codes.add(trouble);
                    statuses.add("");
                }
            }
        }

        module.setCodeList(codes);
        module.setStatusList(statuses);
        return codes.size();
    }

    /**
     * Collects code bytes from every >-separated response whose third token is FC. The first
     * token, read as hex, is the exclusive end index, so tokens from 3 up to it are taken; it must
     * lie between 3 and that response's token count for subList to accept it. processCodes then
     * stores each three-byte record as a decimal id with a frequency status: if splitResponse
     * yields 06 62 FC 12 34 05, the bytes 12 34 05 give code 4660 with status STATIC.
     */
    protected int decodeMultiFrameCodes(String data) {
        int numCodes = 0;
        if (data == null || data.contains("NO DATA") || data.equals("")) return numCodes;
        int codeCount = 0;


        String multipleResponses[] = data.split(">");

        //Parse Multi-line Response
        ArrayList<String> codeTempList = new ArrayList<String>();

        for (String multipleResponse : multipleResponses) {
            String singleResponse[] = ObdUtils.splitResponse(multipleResponse);
            List<String> singleResponseList = Arrays.asList(singleResponse);
            if (singleResponseList.size() > 2 && singleResponseList.get(2).equalsIgnoreCase("FC")) {
                int frameLength = Integer.parseInt(singleResponseList.get(0), 16);
                codeTempList.addAll(singleResponseList.subList(3, frameLength));
            }
        }
        String[] codeArray = codeTempList.toArray(new String[codeTempList.size()]);
        //codeArray now contains the array with all the codes
        //Divide by 3 to compute number of codes

        if (codeArray.length % 3 != 0) {
            logDebug("Invalid response length");
            return numCodes;
        }
        codeCount = codeArray.length / 3;
        processCodes(codeArray, codeCount, false);
        numCodes = codes.size();
        return numCodes;
    }

    /**
     * Expects token 3 to be 58 and token 4 the code count, followed by three tokens per code;
     * processCodes stores the records as decimal ids with fault-flag statuses. For example, with
     * any three tokens before 58, the tokens 58 01 12 34 E0 give code 4660 with status MIL/STATIC.
     * A response shorter than 5 + 3 × count tokens makes subList throw, and the catch turns that,
     * like any parse failure, into 0.
     */
    protected int decodeFordCodes(String data) {

        if (data.contains("NO DATA") || data.toUpperCase(Locale.US).startsWith("7F")) {
            return 0;
        }

        int codeCount = 0;
        String[] codeArray;
        ArrayList<String> codeTempList;
        try {
            codeTempList = new ArrayList<String>(Arrays.asList(ObdUtils.splitResponse(data)));
            //Byte 3 = 0x58
            //Byte 4 = number of codes
            //Then 3 bytes per code
            if (codeTempList.get(3).equals("58")) {
                codeCount = Integer.parseInt(codeTempList.get(4), 16);
                if (codeCount == 0) return 0;

                List<String> list = codeTempList.subList(5, 5 + (codeCount * 3));
                codeArray = list.toArray(new String[list.size()]);
                if (codeArray.length != (codeCount * 3)) {
                    logDebug("Invalid response length");
                    return 0;
                }
                processCodes(codeArray, codeCount, true);
            } else {
                return 0;
            }
            return codes.size();
        } catch (Exception e) {
            logInfo(e.getMessage());
            return 0;
        }
    }

    /**
     * Parses the codes from the positions of bits in the first three bytes of the response
     *
     * @param data     the response
     * @param codeNum  fault group 1, 2 or 3
     * @param mercedes merge the decoded codes with the module's existing lists
     * @return number of codes parsed
     */
    protected int decodeFaultBits(String data, int codeNum, boolean mercedes) {

        //Get model year of car
        int year = 0;
        // The year splits group 2's bit layouts at 2002; without supported vehicle info,
        // getLookup().getPriority of the model is used in its place and compared the same way.
        if (getVehicleInfo().isSupported()) {
            year = getVehicleInfo().getYear();
        } else {
            year = getLookup().getPriority(getVehicleInfo().getModel());
        }


        if (data.contains("NO DATA")) {
            return 0;
        }
        // Expects the three flag bytes as the first three space-separated tokens; an unparseable
        // one reads as zero.
        String[] dataArray = data.split(" ");

        int index = 0;
        int byte1 = 0;
        int byte2 = 0;
        int byte3 = 0;


        // Fewer than three tokens returns 0 before any list or the module changes.
        if (dataArray.length < 3) {
            if (getLogger().isLoggingEnabled()) {
                VehicleScanner.getLogger().logException(new Throwable("Invalid String Length Module: " + module.getAcronym() + "RequestID: " + module.getRequestId() + " length: " + dataArray.length + " Expected >3, fullResponse: " + data + " faultCodeId:" + codeNum));
            }

            return 0;
        }

        try {
            byte1 = Integer.parseInt(dataArray[index], 16);
        } catch (NumberFormatException e) {
            logDebug(e.getMessage());
            byte1 = 0;
        }

        index++;
        try {
            byte2 = Integer.parseInt(dataArray[index], 16);
        } catch (NumberFormatException e) {
            logDebug(e.getMessage());
            byte2 = 0;
        }

        index++;
        try {
            byte3 = Integer.parseInt(dataArray[index], 16);
        } catch (NumberFormatException e) {
            logDebug(e.getMessage());
            byte3 = 0;
        }


        // Group 1: each set bit appends a code and a description together, from bit 0x80 of the
        // first byte down to bit 0x01 of the third, and bits without a numbered code get an empty
        // code. For example a first byte of 0x81 adds 36 and then 25. Statuses are not appended
        // and repeats are not filtered, so entries from earlier calls stay in place alongside new
        // ones.
        if (codeNum == 1) {
            if ((byte1 & 0x80) != 0) {
                codes.add("36");
                descriptions.add("Missing Sensor REAR");
            }

            if ((byte1 & 0x40) != 0) {
                codes.add("32");
                descriptions.add("Missing Sensor RR");
            }

            if ((byte1 & 0x20) != 0) {
                codes.add("22");
                descriptions.add("Missing Sensor RF");
            }

            if ((byte1 & 0x10) != 0) {
                codes.add("26");
                descriptions.add("Missing Sensor LF");
            }

            if ((byte1 & 0x08) != 0) {
                codes.add("35");
                descriptions.add("Open Sensor REAR");
            }

            if ((byte1 & 0x04) != 0) {
                codes.add("31");
                descriptions.add("Open Sensor RR");
            }

            if ((byte1 & 0x02) != 0) {
                codes.add("21");
                descriptions.add("Open Sensor RF");
            }

            if ((byte1 & 0x01) != 0) {
                codes.add("25");
                descriptions.add("Open Sensor LF");
            }

            if ((byte2 & 0x80) != 0) {
                codes.add("96");
                descriptions.add("Over / Under Voltage");
            }

            if ((byte2 & 0x40) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 1");
            }

            if ((byte2 & 0x20) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 2");
            }

            if ((byte2 & 0x10) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 3");
            }

            if ((byte2 & 0x08) != 0) {
                codes.add("37");
                descriptions.add("Erratic Sensor REAR");
            }

            if ((byte2 & 0x04) != 0) {
                codes.add("33");
                descriptions.add("Erratic Sensor RR");
            }

            if ((byte2 & 0x02) != 0) {
                codes.add("23");
                descriptions.add("Erratic Sensor RF");
            }

            if ((byte2 & 0x01) != 0) {
                codes.add("27");
                descriptions.add("Erratic Sensor LF");
            }

            if ((byte3 & 0x80) != 0) {
                codes.add("78");
                descriptions.add("Foundation Brake Incident");
            }

            if ((byte3 & 0x40) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 4");
            }

            if ((byte3 & 0x20) != 0) {
                codes.add("");
                descriptions.add("Internal Failure");
            }

            if ((byte3 & 0x10) != 0) {
                codes.add("66");
                descriptions.add("Shorted Relay Circuit");
            }

            if ((byte3 & 0x08) != 0) {
                codes.add("38");
                descriptions.add("Wheel Speed Error");
            }

            if ((byte3 & 0x04) != 0) {
                codes.add("73");
                descriptions.add("Inoperative Watchdog Inhibit");
            }

            if ((byte3 & 0x02) != 0) {
                codes.add("72");
                descriptions.add("ROM Incident");
            }

            if ((byte3 & 0x01) != 0) {
                codes.add("71");
                descriptions.add("RAM Incident");
            }

        }

        // Group 2: for some bits the code depends on the year, so the same bit maps to a different
        // code before 2002 than from 2002 on.
        if (codeNum == 2) {
            if ((byte1 & 0x80) != 0) {
                codes.add("84");
                descriptions.add("Mismatched VIN");
            }

            if ((byte1 & 0x40) != 0) {
                codes.add("83");
                descriptions.add("Tire Size Error");
            }

            if ((byte1 & 0x20) != 0) {
                codes.add("82");
                descriptions.add("Teeth Count Error");
            }

            if ((byte1 & 0x10) != 0) {
                codes.add("69");
                descriptions.add("Excessive Dump");
            }

            if ((byte1 & 0x08) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 5");
            }

            if ((byte1 & 0x04) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 6");
            }

            if ((byte1 & 0x02) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 7");
            }

            if ((byte1 & 0x01) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 8");
            }

            if ((byte2 & 0x80) != 0) {
                if (year < 2002) {
                    codes.add("");
                    descriptions.add("UNKNOWN 9");
                } else {
                    codes.add("43");
                    descriptions.add("Shorted ISO Coil RF");
                }
            }

            if ((byte2 & 0x40) != 0) {
                codes.add("54");
                descriptions.add("Shorted Dump Coil REAR");
            }

            if ((byte2 & 0x20) != 0) {
                codes.add("53");
                descriptions.add("Shorted ISO Coil REAR");
            }

            if ((byte2 & 0x10) != 0) {
                codes.add("44");
                descriptions.add("Shorted Dump Coil RF");
            }

            if ((byte2 & 0x08) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 10");
            }

            if ((byte2 & 0x04) != 0) {
                // Example: bit 0x04 of the second byte gives 43 when year is 2001 and 47 when it
                // is 2005.
                if (year < 2002) {
                    codes.add("43");
                    descriptions.add("Shorted ISO Coil RF");
                } else {
                    codes.add("47");
                    descriptions.add("Shorted ISO Coil LF");
                }
            }

            if ((byte2 & 0x02) != 0) {
                codes.add("48");
                descriptions.add("Shorted Dump Coil  LF");
            }

            if ((byte2 & 0x01) != 0) {
                if (year < 2002) {
                    codes.add("47");
                    descriptions.add("Shorted ISO Coil LF");
                } else {
                    codes.add("");
                    descriptions.add("UNKNOWN 25");
                }
            }

            if ((byte3 & 0x80) != 0) {
                if (year < 2002) {
                    codes.add("02");
                    descriptions.add("Shorted LF Diode");
                } else {
                    codes.add("41");
                    descriptions.add("Open ISO Coil RF");
                }
            }

            if ((byte3 & 0x40) != 0) {
                codes.add("52");
                descriptions.add("Open Dump Coil REAR");
            }

            if ((byte3 & 0x20) != 0) {
                codes.add("51");
                descriptions.add("Open ISO Coil REAR");
            }

            if ((byte3 & 0x10) != 0) {
                codes.add("42");
                descriptions.add("Open Dump Coil RF");
            }

            if ((byte3 & 0x08) != 0) {
                if (year < 2002) {
                    codes.add("03");
                    descriptions.add("Shorted RF Diode");
                } else {
                    codes.add("");
                    descriptions.add("UNKNOWN 26");
                }
            }

            if ((byte3 & 0x04) != 0) {
                if (year < 2002) {
                    codes.add("41");
                    descriptions.add("Open ISO Coil RF");
                } else {
                    codes.add("45");
                    descriptions.add("Open ISO Coil LF");
                }
            }

            if ((byte3 & 0x02) != 0) {
                codes.add("46");
                descriptions.add("Open Dump Coil LF");
            }

            if ((byte3 & 0x01) != 0) {
                if (year < 2002) {
                    codes.add("45");
                    descriptions.add("Open ISO Coil LF");
                } else {
                    codes.add("");
                    descriptions.add("UNKNOWN 27");
                }
            }

        }

        // Group 3; a codeNum other than 1, 2 or 3 adds nothing, but the module lists are still set
        // below.
        if (codeNum == 3) {
            if ((byte1 & 0x80) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 11");
            }

            if ((byte1 & 0x40) != 0) {
                codes.add("63");
                descriptions.add("Shuttled Reset Switch");
            }

            if ((byte1 & 0x20) != 0) {
                codes.add("81");
                descriptions.add("Stuck Brake Switch");
            }

            if ((byte1 & 0x10) != 0) {
                codes.add("74");
                descriptions.add("Sys Ctrl Mode Timeout");
            }

            if ((byte1 & 0x08) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 12");
            }

            if ((byte1 & 0x04) != 0) {
                codes.add("68");
                descriptions.add("Stalled Motor");
            }

            if ((byte1 & 0x02) != 0) {
                codes.add("67");
                descriptions.add("Open Motor");
            }

            if ((byte1 & 0x01) != 0) {
                codes.add("65");
                descriptions.add("Open Relay");
            }

            if ((byte2 & 0x80) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 13");
            }

            if ((byte2 & 0x40) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 14");
            }

            if ((byte2 & 0x20) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 15");
            }

            if ((byte2 & 0x10) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 16");
            }

            if ((byte2 & 0x08) != 0) {
                codes.add("93");
                descriptions.add("Shorted Sensor REAR");
            }

            if ((byte2 & 0x04) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 17");
            }

            if ((byte2 & 0x02) != 0) {
                codes.add("91");
                descriptions.add("Shorted Sensor RF");
            }

            if ((byte2 & 0x01) != 0) {
                codes.add("90");
                descriptions.add("Shorted Sensor L");
            }

            if ((byte3 & 0x80) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 18");
            }

            if ((byte3 & 0x40) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 19");
            }

            if ((byte3 & 0x20) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 20");
            }

            if ((byte3 & 0x10) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 21");
            }

            if ((byte3 & 0x08) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 22");
            }

            if ((byte3 & 0x04) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 23");
            }

            if ((byte3 & 0x02) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 24");
            }

            if ((byte3 & 0x01) != 0) {
                codes.add("");
                descriptions.add("UNKNOWN 25");
            }

        }

        // With the flag set, the result starts from this instance's lists and appends module
        // entries not already present, removing duplicates from codes and descriptions each on its
        // own, then replaces the module's code and description lists. Without the flag, the
        // instance lists replace the module's outright. Statuses are left as they are in both
        // cases.
        if (mercedes) {
            ArrayList<String> combinedDescriptions = new ArrayList<String>();
            ArrayList<String> combinedCodes = new ArrayList<String>();
            if (module.getCodeList() != null) combinedCodes.addAll(codes);
            if (module.getDescriptionList() != null)
                combinedDescriptions.addAll(descriptions);

            for (String code : module.getCodeList()) {
                if (!combinedCodes.contains(code))
                    combinedCodes.add(code);
            }
            for (String description : module.getDescriptionList()) {
                if (!combinedDescriptions.contains(description))
                    combinedDescriptions.add(description);
            }
            module.setCodeList(combinedCodes);
            module.setDescriptionList(combinedDescriptions);


        } else {
            module.setCodeList(codes);
            module.setDescriptionList(descriptions);
        }
        // Returns this instance's code count, not the size of the merged list handed to the
        // module.
        return codes.size();
    }

    /**
     * Decodes bit-mapped ABS faults into descriptions
     *
     * @param data the data to be decoded
     * @return the number of codes decoded
     */
    protected int decodeAbsCodes(String data) {
        // Maps each set bit of the first three tokens to a fixed description, then adds
        // descriptions.size() empty codes, a number that counts any descriptions held from earlier
        // calls. For example 80 01 00 on a fresh instance gives RR WHEEL SENSOR SIGNAL FAILURE and
        // HYDRAULIC PUMP CIRCUIT FAILURE and returns 2.
        if (data == null || data.contains("NO DATA")) {
            return 0;
        }
        logInfo("ABS: Code: " + data);
        logInfo("Code \n: " + data);
        int byte0 = 0;
        int byte1 = 0;
        int byte2 = 0;

        String[] codeArray = data.split(" ");
        // Fewer than three tokens returns 0 before any list changes.
        if (codeArray.length < 3) {
            if (getLogger().isLoggingEnabled()) {
                VehicleScanner.getLogger().logException(new Throwable("Invalid String Length Module: " + module.getAcronym() + "RequestID: " + module.getRequestId() + " length: " + codeArray.length + " Expected >3, fullResponse: " + data));
            }
            return 0;
        }

        try {
            byte0 = Integer.parseInt(codeArray[0], 16);
        } catch (NumberFormatException e) {
            if (getLogger().isLoggingEnabled()) {
                VehicleScanner.getLogger().logException(e);
            }
            logDebug(e.getMessage());
            byte0 = 0;
        }

        try {
            byte1 = Integer.parseInt(codeArray[1], 16);
        } catch (NumberFormatException e) {
            if (getLogger().isLoggingEnabled()) {
                VehicleScanner.getLogger().logException(e);
            }
            logDebug(e.getMessage());
            byte1 = 0;
        }

        try {
            byte2 = Integer.parseInt(codeArray[2], 16);
        } catch (NumberFormatException e) {
            if (getLogger().isLoggingEnabled()) {
                VehicleScanner.getLogger().logException(e);
            }
            logDebug(e.getMessage());
            byte2 = 0;
        }
        logInfo(String.format("ABS: b0: %s, b1: %s, b2: %s", byte0, byte1, byte2));


        if ((byte0 & 0x80) != 0) {
            descriptions.add("RR WHEEL SENSOR SIGNAL FAILURE");
        }
        if ((byte0 & 0x40) != 0) {
            descriptions.add("RR SENSOR CONTINUITY FAILURE");
        }
        if ((byte0 & 0x20) != 0) {
            descriptions.add("LR WHEEL SENSOR SIGNAL FAILURE");
        }
        if ((byte0 & 0x10) != 0) {
            descriptions.add("LR SENSOR CONTINUITY FAILURE");
        }
        if ((byte0 & 0x08) != 0) {
            descriptions.add("RF WHEEL SENSOR SIGNAL FAILURE");
        }
        if ((byte0 & 0x04) != 0) {
            descriptions.add("RF SENSOR CONTINUITY FAILURE");
        }
        if ((byte0 & 0x02) != 0) {
            descriptions.add("LF WHEEL SENSOR SIGNAL FAILURE");
        }
        if ((byte0 & 0x01) != 0) {
            descriptions.add("LF SENSOR CONTINUITY FAILURE");
        }

        if ((byte1 & 0x80) != 0) {
            descriptions.add("OVER VOLTAGE");
        }
        if ((byte1 & 0x40) != 0) {
            descriptions.add("BUS SYSTEM COMMUNICATION");
        }
        if ((byte1 & 0x20) != 0) {
            descriptions.add("CLUSTER FAULT");
        }
        if ((byte1 & 0x10) != 0) {
            descriptions.add("UNDER VOLTAGE");
        }
        if ((byte1 & 0x08) != 0) {
            descriptions.add("ABS WARNING LAMP OR G-SWITCH FAILURE");
        }
        if ((byte1 & 0x04) != 0) {
            descriptions.add("ECU INTERNAL FAILURE");
        }
        if ((byte1 & 0x02) != 0) {
            descriptions.add("VALVE POWER FEED FAILURE");
        }
        if ((byte1 & 0x01) != 0) {
            descriptions.add("HYDRAULIC PUMP CIRCUIT FAILURE");
        }

        if ((byte2 & 0x80) != 0) {
            descriptions.add("MODULE MISMATCH");
        }
        if ((byte2 & 0x40) != 0) {
            descriptions.add("INCORRECT TONE WHEEL");
        }
        if ((byte2 & 0x20) != 0) {
            descriptions.add("UNKNOWN 1");
        }
        if ((byte2 & 0x10) != 0) {
            descriptions.add("UNKNOWN 2");
        }
        if ((byte2 & 0x08) != 0) {
            descriptions.add("UNKNOWN 3");
        }
        if ((byte2 & 0x04) != 0) {
            descriptions.add("UNKNOWN 4");
        }
        if ((byte2 & 0x02) != 0) {
            descriptions.add("BRAKE PRESSURE SWITCH");
        }
        if ((byte2 & 0x01) != 0) {
            descriptions.add("BRAKE FLUID LEVEL SWITCH");
        }


        for (int i = 0; i < descriptions.size(); i++) {
            codes.add("");
        }


        logInfo("CODE ARRAY: " + codes);
        logInfo("DESCRIPTION ARRAY: " + descriptions);

        module.setCodeList(codes);
        module.setStatusList(statuses);
        module.setDescriptionList(descriptions);
        // Returns the description count, which includes descriptions held from earlier calls.
        return descriptions.size();
    }

    /**
     * Decodes the codes with their status from each response line
     */
    protected int decodeStatusLines(String data) {
        // Decodes one code per line: token 0 is skipped, tokens 1 and 2 are the code bytes and
        // token 3 is a status byte, so each line needs at least four tokens. For example 5A 01 23
        // 92 gives P0123 with status MIL/HISTORY/CURRENT. Codes go through addCode, so repeats
        // merge statuses, and syncLists pushes them to the module.
        if (ObdUtils.isNoData(data)) return 0;
        String[] dataLines = data.split("\r");


        String status;
        int byte1 = 0;
        int byte2 = 0;
        int byte3 = 0;

        int bytesPerCode = 4;
        String trouble = "";
        char dtcChar;
        char electronicCode;
        char subsystemCode;
        char faultCode1;
        char faultCode2;

        for (String line : dataLines) {
            // A NO DATA line, a bare prompt line, a line under eight characters or a line with
            // fewer than four tokens ends the loop, so later lines are not read.
            if (ObdUtils.isNoData(line) || line.equals(">")) break;
            // each line is a row of fault codes


            if (line.length() < 8) {
                if (getLogger().isLoggingEnabled()) {
                    logDebug("Invalid String Length Module: " + module.getAcronym() + "RequestID: " + module.getRequestId() + " length: " + line.length() + " Expected >8, fullResponse: " + data + " currently Parsing:" + line);
                }
                break;
            }

            logInfo(ObdUtils.formatString("item: %s", line));
            String[] nums = line.split(" ");
            if (nums.length < bytesPerCode) {
                if (getLogger().isLoggingEnabled()) {
                    logDebug("Invalid String Length Module: " + module.getAcronym() + "RequestID: " + module.getRequestId() + " length: " + line.length() + " Expected >4, fullResponse: " + data + " currently Parsing:" + line);
                }
                break;
            }
            try {
                byte1 = Integer.parseInt(nums[1], 16);
            } catch (NumberFormatException e) {
                if (getLogger().isLoggingEnabled()) {
                    logException(e);
                } else {
                    logDebug(e.getMessage());
                }
                byte1 = 0;
            }

            try {
                byte2 = Integer.parseInt(nums[2], 16);
            } catch (NumberFormatException e) {
                if (getLogger().isLoggingEnabled()) {
                    logException(e);
                } else {
                    logDebug(e.getMessage());
                }
                byte2 = 0;
            }
            try {
                byte3 = Integer.parseInt(nums[3], 16);
            } catch (NumberFormatException e) {
                if (getLogger().isLoggingEnabled()) {
                    logException(e);
                } else {
                    logDebug(e.getMessage());
                }
                byte3 = 0;
            }

            ArrayList<String> myList = new ArrayList<String>();

            //Bit 80 = MIL
            if ((byte3 & 0x80) != 0) {
                myList.add("MIL");
            }

            //Bit 40 = SINCE POWER
            if ((byte3 & 0x40) != 0) {
                myList.add("SINCE POWER");
            }

            //Bit 10 = HISTORY
            if ((byte3 & 0x10) != 0) {
                myList.add("HISTORY");
            }
            //Bit 8 - Since Clear
            if ((byte3 & 0x08) != 0) {
                myList.add("SINCE CLEAR");
            }

            //Bit 2 - Current
            if ((byte3 & 0x02) != 0) {
                myList.add("CURRENT");
            }


            // Bits 0x20, 0x04 and 0x01 have no word, so for example 0x25 gives an empty status.
            status = TextUtils.join("/", myList);

            switch (byte1 >> 6) {
                case 0:
                    dtcChar = 'P';
                    break;
                case 1:
                    dtcChar = 'C';
                    break;
                case 2:
                    dtcChar = 'B';
                    break;
                case 3:
                    dtcChar = 'U';
                    break;
                default:
                    dtcChar = ' ';
                    break;
            }

            // second char
            electronicCode = ObdUtils.toHexDigit(byte1 >> 4 & 0x3);
            // third char
            subsystemCode = ObdUtils.toHexDigit(byte1 & 0xf);
            // fourth char
            faultCode1 = ObdUtils.toHexDigit(byte2 >> 4);
            // fifth char
            faultCode2 = ObdUtils.toHexDigit(byte2 & 0xf);

            trouble = ObdUtils.formatString("%s%s%s%s%s", dtcChar, electronicCode, subsystemCode, faultCode1, faultCode2);
            if (!trouble.equals(defaultCode)) {
                addCode(trouble, status);
            }
        }
        syncLists();


        return codes.size();

    }

    /**
     * Decodes the codes of a 53 response
     *
     * @param data   the data to decode
     * @param status the status given to the decoded codes
     * @return the number of codes decoded, or -1 if there is nothing to decode
     */
    protected int decodeIsoCodes(String data, String status) {
        // The -1 returned here differs from the 0 returned when the response announces zero codes.
        if (data.contains("NO DATA") || NegativeResponseChecker.isNakAny(data) || !data.contains("53")) // Quick test to see if we need to parse anything
            return -1;
        String[] dataArray;
        int firstByte = 0;
        int secondByte = 0;
        String description;


        ArrayList<String> tempList; // list to hold the code bytes
        // Prompts and question marks are stripped; line breaks stay, because lines are handled
        // separately below.
        data = data.replace("\r>", "");
        data = data.replace("?", "");
        data = data.replace(">", "");
        String fullResponse;

        boolean isExtCAN = module.getExtras().containsKey("isExtCAN");
        // When 53 begins at character 3, a 00 token is prepended to the text.
        if (data.indexOf("53") == 3) {
            fullResponse = "00 " + data;
        } else {
            fullResponse = data;
        }
        int responseLine = 0;
        ArrayList<String> lineArray = new ArrayList<String>(Arrays.asList(fullResponse.split("\r")));

        ArrayList<String> byteArray = new ArrayList<String>();
        // The first line is taken whole. On each later line the first token, and also the second
        // when the module's extras contain the isExtCAN key, is marked XX and then removed, so the
        // code bytes of continuation lines join the first line's tokens.
        for (String line : lineArray) {
            // if this is the first response - count those bytes, too. There will
            // be multiple responses if CAN and CAN headers
            if (responseLine == 0) {
                // get all bytes in list
                dataArray = line.split(" ");
                byteArray.addAll(Arrays.asList(dataArray));
                responseLine = 1;
            } else {
                // mark the frame header bytes for removal, leave the rest alone

                dataArray = line.split(" ");
                dataArray[0] = "XX";
                if (isExtCAN) {
                    dataArray[1] = "XX";
                }
                byteArray.addAll(Arrays.asList(dataArray)); // add the rest
            }
        }

        //Check full String Length
        ArrayList<String> fullData = new ArrayList<String>(Arrays.asList(ObdResponseParser.removeToken("XX", byteArray)));

        // this is either byte array for standard or extended
        int index = fullData.indexOf("53");
        // The token after the first 53 is the code count; the next count × 2 tokens are taken as
        // two-byte codes, using the static bytesPerCode of 2. A response shorter than that makes
        // subList throw out of this method.
        int numCodes = Integer.parseInt(fullData.get(index + 1), 16);// number of code sets
        if (numCodes == 0) return 0;
        index = index + 2;//
        tempList = new ArrayList<String>(fullData.subList(index, (bytesPerCode * numCodes) + index));

        //Parse through codes
        for (int numCodesParsed = 0; numCodesParsed < numCodes; numCodesParsed++) {
            firstByte = 0;
            secondByte = 0;
            String trouble = "";
            firstByte = Integer.parseInt(tempList.get(bytesPerCode * numCodesParsed), 16);
            secondByte = Integer.parseInt(tempList.get((bytesPerCode * numCodesParsed) + 1), 16);
            char dtcChar;
            switch (firstByte >> 6) {
                case 0:
                    dtcChar = 'P';
                    break;
                case 1:
                    dtcChar = 'C';
                    break;
                case 2:
                    dtcChar = 'B';
                    break;
                case 3:
                    dtcChar = 'U';
                    break;
                default:
                    dtcChar = ' ';
                    break;
            }
            // next two MSB are the types of code
            // next 4 LSB are the second Num after B, C, P, U
            // second char
            char electronicCode = ObdUtils.toHexDigit(firstByte >> 4 & 0x3);
            // third char
            char subsystemCode = ObdUtils.toHexDigit(firstByte & 0xf);
            // fourth char
            char faultCode1 = ObdUtils.toHexDigit(secondByte >> 4);
            // fifth char
            char faultCode2 = ObdUtils.toHexDigit(secondByte & 0xf);

            trouble = ObdUtils.formatString("%s%s%s%s%s", dtcChar, electronicCode, subsystemCode, faultCode1, faultCode2);
            // A new code gets its description from DtcDescriptions.lookupString and is appended to
            // all three lists together.
            if (!trouble.equals(defaultCode) && !codes.contains(trouble)) {
                description = DtcDescriptions.getInstance().lookupString(trouble);
                codes.add(trouble);
                statuses.add(status);
                descriptions.add(description);
            } else if (codes.contains(trouble)) {
                int numCodePos = codes.indexOf(trouble);
                String existingStatus = (String) statuses.get(numCodePos);
                String mergedStatus;

                if (!existingStatus.equals("")) {
                    switch (existingStatus) {
                        case "CURRENT/HISTORY":
                            mergedStatus = existingStatus;
                            break;
                        case "HISTORY":
                        case "CURRENT":
                            mergedStatus = "CURRENT/HISTORY";
                            break;
                        default:
                            mergedStatus = "";
                            break;
                    }
                } else {
                    mergedStatus = status;
                }
                //Only re-set the code status if they differ
                if (!status.equals(existingStatus))
                    statuses.set(numCodePos, mergedStatus);

            }
        }
        syncLists();
        return codes.size();
    }

    /**
     * Splits the response into one token array with splitFrames and decodes it with
     * processUdsFrames; empty or negative responses return early without changing anything.
     */
    protected void decodeUdsPacket(String data) {
        if (isEmptyResponse(data)) return;
        if (NegativeResponseChecker.isNakAny(data)) return;

        String[] fullArray = splitFrames(data);
        if (fullArray == null) return;
        processUdsFrames(fullArray);
        syncLists();
    }



    /**
     * Token 0 is the hex length, and each code is four tokens starting at index 5: two code bytes,
     * a third byte kept as text after a dash, and a status byte decoded by describeUdsStatus. The
     * count is (min(length, tokens - 1) - 3) / 4, so a length of 0x0B with 13 tokens gives (11 -
     * 3) / 4 = 2 codes, at tokens 5-8 and 9-12. Codes go through addCode and then syncLists.
     */
    protected void processUdsFrames(String[] frameArray) {

        int totalLength = Integer.parseInt(frameArray[0], 16);

        logInfo("UDS Expected length is: " + totalLength);
        //Total length is expected number of codes * 4  + 1 Byte (SID) + 2 Byte (DID)
        String trouble;
        String status = "";

        int codeCount = (Math.min(totalLength, frameArray.length - 1) - 3) / 4;
        for (int index = 0; index < codeCount; index++) {
            // Stops before reading past the array when the stated length promises more tokens than
            // arrived.
            if (frameArray.length <= (index * 4 + 8)) {
                logInfo("Invalid index for UTC code");

                break;
            }
            trouble = "";
            int byte1 = Integer.parseInt(frameArray[index * 4 + 5], 16);
            int byte2 = Integer.parseInt(frameArray[index * 4 + 6], 16);
            String byte3 = frameArray[index * 4 + 7];
            int byte4 = Integer.parseInt(frameArray[index * 4 + 8], 16);
            status = describeUdsStatus(byte4);

            trouble = ObdUtils.formatString("%s-%s", ObdUtils.toHexPair(byte1, byte2), byte3);
            logInfo("Code Found " + trouble);
            if (!trouble.contains(defaultCode)) {
                addCode(trouble, status);
            }
        }
        syncLists();
    }

    /**
     * Clears codes and statuses, but not descriptions, before decoding, so the result reflects
     * this response alone. It returns false for NO DATA, negative responses, a missing 58 token or
     * fewer than five tokens after cleanup, leaving codes and statuses empty.
     */
    boolean decodeMercedesCodes(String data) {
        codes.clear();
        statuses.clear();
        if (!data.contains("NO DATA") && !NegativeResponseChecker.isNakAny(data)) {

            ArrayList tempList = splitResponse(data);
            int codelocation = tempList.indexOf("58");
            if (codelocation == -1) return false;
            //Pad so the 58 byte lines up with the frame layout
            if (codelocation == 0) {
                tempList.add(0, "XX");
                tempList.add(0, "XX");
            }
            if (codelocation == 1) {
                tempList.add(0, "XX");
            }

            //Mark the first byte of each frame for removal
            for (int i = 0; i < tempList.size(); i += 8) {
                tempList.set(i, "XX");//ID
            }

            String[] fullArray = ObdResponseParser.removeToken("XX", tempList);
            if (fullArray.length < 5) return false;

            return decodeMercedesFrames(fullArray, Manufacturer.MERCEDES);

        }
        return false;
    }

    /**
     * Reads the token after the first 58 as the count and then count × 3 tokens as records of two
     * code bytes and a status byte. The status comes from describeMercedesStatus when oemHolden
     * equals the constant tested below, and from getStatusText otherwise. New codes go onto codes
     * and statuses only; repeats are skipped, descriptions and the module are untouched, and the
     * result says whether any code is held. For example 58 01 01 23 62 gives status PRESENT, since
     * bits 6-5 of 0x62 are 3.
     */
    protected boolean decodeMercedesFrames(String[] frameArray, Manufacturer oemHolden) {

        ArrayList<String> tempList = new ArrayList<String>(Arrays.asList(frameArray));
        int index = tempList.indexOf("58");
        String status = "";
        String trouble;
        int numCodes = Integer.parseInt(frameArray[index + 1], 16);


        index = index + 2;
        if (numCodes == 0) return false;
        // Zero announced codes, or too few tokens for the announced records, returns false with
        // the lists unchanged.
        if (frameArray.length < index + 3 * numCodes) return false;
        List<String> list = tempList.subList(index, index + (numCodes * 3));

        if (list.size() != numCodes * 3) {
            logWarning("Invalid response length");
            return false;
        }
        for (int i = 0; i + 3 <= list.size(); ) {
            int byte1 = Integer.parseInt(list.get(i++), 16);
            int byte2 = Integer.parseInt(list.get(i++), 16);
            int byte3 = Integer.parseInt(list.get(i++), 16);
            if (oemHolden.equals(Manufacturer.MERCEDES)) {
                status = describeMercedesStatus(byte3);
            } else {
                status = getStatusText(byte3);
            }
            trouble = ObdUtils.toHexPair(byte1, byte2);
            logInfo(ObdUtils.formatString("CODE %s", trouble));
            if (!trouble.equals(defaultCode) && !codes.contains(trouble)) {
                codes.add(trouble);
                statuses.add(status);
            }

        }

        return codes.size() > 0;

    }

    /**
     * Picks a branch by the first of 86, 87, 22F100 and 3C00 found in the data argument, then
     * joins fixed response tokens without spaces; any failed check returns an empty string. For
     * 86, the five tokens after an adjacent 5A 86 pair are joined, so 5A 86 11 22 33 44 55 66
     * gives 1122334455. For 87, tokens 1 and 2 must be 5A and 87, and tokens 5 and 6 are joined;
     * the last two branches join tokens 5 to 7 and 5 to 9.
     */
    protected String extractDataPayload(String data, String response) {
        String payload = "";
        ArrayList<String> buffer = new ArrayList<String>(Arrays.asList(tokenize(response)));
        if (data.contains("86")) {
            if (buffer.size() <= 7) return payload;
            int index = buffer.indexOf("5A");
            if (index < 0) return payload;
            if (!buffer.get(index + 1).equals("86")) {

                return payload;
            }
            if (buffer.size() < index + 7) {

                return payload;
            }
            List<String> list = buffer.subList(index + 2, index + 7);
            for (String number : list) {
                payload += number;
            }
        } else if (data.contains("87") && buffer.size() > 7) {

            if (!buffer.get(1).equals("5A")) return payload;
            if (!buffer.get(2).equals("87")) return payload;
            List<String> list = buffer.subList(5, 7);
            for (String number : list) {
                payload += number;
            }
        } else if (data.contains("22F100") && buffer.size() >= 8) {
            for (String number : buffer.subList(5, 8)) {
                payload += number;
            }
        } else if (data.contains("3C00") && buffer.size() > 10) {
            for (String number : buffer.subList(5, 10)) {
                payload += number;
            }
        }
        return payload;
    }

    /**
     * Decodes lines where the low six bits of the first token give the number of codes on that
     * line, as ((header & 0x3F) - 1) / 2, with code byte pairs starting at token 4. Negative
     * responses are rejected unless isNak78 matches them, and lines that are themselves negative
     * are skipped. For example 87 6B 10 53 01 23 04 56 00 00 9A has header 0x87, so (7 - 1) / 2 =
     * 3 pairs: P0123, P0456 and a dropped zero code. A repeated code merges its status by the same
     * rules as in decodeIsoCodes.
     */
    public int decodeKLineCodes(String response, String status) {
        if (NegativeResponseChecker.isNakAny(response)) {
            if (!NegativeResponseChecker.isNak78(response))
                return 0;
        }
        if (!response.contains("53")) {// Quick test to see if we need to parse anything
            return 0;
        }


        String[] lineArray = response.replace(">", "").split("\r");

        String[] byteArray;
        int byte1, byte2;

        char dtcChar;
        char electronicCode;
        char subsystemCode;
        char faultCode1;
        char faultCode2;
        int tcCountOnThisLine;
        String trouble = "";
        int header;


        logInfo("lineArray count: " + lineArray.length);
        for (int line = 0; line < lineArray.length; line++) {
            if (NegativeResponseChecker.isNakAny(lineArray[line]))
                continue;
            byteArray = lineArray[line].split(" ");
            logInfo("KLINE Array: " + Arrays.toString(byteArray));

            logInfo("byteArray count: " + byteArray.length);

            // Drop the first byte for responses like 48 6B 10 00 53 XX XX XX XX XX XX XX XX XX XX XX XX
            int byteDiff = byteArray.length - 5;
            // byteDiff counts tokens beyond five; an odd count of three or more drops the first
            // token, so an eleven-token line is kept whole but a ten-token line loses its first
            // token.
            if (byteDiff % 2 == 1 && byteDiff > 1) {
                ArrayList<String> tempArray = new ArrayList<String>(Arrays.asList(byteArray));
                tempArray.remove(0);
                byteArray = tempArray.toArray(new String[tempArray.size()]);
            }


            if (byteArray.length > 0) {
                try {
                    header = Integer.parseInt(byteArray[0], 16);
                } catch (NumberFormatException e) {
                    logDebug("Error decodeing response");
                    // A header that fails to parse, here or in the pair parse below, returns 0 at
                    // once and skips syncLists, so codes added from earlier lines stay on this
                    // instance but are not handed to the module.
                    return 0;
                }
                tcCountOnThisLine = ((header & 0x3F) - 1) / 2;
                logInfo("line:" + line + " tcCountOnThisLine " + tcCountOnThisLine);
                for (int p = 0; p < tcCountOnThisLine; p++) {    //the code bytes start at position 4
                    // Ends a line early when its tokens run out before the count its header gives.
                    if (byteArray.length <= p * 2 + 5)
                        break;
                    try {
                        byte1 = Integer.parseInt(byteArray[p * 2 + 4], 16);
                        byte2 = Integer.parseInt(byteArray[p * 2 + 5], 16);

                        switch (byte1 >> 6) {
                            case 0:
                                dtcChar = 'P';
                                break;
                            case 1:
                                dtcChar = 'C';
                                break;
                            case 2:
                                dtcChar = 'B';
                                break;
                            case 3:
                                dtcChar = 'U';
                                break;
                            default:
                                dtcChar = ' ';
                                break;
                        }

                        // second char
                        electronicCode = ObdUtils.toHexDigit(byte1 >> 4 & 0x3);
                        // third char
                        subsystemCode = ObdUtils.toHexDigit(byte1 & 0xf);
                        // fourth char
                        faultCode1 = ObdUtils.toHexDigit(byte2 >> 4);
                        // fifth char
                        faultCode2 = ObdUtils.toHexDigit(byte2 & 0xf);

                        trouble = ObdUtils.formatString("%s%s%s%s%s", dtcChar, electronicCode, subsystemCode, faultCode1, faultCode2);

                    } catch (NumberFormatException e) {
                        logDebug("Error decodeing response");
                        return 0;
                    }

                    logInfo("Temp code: " + trouble);
                    if (!trouble.equals(defaultCode) && !codes.contains(trouble)) {
                        codes.add(trouble);
                        statuses.add(status);
                    } else if (codes.contains(trouble)) {
                        int numCodePos = codes.indexOf(trouble);
                        String existingStatus = (String) statuses.get(numCodePos);
                        String mergedStatus;

                        if (!existingStatus.equals("")) {
                            switch (existingStatus) {
                                case "CURRENT/HISTORY":
                                    mergedStatus = existingStatus;
                                    break;
                                case "HISTORY":
                                case "CURRENT":
                                    mergedStatus = "CURRENT/HISTORY";
                                    break;
                                default:
                                    mergedStatus = "";
                                    break;
                            }
                        } else {
                            mergedStatus = status;
                        }
                        //Only re-set the code status if they differ
                        if (!status.equals(existingStatus))
                            statuses.set(numCodePos, mergedStatus);

                    }
                }
            }
        }
        syncLists();
        return codes.size();
    }

    /**
     * Works like processUdsFrames but on ObdResponseParser.parseFrames output, with records
     * starting at index 4 instead of 5: two code bytes, a byte kept as text after a dash, and a
     * status byte. A length token that is not hex returns 0. For example, with at least eight
     * tokens, a length of 0x07 gives (7 - 3) / 4 = 1 code, at tokens 4 to 7.
     */
    public int decodeUdsFrames(String data) {

        if (isEmptyResponse(data)) return 0;
        if (NegativeResponseChecker.isNakAny(data)) return 0;
        //Decode UDS

        String[] fullArray = ObdResponseParser.parseFrames(data);

        int totalLength;
        try {
            totalLength = Integer.parseInt(fullArray[0], 16);
        } catch (NumberFormatException e) {
            logDebug("Invalid response received for UDS length packet.");
            return 0;
        }
        logInfo("UDS Expected length is: " + totalLength);
        //Total length is expected number of codes * 4  + 1 Byte (SID) + 2 Byte (DID)
        String trouble;
        String status;
        int byte1 = 0;
        int byte2 = 0;
        int byte4 = 0;
        String byte3 = "";
        int codeCount = (Math.min(totalLength, fullArray.length - 1) - 3) / 4;
        for (int i = 0; i < codeCount; i++) {
            if (fullArray.length < (i * 4 + 7)) {
                logInfo("Invalid index for UTC code");
                break;
            }
            trouble = "";
            byte1 = Integer.parseInt(fullArray[i * 4 + 4], 16);
            byte2 = Integer.parseInt(fullArray[i * 4 + 5], 16);
            byte3 = fullArray[i * 4 + 6];
            byte4 = Integer.parseInt(fullArray[i * 4 + 7], 16);
            status = describeUdsStatus(byte4);

            trouble = ObdUtils.formatString("%s-%s", ObdUtils.toHexPair(byte1, byte2), byte3);
            logInfo("Code Found " + trouble);
            if (!trouble.contains(defaultCode)) {
                addCode(trouble, status);
            }
        }
        syncLists();
        return codes.size();


    }

    /**
     * Returns the live list, so a caller's changes show up in this parser's later decoding and in
     * syncLists.
     */
    public ArrayList getCodes() {
        return codes;
    }

    /**
     * Flattens a multi-line response into one token array. The first space-separated token is
     * dropped, and the second one too when ObdResponseParser.isValidResponse accepts the text.
     * Line breaks, prompts and question marks are then removed, and tokens 7 and 8, 15 and 16 and
     * so on are marked XX and removed, so seven tokens are kept and then six of every eight.
     * Returns null for empty or negative responses.
     */
    protected String[] splitFrames(String data) {
        if (isEmptyResponse(data) || NegativeResponseChecker.isNakAny(data)) {
            return null;
        }

        if (ObdResponseParser.isValidResponse(data)) {
            data = data.substring(data.indexOf(" ")).trim();
        }
        String fullResponse = data.substring(data.indexOf(" "));
        fullResponse = fullResponse.replace("?", "").replace("\r>", "").replace("\r", "").trim();

        String[] fullArray = fullResponse.split(" ");
        ArrayList<String> fullList = new ArrayList<String>(Arrays.asList(fullArray));
        for (int i = 7; i < fullList.size(); i = i + 8) {
            fullList.set(i, "XX");
            if (i + 1 < fullList.size()) {
                fullList.set(i + 1, "XX");
            }
        }
        fullArray = ObdResponseParser.removeToken("XX", fullList);
        return fullArray;
    }

    /**
     * Bit 0x80 adds MIL, and bits 6-5, read as a two-bit field, add NOT PRESENT for 1,
     * INTERMITTENT for 2, PRESENT for 3 and nothing for 0. For example 0xC0 gives
     * MIL/INTERMITTENT, since (0xC0 >> 5) & 3 is 2.
     */
    protected String describeStatusBits(Integer flags) {
        ArrayList statusList = new ArrayList();
        if ((flags & 128) != 0) {
            statusList.add("MIL");
        }
        if (((flags >> 5) & 3) == 0x1) {
            statusList.add("NOT PRESENT");
        }
        if (((flags >> 5) & 3) == 0x2) {
            statusList.add("INTERMITTENT");
        }
        if (((flags >> 5) & 3) == 0x3) {
            statusList.add("PRESENT");
        }

        return TextUtils.join("/", statusList);
    }

    /**
     * Exact-value lookup whose table depends on the connection's manufacturer: the first table
     * knows only 0x02, 0x10 and 0x12, the other only the seven values also used by decodeDtcList,
     * and any other value gives an empty string. For example 0xA0 gives STORED/MIL from the second
     * table and nothing from the first.
     */
    public String getStatusText(int status) {
        String result = "";


        if (getConnection().getManufacturer() == Manufacturer.MERCEDES) {
            if (status == 0x02) result = "STORED";
            if (status == 0x10) result = "CURRENT";
            if (status == 0x12) result = "STORED/CURRENT";
            return result;
        } else {
            if (status == 0x20) result = "STORED";
            if (status == 0x40) result = "PENDING";
            if (status == 0x60) result = "ACTIVE";
            if (status == 0x80) result = "MIL";
            if (status == 0xA0) result = "STORED/MIL";
            if (status == 0xC0) result = "PENDING/MIL";
            if (status == 0xE0) result = "ACTIVE/MIL";
        }
        return result;

    }

    protected String describeMercedesStatus(Integer flags) {
        return describeStatusBits(flags);
    }

    /**
     * Strips prompts and question marks, turns line breaks into spaces and splits on single
     * spaces, so a double space leaves an empty token in the array, unlike splitResponse.
     */
    public String[] tokenize(String data) {
        return data.replace(">", "").replace("\r", " ").replace("?", "").trim().split(" ");
    }

    /**
     * Reads only bits 0x80, 0x08 and 0x04, giving MIL, CONFIRMED and PENDING in that order; 0x8C
     * gives MIL/CONFIRMED/PENDING and 0x01 gives an empty string.
     */
    protected String describeUdsStatus(Integer flags) {
        logInfo("Getting UDS Status for " + Integer.toHexString(flags));
        ArrayList statusList = new ArrayList();
        if ((flags & 128) != 0) {
            statusList.add("MIL");
        }
        if ((flags & 8) != 0) {
            statusList.add("CONFIRMED");
        }
        if ((flags & 4) != 0) {
            statusList.add("PENDING");
        }

        return TextUtils.join("/", statusList);
    }

    /**
     * These ModuleInfo accessors pass straight through to the wrapped module.
     */
    @Override
    public String getAcronym() {
        return module.getAcronym();
    }

    @Override
    public String getDescription() {
        return module.getDescription();
    }

    @Override
    public HashMap getExtras() {
        return module.getExtras();
    }

    /**
     * The highest-ordinal state reached by any command not starting with LM sent through
     * sendCommand.
     */
    @Override
    public ResponseState getResponseState() {
        return responseState;
    }

    /**
     * Treats a response containing OK or Ok as empty, as well as blank and no-data responses; the
     * response must not be null.
     */
    public boolean isEmptyResponse(String response) {
        return response.isEmpty() || ObdUtils.isNoData(response) || response.contains("OK") || response.contains("Ok");
    }

    /**
     * Unlike isEmptyResponse, this accepts null and does not treat OK as empty.
     */
    protected boolean isValidResponse(String data) {
        return data != null && !data.contains("NO DATA") && !data.isEmpty();
    }

    /**
     * Always passes isStatus as false, so statuses come from describeFaultFlags or
     * describeFrequency, never from the active/stored reading.
     */
    protected void processCodes(String[] codeArray, int codeCount, boolean faultFlagStatus) {
        processFaultCodes(codeArray, codeCount, faultFlagStatus, false);
    }

    /**
     * Stores each three-token record: the first two tokens become a decimal id via toDecimalId,
     * and the third becomes a status read as active/stored flags when isStatus is set, as fault
     * flags when faultFlagStatus is set, and as a frequency otherwise. Codes and descriptions go
     * in through mergeCode, so repeats only merge statuses, and entries of empty text, 0 or the
     * zero code are skipped. codeArray must hold codeCount × 3 hex tokens, or a parse or index
     * exception leaves this method partway through.
     */
    protected void processFaultCodes(String[] codeArray, int codeCount, boolean faultFlagStatus, boolean isStatus) {
        boolean isEcmModule = false;
        // The module counts as an engine module when its acronym contains ECM, its description
        // contains Engine Control Module or its request id is 7E0; this decides how each code is
        // stored below.
        if (module.getAcronym().contains("ECM"))
            isEcmModule = true;
        else if (module.getDescription().contains("Engine Control Module"))
            isEcmModule = true;
        else if (module.getRequestId().equals("7E0"))
            isEcmModule = true;
        for (int x = 0; x < codeCount; x++) {
            int offset = x * 3;
            String byte1 = codeArray[offset];
            String byte2 = codeArray[offset + 1];
            String byte3 = codeArray[offset + 2];

            String trouble = toDecimalId(byte1, byte2, null);
            String status;
            if (isStatus) {
                status = describeActiveStoredFlags(Integer.parseInt(byte3, 16));

            } else if (faultFlagStatus)
                status = describeFaultFlags(Integer.parseInt(byte3, 16));
            else
                status = describeFrequency(Integer.parseInt(byte3, 16));


            String description;
            // On a CAN engine module the stored code is the toHexPair text of the two bytes, and
            // the description comes from buildQuery with both forms; for example bytes 12 34 pass
            // decimal id 4660 along with the pair text.
            if (isEcmModule && module.getBusType().equals(BusType.CAN)) {
                String argTrouble = ObdUtils.toHexPair(Integer.parseInt(byte1, 16), Integer.parseInt(byte2, 16));

                description = getDefinitions().buildQuery(trouble, argTrouble, module.getAcronym(), true);

                if ((argTrouble != null) && (!argTrouble.equals("")) && (!argTrouble.equals("0")) && !argTrouble.toUpperCase(Locale.US).equals(defaultCode)) {
                    mergeCode(argTrouble, status, description);
                }
            } else {
                // Otherwise the decimal id is the stored code, except that for an engine module
                // lookupPair may supply a replacement and the description gains the decimal id in
                // parentheses unless it is No description available; a null lookup keeps the
                // decimal id.
                description = getDefinitions().buildQuery(trouble, null, module.getAcronym(), false);

                String lkHolder;

                if (isEcmModule) {
                    lkHolder = getDefinitions().lookupPair(trouble, module.getAcronym());
                    if (!description.equals("No description available")) {
                        description += (" (" + trouble + ")");
                    }
                } else
                    lkHolder = trouble;

                //Default lookup Holder Should be just trouble
                if (lkHolder != null) trouble = lkHolder;

                // Bytes 00 00 give the id 0, which this check drops.
                if ((trouble != null) && (!trouble.equals("")) && (!trouble.equals("0")) && !trouble.toUpperCase(Locale.US).equals(defaultCode)) {
                    mergeCode(trouble, status, description);
                }

            }
        }
        syncLists();
    }

    /**
     * Sends up to twice: NO DATA stops at once, an empty token list waits 5000 ms and retries, a
     * negative response matched by isNak21 waits 2000 ms and retries, and anything else is
     * returned. After the last attempt the final response is returned whatever it holds.
     */
    protected String queryWithRetry(String cmd) {
        String data = "";
        for (int attempt = 0; attempt < 2; attempt++) {
            data = sendCommand(cmd);
            if (data.toUpperCase(Locale.US).contains("NO DATA")) {
                break;
            }
            if (splitResponse(data).isEmpty()) {
                ObdUtils.sleepIfEnabled(5000);
                continue;
            }
            if (NegativeResponseChecker.isNakAny(data) && NegativeResponseChecker.isNak21(data)) {
                ObdUtils.sleepIfEnabled(2000);
                continue;
            }
            break;
        }
        return data;
    }

    /**
     * The same retry pattern with three attempts and 1000 ms waits, also retrying on negative
     * responses matched by isNak37Or10Or23.
     */
    protected String queryUntilValid(String cmd) {
        String data = "";
        for (int attempt = 0; attempt < 3; attempt++) {
            data = sendCommand(cmd);
            if (data.toUpperCase(Locale.US).contains("NO DATA")) {
                break;
            }
            if (splitResponse(data).isEmpty()) {
                ObdUtils.sleepIfEnabled(1000);
                continue;
            }
            if (NegativeResponseChecker.isNakAny(data) && (NegativeResponseChecker.isNak37Or10Or23(data) || NegativeResponseChecker.isNak21(data))) {
                ObdUtils.sleepIfEnabled(1000);
                continue;
            }
            break;
        }
        return data;
    }

    /**
     * Commands starting with LM skip the response-state update; for them a response containing ?
     * triggers an empty command and one resend, and the resend's response is returned instead.
     */
    public String sendCommand(String cmd) {
        String response = getConnection().sendCommand(cmd);
        if (!cmd.startsWith("LM")) {
            updateResponseState(response);
        } else if (response.contains("?")) {
            getConnection().sendCommand("");
            response = getConnection().sendCommand(cmd);
        }
        return response;
    }

    /**
     * Sends up to three times until a response lacks NO DATA and returns the last response even if
     * every attempt had NO DATA; this check is case-sensitive, unlike the upper-cased test in
     * queryWithRetry.
     */
    public String sendCommandRetryNoData(String cmd) {

        String data = "";
        for (int attempt = 0; attempt < 3; attempt++) {
            if (attempt > 0) {
                logInfo("Retrying NO_DATA CMD: " + cmd + " attempt " + attempt + " of 3");
            }
            data = sendCommand(cmd);
            if (!data.contains("NO DATA")) break;
        }
        return data;
    }

    /**
     * Same as isCommandSupportedLocal; both delegate to the connection.
     */
    public boolean isCommandSupported(String cmd) {
        return getConnection().isCommandSupported(cmd);
    }

    protected boolean isCommandSupportedLocal(String cmd) {
        return getConnection().isCommandSupported(cmd);
    }

    /**
     * Adds a code with no description, so descriptions does not grow for a new code.
     */
    void addCode(String code, String status) {
        mergeCode(code, status, null);
    }

    /**
     * A new code appends its code and status, plus the description when one is given. For an
     * existing code the description is ignored and the new status words are added after the old
     * ones without repeats, so MIL/STORED merged with STORED/ACTIVE gives MIL/STORED/ACTIVE.
     * statuses must have an entry at the code's index, and status must not be null.
     */
    void mergeCode(String code, String status, String description) {
        int location = codes.indexOf(code);
        if (location == -1) {
            codes.add(code);
            statuses.add(status);
            if (description != null)
                descriptions.add(description);
        } else {
            List<String> statusList = new ArrayList<String>(Arrays.asList(((String) statuses.get(location)).split("/")));
            // Splitting an empty status gives one empty word, which is removed here so the join
            // does not start with a slash.
            statusList.remove("");
            for (String stat : status.split("/")) {
                if (!statusList.contains(stat) && !stat.equals(""))
                    statusList.add(stat);
            }

            String combinedStatus = TextUtils.join("/", statusList);
            logInfo(ObdUtils.formatString("Combined status is now: %s", combinedStatus));
            statuses.set(location, combinedStatus);
        }
    }

    /**
     * Produces one unbroken hex string. A response starting with 58 or 59 gets an XX token in
     * front, and each line break is removed together with the two characters after it. Spaces,
     * question marks and any remaining line breaks are then stripped. A break followed by two or
     * fewer characters keeps them.
     */
    protected String normalizeResponse(String data) {

        data = data.trim();
        String fullResponse = data;
        //Pad responses that start directly with the 58/59 byte
        if ((fullResponse.startsWith("58")) || (fullResponse.startsWith("59"))) {
            logInfo("ABS: Padding...");
            fullResponse = "XX " + fullResponse;
        }
        int start = 0;
        while (start != -1) {
            start = fullResponse.indexOf("\r", start + 1);
            if (start != -1) {
                if (fullResponse.length() > start + 3) {
                    fullResponse = fullResponse.substring(0, start) + fullResponse.substring(start + 3);
                }

            }
        }
        fullResponse = fullResponse.replace(" ", "").replace("?", "").replace("\r", "");
        return fullResponse;
    }

    /**
     * Splits on runs of whitespace, line breaks included, after deleting NO DATA, and drops empty
     * tokens and any token containing a prompt, so an empty result means no usable tokens came
     * back.
     */
    protected ArrayList<String> splitResponse(String data) {
        ArrayList<String> responseArray = new ArrayList();
        List<String> tempArray = Arrays.asList((data.replace("NO DATA", "")).split("\\s+"));

        for (String aTempArray : tempArray) {
            //Skip empty tokens and prompts
            if (!aTempArray.isEmpty() && !aTempArray.contains(">"))
                responseArray.add(aTempArray);
        }
        return responseArray;
    }

    /**
     * Joins the hex texts, appending byte3 when present, and returns the value in decimal: 12 and
     * 34 give 4660, and 00 and 00 give 0. Hex above 7FFFFFFF does not fit Integer.parseInt and
     * throws.
     */
    protected String toDecimalId(String byte1, String byte2, String byte3) {

        String trouble = (byte1 + byte2);
        trouble = trouble.trim();
        if (byte3 != null && !byte3.isEmpty()) trouble += byte3;

        return Integer.toString(Integer.parseInt(trouble, 16));
    }

    /**
     * Merges the module's current lists into this instance's by index, a missing status counting
     * as empty and a missing description as null, then hands this instance's lists to the module.
     * Codes already held only gain status words from the module copy. All three of the module's
     * lists must be non-null.
     */
    void syncLists() {
        for (int i = 0; i < module.getCodeList().size(); i++) {
            String code = module.getCodeList().get(i);
            String stat = module.getStatusList().size() > i ? module.getStatusList().get(i) : "";
            String desc = module.getDescriptionList().size() > i ? module.getDescriptionList().get(i) : null;
            mergeCode(code, stat, desc);
        }
        module.setCodeList(codes);
        module.setStatusList(statuses);
        module.setDescriptionList(descriptions);
    }

}
