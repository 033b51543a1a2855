/*
 * Reports up to four on/off states: PTO, automatic transmission, manual transmission and the glow
 * plug lamp. Bits 0-3 of data byte 0 mark which states are present, and the same bits of byte 1
 * give each state.
 */
package app.pid;

import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;
import obd.ObdUtils;

public class PtoStatusPid extends BaseFormatter implements PidFormatter {
    public PtoStatusPid(BDPid pid) {
        super(pid);
    }

    @Override
    public void formatData() {
        // The numeric value combines both bytes, the support byte and the state byte together.
        value = UnitConverter.combine2Bytes(dataBytes[0], dataBytes[1]);
    }
    
    @Override
    public String printValue() {
    	String pto;
    	
    	pto = "";
		// Each present item goes on its own line, in bit order. Byte 0 = 0x09 and byte 1 = 0x08
		// give "Power Take Off - OFF" followed by the glow plug lamp "On" text.
		if (ObdUtils.isBitSet(dataBytes[0], 0)) {
			if (ObdUtils.isBitSet(dataBytes[1], 0)) {
				pto = "Power Take Off - ON";
			} else {
				pto = "Power Take Off - OFF";
			}
		}

		if (ObdUtils.isBitSet(dataBytes[0], 1)) {
			String s;
			
			if (ObdUtils.isBitSet(dataBytes[1], 1)) {
				s = "Auto Trans in Forward/Reverse Gear";
			} else {
				s = "Auto Trans in Park/Neutral";
			}
			
			if (pto.isEmpty()) {
				pto = s;
			} else {
				pto = pto + "\n" + s;
			}
		}

		if (ObdUtils.isBitSet(dataBytes[0], 2)) {
			String s;
			
			if (ObdUtils.isBitSet(dataBytes[1], 2)) {
				s = "Manual Trans in Gear";
			} else {
				s = "Manual Trans in Neutral and/or clutch depressed";
			}
			
			if (pto.isEmpty()) {
				pto = s;
			} else {
				pto = pto + "\n" + s;
			}
		}

		if (ObdUtils.isBitSet(dataBytes[0], 3)) {
			String s;
			
			if (ObdUtils.isBitSet(dataBytes[1], 3)) {
				s = "Glow Plug Lamp (\"Wait to Start\") On";
			} else {
				s = "Glow Plug Lamp Off";
			}

			if (pto.isEmpty()) {
				pto = s;
			} else {
				pto = pto + "\n" + s;
			}
		}
		
		// Covers a byte 0 with none of bits 0-3 set.
		if(pto.isEmpty()) {
			pto = "Not supported";
		}

		return pto;
    }
}
