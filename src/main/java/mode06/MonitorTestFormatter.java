package mode06;

import app.pid.BitmaskPidDecoder;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;

/**
 * Mode 06 support bitmap (BDPID0600, 0620 ... 06E0): like the mode 01 masks, the highest bit of
 * byte A flags the monitor ID one above this pid and the lowest bit of byte D the one 0x20 above.
 */
public class MonitorTestFormatter extends BitmaskPidDecoder implements PidFormatter {

    public MonitorTestFormatter(BDPid pid) {
        super(pid);
    }

    /**
     * @param mid a mode 06 monitor ID; IDs outside this bitmap's 32 are never enabled
     */
    @Override
    public boolean isEnabled(int mid) {
        return isSet(mid);
    }
}
