/*
 * Turns a two-bit boost loop status from data byte 9 into a text label, reading the low two bits
 * when the support bit is 2 and bits 2-3 otherwise.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;

public class BoostLoopStatusPid extends BaseFormatter implements PidFormatter {
    public BoostLoopStatusPid(BDPid pid) {
        super(pid);
    }

    @Override
    public String printValue() {
    	int loopStatus;
    	
    	// two-bit loop status; its position depends on the support bit
    	if(pid.getSupportBit() == 2)
			loopStatus = dataBytes[9]; 
		else
			loopStatus = dataBytes[9] >> 2;
		// For byte 9 = 0x06, support bit 2 gives 6 & 3 = 2 (Closed Loop) and any other support bit
		// gives 6 >> 2 = 1 (Open Loop); a result of 0 prints "N/A".
		loopStatus &= 3;
		
		if(loopStatus == 1)
    		return "Open Loop (No Fault Present)";
    	else if(loopStatus == 2)
    		return "Closed Loop (No Fault Present)";
    	else if(loopStatus == 3)
    		return "Fault Present (Boost data unreliable)";
    	else
    		return "N/A";
    }
}
