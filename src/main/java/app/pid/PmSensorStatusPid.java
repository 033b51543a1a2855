/*
 * Shows active and regeneration status for one PM sensor, bank 1 or bank 2, chosen by the PID's
 * support bit. Support is taken from that same bit of data byte 0.
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;
import obd.ObdUtils;

public class PmSensorStatusPid extends NumericPidDecoder implements PidFormatter {
    public PmSensorStatusPid(BDPid pid) {
        super(pid);
    }

    @Override
    public boolean updateSupport() {
        if (ObdUtils.isBitSet(dataBytes[0], pid.getSupportBit())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void formatData() {
        // The parent's numeric formatting runs only for PIDs whose unit string is "%", compared
        // ignoring case; other units skip it.
        if (pid.getUnitsString().equalsIgnoreCase("%"))
            super.formatData();
    }

    @Override
    public String printValue() {
        // Support bit 0 reads bits 0-1 of byte 1 and support bit 2 reads bits 0-1 of byte 4; any
        // other support bit prints "N/A".
        if (pid.getSupportBit() == 0) {
            return String.format(
                    "PM Sensor active status Bank 1 Sensor 1: %s\nPM Sensor regen status Bank 1 Sensor 1:%s",
                    ObdUtils.isBitSet(dataBytes[1], 0) ? "Actively Measuring" : "Not Actively Measuring",
                    ObdUtils.isBitSet(dataBytes[1], 1) ? "Regenerating" : "Not regenerating");
        } else if (pid.getSupportBit() == 2) {
            return String.format(
                    "PM Sensor active status Bank 2 Sensor 1: %s\nPM Sensor regen status Bank 2 Sensor 1:%s",
                    ObdUtils.isBitSet(dataBytes[4], 0) ? "Actively Measuring" : "Not Actively Measuring",
                    ObdUtils.isBitSet(dataBytes[4], 1) ? "Regenerating" : "Not regenerating");
        } else {
            return "N/A";
        }
    }
}
