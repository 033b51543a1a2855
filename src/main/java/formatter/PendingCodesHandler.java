/*
 * Parses a pending-trouble-code response into the PID's value string and a list of distinct codes,
 * then notifies observers on every call. Each update builds a new list, and getFormattedValue
 * shows the unfiltered string under a fixed heading.
 */
package formatter;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.ArrayList;

public class PendingCodesHandler extends BaseFormatter implements PidFormatter {

    private ArrayList troubleCodes = null;

    public PendingCodesHandler(BDPid pid) {
        super(pid);
        valid = true;
    }

    @Override
    public void update(short[] dataBytes, int numBytesRead) {
        LvmLogger.debugTrace("Confirmed Trouble Codes updateData");
        if (dataBytes != null) {
            byte[] lowBytes = new byte[dataBytes.length];
            for (int i = 0; i < dataBytes.length; i++) {
                lowBytes[i] = (byte) dataBytes[i];
            }
            pid.setValueStr(new String(lowBytes));
            LvmLogger.debugTrace("CONFIRMED TROUBLE CODES" + pid.getValueStr());
            troubleCodes = new ArrayList();
            // For example, "P0420\rP0420\rOK\r" yields the list [P0420]: the duplicate is skipped
            // and "OK" is too short. split drops trailing empty pieces.
            String[] codes = pid.getValueStr().split("\r"); //Split by Return, Return is the delimiter
            for (String code : codes) {
                LvmLogger.debugTrace("Trouble code: " + code);
                boolean isPresent = false;
                for (Object entry : troubleCodes) {
                    String listCode = (String) entry;
                    if (listCode.equals(code)) {
                        isPresent = true;
                    }
                }
                //append the trouble code if it is not already cataloged
                if (!isPresent && code.length() >= 5) //also don't bother adding codes that are too short
                {
                    troubleCodes.add(code);
                }
            }
        } else {
            // A null response sets the list to null, so callers of getHistory must handle null as
            // well as an empty list.
            if (troubleCodes != null) {
                troubleCodes.clear();
            }
            troubleCodes = null;
        }
        pid.notifyObservers();
    }

    @Override
    public ArrayList getHistory() {
        return troubleCodes;
    }

    @Override
    public String getFormattedValue() {
        LvmLogger.debugTrace("BDPid0700Formatter::printFormattedData in " + pid.getDescription());
        return String.format("Pending Trouble Codes:\n%s", pid.getValueStr());
    }

}
