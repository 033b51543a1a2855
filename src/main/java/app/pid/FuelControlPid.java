/*
 * Lists up to eight fuel-system loop states. Each bit of data byte 0 says whether that item is
 * reported, and the matching bit of byte 1 picks closed or open loop. Reported items come out one
 * per line, in bit order.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;
import obd.ObdUtils;

/**
 * decoder:
 * A - supported bits
 * B - reported bits of interest
 *
 */
public class FuelControlPid extends NumericPidDecoder implements PidFormatter {
	public FuelControlPid(BDPid pid) {
		super(pid);
	}

	@Override
	public boolean updateSupport() {
		// Support needs only one of bits 0-7 of byte 0 to be set, so a byte 0 with none of them
		// set is the sole unsupported case.
		return ObdUtils.isBitSet(dataBytes[0], 0) ||
				ObdUtils.isBitSet(dataBytes[0], 1) ||
				ObdUtils.isBitSet(dataBytes[0], 2) ||
				ObdUtils.isBitSet(dataBytes[0], 3) ||
				ObdUtils.isBitSet(dataBytes[0], 4) ||
				ObdUtils.isBitSet(dataBytes[0], 5) ||
				ObdUtils.isBitSet(dataBytes[0], 6) ||
				ObdUtils.isBitSet(dataBytes[0], 7);

	}

	@Override
	public String printValue() {
		// The array holds one slot per bit, with the index equal to the bit number. Unreported
		// items hold an empty string so the join below can skip them.
		String[] statusTexts = new String[]{
				ObdUtils.isBitSet(dataBytes[0], 0) ?
						ObdUtils.isBitSet(dataBytes[1], 0) ? "Fuel Pressure 1 in closed loop control" : "Fuel Pressure 1 in open loop control" : "",
				ObdUtils.isBitSet(dataBytes[0], 1) ?
						ObdUtils.isBitSet(dataBytes[1], 1) ? "Fuel Injection Quantity 1 in closed loop control" : "Fuel Injection Quantity 1 in open loop control" : "",
				ObdUtils.isBitSet(dataBytes[0], 2) ?
						ObdUtils.isBitSet(dataBytes[1], 2) ? "Fuel Injection Timing 1 in closed loop control" : "Fuel Injection Timing 1 in open loop control" : "",
				ObdUtils.isBitSet(dataBytes[0], 3) ?
						ObdUtils.isBitSet(dataBytes[1], 3) ? "Idle Fuel Balance/Contribution Control 1 in closed loop" : "Idle Fuel Balance/Contribution Control 1 in open loop" : "",
				ObdUtils.isBitSet(dataBytes[0], 4) ?
						ObdUtils.isBitSet(dataBytes[1], 4) ? "Fuel Pressure 2 in closed loop control" : "Fuel Pressure 2 in open loop control" : "",
				ObdUtils.isBitSet(dataBytes[0], 5) ?
						ObdUtils.isBitSet(dataBytes[1], 5) ? "Fuel Injection Quantity 2 in closed loop control" : "Fuel Injection Quantity 2 in open loop control" : "",
				ObdUtils.isBitSet(dataBytes[0], 6) ?
						ObdUtils.isBitSet(dataBytes[1], 6) ? "Fuel Injection Timing 2 in closed loop control" : "Fuel Injection Timing 2 in open loop control" : "",
				ObdUtils.isBitSet(dataBytes[0], 7) ?
						ObdUtils.isBitSet(dataBytes[1], 7) ? "Idle Fuel Balance/Contribution Control 2 in closed loop" : "Idle Fuel Balance/Contribution Control 2 in open loop" : "",
		};

		// With byte 0 = 0x05 and byte 1 = 0x01, only slots 0 and 2 are filled, and the result is
		// "Fuel Pressure 1 in closed loop control" then "Fuel Injection Timing 1 in open loop
		// control".
		String result = "";
		// Empty slots before the first text just leave result empty, and later empty slots add
		// nothing. The texts therefore join with single newlines and no leading separator.
		for (String statusText : statusTexts) {
			if (result.isEmpty()) {
				result = statusText;
			} else {
				result += !statusText.isEmpty() ? "\n" + statusText : "";
			}
		}
		// Reached when none of bits 0-7 of byte 0 is set, so printing still returns readable text.
		if (result.isEmpty()) {
			result = "Not supported";
		}

		return result;
	}
}
