/*
 * Reads and resets trouble codes on a module over two request paths that share the inherited
 * codes, statuses and descriptions lists and the variantId field. isEnabled waits once per
 * process, then tries readKwfbCodes. That method opens a session with startSession, optionally
 * identifies the variant with "3C00", reads "A1" and parses E1 frames, and always closes with
 * endSession. If nothing is found, it runs readKdp2000Codes, which identifies the variant with
 * "1A87" or "1A86" and reads "1802FF00", or "1800FF00" as a retry. After a successful read,
 * buildDtcLists fills in descriptions and the connection status is saved as RESPONSE_PIN_COMMAND
 * for isCommon to send later.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.Manufacturer;
import com.sybedor.core.vehicle.SensorCapabilities;
import com.sybedor.core.vehicle.TroubleCodeGroups;
import com.sybedor.core.vehicle.VehicleScanner;
import obd.ObdUtils;
import obd.NegativeResponseChecker;
import obd.elm.ElmCommands;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MercedesKwpModule extends DiagnosticCodeParser {
    /**
     * Stays null when no lookup ran or when a variant matched. It holds the decoded id when an id
     * was read but matched no variant, and "NOTAVAILABLE" when no id could be decoded. Because the
     * field is shared, a value set in readKwfbCodes is still seen by readKdp2000Codes.
     */
    private String variantId = null;
    /**
     * Static and initially true, so only the first isEnabled call across all instances performs
     * the 5-second wait.
     */
    public static boolean waitPending = true;
    /**
     * Immutable map from SensorCapabilities to pin numbers: NINE_PIN has none, TWELVE_PIN has pin
     * 7, and SIXTEEN_PIN has five pins in the listed order.
     */
    public static Map pinsByCapability = ImmutableMap.of(SensorCapabilities.NINE_PIN, new int[]{}, SensorCapabilities.TWELVE_PIN, new int[]{7}, SensorCapabilities.SIXTEEN_PIN, new int[]{13, 12, 11, 9, 7});

    public MercedesKwpModule(EnhancedModule module) {
        super(module);
    }

    /**
     * Returns false for a null, empty, NO DATA or NAK reply. Otherwise it splits the reply into
     * lines on "\r" after removing ">" prompts, and splits each line on single spaces.
     */
    private boolean parseResponse(String response) {
        if (response == null || response.equals("") || response.contains("NO DATA")) {
            return false;
        } else if (NegativeResponseChecker.isNakAny(response)) {
            logInfo("Received NAK!");
            return false;
        } else {
            String currentStatus = "";
            String[] lines = response.replace(">", "").split("\r");

            for (String line : lines) {
                if (!line.equals("")) {
                    String[] results = line.split(" ");
                    // A line needs at least seven tokens and "E1" as its fourth token. Shorter
                    // lines and other frame types are skipped without changing the status.
                    if (results != null && results.length >= 7) {
                        // E1 frames carry the code in bytes 4-5 and its status in byte 6
                        if (results[3].equals("E1")) {
                            String code1 = results[4];
                            String code2 = results[5];
                            int status = Integer.parseInt(results[6], 16);
                            // Status 16 (0x10) maps to STORED, 1 to CURRENT, and 17 (16 + 1) to
                            // STORED/CURRENT. Any other value leaves currentStatus as it was for
                            // the previous line, which starts as "".
                            if (status == 16) {
                                currentStatus = "STORED";
                            } else if (status == 1) {
                                currentStatus = "CURRENT";
                            } else if (status == 17) {
                                currentStatus = "STORED/CURRENT";
                            }

                            // FF FF marks the end of the code list
                            if (code2.equals("FF") && code1.equals("FF")) {
                                logInfo("MERCEDES: Read codes complete, FF received");
                                // This break leaves the line loop, so no lines after the FF FF
                                // frame are parsed.
                                break;
                            }

                            String dtcCode = ObdUtils.formatDtcCode(Integer.parseInt(code1, 16), Integer.parseInt(code2, 16));
                            // A pair that formats to "P0000" is dropped, so no code or status is
                            // added for it.
                            if (!dtcCode.equals("P0000")) {
                                codes.add(dtcCode);
                                statuses.add(currentStatus);
                            }
                        }
                    }
                }
            }

            // The check uses the shared list, so codes gathered earlier also make this return
            // true.
            if (codes.size() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the module's request id with a leading "$" removed when the id is longer than two
     * characters. For example, "$7A" becomes "7A", while "$7" is returned unchanged.
     */
    private String stripRequestPrefix(String response) {
        String requestId = module.getRequestId();
        if (requestId.startsWith("$") && requestId.length() > 2) {
            requestId = requestId.substring(1);
        }

        return requestId;
    }

    /**
     * Adds one description per code in codes, after any descriptions already present. It also pads
     * statuses with "" one entry per pass until statuses is as long as codes.
     */
    private void buildDtcLists() {
        TroubleCodeGroups groups = (TroubleCodeGroups)module.getExtraObject("DTC_KEY");

        for (int i = 0; i < codes.size(); ++i) {
            String listCode = (String)codes.get(i);
            if (codes.size() > statuses.size()) {
                statuses.add("");
            }

            // Hyphens are removed only for the lookup; the entry in codes keeps its original form.
            listCode = listCode.replace("-", "");
            String desc = null;
            if (groups != null) {
                desc = groups.getGroupName(listCode);
            }

            if (desc != null) {
                descriptions.add(desc);
            } else {
                descriptions.add(ObdUtils.getDtcDescription(listCode));
            }
        }

    }

    @Override
    public boolean isEnabled() {
        String response;
        if (waitPending) {
            waitPending = false;
            logInfo("Performing Kline 5 sec wait...");
            ObdUtils.sleepIfEnabled(5000);
        }

        boolean success = this.readKwfbCodes();
        if (success) {
            logInfo(ObdUtils.formatString("KWFB: found %s codes", codes.size()));
        }

        // Fall back to the KWP2000 read when the KWFB read finds nothing
        if (!success) {
            logInfo(ObdUtils.formatString("KLine KWP: %s module", module.getDescription()));
            // This path only runs when the first read returned false, and it adds to the same
            // lists the first read may have partly filled.
            success = this.readKdp2000Codes();
            if (success) {
                logInfo(ObdUtils.formatString("KDP2000: found %s codes", codes.size()));
            }
        }

        if (success) {
            this.buildDtcLists();
            HashMap<String, String> target = null;
            if (module.getExtras() != null) {
                target = module.getExtras();
            } else {
                target = new HashMap();
            }

            // The connection status is stored as a hex pair in the module extras, reusing the
            // existing map when there is one, so isCommon can send it after the monitor command.
            response = ObdUtils.toHexPair(this.getConnection().getStatus(), 0);
            if (success) {
                target.put("RESPONSE_PIN_COMMAND", response);
            }

            module.setExtras(target);
        }

        // syncLists runs whether or not a read succeeded, and the result is then taken from the
        // codes list rather than from success.
        this.syncLists();
        return codes.size() > 0;
    }

    @Override
    public boolean isCommon() {
        // The wait and the final Sp3 command depend only on getExtras() being non-null, not on a
        // stored pin value.
        boolean waitRequired = false;
        if (this.getExtras() != null) {
            String pinString = (String)this.getExtras().get("RESPONSE_PIN_COMMAND");
            if (pinString != null) {
                this.isCommandSupported(ObdUtils.formatString("%s%s", new Object[]{ElmCommands.monitorCommand, pinString}));
            }

            waitRequired = true;
            logInfo("Performing Kline 5 sec wait...");
            ObdUtils.sleepIfEnabled(5000);
        }

        String requestId = this.stripRequestPrefix(module.getRequestId());
        // The result of startSession is ignored, so "14", endSession and the later commands are
        // sent even if the session did not open.
        this.startSession(requestId);
        this.sendCommand("14");
        this.endSession();
        this.sendCommand(ObdUtils.formatString("%s83%sF3", new Object[]{ElmCommands.getShCommand(), requestId}));
        this.sendCommand("14FF00");
        if (waitRequired) {
            this.isCommandSupported(ObdUtils.formatString("%s", ElmCommands.getSp3Command()));
        }

        // Always true; none of the replies in this sequence is checked.
        return true;
    }

    public boolean readKwfbCodes() {
        boolean success = false;
        String response = null;
        String requestId = this.stripRequestPrefix(module.getRequestId());
        logTrace(ObdUtils.formatString("KWFB read: %s: %s", new Object[]{module.getDescription(), module.getRequestId()}));
        // When the session does not open, this returns before endSession runs. On every later path
        // endSession is called before returning.
        if (!this.startSession(requestId)) {
            return false;
        } else {
            ArrayList modules = (ArrayList)module.getExtraObject("MBVARIANTS");
            // The variant lookup runs only when the module carries an MBVARIANTS list. Without it,
            // variantId keeps its previous value.
            if (modules != null) {
                this.sendCommand(ObdUtils.formatString("%s82%sF3", new Object[]{ElmCommands.getShCommand(), requestId}));
                response = this.sendCommand("3C00");
                String decodedId = this.extractDataPayload("3C00", response);
                logInfo("Variant ID: " + decodedId);
                if (decodedId != null && !decodedId.isEmpty()) {
                    Iterator variantIterator = modules.iterator();

                    // Take over the variant whose diag keys contain the decoded id
                    while(true) {
                        if (!variantIterator.hasNext()) {
                            this.variantId = decodedId;
                            break;
                        }

                        EnhancedModule mod = (EnhancedModule)variantIterator.next();
                        String diagKeys = mod.getExtras().get("MBDIAGKEYS");
                        logInfo(ObdUtils.formatString("Variant IDs for module %s: %s", new Object[]{mod.getAcronym(), diagKeys}));
                        if (diagKeys.contains(decodedId)) {
                            logInfo(ObdUtils.formatString("Variant found in %s: %s", new Object[]{mod.getDescription(), mod.getAcronym()}));
                            module.setDescription(mod.getDescription());
                            module.setAcronym(mod.getAcronym());
                            module.setExtras(mod.getExtras());
                            module.putExtraObject("DTC_KEY", mod.getExtraObject("DTC_KEY"));
                            break;
                        }
                    }
                } else {
                    this.variantId = "NOTAVAILABLE";
                }
            }

            response = this.sendCommand(ObdUtils.formatString("%s81%sF3", new Object[]{ElmCommands.getShCommand(), requestId}));
            response = this.sendCommand("A1");
            // A NO DATA reply to "A1" leaves success false without parsing. Any other reply goes
            // to parseResponse, which applies its own empty and NAK checks.
            if (!response.contains("NO DATA")) {
                success = this.parseResponse(response);
            }

            this.endSession();
            return success;
        }
    }

    /**
     * Sends the X1 command, the header "81" + request id + "F3" (for "7A" this is the Sh command
     * followed by "817AF3"), the state-zero command and "LMP10A". It stops with false at the first
     * command that is not accepted. Only when all four are accepted does it set the connection
     * voltage to 30.0.
     */
    public boolean startSession(String requestId) {
        String command = ElmCommands.getX1Command();
        boolean success = this.isCommandSupported(command);
        if (!success) {
            return false;
        } else {
            command = ObdUtils.formatString("%s81%sF3", ElmCommands.getShCommand(), requestId);
            success = this.isCommandSupported(command);
            if (!success) {
                return false;
            } else {
                command = ElmCommands.getIfStateZeroCommand();
                success = this.isCommandSupported(command);
                if (!success) {
                    return false;
                } else {
                    command = ObdUtils.formatString("%s0A", "LMP1");
                    success = this.isCommandSupported(command);
                    if (!success) {
                        return false;
                    } else {
                        this.getConnection().setVoltage(30.0);
                        return true;
                    }
                }
            }
        }
    }

    /**
     * The connection is disconnected before "LMP114" and the X0 command are sent. The result is
     * false at the first of those two commands that is not accepted, and true otherwise.
     */
    public boolean endSession() {
        this.getConnection().disconnect();
        String command = ObdUtils.formatString("%s14", "LMP1");
        boolean success = this.isCommandSupported(command);
        if (!success) {
            return false;
        } else {
            command = ElmCommands.getX0Command();
            success = this.isCommandSupported(command);
            return !success ? false : true;
        }
    }

    /**
     * Unlike readKwfbCodes, this does not open a session. It sends header commands directly, reads
     * the variant id from "1A87", and falls back to "1A86" when that gives no payload.
     */
    public boolean readKdp2000Codes() {
        String response = null;
        String requestId = this.stripRequestPrefix(module.getRequestId());
        ArrayList modules = (ArrayList)module.getExtraObject("MBVARIANTS");
        if (modules != null) {
            this.sendCommand(ObdUtils.formatString("%s82%sF3", new Object[]{ElmCommands.getShCommand(), requestId}));
            response = this.sendCommand("1A87");
            String decodedId = this.extractDataPayload("1A87", response);
            if (decodedId == null || decodedId.isEmpty()) {
                response = this.sendCommand("1A86");
                decodedId = this.extractDataPayload("1A86", response);
            }

            logInfo("Variant ID: " + decodedId);
            if (decodedId != null && !decodedId.isEmpty()) {
                Iterator variantIterator = modules.iterator();

                // Take over the variant whose diag keys contain the decoded id
                while(true) {
                    if (!variantIterator.hasNext()) {
                        this.variantId = decodedId;
                        break;
                    }

                    EnhancedModule mod = (EnhancedModule)variantIterator.next();
                    String diagKeys = mod.getExtras().get("MBDIAGKEYS");
                    logInfo(ObdUtils.formatString("Variant IDs for module %s: %s", new Object[]{mod.getAcronym(), diagKeys}));
                    if (diagKeys.contains(decodedId)) {
                        logInfo(ObdUtils.formatString("Variant found in %s: %s", new Object[]{mod.getDescription(), mod.getAcronym()}));
                        module.setDescription(mod.getDescription());
                        module.setAcronym(mod.getAcronym());
                        module.setExtras(mod.getExtras());
                        module.putExtraObject("DTC_KEY", mod.getExtraObject("DTC_KEY"));
                        break;
                    }
                }
            } else {
                this.variantId = "NOTAVAILABLE";
            }
        }

        // The "84" header is sent on every path, whether or not a variant lookup ran, and its
        // acceptance is not checked.
        this.isCommandSupported(ObdUtils.formatString("%s84%sF3", new Object[]{ElmCommands.getShCommand(), requestId}));
        response = this.sendCommand("1802FF00");
        logTrace(ObdUtils.formatString("MERCEDES: KWP Read Response: %s", new Object[]{response}));
        // Retry with the alternate read request when the first one is not answered
        if (response.contains("NO DATA") || NegativeResponseChecker.isNakAny(response)) {
            response = this.sendCommand("1800FF00");
        }

        boolean success = false;
        // Frames are decoded only when the reply, after any retry, is non-empty, is not NO DATA
        // and is not a NAK. Otherwise success stays false.
        if (!response.contains("NO DATA") && !response.equals("") && !NegativeResponseChecker.isNakAny(response)) {
            List tokens = this.splitResponse(response);
            String[] responseHex = (String[])tokens.toArray(new String[tokens.size()]);
            success = this.decodeMercedesFrames(responseHex, Manufacturer.MERCEDES);
        }

        // This runs only when an id was decoded but matched no variant, either here or earlier in
        // readKwfbCodes. It records the request and response ids, the decoded id and the vehicle
        // model through the scanner logger as a Throwable.
        if (this.variantId != null && !this.variantId.equals("NOTAVAILABLE") && !response.contains("NO DATA")) {
            String debug = "";
            debug = debug + ObdUtils.formatString("request_id : %s ", new Object[]{module.getRequestId() == null ? "" : module.getRequestId()});
            debug = debug + ObdUtils.formatString("response_id: %s ", new Object[]{module.getResponseId() == null ? "" : module.getResponseId()});
            debug = debug + "protocol: KWP_KLINE ";
            debug = debug + ObdUtils.formatString("decodedId: %s ", new Object[]{this.variantId});
            debug = debug + ObdUtils.formatString("vin: %s", new Object[]{this.getVehicleInfo().getModel()});
            VehicleScanner.getLogger().logException(new Throwable(debug));
        }

        // The lists are handed to the module even when success is false.
        module.setCodeList(codes);
        module.setStatusList(statuses);
        module.setDescriptionList(descriptions);
        return success;
    }
}
