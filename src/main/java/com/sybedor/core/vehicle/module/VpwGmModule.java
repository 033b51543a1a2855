/*
 * Reads and clears codes on a module reached through a 6C-based header ending in F1. The read
 * sends two requests and decodes each with decodeStatusLines, logging and skipping any decoding
 * error. It returns true whenever the header is accepted.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.Arrays;

public class VpwGmModule extends DiagnosticCodeParser {
    public VpwGmModule(EnhancedModule enhancedModule) {
        super(enhancedModule);
    }

    @Override
    public boolean isEnabled() {
        if (!isCommandSupported(ObdUtils.formatString("%s6C%sF1", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            return false;
        }
        try {
            decodeStatusLines(sendCommandRetryNoData("1912FF00"));
        } catch (Exception e) {
            logExceptionMessage("Error decoding response", e);
        }
        try {
            decodeStatusLines(sendCommandRetryNoData("19DAFF00"));
            return true;
        } catch (Exception e) {
            logExceptionMessage("Error decoding response", e);
            return true;
        }
    }

    @Override
    public boolean isCommon() {
        // Request ids 6F, C0 and C1 are excluded from clearing and report false.
        if (Arrays.asList("6F", "C0", "C1").contains(this.module.getRequestId())) {
            return false;
        }
        if (!isCommandSupported(ObdUtils.formatString("%s6C%sF1", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            return false;
        }
        sendCommand("14");
        logInfo("Sending clear VPW GM");
        // True once the header is accepted; the reply to 14 is not checked.
        return true;
    }
}
