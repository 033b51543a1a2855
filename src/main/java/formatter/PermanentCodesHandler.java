/*
 * Decodes a permanent-trouble-code response into text on the PID and a list of unique codes of
 * five or more characters, then notifies observers. update must run before getHistory returns
 * anything other than null. Each call replaces the previous list entirely.
 */
package formatter;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.ArrayList;

public class PermanentCodesHandler extends BaseFormatter implements PidFormatter {

    private ArrayList troubleCodes = null;

    public PermanentCodesHandler(BDPid pid) {
        super(pid);
        valid = true;
    }

    @Override
    public void update(short[] dataBytes, int numBytesRead) {
        LvmLogger.debugTrace("Permanent Trouble Codes updateData");
        if (dataBytes != null) {
            byte[] lowBytes = new byte[dataBytes.length];
            for (int i = 0; i < dataBytes.length; i++) {
                // The cast keeps only the low byte of each short, so any higher bits in the
                // response are discarded before the string is built.
                lowBytes[i] = (byte) dataBytes[i];
            }
            pid.setValueStr(new String(lowBytes));
            LvmLogger.debugTrace("PERMANENT TROUBLE CODES " + pid.getValueStr());
            troubleCodes = new ArrayList();
            String[] codes = pid.getValueStr().split("\r"); //Split by Return, Return is the delimiter
            for (String code : codes) {
                LvmLogger.debugTrace("Trouble code: " + code);
                boolean isPresent = false;
                // The duplicate check scans the whole list for each code, so the cost grows with
                // the square of the number of codes in one response.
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
            if (troubleCodes != null) {
                troubleCodes.clear();
            }
            troubleCodes = null;
        }
        // Observers are notified whether or not data arrived, including after the list was
        // cleared.
        pid.notifyObservers();
    }

    @Override
    public ArrayList getHistory() {
        return troubleCodes;
    }

    @Override
    public String getFormattedValue() {
        LvmLogger.debugTrace("BDPid0A00Formatter::printFormattedData in " + pid.getDescription());
        return String.format("Permanent Trouble Codes:\n%s", pid.getValueStr());
    }

}
