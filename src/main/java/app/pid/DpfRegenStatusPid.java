/*
 * Reports four regeneration states. Each of bits 0-3 of data byte 0 marks one field as supported,
 * and the same bit of byte 1 gives that field's state. Unsupported fields print "Not Supported".
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;
import obd.ObdUtils;

public class DpfRegenStatusPid extends NumericPidDecoder implements PidFormatter {
	public DpfRegenStatusPid(BDPid pid) {
		super(pid);
	}

	@Override
	public boolean updateSupport() {
		// A support bit of -1 means support comes from byte 0 alone, so any of bits 0-3 being set
		// counts as supported; every other support bit defers to the parent check.
		if(pid.getSupportBit() == -1) {
			return ObdUtils.isBitSet(dataBytes[0], 0) ||
					ObdUtils.isBitSet(dataBytes[0], 1) ||
					ObdUtils.isBitSet(dataBytes[0], 2) ||
					ObdUtils.isBitSet(dataBytes[0], 3);
		} else {
			return super.updateSupport();
		}
	}

	@Override
	public String printValue() {
		// For example, byte 0 = 0x03 and byte 1 = 0x02 give "DPF Regen not in progress", "Active
		// DPF Regen" and two "Not Supported" lines.
		return String.format(
				"Diesel Particulate Filter Regen Status:\n\t%s\n" +
						"Diesel Particulate Filter Regen Type: \n\t%s\n" +
						"NOx Adsorber Regen Status: \n\t%s\n" +
						"NOx Adsorber Desulfurization Status: \n\t%s",
				ObdUtils.isBitSet(dataBytes[0], 0) ?
						ObdUtils.isBitSet(dataBytes[1], 0) ? "DPF Regen in progress" : "DPF Regen not in progress" : "Not Supported",
				ObdUtils.isBitSet(dataBytes[0], 1) ?
						ObdUtils.isBitSet(dataBytes[1], 1) ? "Active DPF Regen" : "Passive DPF Regen" : "Not Supported",
				ObdUtils.isBitSet(dataBytes[0], 2) ?
						ObdUtils.isBitSet(dataBytes[1], 2) ? "Desorption (regen) in progress" : "Adsorption in progress (no regen)" : "Not Supported",
				ObdUtils.isBitSet(dataBytes[0], 3) ?
						ObdUtils.isBitSet(dataBytes[1], 3) ? "Desulfurization in progress" : "Desulfurization not in progress" : "Not Supported"
		);
	}
}
