/*
 * Reads and clears GM module codes over CAN and classifies the module by flags in its extras map.
 * isEnabled sets the header and filter, renames two Cadillac modules, then sends A981DA and
 * A98112. Each reply goes through processResponse into decodeGmCodes, and the result is true only
 * if the inherited codes collection is non-empty. isCommon sends 04 and does not check the reply.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.elm.ElmCommands;
import obd.parse.ObdResponseParser;

import java.util.Locale;

/**
 * GM CAN bus module.
 */

public class GMCANModule extends DiagnosticCodeParser {

    public enum ModuleType {
        CAN, HS2CAN, HS4CAN
    }

    public static ModuleType getModuleType(GMCANModule module) {
        return module.detectModuleType();
    }

    public GMCANModule(EnhancedModule module) {
        super(module);
    }

    private boolean hasHs2Can() {
        // Extras must be non-null here, or this throws NullPointerException.
        return (module.getExtras().get("HS2CAN") != null);
    }

    private boolean hasHs4Can() {
        return (module.getExtras().get("HS4CAN") != null);
    }

    @Override
    public boolean isEnabled() {
        if (!isCommandSupported(ElmCommands.getShCommand() + module.getRequestId())) {
            return false;
        }
        if (!isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId())) {
            return false;
        }


        // Locale.US uppercasing makes the make comparison independent of the device locale.
        String make = getLookup().getCategory(getVehicleInfo().getModel()).toUpperCase(Locale.US);
        if (make.equals("CADILLAC")) {
            // Request IDs are compared as exact strings, and the rename changes the shared module
            // object.
            if (module.getRequestId().equals("246")) {
                module.setAcronym("PID");
                module.setDescription("Pedestrian Impact Detection");
            }
            if (module.getRequestId().equals("247")) {
                module.setAcronym("AS");
                module.setDescription("Active Safety");
            }
        }

        String response1 = queryWithRetry("A981DA");
        processResponse(response1);
        String response2 = queryWithRetry("A98112");
        processResponse(response2);

        if (codes.size() > 0) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isCommon() {
        if (!isCommandSupported(ElmCommands.getShCommand() + module.getRequestId())) {
            return false;
        }
        if (!isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId())) {
            return false;
        }
        // The clear reply is not checked; success only means header and filter were accepted.
        queryWithRetry("04");
        logInfo("Sending clear CAN GM");
        return true;
    }

    public ModuleType detectModuleType() {
        // If both flags are set, HS2CAN wins.
        if (hasHs2Can()) {
            return ModuleType.HS2CAN;
        } else if (hasHs4Can()) {
            return ModuleType.HS4CAN;

        } else {
            return ModuleType.CAN;
        }
    }

    public void processResponse(String response) {
        String trimmedResponse;
        String data = "";
        // The NO DATA check ignores case.
        if (response.toUpperCase(Locale.US).contains("NO DATA")) {
            return;
        }

        try {
            String[] lines;
            trimmedResponse = response.replace(">", "").trim();
            lines = trimmedResponse.split("\r");

            // drop negative response lines
            for (String line : lines) {
                if (!line.startsWith("7F")) {
                    data += line + "\r";
                }
            }
            // A valid whole response replaces the filtered text with everything after its first
            // space, so "5A 01 02" becomes "01 02". With no space, substring(-1) throws and the
            // error is logged.
            if (ObdResponseParser.isValidResponse(trimmedResponse)) {
                data = trimmedResponse.substring(trimmedResponse.indexOf(" ")).trim();
            }

            decodeGmCodes(data);
        } catch (Exception e) {
            logExceptionMessage("Error decoding response", e);
            return;
        }
    }


}
