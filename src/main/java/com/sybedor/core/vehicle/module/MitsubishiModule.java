/*
 * Reads and resets trouble codes on a module addressed by a header from its request id and by the
 * getCfCommand() command with its response id. Both methods return false if either setup command
 * is rejected, then send "1092" through queryWithRetry. isEnabled reads "1800FF00" and succeeds
 * when decodeCodes counts at least one code. isCommon sends "14FF00" and always returns true after
 * setup.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.elm.ElmCommands;

public class MitsubishiModule extends DiagnosticCodeParser {
    public MitsubishiModule(EnhancedModule module) {
        super(module);
    }

    @Override
    public boolean isEnabled() {
        boolean success = this.isCommandSupported(ElmCommands.getShCommand() + module.getRequestId());
        if (!success) {
            return false;
        } else {
            success = this.isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId());
            if (!success) {
                return false;
            } else {
                String queryResponse = this.queryWithRetry("1092");
                // The reply to "1092" is overwritten unread; only the "1800FF00" reply is decoded.
                queryResponse = this.queryWithRetry("1800FF00");

                try {
                    int codeCount = this.decodeCodes(queryResponse);
                    return codeCount > 0;
                } catch (Exception ex) {
                    logInfo("Error decoding Mitsubishi response");
                    return false;
                }
            }
        }
    }

    @Override
    public boolean isCommon() {
        boolean success = this.isCommandSupported(ElmCommands.getShCommand() + module.getRequestId());
        if (!success) {
            return false;
        } else {
            success = this.isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId());
            if (!success) {
                return false;
            } else {
                String queryResponse = this.queryWithRetry("1092");
                queryResponse = this.queryWithRetry("14FF00");
                // Neither reply is checked, so once setup succeeds the result is always true.
                return true;
            }
        }
    }
}
