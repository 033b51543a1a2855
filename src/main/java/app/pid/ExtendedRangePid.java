/*
 * Decides support and the maximum value from data byte 0. The support bit itself sets a maximum of
 * 215 and the bit four places higher sets 980; the lower bit wins when both are set.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;
import obd.ObdUtils;

public class ExtendedRangePid extends NumericPidDecoder implements PidFormatter {
	public ExtendedRangePid(BDPid pid) {
		super(pid);
	}

	@Override
	public boolean updateSupport() {
		if(ObdUtils.isBitSet(dataBytes[0], pid.getSupportBit())) {
			pid.setMaxValue(215);
			return true;
		} else if(ObdUtils.isBitSet(dataBytes[0], pid.getSupportBit() + 4)) {
			pid.setMaxValue(980);
			return true;
		} else  {
			return false;
		}
	}
}
