package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;

/**
 * PID 0x94 (NOx warning and inducement system): each listed part of the reply is decoded from
 * the PID's own byte positions and unit, as NumericPidDecoder does for every measured value.
 */
public class TemperatureFormatter extends NumericPidDecoder implements PidFormatter {
    public TemperatureFormatter(BDPid pid) {
        super(pid);
    }
}
