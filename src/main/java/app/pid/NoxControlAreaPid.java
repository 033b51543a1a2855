/*
 * Reports where the engine runs relative to the NOx control area, using the lowest set bit among
 * bits 0-3 of data byte 0.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;
import obd.ObdUtils;

public class NoxControlAreaPid extends BaseFormatter implements PidFormatter {

    public NoxControlAreaPid(BDPid pid) {
        super(pid);
    }

    @Override
    public String printValue() {

    	// Order matters: byte 0 = 0x06 has bits 1 and 2 set, bit 1 wins, and the result is
    	// "outside". With no bit set the result is "unavailable".
    	if(ObdUtils.isBitSet(dataBytes[0], 0)) {
    		return "Engine is operating inside the NOx control area";
    	} else if(ObdUtils.isBitSet(dataBytes[0], 1)) {
    		return "Engine is operating outside the NOx control area";
    	} else if(ObdUtils.isBitSet(dataBytes[0], 2)) {
    		return "Engine is operating inside the NOx NTE carve-out area";
    	} else if(ObdUtils.isBitSet(dataBytes[0], 3)) {
    		return "Engine is operating inside the NTE deficiency for NOx active area";
    	} else {
    		return "NOx NTE Control area status unavailable";
    	}
    }
}
