package formatter;

import com.sybedor.miravik.vehicle.BDPid;

/**
 * Unlike the trouble code handlers, this does not set valid; observers are notified on every
 * update, null or not.
 */
public class ObserverOnlyHandler extends BaseFormatter implements PidFormatter {

    public ObserverOnlyHandler(BDPid pid) {
        super(pid);
    }

    @Override
    public void update(short[] dataBytes, int numBytesRead) {
        // the received data is ignored; observers are only notified
        pid.notifyObservers();
    }
}
