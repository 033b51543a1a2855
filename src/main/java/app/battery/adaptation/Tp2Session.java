/*
 * Provides the shared diagnostic session layer for the registration protocols, driven through ELM
 * adapter commands. runSetup configures the adapter and negotiates a channel whose reply supplies
 * the connection ids, then opens the connection. sendRequest sends a one-frame command and keeps
 * acknowledging with Bx until the last reply frame arrives. drainPendingFrames sends a prepared
 * byte queue eight entries per frame. Every outgoing frame carries a 2x or 3x flag whose low
 * nibble is blockCounter, and sequenceNumber tracks received frames for the next acknowledgement.
 * Subclasses supply the two addresses and the registration steps.
 */
package app.battery.adaptation;

import com.sybedor.core.battery.BatteryManufacturer;
import com.sybedor.core.battery.BatteryRegistrationReport;
import com.sybedor.core.battery.exception.BatteryResetFailedException;
import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;

import battery.validation.CapacityWriter;
import battery.validation.PartNumberWriter;
import battery.validation.PartWriter;
import battery.validation.SerialWriter;
import battery.validation.TechnologyWriter;
import obd.HexResponseUtils;
import obd.NegativeResponseChecker;
import obd.ObdUtils;
import obd.elm.ElmCommands;
import obd.parse.ObdResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class Tp2Session extends BatteryRegistration {
    /**
     * Low nibble of the first byte of the last received line. getNextSequenceRequest acknowledges
     * sequenceNumber + 1.
     */
    int sequenceNumber = 0;
    /**
     * Ranges 0 to 15 and is ORed into every 2x/3x frame flag. It advances once per sendRequest and
     * once per header built by insertFrameHeaders, and only resetCounters zeroes it.
     */
    int blockCounter = 0;
    /**
     * Sent in hex by sendPacketSize as 08. It matches the literal 8 that sendNextBatch uses: one
     * header plus seven data bytes.
     */
    int packetSize = 8;
    /**
     * Filled from the channel negotiation reply and used by openConnection. Both stay empty until
     * setupChannel succeeds.
     */
    protected String connectionTx = "";
    protected String connectionRx = "";
    /**
     * pendingFrames is a queue of Integer bytes already split into 8-entry frames. responseLines
     * collects the distinct lines of one sendRequest.
     */
    ArrayList pendingFrames, responseLines;
    /**
     * singleFrame is true while the current batch is the final one. startPending asks for the 47
     * header before that final batch and is cleared after it.
     */
    boolean singleFrame = false, startPending = false;
    /**
     * Counts consecutive unaccepted batch sends. It resets on an accepted batch but not in
     * resetCounters.
     */
    int retryCount = 0;
    /**
     * A3 followed by seven space-prefixed two-character groups, matched anywhere in a line.
     */
    final public String ECHO_PATTERN = "(A3( ..){7})";
    
    protected void reportSerial() {
        new SerialWriter().validateManufacturer(manufacturer);
    }
    
    protected void reportTechnology(){
        new TechnologyWriter().validateSerial(sensorVersion);
    }
    
    protected void reportPartNumber(){
        new PartNumberWriter().validatePartNumber(sensorIdentifier);
    }
    
    protected void reportCapacity() {
        new CapacityWriter().validate(technology);
    }

    /**
     * Runs every validator before any adapter command; subclasses can override reportPartData.
     */
    protected void reportAllAttributes(){
        reportSerial();
        reportTechnology();
        reportPartNumber();
        reportCapacity();
        reportPartData();
    }
    
    /**
     * Sends one batch. If the reply is not a broadcast frame and the first sent byte's flag is
     * clear, the batch stays queued after checkResponse passes, and the third such send aborts.
     * Otherwise the sent entries are dequeued. clearStartFlag runs on both paths.
     */
    private String sendAndVerify(List params) {
        sendStartHeader();
        
        String hexBytes = joinHexBytes(params),
               response = sendCommand(hexBytes);
        
        if (!HexResponseUtils.isBroadcastFrame(response) && HexResponseUtils.isFirstByteFlagClear(hexBytes)) {
            checkResponse(response, "Unexpected/Bad Response");
            ++retryCount;
            
            if (retryCount >= 3) {
                abortRetries();
            }
        } else {
            dropSentFrames(params);
            retryCount = 0;
        }
        
        clearStartFlag();
        return response;
    }
    
    /**
     * Takes up to eight entries, one frame, as a view into pendingFrames. applyBatchType therefore
     * rewrites the flag in the queue itself, and a resend uses the rewritten byte.
     */
    private String sendNextBatch() {
        List pendingList = pendingFrames.subList(0, pendingFrames.size() <= 8 ? pendingFrames.size() : 8);
        
        updateSingleFrame();
        applyBatchType(pendingList);

        return sendAndVerify(pendingList);
    }
    
    /**
     * Requests from sendRequest go out as one frame, so they carry the last-frame flag 3x. For
     * example, counter 5 gives "35 00 02 10 89".
     */
    private String prefixWithHeader(String curCommand) {
        return toHexByte(getLastFrameFlag())+" "+curCommand;
    }
    
    protected void reportPartData(){
        new PartWriter().validateCapacity(timeoutMs);
    }
    
    private void sendStartHeader() {
        if (isStartPending()) {
            sendFrameHeader();
        }
    }
    
    /**
     * True when eight or fewer entries remain, meaning this batch is the final frame.
     */
    private void updateSingleFrame() {
        singleFrame = pendingFrames.size() <= 8;
    }
    
    /**
     * Changes only the high nibble of the frame's first byte, to 3 for the last frame or 2 when
     * more follow, keeping the counter nibble.
     */
    private void applyBatchType(List params) {
        if (singleFrame) {
            applyShortFlag(params);
        } else {
            applyLongFlag(params);
        }
    }
    
    /**
     * Empties the queue so drainPendingFrames cannot continue, records FAIL, then throws.
     */
    private void abortRetries() {
        pendingFrames.clear();
        reportResult(false);
        throw new BatteryResetFailedException("Exhausted retry count on request packet");
    }
    
    private boolean isStartPending() {
        return singleFrame && startPending;
    }
    
    private void storeConnectionIds(String[] response){
        connectionRx = HexResponseUtils.decodeFirstWord(response);
        connectionTx = HexResponseUtils.decodeSecondWord(response);
    }
    
    /**
     * Joins with \r, the separator that the parsers split on.
     */
    private String joinResponses(){
        String response = "";
        for (String frag : (ArrayList<String>) responseLines) {
            if (!response.isEmpty()) {
                response += "\r";
            }
            
            response += frag;
        }
        return response;
    }
    
    private int parseSequence(String response) {
        return lastByteValue(response) & 0x0F;
    }
    
    /**
     * Makes up to three attempts while the reply is empty; failures are only logged. An empty
     * final reply makes applyChannelResponse throw.
     */
    private String sendChannelRequest() {
        int loopCount = 0;
        String response = "";
        while (ObdUtils.isEmptyResponse(response) && loopCount < 3) {
            response = sendCommandWithRetry(getRxAddress()+" C0 00 10 00 03 01");
            ++loopCount;
            
            checkSetupResponse(response);
        }
        return response;
    }
    
    /**
     * sendCommandWithRetry does its own retrying, so an empty reply here aborts at once.
     */
    private String sendConnectionRequest() {
        String response = sendCommandWithRetry("A0 0F 8A FF 32 FF");
        
        if (ObdUtils.isEmptyResponse(response)) {
            throw new BatteryResetFailedException("Connection Setup Failed");
        }
        
        return response;
    }
    
    private String[] splitSpaces(String text){
        return text.split(" ");
    }
    
    /**
     * Maps a manufacturer to the three-character code placed in the identifier. A manufacturer
     * without a case yields UNK.
     */
    protected static String manufacturerCode(BatteryManufacturer mfr) {
        String mfrCode = "UNK";
                switch (mfr){
                    case EXIDE:
                        mfrCode = "TU3";
                        break;
                    case VARTA_ZERO:
                        mfrCode = "VA0";
                        break;
                    case VARTA_O:
                        mfrCode = "VAO";
                        break;
                    case BANNER:
                        mfrCode = "BA2";
                        break;
                    case AKUMA:
                        mfrCode = "UM5";
                        break;
                    case MOLL:
                        mfrCode = "MLA";
                        break;
                    case EASTPENN_M:
                        mfrCode = "EPM";
                        break;
                    case EASTPENN_N:
                        mfrCode = "EPN";
                        break;
                    case JOHNSONCONTROL_B:
                        mfrCode = "JCB";
                        break;
                    case JOHNSONCONTROL_I:
                        mfrCode = "JCI";
                        break;
                    case BAODING:
                        mfrCode = "5D0";
                        break;
                }
        
        return mfrCode;
    }
    
    /**
     * Removes the prompt, keeps the last line and parses the first token that
     * ObdUtils.splitResponse gives for it as hex.
     */
    private int lastByteValue(String response) {
        String[] lines = response.replace("\r>", "").split("\r");
        return Integer.parseInt(ObdUtils.splitResponse(lines[lines.length - 1])[0], 16);
    }
    
    /**
     * Wraps modulo 16, so 15 becomes 0.
     */
    private void advanceBlockCounter() {
        blockCounter = (blockCounter + 1) % 16;
    }
    
    /**
     * Gives two uppercase hex digits for 0 to 255, for example 10 becomes 0A; larger values give
     * more digits.
     */
    private String toHexByte(int value) {
        return String.format("%02X", value).toUpperCase();
    }
    
    /**
     * Positive only when the third token is D0; fewer than three tokens counts as negative.
     */
    private boolean isPositiveAck(String[] response) {
        return response.length > 2 && response[2].equals("D0");
    }
    
    private void checkSetupResponse(String response) {
        if (response.contains("NO DATA")) {
            getLogger().info("Setup failed - NO DATA");
        } else if (response.isEmpty()) {
            getLogger().info("Setup failed - Response from channel setup was empty.");
        }
        
    }

    /**
     * These adapter settings go out before any channel request, because runSetup calls this first.
     */
    private void sendSetupRequests() {
        sendChecked(ElmCommands.getRp1Command());
        sendChecked(ObdUtils.formatString("%s%s", ElmCommands.getCmCommand(), "7FF"));
        sendChecked(ElmCommands.getH1Command());
        sendChecked(ElmCommands.getX1Command());
        sendChecked(ElmCommands.getCr1Command());
    }

    // Setup ///
    private void setupChannel() {
        openChannel();
        applyChannelResponse(sendChannelRequest());
    }

    /**
     * Must follow setupChannel, because openConnection uses the ids stored during negotiation. It
     * ends by sending the packet size setting.
     */
    private void setupConnection() {
        openConnection();
        ScanContext.setEnabled(false);
        verifyConnectionResponse(sendConnectionRequest());
        sendPacketSize();
    }
    
    private void applyChannelResponse(String response) {
        if (ObdUtils.isEmptyResponse(response)) throw new BatteryResetFailedException("Channel Setup Failed");
        
        checkChannelNegotiation(response);
    }

    /**
     * Requires A1 as the second token of the connection reply.
     */
    private void verifyConnectionResponse(String response){
        String[] lines = ObdUtils.splitResponse(response);
        if (!lines[1].equals("A1")) {
            throw new BatteryResetFailedException("Connection Setup Failed");
        }        
    }

    /**
     * Drops echo lines, trims the rest and rejoins them with \r. A reply made only of echoes
     * becomes empty.
     */
    private String stripEchoLines(String response) {
        String[] lines = response.split("\r");
        String frames = "";
        
        for (String line : lines) {
            if (!isEchoLine(line)) {
                if (!frames.isEmpty()) {
                    frames += "\r";
                }
                
                frames += line.trim();
            }
        }
        
        return frames;
    }
    
    /**
     * Removes as many head entries as the batch had. params is a subList view of the queue, so it
     * must not be used after this structural change.
     */
    private void dropSentFrames(List params) {
        int itemCounter;
        for (itemCounter = params.size(); itemCounter > 0; --itemCounter){
            pendingFrames.remove(0);
        }        
    }

    /**
     * Skips echo lines and any line already collected, so an identical repeated line is kept only
     * once.
     */
    private void collectResponseLines(String[] lines) {
        for (String line : lines) {
            if (!isEchoLine(line) && !responseLines.contains(line.trim())) {
                responseLines.add(line.trim());
            }
        }
    }                
    
    /**
     * For example, [0x35, 0, 2] gives "35 00 02".
     */
    public String joinHexBytes(List frames) {
        String result = "";
        for (Integer data : (List<Integer>) frames) {
            result += result.isEmpty() ? toHexByte(data) : " "+toHexByte(data);
        }
        return result;
    }
    
    /**
     * Converts the typical OBD formatted string into an ArrayList
     */
    public ArrayList parseFrames(String frames) {
        // Splits on single spaces and adds a 2x/3x header before every seven bytes, advancing
        // blockCounter once per frame.
        ArrayList frameList = ObdUtils.parseHexBytes(frames.split(" "));
        insertFrameHeaders(frameList);
        return frameList;
    }
    
    public void updateSequence(String response) {
        sequenceNumber = parseSequence(response);
    }
    
    /**
     * A NAK 31 reply is recorded as a report error and raised as an invalid-parameter failure
     * rather than a general one.
     */
    protected void checkNotInvalid(String response) {
        if (NegativeResponseChecker.isNak31(response)) {
            report.addError("Invalid data");
            
            throw new BatteryResetInvalidParameterException();
        }
    }
    
    /**
     * A NAK 78 reply returns at once and skips the validity and 9x checks. Other NAKs, null or
     * empty replies record FAIL and throw with the caller's message.
     */
    protected void checkResponse(String response, String errorMessage){
        if (NegativeResponseChecker.isNak78(response)) {
            return;
        }
        
        if (!isValidResponse(response)) {
            reportResult(false);
            throw new BatteryResetFailedException(errorMessage);
        }
        
        checkNegativeResponse(response);
    }
    
    /**
     * Clears responseLines, sends the command as one frame, advances blockCounter, then reads and
     * acknowledges any follow-up frames. It returns the cleaned lines joined with \r. A 9x reply
     * throws from cleanResponse after the counter has already advanced.
     */
    protected String sendRequest(String curCommand) {
        responseLines = new ArrayList();
        String response = sendCommand(prefixWithHeader(curCommand));
        
        advanceBlockCounter();
        readResponses(response);
        
        return joinResponses();
    }
    
    /**
     * Parses the first token as hex and throws for any value from 0x90 to 0x9F; requestSlaveData
     * matches this exact message. A non-hex first token throws NumberFormatException.
     */
    protected void checkNegativeResponse(String response) {
        int parsedByte = Integer.parseInt(ObdUtils.splitResponse(response)[0], 16);
        if (parsedByte >> 4 == 9) {
            throw new BatteryResetFailedException("Failure - 9x");
        }
    }
    
    abstract String getTxAddress();
    abstract String getRxAddress();
    
    /**
     * The steps run in order: drop the prompt and trim, drop a broadcast first line, and cut the
     * first four characters of a valid response. The 9x check then runs on what remains, and echo
     * removal comes last.
     */
    protected String cleanResponse(String response) {
        if (response.isEmpty()) return response;
        
        response = normalizeResponse(response);
        if (HexResponseUtils.isBroadcastFrame(response)) {
            response = HexResponseUtils.stripFirstLine(response);
        }
        
        if (ObdResponseParser.isValidResponse(response)) {
            response = stripPrefix(response);
        }
        
        checkNegativeResponse(response);
        return stripEchoLines(response);
    }
    
    /**
     * Sends batches until the queue is empty, and only the last batch's reply is cleaned and
     * returned. An empty queue gives an empty string.
     */
    protected String drainPendingFrames() {
        String response = "";
        while (pendingFrames.size() > 0) {
            response = sendNextBatch();
        }

        return cleanResponse(response);
    }
    
    /**
     * Formats packetSize with %02X, so 8 is sent as 08 after the adapter command.
     */
    protected void sendPacketSize() {
        sendChecked(String.format("%s%02X", ElmCommands.ctCommand, packetSize));
    }
    
    /**
     * 2x marks a frame with more to follow, and 3x marks the last frame. Both put blockCounter in
     * the low nibble.
     */
    protected int getFirstFrameFlag() {
        return 0x20 | blockCounter;
    }
    
    protected int getLastFrameFlag() {
        return 0x30 | blockCounter;
    }
    
    protected String getRequestHeader() {
        return "47";
    }
    
    /**
     * For example, sequenceNumber 0xF gives B0, and 3 gives B4.
     */
    protected String getNextSequenceRequest() {
        return ObdUtils.formatString("B%s", Integer.toHexString((sequenceNumber + 1) % 16).toUpperCase(Locale.US));
    }
    
    protected void sendFrameHeader(){
        sendChecked(String.format("%s%s", ElmCommands.ctCommand, getRequestHeader()));
    }
    
    /**
     * Inserts a header before every seven bytes, left to right, so the index packetStart*8 already
     * counts the earlier headers. Example: 15 bytes give lastFrameIndex 2 and headers at 0, 8 and
     * 16, with only the last flagged 3x. An empty list still gets one header because (0-1)/7 is 0.
     */
    protected void insertFrameHeaders(ArrayList frames) {
        int packetStart, lastFrameIndex;
        lastFrameIndex = (frames.size() - 1) / 7;
        
        for (packetStart = 0; packetStart <= lastFrameIndex; ++packetStart) {
            int frameByte;
            frameByte = packetStart != lastFrameIndex ? getFirstFrameFlag() : getLastFrameFlag();
            frames.add(packetStart * 8, frameByte);
            advanceBlockCounter();
        }        
    }
    
    protected boolean isEchoLine(String line) {
        Pattern p = Pattern.compile(ECHO_PATTERN);
        Matcher m = p.matcher(line);
        
        return m.find();
    }
    
    protected ArrayList parseLine(String line) {
        ArrayList hexBytes = new ArrayList();
        String[] frames = splitSpaces(line.trim());
        
        if (frames.length > 0) {
            ArrayList lineBytes = ObdResponseParser.parseHexBytes(frames);
            hexBytes.addAll(lineBytes.subList(1, lineBytes.size()));
        }

        return hexBytes;        
    }

    /**
     * Every raw reply passes through echo removal before any caller in this class sees it.
     */
    @Override
    protected String sendCommand(String curCommand) {
        return stripEchoLines(super.sendCommand(curCommand));
    }
    
    protected void checkChannelNegotiation(String response) {
        String[] lines = ObdUtils.splitResponse(response);        
        if (!isPositiveAck(lines)) {
            throw new BatteryResetFailedException("Channel Negotiation Failed");
        } else {
            storeConnectionIds(lines);
        }
    }
            
    protected void openChannel() {
        if (!sendChecked(ElmCommands.getShCommand()+"200")) {
            throw new BatteryResetFailedException("Channel Setup Failed");
        }
                
        if (!sendChecked(ElmCommands.getCfCommand()+getTxAddress())) {
            throw new BatteryResetFailedException("Channel Setup Failed");            
        }
    }

    /**
     * Sends A8 and zeroes both counters. retryCount, startPending and the queue are kept.
     */
    protected void closeSession() {
        sendCommand("A8");
        resetCounters();
    }
        
    /**
     * Uses the ids stored by checkChannelNegotiation: connectionTx with the Sh command and
     * connectionRx with the Cf command.
     */
    protected void openConnection() {
        if (!sendChecked(ElmCommands.getShCommand()+connectionTx)) {
            throw new BatteryResetFailedException("Connection Setup Failed");
        }
        
        if (!sendChecked(ElmCommands.getCfCommand()+connectionRx)) {
            throw new BatteryResetFailedException("Connection Setup Failed");
        }             
    }
    
    protected boolean isValidResponse(String response){
        return (response != null && !ObdUtils.isEmptyResponse(response) && !NegativeResponseChecker.isNakAny(response));
    }
    
    /**
     * The order matters: adapter settings first, then channel negotiation, which stores the ids,
     * then the connection that uses them.
     */
    protected void runSetup() {
        sendSetupRequests();
        setupChannel();
        setupConnection();
    }

    protected void startDiagnostics(){
        checkResponse(sendRequest("00 02 10 89"), "Start Diagnostics Request Failed");
    }

    protected void applyLongFlag(List frames) {
        int newLength = ((int)frames.get(0) & 0x0F) | 0x20;
        frames.set(0, newLength);        
    }
    
    protected void applyShortFlag(List frames) {
        int newLength = ((int)frames.get(0) & 0x0F) | 0x30;
        frames.set(0, newLength);        
    }
    
    /**
     * Recursive. For each valid reply it stores the sequence and collects new lines. If the last
     * line's first byte shows more frames, it sends the next Bx acknowledgement and reads that
     * reply. An invalid or empty reply ends the chain without an error.
     */
    protected void readResponses(String response){
        if (isValidResponse(response)) {
            String clean = cleanResponse(response);
            
            if (!clean.isEmpty()) {
                updateSequence(clean);
                collectResponseLines(clean.split("\r"));

                if (hasMoreFrames(clean)) {
                    readResponses(sendCommand(getNextSequenceRequest()));
                }
            }
        }
    }

    /**
     * Cuts the first four characters of the whole text, so only the first line loses its prefix.
     */
    protected String stripPrefix(String response) {
        return response.substring(4);
    }

    protected String normalizeResponse(String response) {
        return response.replace(">", "").trim();
    }
    
    @Override
    protected void reportResult(boolean result){
        report.setField(BatteryRegistrationReport.Fields.RESULT, result ? "PASS" : "FAIL");
    }
    
    protected void resetCounters() {
        getLogger().info("Resetting Block Counters");
        sequenceNumber = 0;
        blockCounter = 0;
    }
    
    /**
     * Sets passed and records PASS, then notifies the callback when one is set.
     */
    protected void markComplete(){
        passed = true;
        reportResult(true);
        
        if (callback != null) callback.onCompleted();
        
        getLogger().info("Completed "+getMethodName());
    }
        
    /**
     * After the final batch, clears startPending and sends the packet size again, replacing the 47
     * value that sendFrameHeader set with the same adapter command.
     */
    protected void clearStartFlag() {
        if (isStartPending()) {
            startPending = false;
            sendPacketSize();
        }
    }
   
    /**
     * Empty text means no more frames. Otherwise HexResponseUtils decides from the first byte of
     * the last line.
     */
    protected boolean hasMoreFrames(String response) {
        if (response.isEmpty()) {
            return false;
        }
        
        return HexResponseUtils.isHighNibbleBit1Clear(lastByteValue(response));
    }
    
    protected void checkCommunicationError(String response) {
        if (ObdUtils.isErrorResponse(response)) {
            throw new BatteryResetFailedException("Unexpected or missing communication - failed");
        }
    }
    
    /**
     * Unlike readResponses, this sends at most one Bx acknowledgement and ignores that
     * acknowledgement's reply. It returns the cleaned text.
     */
    protected String readCheckedResponse(String response) {
        String clean = cleanResponse(response);
        
        if (!NegativeResponseChecker.isNak78(clean)) {
            checkResponse(clean, "Unexpected/Bad Response");
        }
        
        if (hasMoreFrames(clean)) {
            this.updateSequence(clean);
            sendCommand(this.getNextSequenceRequest());
        }
        return clean;
    }

    protected String[] splitLines(String response){
        return normalizeResponse(response).split("\r");
    }
    
    /**
     * Concatenates each line's bytes after the first. For example, lines "21 00 04 71" and "12 BA
     * 81" give [00, 04, 71, BA, 81]. Index positions used by the models refer to this flattened
     * list.
     */
    protected ArrayList parseBlocks(String response) {
        String clean = cleanResponse(response);
        checkResponse(clean, "Unexpected/Bad Response");

        ArrayList dataBlocks = new ArrayList();
        String[] lines = splitLines(clean);

        for (String line : lines) {
            dataBlocks.addAll(parseLine(line));
        }
        
        return dataBlocks;
    }

}
