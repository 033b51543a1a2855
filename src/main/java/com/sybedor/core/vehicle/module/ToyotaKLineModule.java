/*
 * Reads and resets trouble codes over K-line. A request id of ENGINE_TRANSMISSION takes a separate
 * path with the 686AF1 header and decodeSimpleCodes. Any other module is read in up to two passes,
 * under IF state zero and then IF state one. Each pass sends 13, 1380, 1381, 1382 and 1300FF
 * through readFrames and decodeKLineCodes, with header changes between them. singleLine decides
 * how readFrames retries, and once readFrames sets noDataSeen, the read returns false.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.NegativeResponseChecker;
import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ToyotaKLineModule extends DiagnosticCodeParser {
	
	/**
	 * Evaluated once when the instance is created, after the superclass constructor returns.
	 */
	public boolean singleLine = getConnection().isBusy();
	/**
	 * Set by readFrames when a single-line reply matches isNak78. Nothing in this class sets it
	 * back to false, so every later check in isEnabled also returns false.
	 */
	public boolean noDataSeen = false;

    public ToyotaKLineModule(EnhancedModule module) {
		super(module);
	}

	
	private void decodeResponse(String dtcResponse, String category) {
        try {
            decodeKLineCodes(dtcResponse, category);
        } catch (Exception e) {
            logExceptionMessage("Error decoding response", e);
        }
    }

	
	/**
	 * In single-line mode, a reply matching isNak78 sets noDataSeen and returns null at once.
	 * Otherwise, a reply that is one line matching isNak78 is resent up to two more times. Replies
	 * of 2 to 11 frames that start with 87 are fetched again after LMSC1 and rebuilt; all other
	 * replies are returned as received.
	 */
	private String readFrames(String cmdStr) {
        String dtcResponse = null;
		if(singleLine) {

            dtcResponse = sendCommand(cmdStr);
            if (NegativeResponseChecker.isNak78(dtcResponse)) {
                noDataSeen = true;
                return null;
            }
		} else {
			dtcResponse = sendCommand(cmdStr);

            // Strips the trailing prompt and splits the reply into lines, so that only a reply of
            // exactly one line triggers a retry.
            String[] lines = dtcResponse.replace("\r>", "").split("\r");
            int retries = 0;
            while(NegativeResponseChecker.isNak78(lines[0]) && lines.length == 1 && retries < 2) {
				dtcResponse = sendCommand(cmdStr);
                lines = dtcResponse.replace("\r>", "").split("\r");
                ++retries;
            }
		}

        List<String> frames = splitResponse(dtcResponse);
        if (frames == null || frames.size() <= 1 || frames.size() >= 12) {
            return dtcResponse;
        }
        if (frames.get(0).equals("87")) {
            // The request is resent after LMSC1, and the rebuilt string comes from this second
            // reply, not the first.
            sendCommand("LMSC1");
            String fixResponse = sendCommand(cmdStr);
            List<String> newFrames = new ArrayList<String>();

            // Add all frames into a new list
            for (String frame : splitResponse(fixResponse)) {
                newFrames.add(frame);
            }

            // Inject 'pseudo CR' into the correct index in every 12 frames
            int crIndex = 11;
            while (crIndex < newFrames.size()) {
                newFrames.add(crIndex, "\r");
                crIndex += 12;
            }

            // Join all the frames back into raw data string
            StringBuilder builder = new StringBuilder();
            for (String frame : newFrames) {
                if (builder.length() != 0) {
                    builder.append(" ");
                }
                builder.append(frame);
            }
            // Joining puts spaces around each CR; this replace removes them so that lines end with
            // a bare CR.
            String fullData = builder.toString().replace(" \r ", "\r");

            sendCommandRetryNoData("LM SC 0");

            return fullData;
        }
        return dtcResponse;

	}
	
	
	@Override
	public boolean isEnabled() {
		
		String cmdPrefix;
		boolean result = true;
		
		// This path sends 13FF00 under H0 and restores H1 afterwards. A reply containing NO DATA
		// returns false; any other reply returns true, even if decoding threw.
		if(module.getRequestId().equals("ENGINE_TRANSMISSION")) {
            logInfo("Toyota special case");
			if(!isCommandSupported(ElmCommands.getShCommand() + "686AF1")) return false;
			isCommandSupported(ElmCommands.getH0Command());
			cmdPrefix = "13";
			String dtcResponse = sendCommand(cmdPrefix + "FF00");
			
			if(!dtcResponse.contains("NO DATA")) {
				logInfo("Decode special case toyota, response:" + dtcResponse);
                try {
                    super.decodeSimpleCodes(dtcResponse);
                } catch (Exception e) {
                    logExceptionMessage("Error decoding response", e);
                }
            } else {
                result = false;
            }
            isCommandSupported(ElmCommands.getH1Command());
			return result;
		} else {
			//Start Toyota Common
			HashMap<String, String> extras = module.getExtras();
			// Adds showClearWarningToyota to the extras map for the OCC module with request id 5B,
			// and the read then continues as for any other module.
			if(getAcronym().equals("OCC") && module.getRequestId().equals("5B")) {
				extras.put("showClearWarningToyota", "1");
			}
		}
		
		
		/*
		 * Two passes with different IF flags.
		 */
		String[] ifStates = new String[] {ElmCommands.getIfStateZeroCommand(), 
				ElmCommands.getIfStateOneCommand()};
		
		// The second pass, under IF state one, runs only when the first pass found no code.
		for(int i = 0; i < 2; i++) {
			String ifCell = ifStates[i];
			
			/*Begin Loop*/
			
			String shCommand = ObdUtils.formatString("%s81%sF1", ElmCommands.getShCommand(), module.getRequestId());
			// A refused header or IF command ends the read with false, even in the second pass
			// after an empty first one.
			if (!isCommandSupported(shCommand)) return false;
			
			if(!isCommandSupported(ifCell)) return false;
			
			String currentFrames = readFrames("13");
			decodeResponse(currentFrames, "" );
			if(noDataSeen) return false;
			
			shCommand = ObdUtils.formatString("%s82%sF1", ElmCommands.getShCommand(), module.getRequestId());
			
			sendCommandRetryNoData(shCommand);
			
			currentFrames = readFrames("1380");
			decodeResponse(currentFrames, "CURRENT/HISTORY");
			if(noDataSeen) return false;
			
			currentFrames = readFrames("1381");
			decodeResponse(currentFrames, "CURRENT");
			if(noDataSeen) return false;
			
			
			currentFrames = readFrames("1382");
			decodeResponse(currentFrames, "HISTORY");
			if(noDataSeen) return false;
			
			shCommand = ObdUtils.formatString("%s83%sF1", ElmCommands.getShCommand(), module.getRequestId());
			sendCommandRetryNoData(shCommand);
			
			// 1300FF is decoded under the HISTORY label, the same label as 1382.
			currentFrames = readFrames("1300FF");
			decodeResponse(currentFrames, "HISTORY");
			if(noDataSeen) return false;
			
			/*End loop*/
			if(codes.size() > 0) {
                return codes.size() > 0;
            }
			
		}

        return false;
    }
	
	/**
	 * The ENGINE_TRANSMISSION path sends 04 under H0, restores H1 and always returns false.
	 * Otherwise 14 is sent under each IF state whose command is accepted. The result is true only
	 * when the IF state one command was accepted, whatever happened under IF state zero.
	 */
	@Override
	public boolean isCommon() {	
		
		if(module.getRequestId().equals("ENGINE_TRANSMISSION")) {
            logInfo("Toyota Special Case");
			String setModuleCommand = ObdUtils.formatString("%s686AF1", ElmCommands.getShCommand());
            isCommandSupported(setModuleCommand);
			isCommandSupported(ElmCommands.getH0Command());
			sendCommand("04");
			
			isCommandSupported(ElmCommands.getH1Command());
			return false;
		}
		
		String shCommand = ObdUtils.formatString("%s81%sF1", ElmCommands.getShCommand(), module.getRequestId());
		
		if(!isCommandSupported(shCommand)) {
            logInfo("Toyota KLine Failed with request string " + shCommand);
            return false;
		}
		
		if(isCommandSupported(ElmCommands.getIfStateZeroCommand())) {
            logInfo("Toyota KLine CLEAR ATIF0 with request string " + shCommand);
            this.sendCommand("14");
		}
		
		if(isCommandSupported(ElmCommands.getIfStateOneCommand())) {
			this.sendCommand("14");
            logInfo("Toyota KLine CLEAR ATIF1 with request string " + shCommand);
            return true;
		}

        return false;
    }
	
}
