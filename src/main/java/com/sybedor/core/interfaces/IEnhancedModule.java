package com.sybedor.core.interfaces;

import android.os.Parcelable;

import com.sybedor.core.utilities.communication.ResponseState;
import com.sybedor.core.vehicle.BusType;

import java.util.HashMap;
import java.util.List;

/**
 * A scanned module as the app shows it: its identity and addressing, plus three lists kept
 * index-aligned, so the code, status and description at one index belong together.
 */
public interface IEnhancedModule extends Parcelable {

    /**
     * How a module's codes are requested. TownCountry modules report two-character codes.
     */
    enum RequestType {
        TownCountry
    }

    String getDescription();

    String getAcronym();

    String getCategory();

    String getLight();

    BusType getBusType();

    String getRequestId();

    String getResponseId();

    RequestType getRequestType();

    ResponseState getResponseState();

    boolean isCommonModule();

    List getCodeList();

    List getStatusList();

    List getDescriptionList();

    void setDescriptionList(List list);

    /**
     * Values that are not part of the interface, keyed by name.
     */
    HashMap getExtras();
}
