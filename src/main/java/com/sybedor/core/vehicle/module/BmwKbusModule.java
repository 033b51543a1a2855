/*
 * Reads and clears trouble codes on a K-line module. It first tries a single header-based request
 * and, if that finds no codes and the static kbusSupported flag is set, falls back to a sequenced
 * polling exchange. The polling path runs readKbusModule, then waitForReady, then readKbusCodes,
 * which sends a frame carrying the sequence counter, waits out busy replies and fetches the
 * remaining frames through nextPollFrame. parseLines turns the collected reply lines into code
 * tokens, and storeCodes adds them to the inherited codes, statuses and descriptions lists before
 * pushing those lists to the module. The two static flags are shared by every instance.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BmwKbusModule extends DtcDecodingModule {
    /**
     * Poll counter that starts at 1 and is changed only by nextPollFrame, so a second read on the
     * same instance starts from the last value used.
     */
    public int sequence = 1;
    /**
     * isEnabled falls back to the polling read only when this is true; nothing in this class sets
     * it.
     */
    public static boolean kbusSupported = false;
    /**
     * Cleared after the first 5-second pause in readBmwKline or isCommon, so only the first of
     * those calls across all instances waits.
     */
    public static boolean bmwWaitPending = true;
    public BmwKbusModule(EnhancedModule enhancedModule) {
        super(enhancedModule);
    }

    /**
     * Sends the command once, then resends up to twice while the reply's first token is not the
     * module request id, so there are at most three sends. A NO DATA reply while the counter is
     * still 1 is returned at once without retries. The last reply is returned whether or not it
     * matched.
     */
    protected String queryUntilValid(String command) {
        String response = sendCommand(command);
        int retries = 0;
        if (this.sequence == 1 && response.contains("NO DATA")) {
            return response;
        }
        while (!isRequestEcho(response) && retries < 2) {
            response = sendCommand(command);
            retries++;
        }
        return response;
    }

    /**
     * Advances the counter before sending and formats its low byte as two upper-case hex digits: a
     * counter of 1 becomes 2 and sends 050402, and 255 becomes 256, whose low byte gives 050400.
     */
    private String nextPollFrame() {
        int nextSequence = this.sequence + 1;
        this.sequence = nextSequence;
        return queryUntilValid("0504" + ObdUtils.formatString("%2s", ObdUtils.formatString("%02X", nextSequence & 255)));
    }

    /**
     * Expects a non-empty list, since the first element is read unconditionally.
     */
    private int parseLines(ArrayList lines) {
        String firstLine = (String) lines.get(0);
        boolean allIdentical = true;
        ArrayList codeTokens = new ArrayList();
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            if (!firstLine.equals((String) it.next())) {
                allIdentical = false;
            }
        }
        // When every line is the same, one line is split into entries: token 1 holds a hex length,
        // token 3 the entry count, and entries start at token 4. Example: tokens 1 = 0B and 3 = 02
        // give a width of (11 - 5) / 2 = 3, so codes come from tokens 4 and 7, and the line needs
        // 4 + count × width tokens.
        if (allIdentical) {
            ArrayList tokens = new ArrayList(Arrays.asList(firstLine.split(" ")));
            int entryCount = Integer.parseInt((String) tokens.get(3), 16);
            if (Integer.parseInt((String) tokens.get(3), 16) == 0) {
                return 0;
            }
            int entryWidth = (Integer.parseInt((String) tokens.get(1), 16) - 5) / Integer.parseInt((String) tokens.get(3), 16);
            for (int i = 0; i < entryCount; i++) {
                int entryStart = i * entryWidth;
                List entry = tokens.subList(entryStart + 4, entryStart + 4 + entryWidth);
                if (entry.size() > 0) {
                    codeTokens.add((String) entry.get(0));
                }
            }
        } else {
            new ArrayList();
            // Lines that differ each contribute their fifth token; lines shorter than five tokens
            // are logged and skipped.
            Iterator it2 = lines.iterator();
            while (it2.hasNext()) {
                String line = (String) it2.next();
                String[] lineTokens = line.split(" ");
                if (lineTokens.length < 5) {
                    logInfo("RECEIVED INVALID RESPONSE LINE: " + line);
                } else {
                    codeTokens.add(lineTokens[4]);
                }
            }
        }
        return storeCodes(codeTokens);
    }

    /**
     * Sets a header built from B8, the request id and F1, pauses once for five seconds, issues the
     * IF3 command, sends the read request and decodes the reply with a 3-byte header. A failed
     * setup command, a reply under two characters, NO DATA, or a reply starting with 7f gives
     * false.
     */
    private boolean readBmwKline() {
        logInfo("BMW KLINE READ: " + this.module.getDescription());
        if (!isCommandSupported(ObdUtils.formatString("%sB8%sF1", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            return false;
        }
        String if3Command = ElmCommands.getIf3Command();
        if (bmwWaitPending) {
            logInfo("Performing BMW 5 sec wait...");
            ObdUtils.sleepIfEnabled(5000);
            bmwWaitPending = false;
        }
        if (!isCommandSupported(if3Command)) {
            return false;
        }
        String response = sendCommand("041802FFFF");
        if (response.length() < 2) {
            return false;
        }
        // decodeDtcs returns the size of the whole code list, so codes stored by an earlier read
        // also count toward true.
        return (response.contains("NO DATA") || response.substring(0, 2).equalsIgnoreCase("7f") || decodeDtcs(response, 3) <= 0) ? false : true;
    }

    /**
     * Turns headers on for the exchange and back off on both exits; the echo and status checks
     * read tokens 0 and 2 of each reply.
     */
    private boolean readKbusModule() {
        logInfo("BMW KLINE KBUS READ: " + this.module.getDescription());
        isCommandSupported(ElmCommands.getH1Command());
        if (!isCommandSupported(ObdUtils.formatString("%s%s", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            isCommandSupported(ElmCommands.getH0Command());
            return false;
        }
        waitForReady();
        readKbusCodes();
        isCommandSupported(ElmCommands.getH0Command());
        // Success is judged on the module's code list rather than on the count readKbusCodes
        // returns, so codes found earlier also count.
        return this.module.getCodeList().size() > 0;
    }

    /**
     * Polls with the current counter zero-padded to two hex digits, so 1 gives 050401. It returns
     * 0 on NO DATA or on a reply that does not echo the request id. It repeats the poll up to
     * twice while token 2 reads A1, and returns 0 if it still does.
     */
    private int readKbusCodes() {
        String pollCommand = "0504" + ObdUtils.formatString("%2s", Integer.toHexString(this.sequence)).replace(' ', '0');
        String response = queryUntilValid(pollCommand);
        int retries = 0;
        if (response.contains("NO DATA")) {
            return 0;
        }
        if (!isRequestEcho(response)) {
            return 0;
        }
        ArrayList lines = new ArrayList();
        while (true) {
            if (!isBusyStatus(response) || retries >= 2) {
                break;
            }
            response = queryUntilValid(pollCommand);
            retries++;
        }
        if (isBusyStatus(response)) {
            return 0;
        }
        // On an A0 reply, token 3 is a hex frame total: with 03, two more frames are fetched, each
        // advancing the counter. A reply that is neither A1 nor A0 leaves the list empty and
        // returns 0.
        if (isDataStatus(response)) {
            lines.add(response);
            String[] tokens = response.split(" ");
            if (tokens.length < 4) {
                return 0;
            }
            for (int remainingFrames = Integer.parseInt(tokens[3], 16) - 1; remainingFrames > 0; remainingFrames--) {
                lines.add(nextPollFrame());
            }
        }
        if (lines.isEmpty()) {
            return 0;
        }
        return parseLines(lines);
    }

    /**
     * Sends 0400 up to three times, pausing five seconds after each reply that is neither NO DATA
     * nor an A0 status. It returns true in every case, including after three replies that were not
     * ready.
     */
    public boolean waitForReady() {
        String response;
        for (int i = 1; i <= 3; i++) {
            response = sendCommand("0400");
            if (response.contains("NO DATA")) {
                return true;
            }
            if (isDataStatus(response)) {
                return true;
            }
            ObdUtils.sleepIfEnabled(5000);
        }
        return true;
    }

    @Override
    public boolean isEnabled() {
        if (readBmwKline()) {
            return true;
        }
        if (kbusSupported) {
            return readKbusModule();
        }
        logInfo("Skipped KBus Module - FW not supported");
        return false;
    }

    @Override
    public boolean isCommon() {
        logInfo("BMW CLEAR KLINE MODULE 3: " + this.module.getDescription());
        if (!isCommandSupported(ObdUtils.formatString("%sB8%sF1", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            return false;
        }
        if (bmwWaitPending) {
            logInfo("Performing BMW 5 sec wait...");
            ObdUtils.sleepIfEnabled(5000);
            bmwWaitPending = false;
        }
        if (!isCommandSupported(ElmCommands.getIf3Command())) {
            return false;
        }
        sendCommand("0314FFFF");
        sendCommand(ObdUtils.formatString("%s%s", ElmCommands.getShCommand(), this.module.getRequestId()));
        sendCommand("0400");
        sendCommand("0405");
        return true;
    }

    /**
     * A null list returns 0 without touching the module lists.
     */
    protected int storeCodes(ArrayList codeTokens) {
        if (codeTokens == null) {
            return 0;
        }
        Iterator it = codeTokens.iterator();
        while (it.hasNext()) {
            String code = (String) it.next();
            // Tokens FF and 00 are skipped; the others get a 00 prefix, so 3A becomes 003A, and
            // the prefixed form is what is checked for duplicates.
            if (!code.equalsIgnoreCase("FF") && !code.equalsIgnoreCase("00")) {
                String paddedCode = ObdUtils.formatString("00%s", code);
                if (!this.codes.contains(paddedCode)) {
                    logInfo("Adding code: " + code);
                    this.codes.add(paddedCode);
                    this.statuses.add("");
                    String description = getDefinitions().buildSignature(paddedCode, this.module.getAcronym());
                    // A null description is not added, so the descriptions list can end up shorter
                    // than codes and statuses.
                    if (description != null) {
                        this.descriptions.add(description);
                    }
                }
            }
        }
        this.module.setCodeList(this.codes);
        this.module.setStatusList(this.statuses);
        this.module.setDescriptionList(this.descriptions);
        // Returns the total stored, including codes from earlier reads.
        return this.codes.size();
    }

    /**
     * True when the reply has more than three space-separated tokens and the first equals the
     * request id; shorter replies, such as NO DATA, give false.
     */
    public boolean isRequestEcho(String response) {
        String[] tokens = response.split(" ");
        if (tokens.length > 3) {
            return tokens[0].equals(this.module.getRequestId());
        }
        return false;
    }

    /**
     * Uses the same token-count rule and is true when token 2 is A1.
     */
    public boolean isBusyStatus(String response) {
        String[] tokens = response.split(" ");
        if (tokens.length > 3) {
            return tokens[2].equals("A1");
        }
        return false;
    }

    /**
     * Uses the same token-count rule and is true when token 2 is A0.
     */
    public boolean isDataStatus(String response) {
        String[] tokens = response.split(" ");
        if (tokens.length > 3) {
            return tokens[2].equals("A0");
        }
        return false;
    }
}
