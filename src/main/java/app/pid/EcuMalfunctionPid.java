/*
 * Builds a three-line ECU report: an MI status from the low four bits of data byte 0, then two
 * hour counters made by combine2Bytes from bytes 1-2 and bytes 3-4.
 */
package app.pid;

import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;

public class EcuMalfunctionPid extends NumericPidDecoder implements PidFormatter {
	public EcuMalfunctionPid(BDPid pid) {
		super(pid);
	}

	@Override
	public String printValue() {
		String malfStat;

		// Only the low nibble is compared, so byte 0 = 0x23 gives 3, "Continuous MI"; nibble
		// values 4 to 13 fall through to "Reserved".
		if ((dataBytes[0] & 0b00001111) == 0) malfStat = "MI Off";
		else if ((dataBytes[0] & 0b00001111) == 0b00000001) malfStat = "On Demand MI";
		else if ((dataBytes[0] & 0b00001111) == 0b00000010) malfStat = "Short MI";
		else if ((dataBytes[0] & 0b00001111) == 0b00000011) malfStat = "Continuous MI";
		else if ((dataBytes[0] & 0b00001111) == 0b00001111) malfStat = "Not available/Not required of this vehicle";
		else if ((dataBytes[0] & 0b00001111) == 0b00001110) malfStat = "Error";
		else malfStat = "Reserved";

		return String.format("ECU Malfunction Indication Status: %s\nNumber of engine operating hours that the continuous MI was active. (Continuous MI counter):%s\nHighest ECU B1 counter:%s",
				malfStat, String.format("%d hrs", UnitConverter.combine2Bytes(dataBytes[1], dataBytes[2])), String.format("%d hrs", UnitConverter.combine2Bytes(dataBytes[3], dataBytes[4])));
	}
}
