/*
 * Reads and resets trouble codes on a module that is addressed through header commands built from
 * its request id. isEnabled selects the module, sends the state-zero command and the "%s01"
 * header, then reads "A3". If that read gives no codes, it reads "A200" and "A201" under the
 * "%s02" header, then returns to "%s01" and sends "82". isCommon repeats the setup, sends "14" and
 * "82", and decides success from the reply to "14".
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

public class CurrentHistoryModule extends DiagnosticCodeParser {
    public CurrentHistoryModule(EnhancedModule module) {
        super(module);
    }

    @Override
    public boolean isEnabled() {
        String command = ObdUtils.formatString("%s81%sFC", ElmCommands.getShCommand(), module.getRequestId());
        boolean success = this.isCommandSupported(command);
        if (!success) {
            return false;
        } else {
            command = ElmCommands.getIfStateZeroCommand();
            // The reply to the state-zero command is not checked, so a failure here does not stop
            // the read.
            this.isCommandSupported(command);
            command = ObdUtils.formatString("%s01", ElmCommands.getShCommand());
            success = this.isCommandSupported(command);
            if (!success) {
                return false;
            } else {
                String queryResponse = this.sendCommand("A3");
                // decodeE3Codes returns how many codes it decoded from the A3 reply. Only a count
                // of zero leads to the separate list reads below.
                int codeCount = this.decodeE3Codes(queryResponse);
                // Without codes from A3, read the current and history lists separately
                if (codeCount == 0) {
                    command = ObdUtils.formatString("%s02", ElmCommands.getShCommand());
                    success = this.isCommandSupported(command);
                    if (!success) {
                        return false;
                    }

                    queryResponse = this.sendCommand("A200");
                    // The label passed with each reply tags the codes decoded from it, so entries
                    // from A200 are marked CURRENT and entries from A201 are marked HISTORY.
                    this.decodeE3Messages(queryResponse, "CURRENT");
                    queryResponse = this.sendCommand("A201");
                    this.decodeE3Messages(queryResponse, "HISTORY");
                }

                command = ObdUtils.formatString("%s01", ElmCommands.getShCommand());
                this.isCommandSupported(command);
                queryResponse = this.sendCommand("82");
                // Once both header commands are accepted, this returns true whether or not any
                // code was decoded, and the reply to "82" is not examined.
                return true;
            }
        }
    }

    @Override
    public boolean isCommon() {
        String command = ObdUtils.formatString("%s81%sFC", ElmCommands.getShCommand(), module.getRequestId());
        boolean success = this.isCommandSupported(command);
        if (!success) {
            return false;
        } else {
            command = ElmCommands.getIfStateZeroCommand();
            this.sendCommand(command);
            command = ObdUtils.formatString("%s01", ElmCommands.getShCommand());
            success = this.isCommandSupported(command);
            if (!success) {
                return false;
            } else {
                String queryResponse = this.sendCommand("14");
                this.sendCommand("82");
                // "82" is sent before the check, so it goes out on both outcomes. The result is
                // true only when the "14" reply contains "54" anywhere in it.
                return queryResponse.contains("54");
            }
        }
    }
}
