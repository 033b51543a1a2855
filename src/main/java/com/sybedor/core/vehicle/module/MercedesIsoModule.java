/*
 * Reads and resets trouble codes over a session opened by startMbisoSession, which sends "LMSC1",
 * the header for the request id, and "LMIF" + "I" + the request id. isEnabled polls "10060000" and
 * collects distinct reply lines. parseResponses turns those lines into codes, statuses and
 * descriptions and stores the connection status as RESPONSE_PIN_COMMAND in the module extras.
 * isCommon sends a monitor command with that stored value when it finds one, opens the session,
 * sends "18060000" and "LMSC0", and sends the Sp3 command if it waited. The static
 * needsInitialWait flag makes the 5-second startup wait happen once per setting.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.TroubleCodeGroups;
import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MercedesIsoModule extends DiagnosticCodeParser {
    /**
     * Static, so all instances share it. It starts false, and applyStartupDelay clears it after
     * waiting, so each time it is set true exactly one later call waits.
     */
    public static boolean needsInitialWait;

    public MercedesIsoModule(EnhancedModule module) {
        super(module);
    }

    @Override
    public boolean isEnabled() {
        this.applyStartupDelay();
        if (!this.startMbisoSession(module.getRequestId())) {
            return false;
        } else {
            ArrayList codeLines = new ArrayList();

            // Poll until the complete flag, no data, or the second repeated line
            int duplicateLines = 0;
            // A reply already collected increases the repeat count, and a new non-empty reply is
            // stored. Polling stops at the second repeat, at a NO DATA reply, or at the complete
            // flag.
            while (duplicateLines < 2) {
                String response = this.sendCommand("10060000");
                List parts = this.splitResponse(response);
                // A reply whose fourth token is "28" ends polling and is not added to the
                // collected lines.
                if (parts != null && parts.size() > 3 && parts.get(3).equals("28")) {
                    logInfo(ObdUtils.formatString("MBISO Received complete flag: %s", response));
                    break;
                }

                if (response.contains("NO DATA")) {
                    break;
                }

                if (codeLines.contains(response)) {
                    ++duplicateLines;
                } else if (response.length() > 0) {
                    codeLines.add(response);
                }
            }

            // "LMSC0" is sent on every path out of the polling loop, after the "LMSC1" sent when
            // the session opened.
            this.isCommandSupported("LMSC0");
            this.parseResponses(codeLines);
            if (codes.size() > 0) {
                logInfo(ObdUtils.formatString("MBISO:  found %d codes", codes.size()));
            }

            module.setCodeList(codes);
            module.setStatusList(statuses);
            module.setDescriptionList(descriptions);
            // True only when the shared codes list holds at least one entry after parsing.
            return codes.size() > 0;
        }
    }

    @Override
    public boolean isCommon() {
        boolean waitRequired = false;
        if (this.getExtras() != null) {
            String pinString = (String)this.getExtras().get("RESPONSE_PIN_COMMAND");
            if (pinString != null) {
                this.getConnection().sendCommand(ObdUtils.formatString("%s%s", new Object[]{ElmCommands.monitorCommand, pinString}));
            }

            // waitRequired is set whenever getExtras() is non-null, even when no
            // RESPONSE_PIN_COMMAND is stored, so the 5-second wait and the later Sp3 command
            // follow from the map alone.
            waitRequired = true;
            logInfo("Performing Kline 5 sec wait...");
            ObdUtils.sleepIfEnabled(5000);
        }

        this.applyStartupDelay();
        if (!this.startMbisoSession(module.getRequestId())) {
            return false;
        } else {
            this.sendCommand("18060000");
            this.isCommandSupported("LMSC0");
            if (waitRequired) {
                String command = ObdUtils.formatString("%s", ElmCommands.getSp3Command());
                this.getConnection().sendCommand(command);
            }

            // Returns true once the session opens; the reply to "18060000" is not checked.
            return true;
        }
    }

    public boolean parseResponses(ArrayList responseLines) {
        boolean success = true;
        int statusByte = 0;
        String dtcCode = "";
        String dtcDescription = "";
        logInfo(ObdUtils.formatString("There are %d lines of responses", responseLines.size()));

        // The loop update clears dtcDescription after every line, including lines skipped by
        // continue, so each code starts its lookup with an empty description.
        for (Iterator iterator = responseLines.iterator(); iterator.hasNext(); dtcDescription = "") {
            String line = (String) iterator.next();
            List parts = this.splitResponse(line);
            if (parts.size() >= 5) {
                // The fourth token is read as a hex status and the fifth is kept as the code. For
                // example, tokens "xx xx xx 22 1A" give status 34 and code "1A".
                statusByte = Integer.parseInt((String)parts.get(3), 16);
                dtcCode = (String)parts.get(4);
            }

            // Only status 0x01 (stored) and 0x22 (not stored) lines carry a code
            String statusText;
            if (statusByte == 1) {
                statusText = "STORED";
            } else {
                if (statusByte != 34) {
                    continue;
                }

                statusText = "NOT STORED";
            }

            // The TroubleCodeGroups under DTC_KEY is tried first. ObdUtils.getDtcDescription is
            // the fallback when that lookup is absent or returns null or an empty name.
            if (module.getExtraObject("DTC_KEY") != null) {
                TroubleCodeGroups bank = (TroubleCodeGroups)module.getExtraObject("DTC_KEY");
                dtcDescription = bank.getGroupName(dtcCode);
            }

            if (dtcDescription == null || dtcDescription.length() == 0) {
                dtcDescription = ObdUtils.getDtcDescription(dtcCode);
            }

            // The hex code is stored as a decimal string, so "1A" is parsed as 26 and added as
            // "26". A non-hex code token throws NumberFormatException.
            int numericCode = Integer.parseInt(dtcCode, 16);
            codes.add(ObdUtils.formatString("%d", new Object[]{numericCode}));
            statuses.add(statusText);
            descriptions.add(dtcDescription);
        }

        // codes is the inherited list, so entries added before this call also count toward
        // success.
        if (codes.size() <= 0) {
            success = false;
        }

        if (success) {
            // The module's existing extras map is reused when present, so other keys survive, and
            // the stored RESPONSE_PIN_COMMAND is what isCommon later sends after the monitor
            // command.
            HashMap<String, String> extraMap = null;
            if (module.getExtras() != null) {
                extraMap = module.getExtras();
            } else {
                extraMap = new HashMap();
            }

            String responseHex = ObdUtils.toHexPair(this.getConnection().getStatus(), 0);
            logInfo("Storing Response Pin of : " + responseHex);
            if (success) {
                extraMap.put("RESPONSE_PIN_COMMAND", responseHex);
            }

            module.setExtras(extraMap);
        }

        return success;
    }

    void applyStartupDelay() {
        if (needsInitialWait) {
            needsInitialWait = false;
            logInfo("Performing Kline/MBISO 5 sec wait...");
            ObdUtils.sleepIfEnabled(5000);
        }

    }

    /**
     * Each step runs only if the previous command was accepted, and the result is true only when
     * all three are. For example, request id "12" gives the final command "LMIFI12".
     */
    boolean startMbisoSession(String requestId) {
        String command1 = "LMSC1";
        boolean success = this.isCommandSupported(command1);
        if (!success) {
            return false;
        } else {
            command1 = ObdUtils.formatString("%s%s", new Object[]{ElmCommands.getShCommand(), requestId});
            success = this.isCommandSupported(command1);
            if (!success) {
                return false;
            } else {
                command1 = ObdUtils.formatString("%sI%s", new Object[]{"LMIF", requestId});
                success = this.isCommandSupported(command1);
                return !success ? false : true;
            }
        }
    }
}
