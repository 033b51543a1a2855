/*
 * Classifies a Chrysler module into a scan type from flags in its extras map, then reads or clears
 * its trouble codes over CAN. isEnabled reads codes and isCommon clears them, and both pick the 29
 * bit or 11 bit path by whether extras has the key "bus29bit". Every read or clear first sets the
 * request header and response filter from the module's IDs, and returns false if either command is
 * refused. Decoded codes are stored by the inherited decodeCodes and decodeUdsFrames.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.NegativeResponseChecker;
import obd.elm.ElmCommands;

/**
 * Chrysler CAN bus module.
 * The extras field of the module holds the bus29bit flag and the pins used.
 */

public class ChryslerCANModule extends DiagnosticCodeParser {

    /**
     * The checks run in priority order, so the first match wins. With extras {bus29bit, pins
     * "CD"}, both IHS checks fail, isChCan matches, and CH_CAN is returned. A 29 bit module with
     * CAN_B_FLAG gets CAN_B before CAN_29_REG is tested.
     */
    public static SCANTYPE getScanType(ChryslerCANModule module) {
        if (module.isCanIhs29()) {
            return SCANTYPE.CAN_IHS_29;
        } else if (module.isCanIhs11()) {
            return SCANTYPE.CAN_IHS_11;
        } else if (module.isChCan()) {
            return SCANTYPE.CH_CAN;
        } else if (
                module.getExtras() != null && module.getExtras().get("CAN_B_FLAG") != null) {
            return SCANTYPE.CAN_B;
        } else if (module.isCan29Reg()) {
            return SCANTYPE.CAN_29_REG;
        } else {
            return SCANTYPE.OG_CAN;
        }
    }

    public enum SCANTYPE {
        OG_CAN, CAN_IHS_11, CAN_29_REG, CAN_B, CH_CAN, CAN_IHS_29
    }

    ;

    public ChryslerCANModule(EnhancedModule module) {
        super(module);
    }

    private boolean readDtcs11Bit() {
        if (!isCommandSupported(ElmCommands.getShCommand() + module.getRequestId())) {
            return false;
        }
        if (!isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId())) {
            return false;
        }

        // The reply to 1092 is ignored; it is only sent before the read.
        queryWithRetry("1092");

        String response = queryWithRetry("1800FF00");


        boolean hasErrors = false;

