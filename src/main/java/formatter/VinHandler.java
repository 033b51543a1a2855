/*
 * Stores a VIN response as text on the PID and notifies observers after every update. A non-null
 * response whose first entry is nonzero is narrowed byte by byte, decoded with the platform
 * charset, and value is set to 1. A null response or a leading zero stores "Unknown" and leaves
 * value unchanged.
 */
package formatter;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;

public class VinHandler extends BaseFormatter implements PidFormatter {

    public VinHandler(BDPid pid) {
        super(pid);
        valid = true;
    }

    @Override
    public void update(short[] dataBytes, int numBytesRead) {
        if (dataBytes != null) {
            if (dataBytes[0] != 0) {
                byte[] tmp = new byte[dataBytes.length];
                for (int i = 0; i < dataBytes.length; i++) {
                    tmp[i] = (byte) dataBytes[i];
                }
                pid.setValueStr(new String(tmp));
                LvmLogger.debugTrace(String.format("VIN: %s", pid.getValueStr()));
                value = 1;
            } else {
                pid.setValueStr("Unknown");
                LvmLogger.debugTrace("VIN Failed to populate");
            }
        } else {
            pid.setValueStr("Unknown");
            LvmLogger.debugTrace("VIN Failed to populate");
        }
        pid.notifyObservers();
    }

}
