/*
 * Reads and resets trouble codes from a CAN module, choosing a standard or an extended request
 * form by whether the module extras contain the key isExtCAN. The read paths send a series of
 * 13-prefixed requests and decode each reply with decodeIsoCodes under a category label. Every
 * parseDtcResponse call rewrites needsExtendedRead, so after a read the flag reflects the last
 * reply parsed. When it is set, isEnabled follows with a 19020D count request sent between the H1
 * and H0 commands.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.NegativeResponseChecker;
import obd.elm.ElmCommands;

public class ToyotaCanDtcModule extends DiagnosticCodeParser {
	
	/**
	 * True when NegativeResponseChecker.isNak11 matched the latest reply handled by
	 * parseDtcResponse.
	 */
	private boolean needsExtendedRead = false;

    public ToyotaCanDtcModule(EnhancedModule module) {
		super(module);
	}


	/**
	 * False when either header command is refused or when the reply to 14 contains NO DATA.
	 * isCommon ignores this result and sends the reset request regardless.
	 */
	private boolean checkCanAvailable() {
		
		String shCmd = ObdUtils.formatString("%s%s", ElmCommands.getShCommand(), module.getRequestId());
		String cfCmd = ObdUtils.formatString("%s%s", ElmCommands.getCfCommand(), module.getResponseId());

        if (!isCommandSupported(shCmd)) return false;
        if (!isCommandSupported(cfCmd)) return false;

        String responseDecl = queryWithRetry("14");
		if(responseDecl.contains("NO DATA")) return false;
		
		return true;
	}
	
	

    private boolean clearCanToyota() {
		
		// The request id is followed by 0114; the reply is not checked and true is always
		// returned.
		String clearCommand = ObdUtils.formatString("%s%s", module.getRequestId(), "0114");
		logInfo("Sending clear CAN Toyota");
		
		queryWithRetry(clearCommand);
		
		return true;
	}

    private void clearExtCanDtcs() {
        String clearCommand = ObdUtils.formatString("%s 04 14 FF FF FF", module.getRequestId());
        queryWithRetry(clearCommand);
        return;
    }

	private void clearStandardCan() {

        String clearCmd = ObdUtils.formatString("14 FF FF FF", module.getRequestId());
        queryWithRetry(clearCmd);
        return;
    }


    /**
     * Exceptions from the checker or the decoder are logged and swallowed, so one bad reply does
     * not stop the remaining requests. If the checker itself throws, needsExtendedRead keeps its
     * previous value.
     */
    private void parseDtcResponse(String rawResponse, String category) {
        try {
            boolean nak11 = NegativeResponseChecker.isNak11(rawResponse);
            needsExtendedRead = nak11;
            if (!nak11) {
                decodeIsoCodes(rawResponse, category);
            }
        } catch (Exception e) {
            logExceptionMessage("Error decoding response", e);
        }
    }

    private boolean readStandardCanDtcs() {

        String shCmd = ObdUtils.formatString("%s%s", ElmCommands.getShCommand(), module.getRequestId());
        String cfCmd = ObdUtils.formatString("%s%s", ElmCommands.getCfCommand(), module.getResponseId());
        if (!isCommandSupported(shCmd)) return false;
        if (!isCommandSupported(cfCmd)) return false;

        String rawResponse = queryWithRetry("13");
        parseDtcResponse(rawResponse, "");
        // A matching first reply ends the read here with false, before any categorised request,
        // and isEnabled then sees the flag still set.
        if (needsExtendedRead) {
            return false;
        }

        rawResponse = queryWithRetry("13B0");
        parseDtcResponse(rawResponse, "");

        rawResponse = queryWithRetry("1380");
        parseDtcResponse(rawResponse, "CURRENT/HISTORY");

        rawResponse = queryWithRetry("1381");
        parseDtcResponse(rawResponse, "CURRENT");

        rawResponse = queryWithRetry("1382");
        parseDtcResponse(rawResponse, "HISTORY");

        return codes.size() > 0;
    }


    private boolean readExtCanDtcs() {

        String cmd = ObdUtils.formatString("%s%s", module.getRequestId(), "0113");
        String rawResponse = queryWithRetry(cmd);
        parseDtcResponse(rawResponse, "");

        if (needsExtendedRead) {
            return false;
        }

        // commands and categories are parallel arrays: each request, prefixed with the request id,
        // is decoded under the category at the same index.
        String[] commands = new String[]{"0213B0", "021380", "021381", "021382"};
        String[] categories = new String[]{"", "CURRENT/HISTORY", "CURRENT", "HISTORY"};

        for (int i = 0; i < commands.length; ++i) {
            rawResponse = queryWithRetry(ObdUtils.formatString("%s%s", module.getRequestId(), commands[i]));
            parseDtcResponse(rawResponse, categories[i]);
        }

        return codes.size() > 0;
    }


	/**
	 * Sends the count request with the request id and 03 in front, decoded by decodeUdsPacket,
	 * between the H1 and H0 commands so that later requests run under H0 again.
	 */
	private void readExtCanDtcCount() {
        isCommandSupported(ElmCommands.getH1Command());
        String dtcCountCommand = ObdUtils.formatString("%s0319020D", module.getRequestId());
        String responseCmd = queryWithRetry(dtcCountCommand);

        decodeUdsPacket(responseCmd);
        isCommandSupported(ElmCommands.getH0Command());
	}
	
	private void readCanDtcCount() {
        isCommandSupported(ElmCommands.getH1Command());
        String dtcCountCommand = ObdUtils.formatString("19020D");

        String response = queryWithRetry(dtcCountCommand);
        decodeUdsFrames(response);
        isCommandSupported(ElmCommands.getH0Command());
	}
	
	@Override
	public boolean isEnabled() {
		
		if (module.getExtras().containsKey("isExtCAN")) {
            readExtCanDtcs();
            if (needsExtendedRead) {
                readExtCanDtcCount();
            }
            // Returns from the collected codes rather than from the read method's result, so codes
            // added by either step count.
            return codes.size() > 0;
        }

        readStandardCanDtcs();
        if (needsExtendedRead) {
            readCanDtcCount();
        }
        return codes.size() > 0;
    }

	@Override
    public boolean isCommon() {

        if (module.getExtras().containsKey("isExtCAN")) {
            clearCanToyota();
            clearExtCanDtcs();
            return true;
        }

        checkCanAvailable();
        clearStandardCan();
        return true;
    }
}
