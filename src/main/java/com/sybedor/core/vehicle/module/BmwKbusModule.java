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
     * Per-instance poll counter. It starts at 1, and each follow-up frame increases it before
     * sending.
     */
    public int sequence = 1;
    public static boolean kbusSupported = false;
    /**
     * Shared by all instances, so the 5-second wait runs only on the first read or clear that
     * reaches it.
     */
    public static boolean bmwWaitPending = true;
    public BmwKbusModule(EnhancedModule enhancedModule) {
        super(enhancedModule);
    }

    /**
     * Sends at most three times, resending while the reply is not an echo. On the first sequence,
     * NO DATA is returned at once without a resend.
     */
    protected String queryUntilValid(String str) {
        String sendCommand = sendCommand(str);
        int i = 0;
        if (this.sequence == 1 && sendCommand.contains("NO DATA")) {
            return sendCommand;
        }
        while (!isRequestEcho(sendCommand) && i < 2) {
            sendCommand = sendCommand(str);
            i++;
        }
        return sendCommand;
    }

    private String nextPollFrame() {
        int i = this.sequence + 1;
        this.sequence = i;
        // Formats as two uppercase hex digits. Sequence 10 gives "05040A".
        return queryUntilValid("0504" + ObdUtils.formatString("%2s", ObdUtils.formatString("%02X", i & 255)));
    }

    /**
     * The caller must pass a non-empty list. If every line is identical, one frame holds several
     * entries. Token 1 minus 5, divided by the count in token 3, gives the entry width. Example:
     * 0F and 02 give width 5, so entries start at tokens 4 and 9. Otherwise each line contributes
     * its token 4.
     */
    private int parseLines(ArrayList arrayList) {
        String str = (String) arrayList.get(0);
        boolean z = true;
        ArrayList arrayList2 = new ArrayList();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            if (!str.equals((String) it.next())) {
                z = false;
            }
        }
        if (z) {
            ArrayList arrayList3 = new ArrayList(Arrays.asList(str.split(" ")));
            int parseInt = Integer.parseInt((String) arrayList3.get(3), 16);
            // A count of 0 returns before the division below.
            if (Integer.parseInt((String) arrayList3.get(3), 16) == 0) {
                return 0;
            }
            int parseInt2 = (Integer.parseInt((String) arrayList3.get(1), 16) - 5) / Integer.parseInt((String) arrayList3.get(3), 16);
            for (int i = 0; i < parseInt; i++) {
                int i2 = i * parseInt2;
                List subList = arrayList3.subList(i2 + 4, i2 + 4 + parseInt2);
                if (subList.size() > 0) {
                    arrayList2.add((String) subList.get(0));
                }
            }
        } else {
            new ArrayList();
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                String str2 = (String) it2.next();
                String[] split = str2.split(" ");
                // Lines with fewer than 5 tokens are logged and skipped.
                if (split.length < 5) {
                    logInfo("RECEIVED INVALID RESPONSE LINE: " + str2);
                } else {
                    arrayList2.add(split[4]);
                }
            }
        }
        return storeCodes(arrayList2);
    }

    private boolean readBmwKline() {
        logInfo("BMW KLINE READ: " + this.module.getDescription());
        // The K-line path uses the B8 header with interface 3, and the request carries a leading
        // 04.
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
        String sendCommand = sendCommand("041802FFFF");
        // Guards the two-character substring below.
        if (sendCommand.length() < 2) {
            return false;
        }
        // The reply header is 3 bytes here, so the count sits at characters 4–5.
        return (sendCommand.contains("NO DATA") || sendCommand.substring(0, 2).equalsIgnoreCase("7f") || decodeDtcs(sendCommand, 3) <= 0) ? false : true;
    }

    private boolean readKbusModule() {
        logInfo("BMW KLINE KBUS READ: " + this.module.getDescription());
        // Headers are turned on during the read because the echo and status checks index header
        // tokens.
        isCommandSupported(ElmCommands.getH1Command());
        if (!isCommandSupported(ObdUtils.formatString("%s%s", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            isCommandSupported(ElmCommands.getH0Command());
            return false;
        }
        waitForReady();
        readKbusCodes();
        isCommandSupported(ElmCommands.getH0Command());
        // Success is judged from the module's code list, not from the readKbusCodes result.
        return this.module.getCodeList().size() > 0;
    }

    private int readKbusCodes() {
        // For sequence 1 this sends "050401".
        String str = "0504" + ObdUtils.formatString("%2s", Integer.toHexString(this.sequence)).replace(' ', '0');
        String queryUntilValid = queryUntilValid(str);
        int i = 0;
        if (queryUntilValid.contains("NO DATA")) {
            return 0;
        }
        if (!isRequestEcho(queryUntilValid)) {
            return 0;
        }
        ArrayList arrayList = new ArrayList();
        while (true) {
            // Re-queries at most twice while the status is A1.
            if (!isBusyStatus(queryUntilValid) || i >= 2) {
                break;
            }
            queryUntilValid = queryUntilValid(str);
            i++;
        }
        if (isBusyStatus(queryUntilValid)) {
            return 0;
        }
        if (isDataStatus(queryUntilValid)) {
            arrayList.add(queryUntilValid);
            String[] split = queryUntilValid.split(" ");
            if (split.length < 4) {
                return 0;
            }
            // Token 3 gives the total frame count, and the first frame is already held. A count of
            // 3 fetches two more frames.
            for (int parseInt = Integer.parseInt(split[3], 16) - 1; parseInt > 0; parseInt--) {
                arrayList.add(nextPollFrame());
            }
        }
        if (arrayList.isEmpty()) {
            return 0;
        }
        return parseLines(arrayList);
    }

    /**
     * Polls 0400 at most three times and sleeps 5 seconds after each poll that is neither NO DATA
     * nor A0. That is at most about 15 seconds. It always returns true.
     */
    public boolean waitForReady() {
        String sendCommand;
        for (int i = 1; i <= 3; i++) {
            sendCommand = sendCommand("0400");
            if (sendCommand.contains("NO DATA")) {
                return true;
            }
            if (isDataStatus(sendCommand)) {
                return true;
            }
            ObdUtils.sleepIfEnabled(5000);
        }
        return true;
    }

    @Override
    public boolean isEnabled() {
        // The K-line read is tried first. KBus is tried only when kbusSupported is set.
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
        // After the clear, the header becomes the bare request ID, and 0400 and 0405 are sent. No
        // reply is checked.
        sendCommand("0314FFFF");
        sendCommand(ObdUtils.formatString("%s%s", ElmCommands.getShCommand(), this.module.getRequestId()));
        sendCommand("0400");
        sendCommand("0405");
        return true;
    }

    /**
     * Each one-byte code gets a "00" prefix, so "3A" becomes "003A". FF and 00 are skipped, and
     * statuses are left empty. Null input gives 0.
     */
    protected int storeCodes(ArrayList arrayList) {
        if (arrayList == null) {
            return 0;
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (!str.equalsIgnoreCase("FF") && !str.equalsIgnoreCase("00")) {
                String formatString2 = ObdUtils.formatString("00%s", str);
                if (!this.codes.contains(formatString2)) {
                    logInfo("Adding code: " + str);
                    this.codes.add(formatString2);
                    this.statuses.add("");
                    String parseResponseState = getDefinitions().buildSignature(formatString2, this.module.getAcronym());
                    if (parseResponseState != null) {
                        this.descriptions.add(parseResponseState);
                    }
                }
            }
        }
        this.module.setCodeList(this.codes);
        this.module.setStatusList(this.statuses);
        this.module.setDescriptionList(this.descriptions);
        return this.codes.size();
    }

    /**
     * Replies with fewer than four tokens are never treated as an echo, busy or data status. The
     * third token is compared against A1 and A0.
     */
    public boolean isRequestEcho(String str) {
        String[] split = str.split(" ");
        if (split.length > 3) {
            return split[0].equals(this.module.getRequestId());
        }
        return false;
    }

    public boolean isBusyStatus(String str) {
        String[] split = str.split(" ");
        if (split.length > 3) {
            return split[2].equals("A1");
        }
        return false;
    }

    public boolean isDataStatus(String str) {
        String[] split = str.split(" ");
        if (split.length > 3) {
            return split[2].equals("A0");
        }
        return false;
    }
}
