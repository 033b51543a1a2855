/*
 * Reads and clears fault codes from a VAG module by one of two routes, chosen by the tp2Mode flag.
 * On the direct route, the adapter header and filter are set from the module's IDs, UDS read
 * replies are parsed into codes with descriptions, and a single UDS clear is sent. On the channel
 * route, a channel is negotiated at base 0x200 for the TP2 address held in the module's extras and
 * the connection is started. Requests then go through sendWithRetries and readResponse, which
 * number each request and acknowledge each block until the module sends A8. The fields tpAddress,
 * the channel IDs, blockCounter, sequenceNumber, endReceived and rereadPending carry state between
 * these calls, so connectChannel must succeed before any request is sent. A successful channel
 * read sets READ_FROM_TP2, which makes isCommon clear over the channel.
 */
package com.sybedor.core.vehicle.module;

import callbacks.ModuleStrings;
import com.sybedor.core.vehicle.EnhancedModule;
import obd.elm.ElmCommands;
import obd.NegativeResponseChecker;
import obd.ObdUtils;
import obd.parse.ObdResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class VAGCANModule extends DiagnosticCodeParser {

    /**
     * Each reply pattern is anchored at the start and compiled on every check. These two allow
     * leading "00 " bytes and one to three bytes before the service byte, so "00 00 3A 58 02"
     * matches the first pattern.
     */
    final String dtc58Pattern = "^((00\\s)*)([A-F,a-f,0-9]{2}\\s){1,3}58.*";
    final String dtc54Pattern = "^((00\\s)*)([A-F,a-f,0-9]{2}\\s){1,3}54.*";
    /**
     * The channel-reply patterns expect a three-hex-digit header and a space. The busy and D6
     * patterns allow one extra byte before the code.
     */
    final String d7d8BusyPattern = "^([A-F,a-f,0-9]{3})\\s(..\\s){0,1}D[7-8].*";
    final String d6Pattern = "^([A-F,a-f,0-9]{3})\\s(..\\s){0,1}D6.*";
    final String bAckPattern = "^([A-F,a-f,0-9]{3})\\sB[A-F,a-f,0-9].*";
    final String b0Pattern = "^([A-F,a-f,0-9]{3})\\sB0.*";
    final String a8Pattern = "^(([A-F,a-f,0-9]{3})\\s)A8.*";
    /**
     * Unlike the other patterns, this one accepts only upper-case hex in the header.
     */
    final String a10FPattern = "^([A-F,0-9]{3})\\sA1 0F(.*)";
    /**
     * connectChannel adds this value to the parsed TP2 address to form the response filter; for
     * example, address 01 gives 201.
     */
    final int addressBase = 0x200;

    String tpAddress = "";
    String responseChannel = "";
    String requestChannel = "";
    /**
     * blockCounter stays within 0-15 and is sent as the hex digit of each B acknowledgement.
     * sequenceNumber starts at 10 and is prefixed to each request as decimal text. connectChannel
     * resets both.
     */
    int blockCounter = 0, sequenceNumber = 0x0A;
    /**
     * endReceived records an A8 from the module. rereadPending asks isEnabled for one more channel
     * read.
     */
    boolean channelReady = false, endReceived = false, tp2Mode = false, rereadPending;
    private VAGKWPConnectionState connectionState;

    /**
     * tp2Mode is unboxed, so a null argument throws NullPointerException.
     */
    public VAGCANModule(EnhancedModule module, Boolean tp2Mode) {
        super(module);
        this.tp2Mode = false;
        rereadPending = false;
        this.tp2Mode = tp2Mode;
    }

    private boolean isB0Response(String response) {
        return Pattern.compile(b0Pattern).matcher(response).find();
    }

    private boolean isBAckResponse(String response) {
        return Pattern.compile(bAckPattern).matcher(response).find();
    }

    private boolean isD6Response(String response) {
        return Pattern.compile(d6Pattern).matcher(response).find();
    }

    private boolean isD7D8Response(String response) {
        return Pattern.compile(d7d8BusyPattern).matcher(response).find();
    }

    private boolean is54Response(String response) {
        return Pattern.compile(dtc54Pattern).matcher(response).find();
    }

    private boolean is58Response(String response) {
        return Pattern.compile(dtc58Pattern).matcher(response).find();
    }

    private boolean isA10FResponse(String response) {
        return Pattern.compile(a10FPattern).matcher(response).find();

    }


    /**
     * Requires decodeChannelNegotiation to have set requestChannel and responseChannel first. The
     * header and filter results are not checked. Success needs the second and third reply bytes to
     * be A1 and 0F.
     */
    private VAGKWPConnectionState startConnection() {
        String response;

        isCommandSupported(ElmCommands.getShCommand() + requestChannel);
        isCommandSupported(ElmCommands.getCfCommand() + responseChannel);

        response = sendCommand("A0 0F FF FF 45 FF");

        if(response.contains("NO DATA")) {
            logInfo("Response from channel start was 'NO DATA'");
            return VAGKWPConnectionState.CONNECTION_SETUP_FAILED;
        }

        String[] bytes = ObdUtils.splitResponse(response);

        if (!(bytes[1].equals("A1") && bytes[2].equals("0F"))) {
            logInfo("Request to channel " + requestChannel + " didn't respond with an expected response: " + response);
            return VAGKWPConnectionState.CONNECTION_SETUP_FAILED;
        }

        return VAGKWPConnectionState.CONNECTION_SUCCESS;

    }


    /**
     * Called before switching to a fallback request; only a reply matching the A1 0F pattern
     * passes.
     */
    private boolean testChannel() {
        String response;
        response = sendCommand("A3");

        if(!isA10FResponse(response)) {
            logDebug("Channel test failed with response: " + response);
            return false;
        }

        return true;
    }
    
    /**
     * Sends a request up to three counted times. It stops on a 58 reply when reading, a 54 or NO
     * DATA reply when clearing, or an A8 from the module. NAKs 37, 10 and 23 simply retry. The
     * first NAK 12 with a fallback tests the channel and restarts the count on the fallback
     * request; a later NAK 12 counts as an attempt. Any other NAK stops at once with "NO DATA".
     */
    private String sendWithRetries(String defaultRequest, String fallbackRequest, Boolean readMode) {
        String response;
        int counter = 1;
        logInfo("Attempt #" + counter + (readMode ? " read" : " clear") + " for TP address " + tpAddress);
        response = readResponse(defaultRequest);

        // The loop also ends once readResponse has seen A8, because endReceived is then set.
        while((counter <= 3) && (readMode ? !is58Response(response) : !(is54Response(response) || response.contains("NO DATA"))) && !endReceived) {

            if(NegativeResponseChecker.isNakAny(response)) {
                if (!NegativeResponseChecker.isNak37Or10Or23(response)) {
                    if (!NegativeResponseChecker.isNak12(response)) {
                        logInfo("NAK Received");
                        response = "NO DATA";
                        break;
                    }

                    else {
                        if(fallbackRequest != null) {
                            logInfo("Switching to 00");
                            testChannel();
                            defaultRequest = fallbackRequest;
                            fallbackRequest = null;
                            // Reset to 0 rather than 1 because fallbackRequest is now null, so the
                            // increment below runs. The fallback therefore starts at attempt 1
                            // with its own three tries.
                            counter = 0;
                        }
                    }
                }
            }
            
            if(NegativeResponseChecker.isNak37Or10Or23(response)) {
                logInfo("Instructed to retry request...");
            }

            if (!NegativeResponseChecker.isNak12(response) || fallbackRequest == null) {
                counter++;
            }

            logInfo("Attempt #" + counter + (readMode ? " read" : " clear") + " for TP address " + tpAddress);
            response = readResponse(defaultRequest);

        }

        // When the module has already ended the transfer with A8, no A8 is sent back; otherwise A8
        // is sent to end it from this side.
        if (endReceived) {
            return response;
        }
        else {
            sendCommand("A8");
        }

        return response;
    }

    /**
     * Connects to the channel, walks the connection states, and on success reads with a fallback
     * request. Any exception turns debug mode back on and sends A8. Returns true only when the
     * parse finds codes.
     */
    private boolean readTp2Codes() {
        String response;
        int codeCount = 0;
        VAGKWPConnectionState connectionState;

        try {

            this.connectionState = connectChannel(tpAddress);
            connectionState = this.connectionState;

            // This ends quickly: connectChannel returns only CHANNEL_SETUP_FAILED,
            // CONNECTION_SETUP_FAILED or CONNECTION_SUCCESS. The two failures map to
            // CONNECTION_FAILED, which breaks the loop.
            while (connectionState != VAGKWPConnectionState.CONNECTION_SUCCESS) {

                if ((connectionState == VAGKWPConnectionState.CONNECTION_FAILED) || (connectionState == VAGKWPConnectionState.NOT_KWP)) {
                    break;
                }

                connectionState = nextConnectionState(connectionState);
                this.connectionState = connectionState;
            }

            if (connectionState == VAGKWPConnectionState.CONNECTION_SUCCESS) {
                response = sendWithRetries(" 00 04 18 02 FF 00", " 00 04 18 00 FF 00", true);
                // connectChannel turned debug mode off on a D0 reply, so it is turned back on
                // before parsing.
                getConnection().setDebugMode(true);
                codeCount = parseReadResponse(response, true);
            }

        } catch (Exception e) {
            getConnection().setDebugMode(true);
            sendCommand("A8");
            logExceptionMessage("Error ", e);
        }

        if (codeCount > 0) {
            // Marks the inherited extras so that isCommon later clears through the channel instead
            // of UDS.
            getExtras().put("READ_FROM_TP2", "1");
        }

        return codeCount > 0;
    }

    /**
     * Drops everything up to and including the first carriage return. With none, indexOf gives -1
     * and the whole string is kept.
     */
    private String stripHeader(String blockRaw) {
        int pos = blockRaw.indexOf("\r");
        return blockRaw.substring(pos + 1);
    }

    /**
     * Sends one numbered request and gathers the full multi-frame reply. A B-ack other than B0
     * advances the sequence number, while B0 returns NO DATA. An A8 at any point sets endReceived
     * and asks for a reread. The first block loses its header line, and a 78 NAK empties it. Each
     * block is acknowledged with the current counter, and later chunks are appended until an
     * empty, NO DATA or A8 chunk arrives.
     */
    private String readResponse(String cmd) {
        String blockRaw, cmdSeq, blockChunk;
        boolean endOfBlock;

        // sequenceNumber is joined as decimal text, so 10 with " 00 04 18 02 FF 00" sends "10 00
        // 04 18 02 FF 00".
        cmdSeq = sequenceNumber + cmd;

        blockRaw = sendCommand(cmdSeq);

        if ((!"NO DATA".equals(blockRaw)) && (!blockRaw.isEmpty())) {
            if (isBAckResponse(blockRaw)) {
                if (!isB0Response(blockRaw)) {
                    sequenceNumber++;
                } else {
                    return "NO DATA";
                }
            } else {
                logInfo("Response received without B-Ack (this is a failure): " + blockRaw);
            }

            if (isA8Response(blockRaw)) {
                endReceived = true;
                markRereadNeeded();
                return blockRaw;
            }

            // The counter advances by the number of CR-separated parts minus two; for example,
            // four parts advance it by 2.
            int frameCount = blockRaw.split("\r").length - 2;
            advanceBlockCounter(frameCount);

            blockRaw = stripHeader(blockRaw);

            if (NegativeResponseChecker.isNak78(blockRaw)) {
                logInfo("78 NAK Received.");
                blockRaw = "";
            }

            // Acknowledge each block and append the following frames until the module ends the transfer.
            blockChunk = sendCommand(buildBlockAckCommand());
            
            // A negative first block is returned without reading further chunks, although its
            // acknowledgement has already been sent.
            if(NegativeResponseChecker.isNakAny(blockRaw) || blockChunk == null) {
                return blockRaw;
            }

            if (isA8Response(blockChunk)) {
                endReceived = true;
                markRereadNeeded();
                return blockRaw;
            }


            endOfBlock = false;

            while (!endOfBlock) {
                if (blockChunk == null || blockChunk.isEmpty() || blockChunk.contains("NO DATA") || isA8Response(blockChunk)) {
                    endOfBlock = true;
                }

                else {
                    // Later chunks advance the counter by their number of parts minus one.
                    int responseFrames = blockChunk.split("\r").length - 1;
                    advanceBlockCounter(responseFrames);

                    if (hasCanHeader(blockChunk)) {
                        // Removes the three header digits and the separator after them.
                        blockChunk = blockChunk.substring(4);
                    }

                    blockRaw = blockRaw + blockChunk;

                    blockChunk = sendCommand(buildBlockAckCommand());

                    if (isA8Response(blockChunk)) {
                        endOfBlock = true;
                        endReceived = true;
                        markRereadNeeded();
                    }

                }

            }

        }

        return blockRaw;
    }


    private boolean hasCanHeader(String blockRaw) {
        return Pattern.compile("^([A-F,a-f,0-9]{3})").matcher(blockRaw).find();
    }

    /**
     * Derives the request and response channel IDs from the bits of the channel setup response.
     */
    private void decodeChannelNegotiation(String[] values) {
        String temp;
        logInfo("Decoding module channel negotiation...");

        String binBn = ObdUtils.hexToBinary(values[3]);

        temp = ObdUtils.hexToBinary(values[5]);
        String settingsRequest = ObdUtils.hexToBinary(values[4]);
        String settingsResponse = ObdUtils.hexToBinary(values[6]);

        int requestLength = settingsRequest.length();
        // Only the last three characters of the binary forms of bytes 4 and 6 are kept, and both
        // are cut using the length of byte 4's binary string.
        settingsRequest = settingsRequest.substring(requestLength - 3);
        settingsResponse = settingsResponse.substring(requestLength - 3);

        settingsRequest = settingsRequest + binBn;
        settingsResponse = settingsResponse + temp;

        // responseChannel is built from bytes 4 and 3, and requestChannel from bytes 6 and 5.
        responseChannel = toHexChannel(settingsRequest).toUpperCase(Locale.US);

        requestChannel = toHexChannel(settingsResponse).toUpperCase(Locale.US);

        logInfo(ObdUtils.formatString("Instructed to talk on channel %s with responses on %s", requestChannel, responseChannel));

    }

    private void markRereadNeeded() {
        if(!rereadPending) {
            rereadPending = true;
        }
    }

    /**
     * Parses the binary text and formats it as hex, padded with spaces to width 3; for example,
     * 11101000000 gives 740.
     */
    private String toHexChannel(String channelBinValue) {
        long value = Long.parseLong(channelBinValue, 2);
        return ObdUtils.formatString("%3X", value);
    }

    /**
     * For example, a counter of 11 gives BB.
     */
    private String buildBlockAckCommand() {
        return ObdUtils.formatString("B%s", Integer.toHexString(blockCounter).toUpperCase(Locale.US));
    }

    /**
     * Wraps modulo 16; for example, 14 plus 3 frames gives 1.
     */
    private void advanceBlockCounter(int frameCount) {
        blockCounter += frameCount;
        blockCounter = blockCounter % 16;
    }

    // determine end of communications sequence
    private boolean isA8Response(String response) {
        // Only an A8 directly after a three-hex-digit header and a space counts.
        boolean result = Pattern.compile(a8Pattern)
                .matcher(response)
                .find();

        if (result) {
            logInfo("Received A8");
        }

        return result;
    }

    /**
     * Opens the channel for a hex TP2 address and returns its state. The header is set to 200 and
     * the filter to 0x200 plus the address. The setup request is retried up to three times on NO
     * DATA, an empty reply or a D7/D8 busy reply. A D0 third byte decodes the channels, turns
     * debug mode off and starts the connection up to three times. The counters and flags are then
     * reset whatever the outcome. A non-hex address makes parseInt throw NumberFormatException.
     */
    public VAGKWPConnectionState connectChannel(String channel) {
        String commandResponse;
        int historyModuleAddress;
        boolean success = false;
        String[] bytes;

        historyModuleAddress = Integer.parseInt(channel, 16);
        historyModuleAddress += addressBase;

        // open connection on channel 200
        commandResponse = ElmCommands.getShCommand() + "200";
        success = isCommandSupported(commandResponse);

        if (!success) {
            return VAGKWPConnectionState.CHANNEL_SETUP_FAILED;
        }

        // set response id here
        commandResponse = ElmCommands.getCfCommand() + Integer.toHexString(historyModuleAddress).toUpperCase(Locale.US);
        success = isCommandSupported(commandResponse);

        if (!success) {
            return VAGKWPConnectionState.CHANNEL_SETUP_FAILED;

        }

        String response = "";

        int count = 0;

        while (count < 3) {
            response = sendCommand(channel + " C0 00 10 00 03 01");
            count++;

            if(response.contains("NO DATA")) {
                logInfo("Setup failed - NO DATA");
                continue;
            }

            if(response.isEmpty()) {
                logInfo("Setup failed - Response from channel setup was empty.");
                continue;
            }

            if(!isD7D8Response(response)) {
                break;
            }

            logInfo("Setup failed - Response from channel setup was D7 - busy, try again.");

        }


        // After three failed tries, the last reply is still NO DATA or empty, so setup fails here.
        if(response.contains("NO DATA") || response.isEmpty() || response.equals("null")) {
            return VAGKWPConnectionState.CHANNEL_SETUP_FAILED;
        }

        bytes = ObdUtils.splitResponse(response);

        if ((bytes.length > 2) && (bytes[2].equalsIgnoreCase("D0"))) {

            decodeChannelNegotiation(bytes);
            getConnection().setDebugMode(false);

            VAGKWPConnectionState state = startConnection();

            int connectCount = 0;

            while((state != VAGKWPConnectionState.CONNECTION_SUCCESS) && (connectCount < 2)) {
                logInfo("Connection start state was: " + state.toString());
                state = startConnection();
                connectCount++;
            }

            blockCounter = 0;
            sequenceNumber = 0x0A;
            channelReady = true;
            endReceived = false;

            return state;

        } else if (isD6Response(response)) {
            logInfo("Received D6 - Not-Supported");
            return VAGKWPConnectionState.CHANNEL_SETUP_FAILED;
        } else {
            logInfo("Invalid response or did not receive D0, possible retry. Response: " + response);
            return VAGKWPConnectionState.CHANNEL_SETUP_FAILED;
        }
    }


    @Override
    public boolean isEnabled() {

        if(!tp2Mode) {

            // On the direct route, the lists are cleared and two UDS read replies are merged, with
            // 10 03 sent between them.
            if(!module.getRequestId().isEmpty()) {

                try {

                    boolean success = isCommandSupported(ElmCommands.getShCommand() + module.getRequestId());
                    if (!success) {
                        return false;
                    }

                    success = isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId());
                    if (!success) {
                        return false;
                    }

                    codes.clear();
                    statuses.clear();

                    parseUdsResponse(sendCommand("19 02 0C"));
                    isCommandSupported("10 03");
                    parseUdsResponse(sendCommand("1902AE"));
                    syncLists();

                } catch (Exception e) {
                    logExceptionMessage("Error decoding response", e);
                }
            }

        }

        else {

            // The address is refreshed only when the module has extras; otherwise the previous
            // tpAddress, initially empty, is kept.
            if(module.getExtras().size() != 0) {
                tpAddress = module.getExtras().get("TP2");
                if(tpAddress != null) {
                    tpAddress = tpAddress.toUpperCase(Locale.US);
                }
                else tpAddress = "";

            }

            if(!tpAddress.isEmpty()) {
                readTp2Codes();
            }

            // An A8 during the first read sets rereadPending, which triggers exactly one more
            // read. The flag is cleared first, so an A8 during that second read does not start a
            // third read here.
            if(rereadPending) {
                // read again
                rereadPending = false;
                readTp2Codes();
            }

        }

        if(codes.size() > 0) {
            return true;
        }
        else return false;

    }


    /**
     * After a TP2 read, clears over TP2 and returns true when the channel connects and the clear
     * reply is a 54 reply. Otherwise sends UDS 14 FF FF FF and succeeds if "54" appears anywhere
     * in the reply.
     */
    @Override
    public boolean isCommon() {
        String response = "";

        // The flag set by readTp2Codes selects clearing over the channel. A failed connection or
        // an exception falls through to the final false.
        if(getExtras().containsKey("READ_FROM_TP2")) {
            VAGKWPConnectionState state;

            if (module.getExtras().size() != 0) {
                tpAddress = module.getExtras().get("TP2");
                if (tpAddress != null) {
                    tpAddress = tpAddress.toUpperCase(Locale.US);
                } else tpAddress = "";

            }

            if (!tpAddress.isEmpty()) {

                try {
                    this.connectionState = connectChannel(tpAddress);
                    state = this.connectionState;

                    while (state != VAGKWPConnectionState.CONNECTION_SUCCESS) {

                        if ((state == VAGKWPConnectionState.CONNECTION_FAILED) || (state == VAGKWPConnectionState.NOT_KWP)) {
                            break;
                        }

                        this.connectionState = nextConnectionState(state);
                        state = this.connectionState;
                    }

                    if (state == VAGKWPConnectionState.CONNECTION_SUCCESS) {
                        // No fallback is given, so a NAK 12 counts as an ordinary attempt.
                        response = sendWithRetries(" 00 03 14 FF 00", null, false);
                        getConnection().setDebugMode(true);
                        return is54Response(response);
                    }

                } catch (Exception e) {
                    getConnection().setDebugMode(true);
                    getConnection().sendCommand("A8");
                    logExceptionMessage("Error ", e);
                }

            }
        }
        else  {

            boolean populated = false;
            try {
                boolean success = isCommandSupported(ElmCommands.getShCommand() + module.getRequestId());
                if (!success) {
                    return false;
                }

                success = isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId());
                if (!success) {
                    return false;
                }

                response = queryWithRetry("14 FF FF FF");

                populated = response.indexOf("54") > -1;

            } catch (Exception e) {
                logExceptionMessage("Error decoding response", e);
                return false;
            }

            return populated;
        }

        return false;
    }

    /**
     * Parses a channel read reply into codes and returns the size of the inherited codes list. The
     * reply is flattened to single-space tokens; NO DATA, a leading 7F or no 58 returns 0.
     */
    public int parseReadResponse(String blockRaw, boolean readMode) {
        String blockData = "";
        blockData = blockRaw.replace(">", "").replace("\r", " ").replaceAll(" +", " ").trim();

        ArrayList<String> blockList;

        if(blockRaw.contains("NO DATA")) {
            return 0;
        }

        if(blockRaw.startsWith("7F")) {
            return 0;
        }

        if (!blockRaw.contains("58")) {
            return 0;
        }

        blockList = new ArrayList<>(Arrays.asList(blockData.split(" ")));
        // With more than 8 tokens, every eighth token from index 0 is marked and removed, dropping
        // the leading byte of each 8-byte frame. For example, 17 tokens lose indices 0, 8 and 16.
        if(blockList.size() > 8) {
            int loop = 0;
            while (loop < blockList.size()) {
                blockList.set(loop, "XX");
                loop += 8;
            }
        }

        blockList = new ArrayList<>(Arrays.asList(ObdResponseParser.removeToken("XX", blockList)));

        int counter = blockList.indexOf("58");

        // The token after 58 is the code count in hex. Each code takes 3 tokens, so a count of 2
        // needs 6 tokens after it, or the reply is rejected.
        String dtcNumText = blockList.get((counter + 1));

        int dtcNum = Integer.parseInt(dtcNumText, 16);

        if (dtcNum == 0) {
            return 0;
        }

        counter += 2;

        int dtcArrayLength = dtcNum * 3;

        List<String> dtcResponses = blockList.subList(counter, Math.min(counter + dtcArrayLength, blockList.size()));

        String[] dtcStrings = dtcResponses.toArray(new String[dtcResponses.size()]);

        if (dtcStrings.length != dtcArrayLength) {
            logDebug("Invalid response length");
            return 0;
        }

        processFaultCodes(dtcStrings, dtcNum, true, readMode);

        return codes.size();
    }

    /**
     * Parses a UDS read reply; the first frame token is the reply length. Codes are 4-token
     * records from index 4: two ID bytes, a third byte and a status byte. The count is
     * (min(length, tokens - 1) - 3) / 4; for example, length 11 with 20 tokens gives 2.
     */
    public int parseUdsResponse(String blockRaw) {
        String status;
        if(isEmptyResponse(blockRaw)) return 0;

        if(NegativeResponseChecker.isNakAny(blockRaw)) return 0;

        // First frame contains information on array length.  Use this to parse out the rest of the frames.
        String[] blockData = ObdResponseParser.parseFrames(blockRaw);

        int responseLength = Integer.parseInt(blockData[0], 16);

        logInfo("UDS Expected length is: " + responseLength);

        int dtcCount = (Math.min(responseLength, (blockData.length - 1)) - 3) / 4;

        // Engine modules, matched by acronym, description or request ID 7E0, replace the ID with
        // its paired code when one exists. The ID is then kept in the description.
        boolean is12ByteDtcModule = module.getAcronym().contains("ECM") || module.getDescription().contains("Engine Control Module") || module.getRequestId().equals("7E0");

        for (int i = 0; i < dtcCount; i++) {
            String dtcHi, dtcLo, ft;

            dtcHi = blockData[(i * 4 + 4)];
            dtcLo = blockData[(i * 4 + 5)];
            ft = blockData[(i * 4 + 6)];

            status = blockData[(i * 4 + 7)];
            int statusByte = Integer.parseInt(status, 16);
            status = describeUdsStatus(statusByte);

            String dtcCode = toDecimalId(dtcHi, dtcLo, ft);

            HashMap<Object, Object> moduleDetails = new HashMap<>();
            moduleDetails.put(ModuleStrings.ModuleConstants.MODULE_ACRONYM_KEY, module.getAcronym());
            moduleDetails.put(ModuleStrings.ModuleConstants.DFCC_KEY, dtcCode);
            moduleDetails.put(ModuleStrings.ModuleConstants.USE_J2012_KEY, false);
            String description = getDefinitions().buildQuery(dtcCode, null, module.getAcronym(), false);

            if (is12ByteDtcModule) {
                String genericCode = getDefinitions().lookupPair(dtcCode, module.getAcronym()) != null ? getDefinitions().lookupPair(dtcCode, module.getAcronym()) : dtcCode;
                description += " (" + dtcCode + ")";
                dtcCode = genericCode;
            }

            // Codes starting with B, C, P or U are cut to five characters.
            if(dtcCode != null && dtcCode.length() > 5 && dtcCode.matches("(B|C|P|U).*")) {
                dtcCode = dtcCode.substring(0, 5);
            }

            mergeCode(dtcCode, status, description);

        }

        return codes.size();

    }

    @Override
    public void mergeCode(String dtc, String status, String description) {
        String altDtc;
        altDtc = dtc;

        // Skips the P0000 (any case) and 0 placeholders before merging.
        if ((!altDtc.toUpperCase(Locale.US).equals("P0000")) && (!altDtc.equals("0"))) {
            super.mergeCode(altDtc, status, description);
        }

    }

    /**
     * Maps a failed state to the next one. RETRY, CONNECTION_FAILED and CHANNEL_NEGOTIATION_FAILED
     * reconnect, and a CONNECTION_FAILED result becomes NOT_KWP. The setup failures and
     * NOT_SUPPORTED map straight to CONNECTION_FAILED. NOT_KWP reaches the default and becomes
     * RETRY, but both calling loops stop on NOT_KWP before calling.
     */
    public VAGKWPConnectionState nextConnectionState(VAGKWPConnectionState lastState) {
        VAGKWPConnectionState state, lastKnown;

        switch (lastState) {
            case CONNECTION_SUCCESS:
                return lastState;

            case RETRY:
                state = connectChannel(tpAddress);
                if (state == VAGKWPConnectionState.CONNECTION_FAILED) {
                    logInfo("Retried connection - still failed, determining not KWP");
                    return VAGKWPConnectionState.NOT_KWP;
                }
                return state;

            case NOT_SUPPORTED:
            case CONNECTION_SETUP_FAILED:
                return VAGKWPConnectionState.CONNECTION_FAILED;

            case CHANNEL_SETUP_FAILED:
                lastKnown = VAGKWPConnectionState.CONNECTION_FAILED;
                return lastKnown;

            case CONNECTION_FAILED:
                state = connectChannel(tpAddress);
                if (state == VAGKWPConnectionState.CONNECTION_FAILED) {
                    state = VAGKWPConnectionState.NOT_KWP;
                }
                return state;

            case CHANNEL_NEGOTIATION_FAILED:
                state = connectChannel(tpAddress);
                if (state == VAGKWPConnectionState.CONNECTION_FAILED) {
                    state = VAGKWPConnectionState.NOT_KWP;
                }
                return state;

            default:
                return VAGKWPConnectionState.RETRY;
        }
    }


    /**
     * connectChannel returns only CHANNEL_SETUP_FAILED, CONNECTION_SETUP_FAILED or
     * CONNECTION_SUCCESS; the other states come from nextConnectionState.
     */
    public enum VAGKWPConnectionState {
        CONNECTION_FAILED, CONNECTION_SUCCESS,
        CHANNEL_NEGOTIATION_FAILED, CHANNEL_SETUP_FAILED,
        CONNECTION_SETUP_FAILED, RETRY, NOT_KWP, NOT_SUPPORTED
    }


}
