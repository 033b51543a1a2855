/*
 * Switches the flash torch of the first camera the system lists on or off, and remembers the last
 * state it set.
 */
package com.sybedor.miravik.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import com.sybedor.miravik.BDApplication;

public abstract class Flashlight {

    /**
     * Reflects only what this class last set, not the torch's actual state.
     */
    private static boolean torchOn;

    public static void turnTorchOff() {
        try {
            CameraManager camManager = (CameraManager) BDApplication.getAppContext().getSystemService(Context.CAMERA_SERVICE);
            // With no cameras listed, nothing changes, including torchOn.
            if(camManager.getCameraIdList().length > 0) {
                camManager.setTorchMode(camManager.getCameraIdList()[0], false);
                torchOn = false;
            }
        } catch (CameraAccessException e) {
            // A camera access failure is logged, and torchOn keeps its previous value.
            LvmLogger.logError(e.getMessage());
            e.printStackTrace();
        }
    }

    public static void turnTorchOn() {
        try {
            CameraManager camManager = (CameraManager) BDApplication.getAppContext().getSystemService(Context.CAMERA_SERVICE);
            if(camManager.getCameraIdList().length > 0) {
                camManager.setTorchMode(camManager.getCameraIdList()[0], true);
                torchOn = true;
            }
        } catch (CameraAccessException e) {
            LvmLogger.logError(e.getMessage());
            e.printStackTrace();
        }
    }

    public static boolean isTorchOn() {
        return torchOn;
    }

}
