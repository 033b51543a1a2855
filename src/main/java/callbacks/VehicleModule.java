/*
 * Connection to one vehicle module: connect, disconnect and reset; send commands and check
 * support; set voltage, retry policy and debug mode; and read bus type, maker, status, busy state
 * and error and retry counts.
 */
package callbacks;

import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.Manufacturer;

public interface VehicleModule {
    double getVoltage();

    boolean isCommandSupported(String command);

    boolean isBusy();

    int getStatus();

    String sendCommand(String command);

    void disconnect();

    void setVoltage(double voltage);

    BusType getBusType();

    void connect();

    void setDebugMode(boolean enabled);

    boolean isConnected();

    int getErrorCount();

    int getRetryCount();

    Manufacturer getManufacturer();

    void reset();

    void setRetryPolicy(int maxRetries, int timeout);
}
