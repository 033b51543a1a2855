/*
 * Formats three lifetime timers for run, idle and PTO-active time. Bits 0-2 of data byte 0 flag
 * which timers are present. Each present timer is read as a 4-byte counter and rendered with
 * UnitConverter.formatDuration.
 */
package app.pid;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;
import obd.ObdUtils;

public class EngineRunTimePid extends BaseFormatter implements PidFormatter {
    public EngineRunTimePid(BDPid pid) {
        super(pid);
    }

    @Override
    public boolean updateSupport() {
    	// Adds nothing beyond the parent's support check.
    	return super.updateSupport();
    }

    @Override
    public String printValue() {
    	String s = "";
    	// The raw dump reads through index 12, so the data array must hold at least 13 entries or
    	// this loop throws before any decoding.
    	for(int i = 0; i <= 12; i++)
    		s += String.format("%02X ", dataBytes[i]);
    	
    	LvmLogger.debugTrace("7f Response: " + s);
    	
    	String runTime, idleTime, ptoTime;
    	
    	// unsignedInt stops counters with the top bit set from turning negative before formatting.
    	// A clear flag bit yields "Not supported" for that timer only.
    	if(ObdUtils.isBitSet(dataBytes[0], 0))
    		runTime = UnitConverter.formatDuration(UnitConverter.unsignedInt(
    				UnitConverter.combine4Bytes(dataBytes[1], dataBytes[2], dataBytes[3], dataBytes[4])), false);
    	else
    		runTime = "Not supported";
    	
    	if(ObdUtils.isBitSet(dataBytes[0], 1))
    		idleTime = UnitConverter.formatDuration(UnitConverter.unsignedInt(
    				UnitConverter.combine4Bytes(dataBytes[5], dataBytes[6], dataBytes[7], dataBytes[8])), false);
    	else
    		idleTime = "Not supported";

    	if(ObdUtils.isBitSet(dataBytes[0], 2))
    		ptoTime = UnitConverter.formatDuration(UnitConverter.unsignedInt(
    				UnitConverter.combine4Bytes(dataBytes[9], dataBytes[10], dataBytes[11], dataBytes[12])), false);
    	else
    		ptoTime = "Not supported";
    	
        return String.format("Total Engine Run Time: %s\nTotal Engine Idle Time: %s\nTotal Run Time With PTO Active: %s", runTime, idleTime, ptoTime);
    }
}
