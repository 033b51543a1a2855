/*
 * Reports the PM control area state from data byte 0, where the first set bit among 0 to 3,
 * checked upward, picks the message.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;
import obd.ObdUtils;

public class PmControlAreaPid extends BaseFormatter implements PidFormatter {

    public PmControlAreaPid(BDPid pid) {
        super(pid);
    }

    @Override
    public String printValue() {
    	// For byte 0 = 0x0C, bit 2 is checked before bit 3, so the result is the carve-out text;
    	// with none of the four bits set the result is the unavailable text.
    	if(ObdUtils.isBitSet(dataBytes[0], 0)) {
    			return "Engine is operating inside the PM control area";
    	} else if(ObdUtils.isBitSet(dataBytes[0], 1)) {
    		return "Engine is operating outside the PM control area";
    	} else if(ObdUtils.isBitSet(dataBytes[0], 2)) {
    		return "Engine is operating inside the PM NTE carve-out area";
    	} else if(ObdUtils.isBitSet(dataBytes[0], 3)) {
    		return "Engine is operating inside the NTE deficiency for NOx active area";
    	} else {
    		return "PM NTE Control area status unavailable";
    	}
    }
}
