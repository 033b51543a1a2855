/*
 * Reads and clears codes on one CAN module after setting the request header and the response
 * filter. The read first tries one request through decodeDtcList. When that gives NO DATA or no
 * codes, it sends a second request with headers on and decodes it through decodeUdsFrames.
 * Clearing sends two clear requests, each followed by 3E00, the second with headers on.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

public class FordAbsModule extends DiagnosticCodeParser {
    public FordAbsModule(EnhancedModule enhancedModule) {
        super(enhancedModule);
    }

    @Override
    public boolean isEnabled() {
        String dtcResponse;
        if (!isCommandSupported(ElmCommands.getShCommand() + this.module.getRequestId())) {
            logInfo("ABS: Failed ABS CAN Setup");
            return false;
        } else if (!isCommandSupported(ElmCommands.getCfCommand() + this.module.getResponseId())) {
            logInfo("ABS: Failed ABS CAN Setup");
            return false;
        } else {
            logInfo("ABS: Sending ABS Can Ford 1800FF00");
            String response = queryWithRetry("1800FF00");
            try {
                // A reply that decodeDtcList turns into a non-zero count returns true without the
                // second request.
                if (ObdUtils.isNoData(response) || decodeDtcList(response, false) == 0) {
                    // Headers go on only around the second request and off again before decoding,
                    // so later commands start with headers off.
                    isCommandSupported(ElmCommands.getH1Command());
                    dtcResponse = queryWithRetry("19028F");
                    isCommandSupported(ElmCommands.getH0Command());
                    logInfo(ObdUtils.formatString("Request ID: %s Response ID: %s  Raw response follows", this.module.getRequestId(), this.module.getResponseId()));
                    logInfo(dtcResponse);
                    return decodeUdsFrames(dtcResponse) > 0;
                }
            } catch (Exception e) {
                // A decoding exception turns headers off and reports the module as not enabled.
                logExceptionMessage("Error decoding response", e);
                isCommandSupported(ElmCommands.getH0Command());
                return false;
            }
            // Reached when the first request decoded codes.
            return true;
        }
    }

    @Override
    public boolean isCommon() {
        if (!isCommandSupported(ElmCommands.getShCommand() + this.module.getRequestId())) {
            return false;
        }
        if (!isCommandSupported(ElmCommands.getCfCommand() + this.module.getResponseId())) {
            return false;
        }
        queryWithRetry("14FF00");
        sendCommand("3E00");
        isCommandSupported(ElmCommands.getH1Command());
        queryWithRetry("14FFFFFF");
        sendCommand("3E00");
        isCommandSupported(ElmCommands.getH0Command());
        // Returns true once setup succeeds, whatever the clear replies say.
        return true;
    }
}
