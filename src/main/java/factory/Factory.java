package factory;

import app.battery.adaptation.AdaptationResetProcedure;
import callbacks.BatteryCallback;

/**
 * Hands out the objects the screens work through.
 */
public final class Factory {

    private static Factory instance;

    private Factory() {
    }

    public static synchronized Factory getInstance() {
        if (instance == null) {
            instance = new Factory();
        }
        return instance;
    }

    /**
     * A fresh battery registration for the connected vehicle: the UDS adaptation-channel
     * procedure (channel 2A31 on the battery ECU at 710/77A).
     */
    public BatteryCallback getBatteryRegistration() {
        return new AdaptationResetProcedure();
    }
}
