/*
 * Turns a raw confirmed-trouble-code response into a string and a deduplicated list of codes.
 * update rebuilds both on each call and then notifies the PID's observers. getHistory returns the
 * list, while getFormattedValue prints the raw string, not the list. The list is replaced rather
 * than merged, so only the latest response's codes remain.
 */
package formatter;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.ArrayList;

public class ConfirmedCodesHandler extends BaseFormatter implements PidFormatter {

    private ArrayList troubleCodes = null;

    public ConfirmedCodesHandler(BDPid pid) {
        super(pid);
        valid = true;
    }

    @Override
    public void update(short[] dataBytes, int numBytesRead) {
        // Each short is narrowed to its low 8 bits and decoded with the platform default charset.
        // Codes keep first-seen order, and pieces under five characters, such as empty ones
        // between consecutive \r characters, are dropped.
        if (dataBytes != null) {
            byte[] lowBytes = new byte[dataBytes.length];
            for (int i = 0; i < dataBytes.length; i++) {
                lowBytes[i] = (byte) dataBytes[i];
            }
            pid.setValueStr(new String(lowBytes));
            troubleCodes = new ArrayList();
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
            // A null response clears and drops the list, so getHistory then returns null while the
            // stored value string keeps its last text.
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
        LvmLogger.debugTrace("BDPid0300Formatter::printFormattedData in " + pid.getDescription());
        return String.format("Confirmed Trouble Codes:\n%s", pid.getValueStr());
    }

}