        // A NO DATA or negative reply still goes to the decoder; the flag only chooses the
        // fallback.
        if (response.contains("NO DATA") || response.startsWith("\t7F")) {
            hasErrors = true;
        }
        try {
            int numCodes = decodeCodes(response);
            if (numCodes > 0) {
                return true;
            }
            // A reply that decodes to zero codes also triggers the UDS fallback.
            hasErrors = true;
        } catch (Exception e) {
            // If decoding throws, the fallback runs only when the NO DATA or 7F check had already
            // set hasErrors.
            logExceptionMessage("Error decoding response", e);
        }
        // KWP2000 read gave no codes: fall back to a UDS read with headers on
        if (hasErrors) {

            // Headers are on for this one UDS request and off after it; the return values are not
            // checked.
            isCommandSupported(ElmCommands.getH1Command());
            String udsResponse = queryWithRetry("19028F");
            isCommandSupported(ElmCommands.getH0Command());
            if (decodeUdsFrames(udsResponse) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean hasBus29Bit() {
        return module.getExtras() != null && module.getExtras().get("bus29bit") != null;
    }

    private boolean hasPins3B() {
        // The pins value must equal "3B" exactly.
        return module.getExtras() != null && module.getExtras().get("pins") != null
                && module.getExtras().get("pins").equals("3B");
    }

    public boolean isOgCan() {
        return !hasBus29Bit() && !hasPins3B() && !isChCan();
    }

    @Override
    public boolean isEnabled() {
        if (module.getExtras() != null && module.getExtras().containsKey("bus29bit")) {
            return readDtcs29Bit();
        } else {
            return readDtcs11Bit();
        }
    }

    private boolean readDtcs29Bit() {
        if (!isCommandSupported(ObdUtils
                .formatString("%s18DA%sF1", ElmCommands.getShCommand(), module.getRequestId()))) {
            return false;
        }
        if (!isCommandSupported(ObdUtils
                .formatString("%s18DAF1%s", ElmCommands.getCfCommand(), module.getResponseId()))) {
            return false;
        }
        boolean udsRejected = false;
        boolean rejected0c = false;

        String response0c = sendCommand("19 02 0C");
        // The rejection state of the 0C request is kept, so a rejection of either request starts
        // the fallback.
        rejected0c = NegativeResponseChecker.isNak11(response0c);

        if (!response0c.contains("NO DATA")) {
            decodeUdsFrames(response0c);
        }

        // The reply to "10 03" is ignored; it is sent before the second request.
        sendCommand("10 03");
        String response0d = sendCommand("19 02 0D");
        udsRejected = (rejected0c || NegativeResponseChecker.isNak11(response0d));
        if (!response0d.contains("NO DATA")) {
            decodeUdsFrames(response0d);
        }

        // UDS request rejected: try KWP2000 on the 29 bit bus
        if (udsRejected) {
            try {

                sendCommand("1092");
                // Headers are off for the KWP2000 read and back on after it, the reverse of the 11
                // bit path.
                isCommandSupported(ElmCommands.getH0Command());
                String kwpResponse = sendCommand("1800FF00");

                isCommandSupported(ElmCommands.getH1Command());

                // A NO DATA or negative reply leaves the codes unchanged.
                if (kwpResponse.contains("NO DATA") || NegativeResponseChecker.isNakAny(kwpResponse)) {
                } else {
                    decodeCodes(kwpResponse);
                }
            } catch (Exception e) {
                logExceptionMessage("Error decoding KWP2000 on 29bit ", e);
            }
        }

        // Once header and filter are accepted, this returns true even if no codes were decoded.
        return true;
    }

    private boolean clearDtcs29Bit() {
        if (!getConnection().isCommandSupported(ObdUtils
                .formatString("%s18DA%sF1", ElmCommands.getShCommand(), module.getRequestId()))) {
            return false;
        }
        if (!getConnection().isCommandSupported(ObdUtils
                .formatString("%s18DAF1%s", ElmCommands.getCfCommand(), module.getResponseId()))) {
            return false;
        }

        String response2e = sendCommand("14 FF FF FF");
        // Any non-null reply counts as success, a negative response included.
        if (response2e != null) {
            return true;
        }
        return false;
    }

    private boolean clearDtcs11Bit() {
        if (!getConnection().isCommandSupported(ElmCommands.getShCommand() + module.getRequestId())) {
            return false;
        }
        if (!getConnection().isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId())) {
            return false;
        }

        queryWithRetry("1092");

        // Both clear requests are sent, each followed by 3E00, and no reply is checked, so this
        // returns true after setup.
        queryWithRetry("14FF00");
        sendCommand("3E00");
        queryWithRetry("14FFFFFF");
        sendCommand("3E00");

        return true;


    }

    @Override
    public boolean isCommon() {
        if (module.getExtras() != null && module.getExtras().containsKey("bus29bit")) {
            return clearDtcs29Bit();
        } else {
            return clearDtcs11Bit();
        }
    }

    public boolean isCan29Reg() {
        return hasBus29Bit() && !hasPins3B() && !isChCan();
    }

    public boolean isChCan() {
        // getExtras needs no null check here because hasBus29Bit is tested first and
        // short-circuits.
        return hasBus29Bit() && module.getExtras().get("pins") != null && module
                .getExtras().get("pins")
                .equals("CD");
    }

    public boolean isCanIhs11() {
        return !hasBus29Bit() && hasPins3B();
    }

    public boolean isCanIhs29() {
        return hasPins3B() && hasBus29Bit();
    }
}
