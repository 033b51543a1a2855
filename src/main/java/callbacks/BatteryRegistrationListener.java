/*
 * Notified when a battery registration starts, with a Stoppable handle for it, and again when it
 * succeeds or fails.
 */
package callbacks;

import com.sybedor.core.battery.BatteryRegistrationReport;

public interface BatteryRegistrationListener {

    void onRegistrationStarted(Stoppable stoppable);

    void onRegistrationSuccess(BatteryRegistrationReport report);

    void onRegistrationFailure(BatteryRegistrationReport report);
}
