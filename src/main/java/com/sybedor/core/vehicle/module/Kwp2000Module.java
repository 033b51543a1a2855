/*
 * Reads and clears codes on a module reached through a C4-based header, each attempt sending 10
 * before the read or clear request. When the read request gets NO DATA, both methods switch with
 * the SP3 command to a 44-based header ending in F2 and try again. Every path that gets past the
 * first header restores the protocol with SP1 before returning.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.Locale;

public class Kwp2000Module extends DiagnosticCodeParser {
    public Kwp2000Module(EnhancedModule enhancedModule) {
        super(enhancedModule);
    }

    @Override
    public boolean isEnabled() {
        // A rejected first header returns false before any protocol change, so no SP1 restore is
        // needed.
        if (!isCommandSupportedLocal(ObdUtils.formatString("%sC4%sF1", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            return false;
        }
        sendCommandRetryNoData("10");
        String response = sendCommandRetryNoData("13");
        if (response.trim().toUpperCase(Locale.US).contains("NO DATA")) {
            // If either fallback setup step fails, SP1 is restored and the read reports false.
            if (!isCommandSupportedLocal(ElmCommands.getSp3Command())) {
                isCommandSupportedLocal(ElmCommands.getSp1Command());
                return false;
            } else if (!isCommandSupportedLocal(ObdUtils.formatString("%s44%sF2", ElmCommands.getShCommand(), this.module.getRequestId()))) {
                isCommandSupportedLocal(ElmCommands.getSp1Command());
                return false;
            } else {
                sendCommandRetryNoData("10");
                response = sendCommandRetryNoData("13");
                response.trim().toUpperCase(Locale.US).contains("NO DATA");
            }
        }
        // Decoding errors are logged and swallowed; the method still sends 20, restores SP1 and
        // returns true.
        try {
            decodeSimpleCodes(response);
        } catch (Exception e) {
            logExceptionMessage("Error decoding response", e);
        }
        sendCommand("20");
        isCommandSupportedLocal(ElmCommands.getSp1Command());
        return true;
    }

    @Override
    public boolean isCommon() {
        if (!isCommandSupportedLocal(ObdUtils.formatString("%sC4%sF1", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            return false;
        }
        sendCommandRetryNoData("10");
        // The clear request 14 goes out on the first header when the read answers, and on the
        // fallback only when both setup steps succeed; true is returned either way.
        if (sendCommandRetryNoData("13").trim().toUpperCase(Locale.US).contains("NO DATA")) {
            if (isCommandSupportedLocal(ElmCommands.getSp3Command()) && isCommandSupportedLocal(ObdUtils.formatString("%s44%sF2", ElmCommands.getShCommand(), this.module.getRequestId()))) {
                sendCommandRetryNoData("10");
                sendCommand("14");
            }
        } else {
            sendCommand("14");
        }
        isCommandSupportedLocal(ElmCommands.getSp1Command());
        return true;
    }
}
