/*
 * Receives the details of a battery (technology, serial number, maker, capacity and name), the
 * listener for its registration outcome, and a reset call.
 */
package callbacks;

import com.sybedor.core.battery.BatteryManufacturer;
import com.sybedor.core.battery.BatteryTechnology;

public interface BatteryCallback {
    void reset();

    void setTechnology(BatteryTechnology technology);

    void setSerialNumber(String number);

    void setManufacturer(BatteryManufacturer manufacturer);

    void setCapacity(int aHRating);

    void setRegistrationListener(BatteryRegistrationListener listener);

    void setName(String name);
}
