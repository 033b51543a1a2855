/*
 * Reads trouble codes as bitmasks, where each set bit maps through a CodeBank table to a code, and
 * clears them, placing each exchange between 06 31 01 and 06 31 02 requests followed by 01 82.
 * isEnabled reads a present mask and a memorized mask for the module id and merges both into the
 * shared lists under those status labels.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.CodeBank;
import com.sybedor.core.vehicle.EnhancedModule;
import obd.NegativeResponseChecker;
import obd.ObdUtils;
import obd.elm.ElmCommands;

public class MemorizedDtcModule extends DiagnosticCodeParser {
	
	public MemorizedDtcModule(EnhancedModule module){
		super(module);
	}
	
	/**
	 * Byte 6 must be nonzero; each page group then reads its mask byte at group + 6, and bit j,
	 * counted from the low end, selects entry (j, group). For example group 1 with byte 7 equal to
	 * 05 sets bits 0 and 2, giving entries (0, 1) and (2, 1); groups past the end of the reply and
	 * entries with empty codes are skipped.
	 */
	private void parseDtcBitmask(String response, String statusCode) {
		if(response == null || response.contains("NO DATA") || NegativeResponseChecker.isNakAny(response)){
			return;
		}
		  
		String[] stringResponseBuffer = ObdUtils.splitResponse(response);
	
		if(stringResponseBuffer.length < 7 || stringResponseBuffer[0].length() == 0) {
			// Not enough data
			logInfo("Invalid message length!!");
			return;
		}
		 
		if(Integer.parseInt(stringResponseBuffer[6], 16) == 0) {
			// No DTCs 
			return;
		}
		
		// Main loop to test groups of values
		CodeBank dtcBank = (CodeBank) module.getExtraObject("dtcBitKey");
		for(Integer group : CodeBank.listPages(dtcBank)) {
		  if(group + 6 >= stringResponseBuffer.length) continue;
		  int dtcBitmaskByte = Integer.parseInt(stringResponseBuffer[group + 6], 16);
		  // Each set bit marks a DTC of this group
		  for(int j = 0; j < 8; j += 1) {
		    if( ( ( dtcBitmaskByte >> j ) & 1 ) == 1 ) {
		      CodeBank.CodeEntry entry = dtcBank.getEntry(j, group);
		      if(!entry.code.isEmpty()) mergeCode(entry.code, statusCode, entry.status);
		    }
		  }
		}
	}
	
	@Override
	public boolean isEnabled() {
		ObdUtils.sleepIfEnabled(2000);
		isCommandSupported(ElmCommands.getIfpCommand());
		// The reply is discarded, since the result of replace is not kept.
		sendCommand("06 31 01 00 00 00 00").replace("\r>",""); 
		
		// Check DTC bitmask
		String dtcBitmaskResponse = sendCommand(ObdUtils.formatString("06 31 04 %s 00 00 00", module.getRequestId()));
		
		parseDtcBitmask(dtcBitmaskResponse, "PRESENT");		
		// Memorized DTC bitmask
		dtcBitmaskResponse = sendCommand(ObdUtils.formatString("06 31 04 %s 01 00 00", module.getRequestId()));
		parseDtcBitmask(dtcBitmaskResponse, "MEMORIZED");
		sendCommand("06 31 02 00 00 00 00");
		sendCommand("01 82");
		syncLists();
		return codes.size() > 0;
	}
	
	@Override
	public boolean isCommon(){
		// Clearing sends 06 31 07 for the module between the same 01 and 02 requests, with monitor
		// settings C0 before and 70 after, and returns true without checking replies.
		isCommandSupported(ElmCommands.monitorCommand + "C0");
		isCommandSupported(ObdUtils.formatString("%s8040F1", ElmCommands.getShCommand()));
		ObdUtils.sleepIfEnabled(2000);
		isCommandSupported(ElmCommands.getIfpCommand()); 
		sendCommand("06 31 01 00 00 00 00");
		sendCommand(ObdUtils.formatString("06 31 07 %s 00 00 00", module.getRequestId()));
		sendCommand("06 31 02 00 00 00 00");
		sendCommand("01 82");
		isCommandSupported(ElmCommands.monitorCommand + "70");
		return true;
	}
	
}
