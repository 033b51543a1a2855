/*
 * Reads and clears fault codes on a BMW CAN module through an ELM-style adapter. Each public entry
 * first sets the adapter's receive filter from the module's request ID, and returns false if the
 * adapter rejects it. isEnabled sends one read request. If the module refuses it, isEnabled sends
 * a second request and parses that reply in the other layout. parseBmwResponse adds new codes and
 * statuses to the inherited lists and copies both lists onto the module. isCommon sends two clear
 * requests and reports whether either was accepted.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.elm.ElmCommands;
import obd.ObdUtils;

public class BmwCanModule extends DiagnosticCodeParser {

    public BmwCanModule(EnhancedModule module) {
        super(module);
    }

    @Override
    public boolean isEnabled() {
        logWarning("BMW CAN READ: " + module.getDescription());
        boolean success = false;
        String response, request, setHeader = ElmCommands.getCfCommand();
        int codeCount;

        // The filter command is the CF command, then "6", then the request ID; isCommon builds the
        // same string with formatString.
        setHeader = setHeader + "6" + module.getRequestId();
        success = isCommandSupported(setHeader);

        if (!success) {
            return false;
        }

        request = ObdUtils.formatString("%s%s", module.getRequestId(), "041802FFFF");
        response = queryWithRetry(request);

        // A refused or empty first reply selects the fallback request. The boolean tells
        // parseBmwResponse which layout to expect, and an accepted first reply is parsed in the
        // other layout.
        if (!isPositiveReply(response)) {
            request = ObdUtils.formatString("%s%s", module.getRequestId(), "0319020C");
            codeCount = parseBmwResponse(queryWithRetry(request), true);
        } else {
            logInfo("BMW CAN NON-UDS, mode 18");
            codeCount = parseBmwResponse(response, false);
        }

        // The count is the size of the inherited codes list, which this class never clears, so
        // codes already in the list also count.
        return codeCount > 0;
    }

    /**
     * Sends both clear forms, with two and with three FF bytes. The result is true when either
     * reply is accepted.
     */
    @Override
    public boolean isCommon() {
        logInfo("BMW CLEAR CAN MODULE: " + module.getDescription());
        boolean success = false;
        String response, request, setHeader;

        setHeader = ObdUtils.formatString("%s6%s", ElmCommands.getCfCommand(), module.getRequestId());

        success = isCommandSupported(setHeader);

        if(!success) {
            return false;
        }

        // Each clear request goes through queryWithRetry before its reply is judged. The first
        // result is kept in success so the later OR can keep it.
        request = ObdUtils.formatString("%s0314FFFF", module.getRequestId());
        response = queryWithRetry(request);
        success = isPositiveReply(response);

        request = ObdUtils.formatString("%s0414FFFFFF", module.getRequestId());
        response = queryWithRetry(request);
        success = isPositiveReply(response) || success;

        return success;

    }

    /**
     * A reply with data whose service byte, after the 3-character header, is not the negative
     * 7F.
     */
    private boolean isPositiveReply(String response) {
        // The length test runs before substring, so the 3..5 slice cannot go out of range. A NO
        // DATA reply fails whatever its length.
        return !response.contains("NO DATA") && response.length() > 5
                && !response.substring(3, 5).equalsIgnoreCase("7f");
    }

    /**
     * Strips every non-alphanumeric character and prepends "00" before slicing the text into
     * 16-character frames. Returns 0 for null or too-short input, otherwise the size of the
     * inherited codes list after new codes are added.
     */
    public int parseBmwResponse(String blockRaw, boolean isMode19) {
        if (blockRaw == null) {
            return 0;
        }
        StringBuffer length00Buffer;
        String responseBlock = "", blockReadData = "";
        final String cleanedResponse = blockRaw.replaceAll("[^A-Za-z0-9]","");

        String status, dtcCode, prefix = "00";
        prefix = prefix + cleanedResponse;

        if (isMode19) {
            if (prefix.length() >= 16) {
                // Masks the first four characters of each full 16-character frame with '!'. The
                // replacement keeps the length, so the loop bound stays fixed; for example, a
                // 32-character string has positions 0-3 and 16-19 masked.
                for (int loop = 0; loop < prefix.length() / 16; ++loop) {
                    length00Buffer = new StringBuffer(prefix);
                    length00Buffer.replace(loop * 16, loop * 16 + 4, "!!!!");
                    prefix = length00Buffer.toString();
                }
                if (prefix.length() <= 8) {
                    return 0;
                }
                responseBlock = prefix.replaceAll("!", "");
                // After the masks are removed, the first 8 characters are skipped and the rest is
                // read in 8-character records: 6 for the code, 2 for the status. A trailing
                // partial record is ignored.
                blockReadData = responseBlock.substring(8);
                for (int loop2 = 0; loop2 < blockReadData.length() / 8; ++loop2) {
                    dtcCode = blockReadData.substring(loop2 * 8, loop2 * 8 + 6);
                    final String statusHex = blockReadData.substring(loop2 * 8 + 6, loop2 * 8 + 8);
                    int statusBits;
                    try {
                        statusBits = Integer.parseInt(statusHex, 16);
                    } catch (NumberFormatException nfe) {
                        logDebug("Error decoding value");
                        statusBits = 0;
                    }


                    // Bit 0 set gives ACTIVE. Otherwise, OR-ing with 0xBF equals 191 only when bit
                    // 6 is clear, so 0x08 gives HISTORY and 0x48 gives an empty status. An
                    // unparsable status counts as 0, which gives HISTORY.
                    if ((statusBits & 0x1) > 0) {
                        status = "ACTIVE";
                    } else if ((statusBits | 0xBF) == 191) {
                        status = "HISTORY";
                    } else {
                        status = "";
                    }


                    // Duplicates and the all-F and all-zero fillers are skipped, and a code and
                    // its status are added together, so codes and statuses stay the same length
                    // and in step.
                    if (!codes.contains(dtcCode) && !dtcCode.equalsIgnoreCase("FFFFFF") && !dtcCode.equalsIgnoreCase("000000")) {
                        logInfo("Read BMW code: " + dtcCode);
                        codes.add(dtcCode);
                        statuses.add(status);
                    }
                }
            } else {
                return 0;
            }
        } else if (prefix.length() >= 14) {
            // Always at least one frame, even under 16 characters: 14 characters give 1 frame and
            // 40 give 2.
            int frameCount = (prefix.length() / 16 > 0) ? (prefix.length() / 16) : 1;
            final String responseService = prefix.substring(4, 6);
            int headerLength;
            // The two characters at positions 4-5 pick the header width: 8 when they read 58,
            // otherwise 10. The code count is the two hex characters just before that width.
            if (responseService.equalsIgnoreCase("58")) {
                responseBlock = "!!!!!!!!";
                headerLength = 8;
            } else {
                responseBlock = "!!!!!!!!!!";
                headerLength = 10;
            }
            int codeCount;
            try {
                codeCount = Integer.parseInt(prefix.substring(headerLength - 2, headerLength), 16);
            } catch (NumberFormatException nfe2) {
                logExceptionMessage("Error decoding number of codes", nfe2);
                codeCount = 0;
            }
            // Frame 0 loses its whole header and later frames lose their first four characters.
            // Each is replaced by the same number of '!', so frame offsets stay at multiples of
            // 16.
            for (int loop3 = 0; loop3 < frameCount; ++loop3) {
                if (loop3 == 0) {
                    prefix = responseBlock + prefix.substring(headerLength);
                } else {
                    int frameStart = loop3 * 16;
                    prefix = prefix.substring(0, frameStart) + "!!!!" + prefix.substring(frameStart + 4);
                }
            }
            final String dataSection = prefix.replaceAll("!", "");
            // Records are 6 characters, 4 for the code and 2 for the status, and their number is
            // capped at the header's code count. For example, 20 data characters hold 3 records,
            // but a count of 2 reads only 2.
            int recordCount = dataSection.length() / 6;
            if (recordCount > codeCount) {
                recordCount = codeCount;
            }
            for (int loop4 = 0; loop4 < recordCount; ++loop4) {
                dtcCode = dataSection.substring(loop4 * 6, loop4 * 6 + 4);
                String statusText = dataSection.substring(loop4 * 6 + 4, loop4 * 6 + 6);
                int statusValue;

                try {
                    statusValue = Integer.parseInt(statusText, 16);
                } catch (NumberFormatException nfe3) {
                    logDebug("Error decoding status");
                    statusValue = 0;
                }

                // Only bits 5 and 6 matter: both set gives ACTIVE, only 0x40 gives INTERMITTENT,
                // and 0x20 or neither gives HISTORY. For example, 0x24 masks to 0x20, which is
                // HISTORY.
                switch (statusValue &= 0x60) {
                    case 0x60: {
                        status = "ACTIVE";
                        break;
                    }
                    case 0x40: {
                        status = "INTERMITTENT";
                        break;
                    }
                    case 0x20:
                    case 0x00: {
                        status = "HISTORY";
                        break;
                    }
                    default: {
                        status = "";
                        break;
                    }
                }



                if (!codes.contains(dtcCode) && !dtcCode.equalsIgnoreCase("FFFF") && !dtcCode.equalsIgnoreCase("0000")) {
                    logInfo("Read BMW code: " + dtcCode);
                    codes.add(dtcCode);
                    statuses.add(status);
                }
            }
        } else {
            return 0;
        }

        // The module receives the full inherited lists, not just the codes from this reply.
        module.setCodeList(codes);
        module.setStatusList(statuses);
        return codes.size();

    }

}
