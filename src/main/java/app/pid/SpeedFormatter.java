package app.pid;

import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;
import obd.ObdUtils;

/**
 * Engine run time with an emission-increasing AECD active (PIDs 0x81, 0x82, 0x89, 0x8A, five
 * AECDs each): byte A bit n flags AECD n supported, then per AECD two 4-byte second counters,
 * timer 1 and timer 2.
 */
public class SpeedFormatter extends BaseFormatter implements PidFormatter {
    public SpeedFormatter(BDPid pid) {
        super(pid);
    }

    /**
     * Number of the first AECD this pid reports: 1, 6, 11 or 16.
     */
    private int firstAecd() {
        if (pid.getPid() == 0x82) return 6;
        if (pid.getPid() == 0x89) return 11;
        if (pid.getPid() == 0x8A) return 16;
        return 1;
    }

    @Override
    public String printValue() {
        String s = "";
        for (int n = 0; n < 5; n++) {
            int i = 1 + n * 8;
            String timers;
            // An unset support bit shows "Not supported" without reading that AECD's bytes.
            if (ObdUtils.isBitSet(dataBytes[0], n)) {
                timers = String.format("Timer 1: %s, Timer 2: %s",
                        UnitConverter.formatDuration(UnitConverter.unsignedInt(
                                UnitConverter.combine4Bytes(dataBytes[i], dataBytes[i + 1], dataBytes[i + 2], dataBytes[i + 3])), false),
                        UnitConverter.formatDuration(UnitConverter.unsignedInt(
                                UnitConverter.combine4Bytes(dataBytes[i + 4], dataBytes[i + 5], dataBytes[i + 6], dataBytes[i + 7])), false));
            } else {
                timers = "Not supported";
            }
            s += String.format("%sEI-AECD #%d: %s", s.isEmpty() ? "" : "\n", firstAecd() + n, timers);
        }
        return s;
    }
}
