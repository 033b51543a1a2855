/*
 * Lists reagent and NOx warnings from one nibble of the data, with the byte and nibble picked by
 * the PID id's suffix. Only the current status, with no HIST suffix, also reports the inducement
 * system from bit 7 of byte 0.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;
import obd.ObdUtils;

public class ReagentStatusPid extends NumericPidDecoder implements PidFormatter {
    public ReagentStatusPid(BDPid pid) {
        super(pid);
    }

    @Override
    public String printValue() {
        String s = "";
        int rawStat, offset;
        int ind;
        // HIST1 and HIST2 share byte 1, and HIST3 and HIST4 share byte 2; the next step splits
        // each byte into nibbles.
        if (pid.getId().endsWith("HIST1")) ind = 1;//hist 1
        else if (pid.getId().endsWith("HIST2")) ind = 1;//hist 2
        else if (pid.getId().endsWith("HIST3")) ind = 2;//hist 3
        else if (pid.getId().endsWith("HIST4")) ind = 2;//hist 4
        else ind = 0;//no hist

        // HIST2 and HIST4 use the high nibble, so HIST4 with byte 2 = 0x10 tests bit 4 and gives
        // "Reagent level too low".
        if (pid.getId().endsWith("HIST2") || pid.getId().endsWith("HIST4"))
            offset = 4;
        else
            offset = 0;

        // Each warning is appended after a space and ends in a newline.
        if (ObdUtils.isBitSet(dataBytes[ind], offset + 0))
            s = String.format("%s %s", s, "Reagent level too low\n");

        if (ObdUtils.isBitSet(dataBytes[ind], offset + 1))
            s = String.format("%s %s", s, "Incorrect reagent\n");

        if (ObdUtils.isBitSet(dataBytes[ind], offset + 2))
            s = String.format("%s %s", s, "Deviation of Reagent Consumption\n");

        if (ObdUtils.isBitSet(dataBytes[ind], offset + 3))
            s = String.format("%s %s", s, "NOx emissions too high\n");

        if (ind == 0) {
            if (ObdUtils.isBitSet(dataBytes[ind], 7))
                s = String.format("%s %s", s, "Inducement system active\n");
            else
                s = String.format("%s %s", s, "Inducement system not active\n");
        }

        // Only history ids can end up here, since the current status always adds an inducement
        // line.
        if (s.isEmpty()) {
            s = "Not Available";
        }

        return s;
    }
}
