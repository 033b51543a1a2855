package app.logging;

import com.sybedor.miravik.utils.ChartDataPoint;
import com.sybedor.miravik.vehicle.BDPid;

/**
 * Is called by LiveDataLogger
 */
public interface LoggingListener {

    /**
     * @param returnedPid: reference of PID which got an update.
     */
    void onPidUpdated(BDPid returnedPid);

    /**
     * @param returnedPid      returnedPid: reference of PID which got an update.
     * @param returnedDataPoint: ChartDataPoint for update.
     */
    void onPidPointAdded(BDPid returnedPid, ChartDataPoint returnedDataPoint);
}
