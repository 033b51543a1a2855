package formatter;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.ArrayList;

/**
 * Holds the test records of one mode 06 reply (BDPID06XX) for ModeSixActivity, which cuts them
 * into Mode6TestResult entries: on CAN 9 bytes each (MID, TID, unit/scaling ID, test value,
 * minimum limit, maximum limit as big-endian words), before CAN 5 bytes each (component ID with
 * the limit type in bit 7, test value, test limit), the TID being the requested pid.
 */
public class Mode06Formatter extends BaseFormatter implements PidFormatter {

    private ArrayList<Short> data = new ArrayList<>();

    public Mode06Formatter(BDPid pid) {
        super(pid);
    }

    /**
     * Every reply replaces the records of the one before, so each pid's observer reads only its
     * own tests. The bytes are kept whole and in order; the reader splits them into records.
     */
    @Override
    public void update(short[] dataBytes, int numBytesRead) {
        data = new ArrayList<>();
        if (dataBytes != null) {
            for (short b : dataBytes) {
                data.add(b);
            }
        }
        LvmLogger.debugTrace(String.format("Mode6: 06%02X gave %d bytes", pid.getPid(), data.size()));
        pid.notifyObservers();
    }

    @Override
    public void clearData() {
        data.clear();
    }

    public ArrayList<Short> getData() {
        return data;
    }
}
