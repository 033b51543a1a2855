/*
 * Turns a two-bit VGT loop status from data byte 5 into a text label, reading the low two bits
 * when the support bit is 2 and bits 2-3 otherwise.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;

public class VgtLoopStatusPid extends BaseFormatter implements PidFormatter {
    public VgtLoopStatusPid(BDPid pid) {
        super(pid);
    }
    
    @Override
    public String printValue() {
    	int loopStatus;
    	
    	// two-bit loop status; its position depends on the support bit
    	if(pid.getSupportBit() == 2)
			loopStatus = dataBytes[5]; 
		else
			loopStatus = dataBytes[5] >> 2;
		// For byte 5 = 0x0B, support bit 2 gives 11 & 3 = 3 (Fault Present) and any other support
		// bit gives 11 >> 2 = 2 (Closed Loop); a result of 0 prints "N/A".
		loopStatus &= 3;
		
		if(loopStatus == 1)
    		return "Open Loop (No Fault Present)";
    	else if(loopStatus == 2)
    		return "Closed Loop (No Fault Present)";
    	else if(loopStatus == 3)
    		return "Fault Present (VGT data unreliable)";
    	else
    		return "N/A";
    	    }
}
