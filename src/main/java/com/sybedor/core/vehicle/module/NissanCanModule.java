/*
 * Reads and resets trouble codes on a module selected by a header from its request id and by the
 * getCfCommand() command with its response id. isEnabled sends "10C0" and decodes the "17FF00"
 * reply. When that yields no codes, it enables the H1 setting, decodes the replies to "19 02 0C"
 * and, after "10 03", "19 02 2F", then sends the H0 command. isCommon follows the same setup with
 * "14FF00" and, under H1, "14FFFFFF". Results collect in the inherited codes list.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.elm.ElmCommands;

public class NissanCanModule extends DiagnosticCodeParser {
    public NissanCanModule(EnhancedModule module) {
        super(module);
    }

    @Override
    public boolean isEnabled() {
        logInfo("Reading Nissan CAN");
        boolean supported = this.isCommandSupported(ElmCommands.getShCommand() + module.getRequestId());
        if (!supported) {
            return false;
        } else {
            supported = this.isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId());
            if (!supported) {
                return false;
            } else {
                String queryResponse = this.queryWithRetry("10C0");

                try {
                    queryResponse = this.queryWithRetry("17FF00");
                    int codeCount = this.decodeNissanCodes(queryResponse);
                    // A non-zero count returns at once, before H1 is ever sent, so H0 is needed
                    // only on the later path.
                    if (codeCount != 0) {
                        return true;
                    }

                    // No codes from the KWP read; try the UDS requests instead
                    logInfo("Switching to Nissan UDS");
                    this.isCommandSupported(ElmCommands.getH1Command());
                    queryResponse = this.sendCommand("19 02 0C");
                    // The replies are decoded into the same codes list, and the reply to "10 03"
                    // is not examined.
                    this.decodeUdsFrames(queryResponse);
                    queryResponse = this.sendCommand("10 03");
                    queryResponse = this.sendCommand("19 02 2F");
                    this.decodeUdsFrames(queryResponse);
                    this.isCommandSupported(ElmCommands.getH0Command());
                } catch (Exception ex) {
                    this.logExceptionMessage("Error decoding response", ex);
                    // H0 is sent on both the normal and the exception path, so any H1 setting sent
                    // before the failure does not stay in effect.
                    this.isCommandSupported(ElmCommands.getH0Command());
                }

                // Reached after the second request group or after an exception. True when any code
                // was collected, including codes decoded before an exception.
                return this.codes.size() > 0;
            }
        }
    }

    @Override
    public boolean isCommon() {
        logInfo("Clearing Codes Nissan - CAN");
        boolean success = this.isCommandSupported(ElmCommands.getShCommand() + module.getRequestId());
        if (!success) {
            return false;
        } else {
            success = this.isCommandSupported(ElmCommands.getCfCommand() + module.getResponseId());
            if (!success) {
                return false;
            } else {
                String queryResponse = this.queryWithRetry("10C0");
                queryResponse = this.queryWithRetry("14FF00");
                this.isCommandSupported(ElmCommands.getH1Command());
                queryResponse = this.queryWithRetry("14FFFFFF");
                queryResponse.indexOf("54");
                this.isCommandSupported(ElmCommands.getH0Command());
                // Always true once setup succeeds; no reply in this sequence decides the result.
                return true;
            }
        }
    }
}
