package com.sybedor.miravik;

import static org.junit.Assert.assertEquals;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.interfaces.IScannerInstance;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import listeners.ChoiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;

import sensor.VehicleProfile;
import testing.AppKt;

/**
 * The scan engine's core job as the app joins it: the real BDApplication starts, a paired sensor
 * connects through ConnectionManager, the connect broadcast runs the vehicle set-up (VIN read), and
 * an engine-code scan through BDApplication.getScannerInstance() reads the ECM's stored codes.
 */
@RunWith(AndroidJUnit4.class)
public class ScanEngineTest {

    @Test
    public void engineScanReadsTheStoredCodesOfTheConnectedVehicle() throws Exception {
        VehicleProfile car = new VehicleProfile("1FTFW1ET9DFC10312", 6);
        car.obdModule("ECM", "7E0", "7E8").stored("P0420").stored("P0133").pending("P0171");
        AppKt.connectSensor(car, "00:11:22:33:44:55");
        // the stored VIN, which the scanner's VehicleInfo reads as getModel()
        assertEquals("1FTFW1ET9DFC10312", VehicleSettings.getInstance().getModel());

        AtomicReference<ArrayList> result = new AtomicReference<>();
        IScannerInstance scanner = BDApplication.getScannerInstance();
        scanner.setCallback(new ChoiceListener() { // as TroubleCodesActivity attaches itself
            public void onStatusMessage(String message) {}
            public void onScanProgress(float progress) {}
            public void onModuleUpdated(IEnhancedModule module) {}
            public void onKeyFlickRequested() {}
            public void onScanCompleted(ArrayList modules, ArrayList moduleStatuses) {
                result.set(modules);
            }
            public void onClearCompleted(ArrayList btnErrorList, ArrayList btcErrorList, ArrayList newModulesList) {}
        });
        new Thread(() -> scanner.scan(IScannerInstance.ScanType.CEL)).start();
        AppKt.idleUntil("the scan", 30, () -> result.get() != null);

        IEnhancedModule engine = (IEnhancedModule) result.get().get(0);
        assertEquals(Arrays.asList("P0420", "P0133", "P0171"), engine.getCodeList());
        assertEquals(Arrays.asList("Confirmed", "Confirmed", "Pending"), engine.getStatusList());
    }
}
