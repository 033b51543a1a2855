/*
 * Gives scan classes shared access to the state that VehicleScanner keeps in static fields, plus
 * shortcuts to the AppLog logger. Every getter reads that shared state at call time. Values
 * therefore reflect the most recently constructed VehicleScanner, and they are null before any has
 * been built.
 */
package com.sybedor.core.vehicle;

import android.content.Context;

import callbacks.ModuleStrings;
import callbacks.ResponseChecker;
import callbacks.ResponseFormatter;
import callbacks.Logger2;
import callbacks.VehicleInfo;
import callbacks.VehicleModule;
import logging.AppLog;

public abstract class VehicleScanBase {


    public static Logger2 getLogger() {
        return AppLog.getLogger();
    }

    protected Context getContext() {
        return VehicleScanner.getContext();
    }

    protected VehicleInfo getVehicleInfo() {
        return VehicleScanner.getVehicleInfo();
    }

    /**
     * Unlike the other getters, this goes through the shared instance. A VehicleScanner must
     * therefore exist already, or the call fails on a null instance.
     */
    protected ModuleStrings getDefinitions() {
        return VehicleScanner.shared().getDefinitions();
    }

    protected ResponseChecker getSettings() {
        return VehicleScanner.getSettings();
    }

    /**
     * Returns the scanner's connection, or null when none has been set.
     */
    protected VehicleModule getConnection() {
        if (VehicleScanner.getConnection() != null) {
            return VehicleScanner.getConnection();
        }
        return null;
    }

    protected ResponseFormatter getLookup() {
        return VehicleScanner.getLookup();
    }


    //Logging
    protected void logException(Throwable ex) {
        getLogger().logException(ex);
    }

    protected void logInfo(String info) {
        getLogger().info(info);
    }

    protected void logDebug(String debug) {
        getLogger().debug(debug);
    }

    protected void logExceptionMessage(String message, Throwable ex) {
        getLogger().error(message, ex);
    }

    protected void logWarning(String message) {
        getLogger().warn(message);
    }

    protected void logTrace(String message) {
        getLogger().trace(message);
    }
}
