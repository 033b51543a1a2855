/*
 * Sets the PID's maximum value from data byte 0: its support bit gives 255 and the bit two places
 * higher gives 2040. With neither bit set, support is reported as false.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;
import obd.ObdUtils;

public class RangePid extends NumericPidDecoder implements PidFormatter {
	public RangePid(BDPid pid) {
		super(pid);
	}

	@Override
	public boolean updateSupport() {
		if (ObdUtils.isBitSet(dataBytes[0], pid.getSupportBit())) {
			pid.setMaxValue(255);
			return true;
		} else if(ObdUtils.isBitSet(dataBytes[0], pid.getSupportBit() + 2)) {
			pid.setMaxValue(2040);
			return true;
		} else {
			return false;
		}
	}
}
