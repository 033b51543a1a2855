package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;

public class DefaultPid extends BaseFormatter implements PidFormatter {

    public DefaultPid(BDPid pid) {
        super(pid);
    }

    /**
     * This empty override means no value is derived from the response bytes for this PID.
     */
    @Override
    public void formatData() {
        //Does nothing; the data is not decoded here
    }

}
