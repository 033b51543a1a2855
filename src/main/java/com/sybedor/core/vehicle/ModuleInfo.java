package com.sybedor.core.vehicle;

import com.sybedor.core.utilities.communication.ResponseState;

import java.util.HashMap;

/**
 * Interface used to represent a module in OBD2 terms
 */
public interface ModuleInfo {

    public String getAcronym();

    public String getDescription();

    public boolean isEnabled();

    public ResponseState getResponseState();

    /**
     * Raw map type, so callers receive entries untyped and must cast them.
     */
    public HashMap getExtras();

    public boolean isCommon();

}
