/*
 * Reads and clears trouble codes on a K-line module, setting a header from 84, the request id and
 * F1 and switching with the IF0 command before each exchange. The clear also switches to an
 * 83-based header before sending. Both methods stop with false at the first setup command that
 * fails.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

public class BmwKlineModule extends DtcDecodingModule {
    public BmwKlineModule(EnhancedModule enhancedModule) {
        super(enhancedModule);
    }

    /** Reads stored DTCs from the K-line module. */
    @Override
    public boolean isEnabled() {
        logInfo("BMW KLINE READ: " + this.module.getDescription());
        if (!isCommandSupported(ObdUtils.formatString("%s84%sF1", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            return false;
        }
        if (!isCommandSupported(ElmCommands.getIf0Command())) {
            return false;
        }
        String response = sendCommand("1802FFFF");
        // A usable read reply must be longer than five characters, must not be NO DATA or start
        // with 7f, and must start with 58; only then is it decoded with a 2-byte header.
        if (response.length() <= 5) {
            return false;
        }
        if (response.contains("NO DATA")) {
            return false;
        }
        if (response.substring(0, 2).equalsIgnoreCase("7f")) {
            return false;
        }
        if (!response.substring(0, 2).equals("58")) {
            return false;
        }
        // decodeDtcs returns the size of the whole code list, so codes stored earlier also make
        // this true.
        return decodeDtcs(response, 2) > 0;
    }

    /** Clears DTCs on the K-line module. */
    @Override
    public boolean isCommon() {
        logInfo("BMW CLEAR KLINE MODULE 0: " + this.module.getDescription());
        if (!isCommandSupported(ObdUtils.formatString("%s84%sF1", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            return false;
        }
        if (!isCommandSupported(ElmCommands.getIf0Command())) {
            return false;
        }
        if (!isCommandSupported(ObdUtils.formatString("%s83%sF1", ElmCommands.getShCommand(), this.module.getRequestId()))) {
            return false;
        }
        // The clear succeeds only if the module answers with data that is not a negative reply.
        String response = sendCommand("14FFFF");
        if (response.length() < 2 || response.contains("NO DATA") || response.substring(0, 2).equalsIgnoreCase("7f")) {
            return false;
        }
        return true;
    }
}
