/*
 * Returns a duration from a 4-byte counter in data bytes 6 to 9, combined in that order and read
 * as unsigned before formatDuration renders it.
 */
package app.pid;

import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;

public class EngineTimePid extends BaseFormatter implements PidFormatter {
    public EngineTimePid(BDPid pid) {
        super(pid);
    }

    @Override
    public String printValue() {
        return UnitConverter.formatDuration(UnitConverter.unsignedInt(
				UnitConverter.combine4Bytes(dataBytes[6], dataBytes[7], dataBytes[8], dataBytes[9])), false);
    }
}
