/*
 * Decodes wide-range oxygen sensor readings on top of NumericPidDecoder. applyFlags rewrites the
 * PID description from its PID number, its id suffix and two flags, then hands off to the parent.
 * formatData scales the two data bytes by factors read from static fields of VehicleManager, and
 * falls back to the parent's decoding when the matching factor is zero or negative. Because those
 * factors are shared static state, they must be set before formatData runs for the scaling to
 * apply.
 */
package app.pid;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;
import formatter.PidFormatter;

import java.util.Locale;

public class WideRangeO2sPid extends NumericPidDecoder implements PidFormatter {

    public WideRangeO2sPid(BDPid pid) {
        super(pid);
    }

    /**
     * The two flags are checked independently, so when both are true the pidFlag2 description is
     * written last and wins. When neither is true, the PID is outside 0x36 to 0x3B, or the id has
     * neither suffix, the description is left as it was.
     */
    @Override
    public void applyFlags(boolean pidFlag1, boolean pidFlag2) {
        if (pid.getPid() == 0x36) {
            // Only ids ending in _RATIO or _CURRENT get a new description; other ids of the same
            // PID, such as those ending in _V, keep theirs.
            if (pid.getId().endsWith("_RATIO")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 1 - Sensor 3 - Equivalence Ratio");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 1 - Equivalence Ratio");
                }
            } else if (pid.getId().endsWith("_CURRENT")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 1 - Sensor 3 - Current");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 1 - Current");
                }
            }
        } else if (pid.getPid() == 0x37) {
            if (pid.getId().endsWith("_RATIO")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 1 - Sensor 4 - Equivalence Ratio");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 2 - Equivalence Ratio");
                }
            } else if (pid.getId().endsWith("_CURRENT")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 1 - Sensor 4 - Current");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 2 - Current");
                }
            }
        } else if (pid.getPid() == 0x38) {
            if (pid.getId().endsWith("_RATIO")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 1 - Equivalence Ratio");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 3 - Sensor 1 - Equivalence Ratio");
                }
            } else if (pid.getId().endsWith("_CURRENT")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 1 - Current");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 3 - Sensor 1 - Current");
                }
            }
        } else if (pid.getPid() == 0x39) {
            if (pid.getId().endsWith("_RATIO")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 2 - Equivalence Ratio");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 3 - Sensor 2 - Equivalence Ratio");
                }
            } else if (pid.getId().endsWith("_CURRENT")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 2 - Current");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 3 - Sensor 2 - Current");
                }
            }
        } else if (pid.getPid() == 0x3A) {
            if (pid.getId().endsWith("_RATIO")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 3 - Equivalence Ratio");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 4 - Sensor 1 - Equivalence Ratio");
                }
            } else if (pid.getId().endsWith("_CURRENT")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 3 - Current");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 4 - Sensor 1 - Current");
                }
            }
        } else if (pid.getPid() == 0x3B) {
            if (pid.getId().endsWith("_RATIO")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 4 - Equivalence Ratio");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 4 - Sensor 2 - Equivalence Ratio");
                }
            } else if (pid.getId().endsWith("_CURRENT")) {
                if (pidFlag1) {
                    pid.setDescription("Wide Range O2S: Bank 2 - Sensor 4 - Current");
                }
                if (pidFlag2) {
                    pid.setDescription("Wide Range O2S: Bank 4 - Sensor 2 - Current");
                }
            }
        }

        // The parent runs after the description is set, whichever branch was taken.
        super.applyFlags(pidFlag1, pidFlag2);
    }

    @Override
    public void formatData() {
        // Suffixes are tested in this order and only the first match is used; ids matching none go
        // straight to the parent.
        if (pid.getId().endsWith("RATIO")) {
            if (VehicleManager.ratioScaleFactor > 0) {
                // Scales the combined two-byte value by ratioScaleFactor/65535, so a raw 65535
                // gives exactly ratioScaleFactor. For example, a raw 32768 with a factor of 2
                // gives about 1.000015, and value then holds 1 after the int cast truncates toward
                // zero.
                doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]) * ((double) VehicleManager.ratioScaleFactor / 65535d);
                value = (int) doubleValue;
            } else {
                super.formatData();
            }
        } else if (pid.getId().endsWith("_V")) {
            LvmLogger.debugTrace(String.format(Locale.US, "Voltage scaling: %02X", VehicleManager.o2VScaleFactor));
            // A factor of zero or less selects the parent's decoding instead.
            if (VehicleManager.o2VScaleFactor > 0) {
                double scaleFactor = (double) VehicleManager.o2VScaleFactor / 65535d;
                LvmLogger.debugTrace("VSCALE1: " + scaleFactor);
                // This uses the same mapping as the ratio branch, so a raw 65535 yields
                // o2VScaleFactor. The surrounding traces record the factor, the scaled double and
                // the truncated int, in that order.
                doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]) * scaleFactor;
                LvmLogger.debugTrace("VSCALE2: " + doubleValue);
                value = (int) doubleValue;
                LvmLogger.debugTrace("VSCALE3: " + value);
            } else {
                super.formatData();
            }
        } else if (pid.getId().endsWith("_CURRENT")) {
            LvmLogger.debugTrace("CURRENT SCALING" + VehicleManager.o2AScaleFactor);
            if (VehicleManager.o2AScaleFactor > 0) {
                double scaleFactor = (double) VehicleManager.o2AScaleFactor / 32768d;
                // The raw value is treated as offset by 32768, so 32768 maps to 0, 0 maps to
                // -o2AScaleFactor, and 65535 to just under +o2AScaleFactor. For a factor of 8, a
                // raw 36864 gives 4096*8/32768 = 1.0. The int cast truncates toward zero, so -0.5
                // becomes 0.
                doubleValue = (UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]) - 32768) * scaleFactor;
                value = (int) doubleValue;
            } else {
                super.formatData();
            }
        } else {
            super.formatData();
        }
    }

}
