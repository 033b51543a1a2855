package com.sybedor.core.interfaces;

import callbacks.ModuleCallback;
import callbacks.ModuleStrings;

/**
 * Entry point the app drives a scan through. Results and progress go to the listener.
 */
public interface IScannerInstance {

    /**
     * What a scan or clear covers: the engine (CEL) codes only, the common modules, everything, or
     * the enhanced modules without the engine codes.
     */
    enum ScanType {
        CEL,
        COMMON,
        FULL,
        ENHANCED_ONLY
    }

    void scan(ScanType type);

    /**
     * Resumes a scan that is waiting for the user.
     */
    void continueScan();

    /**
     * The user has done the requested key flick, so the waiting scan goes on.
     */
    default void acknowledgeKeyFlick() {
        continueScan();
    }

    void clearCodes(ScanType type);

    void clearModule(IEnhancedModule module);

    void setListener(ModuleCallback callback);

    /**
     * The trouble codes screen's callback for the running scan or clear; null detaches it.
     */
    void setCallback(listeners.ChoiceListener callback);

    ModuleStrings getDefinitions();
}
