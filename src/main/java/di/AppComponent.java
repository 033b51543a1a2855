package di;

import com.sybedor.core.interfaces.IScannerInstance;
import com.sybedor.core.vehicle.DtcDescriptions;
import com.sybedor.core.vehicle.VehicleScanner;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import callbacks.ModuleStrings;

/**
 * Hands out the scan engine and its trouble-code description tables, joined to the app's vehicle
 * link (VehicleManager), vehicle settings and logger.
 */
public class AppComponent {
    private static AppComponent instance;

    public static synchronized AppComponent getInstance() {
        if (instance == null) {
            instance = new AppComponent();
        }
        return instance;
    }

    public static AppComponent get() {
        return getInstance();
    }

    public AppComponent getComponent() {
        return this;
    }

    public AppComponent getComponents() {
        return this;
    }

    public AppComponent getCodeDefinitionProvider() {
        return this;
    }

    /**
     * A new scanner on every call; the engine core keeps no ResponseChecker of the app's (none
     * exists), so none is given.
     */
    public IScannerInstance getScanner() {
        VehicleManager vehicle = VehicleManager.getOrCreateInstance();
        return new VehicleScanner(vehicle, VehicleSettings.getInstance(), BDApplication.getAppContext(),
                new LvmLogger(), null, vehicle.isEnhancedCapable());
    }

    public ModuleStrings getModuleStrings() {
        BDApplication.getScannerInstance(); // the tables load through the context of the last scanner built
        return DtcDescriptions.getInstance();
    }

    /**
     * The description of a trouble code in the tables of the given make.
     */
    public String getDefinition(String code, String make) {
        BDApplication.getScannerInstance(); // as in getModuleStrings: the tables need a scanner's context
        return DtcDescriptions.getInstance().buildSignature(code, make);
    }
}
