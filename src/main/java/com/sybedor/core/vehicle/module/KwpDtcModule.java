/*
 * Reads and resets diagnostic trouble codes over a K-line header protocol. isEnabled picks one of
 * two read paths. readKwpDtcs sets headers through ElmCommands and sends frame requests through
 * readKwpFrame and parseKwpDtcsShort, passing every code through lookupDtcName and decodeDtc
 * before mergeCode. readBitMapDtcs instead walks CodeBank pages and maps bitmask bits to entries.
 * The static kLineWaitPending flag is shared by all instances, so the five-second wait runs once
 * per process unless something sets the flag back to true. isCommon sends the header and reset
 * sequence and reports whether every setup command was accepted.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.CodeBank;
import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.TroubleCodeGroups;
import obd.ObdUtils;
import obd.NegativeResponseChecker;
import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class KwpDtcModule extends DiagnosticCodeParser {
	
	/**
	 * Loaded lazily by getDtcTable from the module extra DTC_KEY. While that extra is absent it
	 * stays null and is fetched again on the next call.
	 */
	TroubleCodeGroups dtcTable = null;
	
	public static boolean kLineWaitPending = true;
	/**
	 * Static, so it applies to every instance; when false, the legacy path in isEnabled returns
	 * false without sending anything.
	 */
	public static boolean bitMapSupported = false;
	/**
	 * True when the constructor got preferExtended false; it selects the bitmap path in isEnabled
	 * and makes that path also require the IS_4800 extra.
	 */
	private boolean legacyScan = false;
	
	public KwpDtcModule(EnhancedModule module, boolean preferExtended) {
		super(module);
		legacyScan = !preferExtended;
	}


    /**
     * Parses a multi-code reply. After the header, the byte at headerOffset must be 58 and the
     * next byte is the code count. Each code takes three bytes, and the first two form the code.
     * Example: 81 10 F1 58 01 12 34 E0 gives headerOffset 3, count 1 and code 1234. Invalid or
     * negative replies add nothing.
     */
    private void parseKwpDtcs(String response) {
        if (isValidResponse(response)) {
            if (NegativeResponseChecker.isNakAny(response)) {
                return;
            }

            ArrayList<String> splitResponse = new ArrayList(Arrays.asList(ObdUtils.splitResponse(response)));

            // A leading 80 byte means there is one more header byte before the response byte, so
            // the offset is 4 instead of 3.
            int headerOffset = splitResponse.get(0).equals("80") ? 4 : 3;
            // The reply must hold at least the response byte and the count byte past the header.
            if (splitResponse.size() < headerOffset + 2) {
                return;
            }

            if (!splitResponse.get(headerOffset).equals("58")) {
                logInfo("No KWP Pos. Response Byte Found!!");
                return;
            }

            // dtc-pairs section
            List<String> dtcSection = splitResponse.subList(headerOffset + 2, splitResponse.size());

            // dtc-count byte
            int dtcCount = Integer.parseInt(splitResponse.get(headerOffset + 1), 16);

            // A declared count larger than the data rejects the whole reply, so no partial set of
            // codes is merged.
            if ((dtcCount*3) > dtcSection.size()) {
                logInfo("Incorrect number of response bytes for declared DTC Count!!");
                return;
            }

            int dataOffset = 0;
            for (int i = 0; i < dtcCount; ++i) {
                dataOffset = 3 * i;

                String byte1 = dtcSection.get(dataOffset);
                String byte2 = dtcSection.get(dataOffset + 1);
                String byte3 = dtcSection.get(dataOffset + 2);

                String dtcCode = byte1 + byte2;

                // The two joined bytes are mapped to their table name, which is then decoded into
                // the text passed to mergeCode.
                String translatedDtcCode= lookupDtcName(dtcCode);

                String alphaCode = decodeDtc(translatedDtcCode);
                mergeCode(translatedDtcCode, "", alphaCode);
            }
        }
    }

    /**
     * Parses the reply form with one byte per code: the byte at headerOffset must be 53, followed
     * by a count byte and then the codes. The minimum sizes 6 and 5 equal headerOffset plus those
     * two bytes.
     */
    private void parseKwpDtcsShort(String response) {
        if (NegativeResponseChecker.isNakAny(response) || response.contains("NO DATA")) {
            return;
        }

        ArrayList<String> splitResponse = new ArrayList<String>(Arrays.asList(ObdUtils.splitResponse(response)));
        if (splitResponse.size() < 2 || splitResponse.size() < (splitResponse.get(0).equals("80") ? 6 : 5)) {
            return;
        }

        int headerOffset = splitResponse.get(0).equals("80") ? 4 : 3;

        if (!splitResponse.get(headerOffset).equals("53")) {
            logInfo("No KWP Pos. Response Byte Found!!");
            return;
        }

        List dtcSection = splitResponse.subList(headerOffset + 2, splitResponse.size());

        int dtcCount = Integer.parseInt(splitResponse.get(headerOffset + 1), 16);

        // Each code is one byte here, so the count is compared with the data length directly; a
        // short reply is dropped whole.
        if (dtcCount > dtcSection.size()) {
            logInfo("Incorrect number of response bytes for declared DTC Count!!");
            return;
        }

        for (int i = 0; i < dtcCount; ++i) {
            String rawCode = (String) dtcSection.get(i);
            String mappedCode = lookupDtcName(rawCode);
            String extName = decodeDtc(mappedCode);
            mergeCode(mappedCode, "", extName);
        }
    }

    /**
     * Returns a definitions string when the mapped code passes ObdUtils.isDtcCode, and otherwise
     * the group name the trouble-code table gives for it.
     */
    private String decodeDtc(String code) {
        if (ObdUtils.isDtcCode(code)) {
            return getDefinitions().lookupString(code);
        }
        String groupName = getDtcTable().getGroupName(code);
        return groupName;
    }


    /**
     * An exact key wins. Otherwise each position is replaced by X in turn, one at a time, and the
     * first hit is used. For 1234 the tries are X234, 1X34, 12X4 and 123X. With no match the raw
     * code is returned.
     */
    private String lookupDtcName(String dtcCode) {
        String canonicalCode = null;
        if (!getDtcTable().getCodeToGroup().keySet().contains(dtcCode)) {
            char[] dtcChars = dtcCode.toCharArray();

            // Try wildcard matches with one position replaced by 'X'
            for (int j = 0; j < dtcCode.length(); ++j) {
                dtcChars[j] = 88;
                canonicalCode = getDtcTable().getCodeToGroup().get(String.valueOf(dtcChars));

                if (canonicalCode != null)
                    break;

                // Restores the original characters so that each try wildcards exactly one
                // position.
                dtcChars = dtcCode.toCharArray();
            }
        } else {
            canonicalCode = getDtcTable().getCodeToGroup().get(dtcCode);
        }

        return (canonicalCode == null) ? dtcCode : canonicalCode;

    }

    private TroubleCodeGroups getDtcTable() {
        if(dtcTable == null) {
            dtcTable = (TroubleCodeGroups) module.getExtraObject("DTC_KEY");
        }
        return dtcTable;
    }

    /**
     * The command order matters. Header 81 must be accepted first, then come the one-time wait, IF
     * state zero and header 80. After the frame and short requests, header 84 is sent with its
     * result ignored before the last frame read. The collected lists are then pushed to the
     * module, and the result is whether the module now holds any code.
     */
    private boolean readKwpDtcs() {
        boolean isNotNakResponse = isCommandSupported(ObdUtils.formatString("%s81%sF0", ElmCommands.getShCommand(), module.getRequestId()));
        if (!isNotNakResponse) return false;
        // This is a static flag, so only the first read in the process sleeps, across all
        // instances.
        if (kLineWaitPending) {
            kLineWaitPending = false;
            logInfo("Performing Kline 5 sec wait...");
            ObdUtils.sleepIfEnabled(5000);
        }
        if (!isCommandSupported(ElmCommands.getIfStateZeroCommand())) return false;
        if (!isCommandSupported(ObdUtils.formatString("%s80%sF0", ElmCommands.getShCommand(), module.getRequestId()))) return false;

        String dtcFrameCmd = "04 18 00 FF 00";
        readKwpFrame(dtcFrameCmd);

        parseKwpDtcsShort(sendCommand("021312"));

        isCommandSupported(ObdUtils.formatString("%s84%sF0", ElmCommands.getShCommand(), module.getRequestId()));
        readKwpFrame("18 00 FF 00");
        module.setCodeList(codes);
        module.setDescriptionList(descriptions);
        module.setStatusList(statuses);
        return module.getCodeList().size() > 0;
    }

    /**
     * Returns -1 when header 80 is refused or when a page reply is shorter than six bytes; the
     * second case also stops the remaining pages. Otherwise it returns the collected code count.
     */
    private int readBitMapDtcs() {
        if (!isCommandSupported(ObdUtils.formatString("%s80%sF0", ElmCommands.getShCommand(), module.getRequestId()))) return -1;
        if (kLineWaitPending) {
            kLineWaitPending = false;
            logInfo("Performing Kline 5 sec wait...");
            ObdUtils.sleepIfEnabled(5000);
        }

        CodeBank codeBank = (CodeBank) module.getExtraObject("dtcBitKey");

        for (int pgId : CodeBank.listPages(codeBank) ) {
            // The page id is sent as eight hex digits, so page 26 becomes 05A80000001A.
            String dtcResponse = sendCommand(ObdUtils.formatString("05A8%08X", pgId));
            if (dtcResponse == null || dtcResponse.contains("NO DATA")) {
                continue;
            }
            String[] splitDtcResponse = ObdUtils.splitResponse(dtcResponse);
            if (splitDtcResponse.length < 6) {
                logInfo("Invalid message length!!");
                return -1;
            }
            // Byte 5 is a bitmask, and each set bit i from 0 to 7 selects codeBank entry i of this
            // page. For 0x05, entries 0 and 2 are merged.
            int dtcBits = Integer.parseInt(splitDtcResponse[5], 16);

            for (int i = 0; i < 8; ++i) {
                if (((dtcBits >> i) & 1) == 1) {
                    CodeBank.CodeEntry entry = codeBank.getEntry(i, pgId);
                    if (entry.code.isEmpty()) continue;

                    String priorityColor = entry.extra.toUpperCase(Locale.US);
                    mergeCode(entry.code, priorityColor, entry.status);
                }
            }
        }

        syncLists();
        return codes.size();
    }

    /**
     * Sends the request once as given, then three more times with FF replaced by 00, 40 and 80.
     * For 18 00 FF 00 the variants are 18 00 00 00, 18 00 40 00 and 18 00 80 00. Every reply goes
     * through parseKwpDtcs.
     */
    private void readKwpFrame(String in) {
        String dtcResponse = sendCommand(in);
        parseKwpDtcs(dtcResponse);
        String[] commands = new String[]{"00", "40", "80"};
        for (String cmdPrefix : commands) {
            dtcResponse = sendCommand(in.replace("FF", cmdPrefix));
            parseKwpDtcs(dtcResponse);
        }
    }
	
	@Override
	public boolean isEnabled() {
		
		// Boolean.parseBoolean gives false for a missing value or for anything other than true in
		// any letter case, so a module without IS_4800 counts as not 4800.
		boolean is4800 = Boolean.parseBoolean(module.getExtras().get("IS_4800"));
		
		if(legacyScan && !is4800) return false;
		
		boolean result;
		// The && short-circuits, so readBitMapDtcs sends nothing when bitMapSupported is false.
		if(legacyScan)
			result = bitMapSupported && readBitMapDtcs() > 0;
		else
		    result = readKwpDtcs();
		
		return result;
	}

	/**
	 * In 4800 mode only header 80 must be accepted; then 05B800006040 is sent, its reply is
	 * ignored and true is returned. Otherwise header 81, IF state zero, header 80 and header 83
	 * must each be accepted in that order, with 0314FF00 and 14FF00 sent between them unchecked.
	 */
	@Override
	public boolean isCommon() {
		
		boolean is4800 = Boolean.parseBoolean(module.getExtras().get("IS_4800"));
		if(is4800) {
			if (isCommandSupported(ObdUtils.formatString("%s80%sF0", ElmCommands.getShCommand(), module.getRequestId()))) {
				String code = "05B800006040";
				sendCommand(code);
				return true;
			}
            return false;
		}
		
		if (isCommandSupported(ObdUtils.formatString("%s81%sF0", ElmCommands.getShCommand(), module.getRequestId()))) {

			if(!isCommandSupported(ElmCommands.getIfStateZeroCommand()))
				return false;
			
			if (!isCommandSupported(ObdUtils.formatString("%s80%sF0", ElmCommands.getShCommand(), module.getRequestId())))
				return false; 
			
			sendCommand("0314FF00");
			
			if (!isCommandSupported(ObdUtils.formatString("%s83%sF0", ElmCommands.getShCommand(), module.getRequestId())))
				return false;
			
			//Code reset
			sendCommand("14FF00");
			
			return true;
		}
        return false;
    }

}
