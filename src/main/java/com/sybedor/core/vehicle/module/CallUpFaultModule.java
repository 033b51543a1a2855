package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.elm.ElmCommands;
import obd.ObdUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Module responsible for finding and decoding call up codes.
 * Additionally this module will try to clear the codes.
 */
public class CallUpFaultModule extends DiagnosticCodeParser {
    /**
     * Cycles through 02, 04, ... 0E, 00 because nextRequest() adds 2 modulo 0x10, so the first
     * request sent is 02.
     */
    private int sequence;
    private String callUpCode;
    private String responsePattern;

    private String mode09Request;
    private String mode07Request;
    private String mode05Request;

    /**
     * Static, so the 5-second wait runs once for all instances, not once per module.
     */
    public static boolean firstCall = true;
    public CallUpFaultModule(EnhancedModule enhancedModule) {
        super(enhancedModule);

        // The sequence advances by 2 on every request.
        sequence = 0x00;
        callUpCode = "";
        // Matches when the third space-separated byte is F6, for example "0A 12 F6 00"; hex
        // letters must be upper case.
        responsePattern = "^(([A-F,0-9]){2}\\s){2}F6.*";

        mode09Request = " 09";
        mode07Request = " 07";
        mode05Request = " 05";
    }

    private boolean clearFaults() {

        // Check that the header command is accepted
        String command = ElmCommands.getShCommand() + "03";
        // If the adapter rejects the header, nothing is sent to the module.
        if(!isCommandSupported(command)) {
            return false;
        }

        // Check that the call up code is accepted
        command = ObdUtils.formatString("%s%s", ElmCommands.getIfStateYCommand(), callUpCode);
        if(!isCommandSupported(command)) {
            return false;
        }

        // Send the first request
        command = nextRequest() + mode09Request;
        String response = sendCommand(command);

        // Did we get a good response?
        if(isValidResponse(response) && matchesFrameResponse(response)) {
            // Send the clear request
            command = nextRequest() + mode05Request;
            response = sendCommand(command);
            // Retry the clear a few times while it still answers with a frame response
            int limit = 3;
            int index = 0;
            // Sends at most 3 more clear requests, so up to 4 in total.
            while(matchesFrameResponse(response) && index < limit) {
                command = nextRequest() + mode05Request;
                response = sendCommand(command);
                index++;

                logInfo("Clear failed to respond with FC, attempting again");
            }
            // Did we get a valid response?
            if(isValidResponse(response) && !matchesFrameResponse(response)) {
                String[] splitBytes = response.split(" ");
                // Success needs a third byte of FC; a response with two tokens or fewer counts as
                // failure.
                if(splitBytes.length > 2 && splitBytes[2].equalsIgnoreCase("FC")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean resetEcu() {
        String command = "LM IF 8 " + callUpCode;
        if(!isCommandSupported(command)) {
            return false;
        }

        // The header carries the module's request id.
        command = ElmCommands.getShCommand() + " 83 " + module.getRequestId() + " F1";
        if(isCommandSupported(command)) {
            command = "14 FF 00";
            String response = sendCommand(command);
            // A positive reply echoes the request with 0x40 added to its first byte, so 14 becomes
            // 54.
            return response.contains("54 FF 00");
        }

        return false;
    }

    private boolean readFaultCodes() {

        // Check that the header command is accepted
        String cmd = ElmCommands.getShCommand() + "03";
        if(!isCommandSupported(cmd)) {
            return false;
        }

        // Wait 5 seconds on the first call only
        if (firstCall) {
            logInfo("Performing 1281's 5 sec wait...");
            ObdUtils.sleepIfEnabled(5000);
            firstCall = false;
        }
        // Check that the call up code is accepted
        cmd = ObdUtils.formatString("%s%s", ElmCommands.getIfStateYCommand(), callUpCode);
        if(!isCommandSupported(cmd)) {
            return false;
        }

        // Get the search started
        cmd = nextRequest() + mode09Request;
        String response = sendCommand(cmd);
        // Did we get a good frame response?
        if(isValidResponse(response) && matchesFrameResponse(response)) {
            // Send the "request next frame" request.
            cmd = nextRequest() + mode07Request;
            response = sendCommand(cmd);

            int limit = 3;
            int index = 0;
            // As in clearFaults, at most 4 mode 07 requests are sent in total.
            while(matchesFrameResponse(response) && index < limit) {
                cmd = nextRequest() + mode07Request;
                response = sendCommand(cmd);
                index++;
            }
            // Did we get a valid response?
            if(isValidResponse(response) && !matchesFrameResponse(response)) {
                // Keep collecting frames while the last one is marked FC
                String[] splitBytes = response.split(" ");
                // No count limit: it stops only on an invalid response or a chunk whose third byte
                // is not FC. Chunks are appended with no separator.
                while(splitBytes.length > 2 && splitBytes[2].equalsIgnoreCase("FC")) {
                    cmd = nextRequest() + mode09Request;
                    String responseMore = sendCommand(cmd);
                    if(isValidResponse(responseMore)) {
                        response += responseMore;
                    } else {
                        break;
                    }
                    splitBytes = responseMore.split(" ");
                }

                // Reports success only when at least one code was decoded.
                return decodeMultiFrameCodes(response) > 0;
            }
        }
        return false;
    }

    /**
     * Advances the sequence and returns it as a two digit hex string.
     * @return the next sequence in hex
     */
    private String nextRequest() {
        // For example, 0x0E + 2 = 0x10, and 0x10 % 0x10 wraps to 0x00.
        sequence = (sequence + 2) % 0x10;
        return formatHex(sequence);
    }

    private String formatHex(int val) {
        // Pads to two digits, so 0x0A becomes "a", then " a", then "0A". Locale.US keeps the
        // upper-casing independent of the default locale.
        String hex = Integer.toHexString(val);
        String padded = ObdUtils.formatString("%2s", hex);
        return padded.replace(' ', '0').toUpperCase(Locale.US);
    }

    /**
     * Checks if the given response matches our frame response pattern
     * @param response Response from the module
     * @return true if this is a frame response
     */
    private boolean matchesFrameResponse(String response) {
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(responsePattern);
        Matcher results = pattern.matcher(response);
        return results.find();
    }

    private boolean switchTo2000() {
        logInfo("Switching to 2000 for " + module.getAcronym());
        String command = "LM IF 8 " + callUpCode;

        if(!isCommandSupported(command)) {
            return false;
        }

        command = ElmCommands.getShCommand() + " 84 " + module.getRequestId() + " F1";
        if(isCommandSupported(command)) {
            String response = sendCommand("18 02 FF 00");
            return decodeFordCodes(response) != 0;
        }

        return false;
    }

    @Override
    public boolean isEnabled() {
        // An empty extras map means there is no call-up code, so the module is not enabled.
        if(module.getExtras().size() > 0) {
            callUpCode = module.getExtras().get("CallUp");

            if(readFaultCodes()){
                //We found them, no need to try anything else
                return true;
            }
            // Without a request id there is no header for the switchTo2000 fallback, so the module
            // is reported enabled anyway.
            if(!module.getRequestId().isEmpty()){
                return  switchTo2000();
            }else {
                return true;
            }
        }
        logDebug("NO CALLUP FOUND FOR " + module.getAcronym());
        return false;

    }

    @Override
    public boolean isCommon() {
        if(module.getExtras().size() > 0) {
            callUpCode = module.getExtras().get("CallUp");
            // If the clear fails, a reset is tried, but only when there is a call-up code to send.
            if(clearFaults())
            {
                return true;
            }else {
                //if the call up code is empty then there is nowhere to send a reset
                if(!callUpCode.isEmpty()){
                    //we didn't clear successfully, so try a reset
                    return resetEcu();
                }

            }
        }else{
            logDebug("NO CALLUP FOUND FOR " + module.getAcronym());
        }
        return false;
    }
}
