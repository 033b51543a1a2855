/*
 * Reads and resets trouble codes from a UDS module, with an extended form used when the module
 * extras contain isExtCAN. The extended read first tries the 13-prefixed requests in readCanDtcs.
 * Only when those find nothing and a reply matched isNak11 does it read the session flag with
 * readExtendedInfo and send 031902AF for parseUdsCodes. The standard read sends 1800FF00, then
 * calls readDidInfo, then sends two 1902 queries for parseUdsFrame. extendedSession is shared
 * state that must be set before the parsers run, because it decides where each code's high and low
 * bytes sit.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.VehicleScanBase;
import obd.ObdUtils;
import obd.NegativeResponseChecker;
import obd.elm.ElmCommands;
import obd.parse.ObdResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UdsDtcModule extends DiagnosticCodeParser {

    /**
     * Set when any reply passed to handleResponse matches isNak11. It is never reset in this
     * class, so one such reply opens the follow-up path in isEnabled.
     */
    private boolean extCanSupported = false;
    /**
     * True when the parsed flag byte is 2 or more; it moves the code bytes one position earlier in
     * parseUdsCodes and parseUdsFrame.
     */
    public boolean extendedSession = false;

    public UdsDtcModule(EnhancedModule module) {
        super(module);
    }


    /**
     * The size check runs before the header tokens are removed, and the flag is then read from
     * index 4 of what remains.
     */
    private void parseExtendedHeader(ArrayList codeParts) {
        if (codeParts.size() > 4) {
            stripEchoHeader(codeParts);
            parseExtendedFlag((String) codeParts.get(4));
        }
    }

    /**
     * A hex flag of 03 gives true and 01 gives false; a token that is not hex sets false rather
     * than throwing.
     */
    private void parseExtendedFlag(String flagStr) {
        try {
            extendedSession = Integer.parseInt(flagStr, 16) >= 2;
        } catch (NumberFormatException e) {
            extendedSession = false;
        }
    }

    /**
     * A reply matching isNak11 is not decoded and marks extCanSupported instead. Decoding errors
     * are logged and swallowed so that later requests still run.
     */
    private void handleResponse(String dtcResponse, String category) {
        try {
            if (NegativeResponseChecker.isNak11(dtcResponse)) {
                extCanSupported = true;
                return;
            }
            decodeIsoCodes(dtcResponse, category);
        } catch (Exception e) {
            logExceptionMessage("Error decoding response", e);
        }
    }

    /**
     * Removes a leading response id token and then a leading 10 token when they match, and reads
     * the flag from index 3.
     */
    private void parseBlockHeader(ArrayList frameParts) {
        if (frameParts.size() > 4) {
            dropMatchingHeader(frameParts, module.getResponseId());
            dropMatchingHeader(frameParts, "10");
            parseExtendedFlag((String) frameParts.get(3));
        }
    }

    /**
     * readDidInfo must run before the two 1902 queries, because parseUdsFrame takes its byte
     * offsets from the extendedSession value that readDidInfo sets. The queries run under H1, and
     * H0 is restored afterwards.
     */
    private boolean readStandardUds() {
        if (!sendHeaders()) return false;

        String dtcResponse = queryWithRetry("1800FF00");
        decodeDtcList(dtcResponse, false);

        readDidInfo();

        String[] captureQueries = {"19028F", "1902AF"};
        isCommandSupported(ElmCommands.getH1Command());
        for (String query : captureQueries) {
            dtcResponse = queryWithRetry(query);
            parseUdsFrame(dtcResponse);
        }
        isCommandSupported(ElmCommands.getH0Command());
        return codes.size() > 0;
    }

    private boolean readCanDtcs() {
        // These are parallel arrays: buildRequest puts the request id in front of each suffix, and
        // the reply is decoded under the category at the same index. The first two requests use no
        // label.
        String[] queries = {"0113", "0213B0", "021380", "021381", "021382"};
        String[] categories = {"", "", "CURRENT/HISTORY", "CURRENT", "HISTORY"};

        for (int i = 0; i < queries.length; i++) {
            String response = queryWithRetry(buildRequest(queries[i]));
            handleResponse(response, categories[i]);
        }
        return codes.size() > 0;
    }


    /**
     * Removes the first token only when it is longer than two characters, such as a
     * three-character id; an empty or two-character token is kept.
     */
    private void dropLeadingByte(ArrayList frameParts) {
        if (((String) frameParts.get(0)).isEmpty() || ((String) frameParts.get(0)).length() <= 2) {
            return;
        }
        frameParts.remove(0);
    }

    /**
     * The tokens are compared as hex numbers, so 07E8 matches 7E8, and spaces inside headerId are
     * ignored. An empty token or id leaves the list alone. A non-hex first token throws
     * NumberFormatException to the caller.
     */
    private void dropMatchingHeader(ArrayList frameParts, String headerId) {
        if (!((String) frameParts.get(0)).isEmpty() && !headerId.isEmpty()) {
            int frameVal = Integer.parseInt((String) frameParts.get(0), 16);
            int headerVal = Integer.parseInt(headerId.replace(" ", ""), 16);
            if (frameVal == headerVal) {
                frameParts.remove(0);
            }
        }
    }

    private boolean sendHeaders() {
        String sh = ElmCommands.getShCommand();
        String moduleReq = module.getRequestId();
        if (!isCommandSupported(sh + moduleReq)) return false;

        String cf = ElmCommands.getCfCommand();
        String moduleResp = module.getResponseId();
        if (!isCommandSupported(cf + moduleResp)) return false;

        return true;
    }

    /**
     * Copies into a new ArrayList because the list from Arrays.asList is fixed-size, and the
     * header removals need remove.
     */
    private ArrayList splitHex(String rawData) {
        ArrayList parts = new ArrayList();
        parts.addAll(Arrays.asList(rawData.split(" ")));
        return parts;
    }

    private void stripEchoHeader(ArrayList frameParts) {
        dropLeadingByte(frameParts);
        dropMatchingHeader(frameParts, module.getRequestId());
        dropMatchingHeader(frameParts, "10");
    }

    /**
     * Returns false only when a header command is refused; the replies to 14FF00, 3E00 and
     * 14FFFFFF are not checked. The second request runs under H1, and H0 is restored afterwards.
     */
    private boolean clearUdsDtcs() {
        if (!sendHeaders()) return false;

        queryWithRetry("14FF00");
        sendCommand("3E00");
        isCommandSupported(ElmCommands.getH1Command());
        queryWithRetry("14FFFFFF");
        sendCommand("3E00");
        isCommandSupported(ElmCommands.getH0Command());
        return true;
    }

    private boolean clearCanDtcs() {
        String clear14Cmd = ObdUtils.formatString("%s%s", module.getRequestId(), "0114");
        queryWithRetry(clear14Cmd);
        return true;
    }


    /**
     * With extendedSession false, the high and low bytes sit at codeIndex plus 1 and 2; with it
     * true, at plus 0 and 1. The code count is (min(declared length, tokens - 1) - 3) / 4. A
     * declared length of 0x0B with 20 tokens gives 2 codes, and lengths under 7 give none.
     */
    private void parseUdsCodes(String response) {
        String[] frameParts = splitFrames(response);
        if (frameParts == null) return;

        int extendedOffset = this.extendedSession ? 1 : 0;
        int highByteOffset = extendedOffset ^ 1;  // offset to high byte
        int lowByteOffset = extendedOffset != 0 ? 1 : 2;
        int expectedLen = Integer.parseInt(frameParts[0], 16);
        logInfo("UDS Expected length is: " + expectedLen);
        int codeCount = (Math.min(expectedLen, frameParts.length - 1) - 3) / 4;

        int i = 0;
        while (i < codeCount) {
            // Code i starts at 4i+5 and its status byte is at 4i+8. For i = 0 with no extended
            // session, the code bytes are tokens 6 and 7 and the status is token 8.
            int codeIndex = (i * 4) + 5;
            int statusIndex = (i * 4) + 8;
            if (frameParts.length <= statusIndex) {
                logInfo("Invalid index for UTC code");
                break;
            }
            int byteHigh = Integer.parseInt(frameParts[codeIndex + highByteOffset], 16);
            int byteLow = Integer.parseInt(frameParts[codeIndex + lowByteOffset], 16);
            int statusFlag = Integer.parseInt(frameParts[statusIndex], 16);
            String osdID = frameParts[codeIndex + lowByteOffset];

            String desc = describeUdsStatus(statusFlag);
            String dtcCode = ObdUtils.formatString("%s", ObdUtils.formatDtcCode(byteHigh, byteLow));
            logInfo("Code Found " + dtcCode);
            if (!dtcCode.contains("P0000")) {
                addCode(dtcCode, desc);
            }

            i++;
        }
        syncLists();
    }

    /**
     * Accepts a reply that does not match isNakAny, or whose first 7F token sits at index 4 or
     * later, so a 7F past the start does not reject it. The layout matches parseUdsCodes one token
     * earlier: code i starts at 4i+4 and its status is at 4i+7.
     */
    private void parseUdsFrame(String response) {
        if (!isEmptyResponse(response)) {
            List parts = Arrays.asList(response.split(" "));
            ArrayList responseParts = new ArrayList(parts);
            if (!NegativeResponseChecker.isNakAny(response) || responseParts.indexOf("7F") >= 4) {
                String[] frameParts = ObdResponseParser.parseFrames(response);

                int extendedOffset = this.extendedSession ? 1 : 0;
                int highByteOffset = extendedOffset ^ 1;  // offset to high byte
                int lowByteOffset = extendedOffset != 0 ? 1 : 2;
                int expectedLen = Integer.parseInt(frameParts[0], 16);
                logInfo("UDS Expected length is: " + expectedLen);
                int codeCount = (Math.min(expectedLen, frameParts.length - 1) - 3) / 4;

                int i = 0;
                while (i < codeCount) {
                    int codeIndex = (i * 4) + 4;
                    int statusIndex = (i * 4) + 7;
                    if (frameParts.length < statusIndex) {
                        logInfo("Invalid index for UTC code");
                        break;
                    }
                    int byteHigh = Integer.parseInt(frameParts[codeIndex + highByteOffset], 16);
                    int byteLow = Integer.parseInt(frameParts[codeIndex + lowByteOffset], 16);
                    int statusFlag = Integer.parseInt(frameParts[statusIndex], 16);
                    String osdID = frameParts[codeIndex + lowByteOffset];

                    String desc = describeUdsStatus(statusFlag);
                    String dtcCode = ObdUtils.formatDtcCode(byteHigh, byteLow);
                    logInfo("Code Found " + dtcCode);
                    if (!dtcCode.contains("P0000")) {
                        addCode(dtcCode, desc);
                    }

                    i++;
                }
                syncLists();
            }
        }
    }

    /**
     * Joins the request id and the suffix with no separator between them.
     */
    private String buildRequest(String suffix) {
        String format = "%s%s";
        String moduleReq = module.getRequestId();
        return ObdUtils.formatString(format, moduleReq, suffix);
    }

    /**
     * An error reply leaves extendedSession unchanged; otherwise the flag is parsed from the reply
     * after its echo header is stripped.
     */
    private void readExtendedInfo() {
        // Extended Session
        String dtcResponse = queryWithRetry(buildRequest("0322FF00"));
        if (ObdUtils.isErrorResponse(dtcResponse)) return;

        ArrayList parts = splitHex(dtcResponse);
        parseExtendedHeader(parts);

        VehicleScanBase.getLogger().info("ED2:" + Boolean.toString(extendedSession));
    }

    /**
     * Works like readExtendedInfo, but sends 22FF00 without the request id in front and parses the
     * flag with parseBlockHeader.
     */
    private void readDidInfo() {
        String needExtendedCodes = "22FF00";
        String dtcResponse = queryWithRetry(needExtendedCodes);
        if (ObdUtils.isErrorResponse(dtcResponse)) return;

        ArrayList parts = splitHex(dtcResponse);
        parseBlockHeader(parts);

        VehicleScanBase.getLogger().info("ED2:" + Boolean.toString(extendedSession));
    }

    @Override
    public boolean isEnabled() {
        if (module.getExtras().containsKey("isExtCAN")) {
            // Stops after readCanDtcs when it found codes or when no reply matched isNak11. Only
            // otherwise is the session flag read and 031902AF requested under H1.
            if (this.readCanDtcs() || !this.extCanSupported) {
                return codes.size() > 0;
            }

            readExtendedInfo();

            isCommandSupported(ElmCommands.getH1Command());
            String dtcResponse = queryWithRetry(buildRequest("031902AF"));
            parseUdsCodes(dtcResponse);
            isCommandSupported(ElmCommands.getH0Command());

            return codes.size() > 0;
        }

        return readStandardUds();
    }

    /**
     * The extended form sends the 0114 request and then 04 14 FF FF FF after the request id; the
     * standard form uses clearUdsDtcs. True is returned in every case, whatever the replies.
     */
    @Override
    public boolean isCommon() {
        if (module.getExtras().containsKey("isExtCAN")) {
            clearCanDtcs();
            queryWithRetry(ObdUtils.formatString("%s 04 14 FF FF FF", module.getRequestId()));
        } else {
            clearUdsDtcs();
        }
        return true;
    }

}
