package com.sybedor.miravik.activities.scan;

import com.sybedor.miravik.recon.model.Recon;
import com.sybedor.miravik.vehicle.VehicleSettings;

import connection.ConnectionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the recon for the vehicle on the sensor and hands it to a callback.
 */
public class ReconService {

    public interface ReconCallback {
        /**
         * @param success false when no sensor is connected or no vehicle is known
         */
        void onRecon(boolean success, Recon recon);
    }

    /**
     * Supported-PID bitmaps of services 01 and 09 and the vehicle-information items.
     */
    static final List<String> INIT_COMMANDS = Arrays.asList("0100", "0120", "0140", "0160", "0180", "01A0", "0900", "0902", "0904", "090A");
    /**
     * Service 01 status and the monitor PIDs read around an engine-code scan.
     */
    static final List<String> CEL_COMMANDS = Arrays.asList("0101", "0141", "0600", "0620", "0640");
    /**
     * Freeze-frame bitmaps read around a scan of the common modules.
     */
    static final List<String> CDL_COMMANDS = Arrays.asList("0101", "0200", "0220", "0240");
    /**
     * Functional broadcasts that every emissions module answers, read around an enhanced scan.
     */
    static final List<String> ENH_COMMANDS = Arrays.asList("0100", "0900", "0600");

    /**
     * The recon carries the sensor's address as its serial number; ReconRunner adds the pass type
     * and the vehicle's VIN to its name, so each pass runs once per sensor and vehicle. The
     * callback runs on the calling thread.
     */
    public static void load(ReconCallback callback) {
        if (!ConnectionManager.getInstance().isConnectionAlive()) {
            callback.onRecon(false, null);
            return;
        }
        String sensor = VehicleSettings.getInstance().getSensorMacAddress();
        Map<String, List<String>> commands = new HashMap<>();
        commands.put("init", INIT_COMMANDS);
        commands.put("cel", CEL_COMMANDS);
        commands.put("cdl", CDL_COMMANDS);
        commands.put("enh", ENH_COMMANDS);
        callback.onRecon(true, new Recon("recon", sensor, commands));
    }
}
