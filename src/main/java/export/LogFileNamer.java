/*
 * Builds a CSV log file name from the current vehicle settings and the UTC time. As a side effect,
 * it passes the vehicle's latest OdometerReader reading to saveLdReading, stamped with that same
 * time.
 */
package export;

import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class LogFileNamer {
    public static String generateFileName() {
        String vehicleName;
        VehicleSettings settings = VehicleSettings.getInstance();
        // Without a known model, the vehicle is named by its year and name instead
        if (settings.getModel().equalsIgnoreCase("Unknown") && settings.getYear() > 0 &&
                !settings.getName().equalsIgnoreCase("Unknown")) {
            vehicleName = "QQ" + VehicleSettings.getInstance().getYear() + " " + VehicleSettings.getInstance().getName();
            // A slash would act as a path separator in the file name, so it becomes a plus sign.
            if (vehicleName.contains("/")) {
                vehicleName = vehicleName.replace("/", "+");
            }
        } else {
            vehicleName = VehicleSettings.getInstance().getModel();
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        OdometerReader.saveLdReading(VehicleManager.getOrCreateInstance().getVehicleName(), calendar.getTime(),
                OdometerReader.getLatestReading(VehicleManager.getOrCreateInstance().getVehicleName()));
        // The millisecond time keeps names apart between calls, e.g. Model_<millis>.csv.
        return String.format("%s_%s.csv", vehicleName, calendar.getTimeInMillis());
    }
}
