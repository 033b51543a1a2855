/*
 * Decodes data byte 0 into an MI display strategy (bits 0-1), a malfunction indicator status (bits
 * 2-5) and a readiness flag (bit 6). It then adds an hour counter combined from bytes 1 and 2.
 */
package app.pid;

import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;
import obd.ObdUtils;

public class MiStatusPid extends NumericPidDecoder implements PidFormatter {
	public MiStatusPid(BDPid pid) {
		super(pid);
	}

	@Override
	public String printValue() {
		String dispStrat, malfStat;

		// Reading bits 1 and 0: 11 is not available, 00 is non-discriminatory and 01 is
		// discriminatory; only 10 reaches "Reserved".
		if (ObdUtils.isBitSet(dataBytes[0], 1) && ObdUtils.isBitSet(dataBytes[0], 0))
			dispStrat = "Not available/Not required of this vehicle";
		else if (!ObdUtils.isBitSet(dataBytes[0], 1) && !ObdUtils.isBitSet(dataBytes[0], 0))
			dispStrat = "All ECUs employ a non-discriminatory MI display strategy";
		else if (!ObdUtils.isBitSet(dataBytes[0], 1) && ObdUtils.isBitSet(dataBytes[0], 0))
			dispStrat = "All ECUs employ a discriminatory MI display strategy";
		else
			dispStrat = "Reserved";

		// The mask 0x3C keeps bits 2-5, so these codes are the ECU nibble codes shifted left two.
		// Byte 0 = 0x0D masks to 0x0C, "Continuous MI", while its bits 1-0 read 01, a
		// discriminatory strategy.
		if ((dataBytes[0] & 0b00111100) == 0)
			malfStat = "MI Off";
		else if ((dataBytes[0] & 0b00111100) == 0b00000100)
			malfStat = "On Demand MI";
		else if ((dataBytes[0] & 0b00111100) == 0b00001000)
			malfStat = "Short MI";
		else if ((dataBytes[0] & 0b00111100) == 0b00001100)
			malfStat = "Continuous MI";
		else if ((dataBytes[0] & 0b00111100) == 0b00111100)
			malfStat = "Not available/Not required of this vehicle";
		else if ((dataBytes[0] & 0b00111100) == 0b00111000)
			malfStat = "Error";
		else
			malfStat = "Reserved";

		// Any set bit 6 reports the monitors as not complete.
		return String.format("Display Strategy: %s\nVehicle Malfunction Indicator status:%s\nEmissions system readiness:%s\nNumber of engine operating hours that the continuous MI was active:%s", dispStrat, malfStat, (dataBytes[0] & 0b01000000) > 0 ? "All vehicle emissions system monitors not complete" : "All vehicle emissions system monitors complete", String.format("%d hrs", UnitConverter.combine2Bytes(dataBytes[1], dataBytes[2])));
	}
}
