package com.sybedor.core.vehicle;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.utilities.communication.ResponseState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A module of the vehicle: how it is addressed (request and response ids on a bus), how it is
 * shown (acronym, description, light, category) and the codes read from it. The code, status and
 * description lists are kept index-aligned by the scanners that fill them.
 *
 * Extras hold string attributes from the module tables and travel with the module in a Parcel.
 * Extra objects hold decoding tables and the like for the scan itself and are never parcelled.
 */
public class EnhancedModule implements IEnhancedModule {

    private String acronym;
    private String light;
    private String category;
    private String description = "";
    private String requestId;
    private String responseId;
    private BusType busType = BusType.UNKNOWN;
    private boolean common;
    private RequestType requestType;
    private ResponseState responseState = ResponseState.Unknown;
    private List<String> codeList = new ArrayList<String>();
    private List<String> statusList = new ArrayList<String>();
    private List<String> descriptionList = new ArrayList<String>();
    private HashMap<String, String> extras = new HashMap<String, String>();
    private HashMap<String, Object> extraObjects = new HashMap<String, Object>();

    public EnhancedModule() {
    }

    /**
     * The extras map is kept, not copied, so entries the caller adds afterwards belong to this
     * module.
     */
    public EnhancedModule(String acronym, String light, String category, String description,
                          String requestId, String responseId, BusType busType, boolean common,
                          HashMap extras, ResponseState responseState) {
        this.acronym = acronym;
        this.light = light;
        this.category = category;
        this.description = description;
        this.requestId = requestId;
        this.responseId = responseId;
        this.busType = busType;
        this.common = common;
        this.extras = extras;
        this.responseState = responseState;
    }

    /**
     * Copies the lists and both extras maps, so later changes to the source module do not show in
     * the copy. The values inside them are shared.
     */
    public EnhancedModule(EnhancedModule other) {
        this.acronym = other.acronym;
        this.light = other.light;
        this.category = other.category;
        this.description = other.description;
        this.requestId = other.requestId;
        this.responseId = other.responseId;
        this.busType = other.busType;
        this.common = other.common;
        this.requestType = other.requestType;
        this.responseState = other.responseState;
        this.codeList = other.codeList == null ? null : new ArrayList<String>(other.codeList);
        this.statusList = other.statusList == null ? null : new ArrayList<String>(other.statusList);
        this.descriptionList = other.descriptionList == null ? null : new ArrayList<String>(other.descriptionList);
        this.extras = other.extras == null ? null : new HashMap<String, String>(other.extras);
        this.extraObjects = new HashMap<String, Object>(other.extraObjects);
    }

    /**
     * An empty engine emission code module, "Emissions" with acronym OBD2.
     */
    public static EnhancedModule createEmissionsModule() {
        EnhancedModule module = new EnhancedModule();
        module.setDescription("Emissions");
        module.setAcronym("OBD2");
        return module;
    }

    @Override
    public String getAcronym() {
        return acronym;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }

    @Override
    public String getLight() {
        return light;
    }

    public void setLight(String light) {
        this.light = light;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    @Override
    public BusType getBusType() {
        return busType;
    }

    public void setBusType(BusType busType) {
        this.busType = busType;
    }

    @Override
    public boolean isCommonModule() {
        return common;
    }

    public void setCommon(boolean common) {
        this.common = common;
    }

    @Override
    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    @Override
    public ResponseState getResponseState() {
        return responseState;
    }

    public void setResponseState(ResponseState responseState) {
        this.responseState = responseState;
    }

    @Override
    public List<String> getCodeList() {
        return codeList;
    }

    public void setCodeList(List codeList) {
        this.codeList = codeList;
    }

    @Override
    public List<String> getStatusList() {
        return statusList;
    }

    public void setStatusList(List statusList) {
        this.statusList = statusList;
    }

    @Override
    public List<String> getDescriptionList() {
        return descriptionList;
    }

    @Override
    public void setDescriptionList(List descriptionList) {
        this.descriptionList = descriptionList;
    }

    /**
     * May be null after setExtras(null) or a null map given to the constructor.
     */
    @Override
    public HashMap<String, String> getExtras() {
        return extras;
    }

    /**
     * Replaces the extras map; the map itself is kept, not copied.
     */
    public void setExtras(HashMap extras) {
        this.extras = extras;
    }

    public Object getExtraObject(String key) {
        return extraObjects.get(key);
    }

    public void putExtraObject(String key, Object value) {
        extraObjects.put(key, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the read order in EnhancedModule(Parcel). Extra objects are left
     * out. Extras values must be types Parcel.writeMap can write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeList(codeList);
        dest.writeList(statusList);
        dest.writeList(descriptionList);
        dest.writeMap(extras);
        dest.writeString(acronym);
        dest.writeString(light);
        dest.writeString(category);
        dest.writeString(requestId);
        dest.writeString(responseId);
        dest.writeString(busType == null ? null : busType.name());
        dest.writeInt(common ? 1 : 0);
        dest.writeString(requestType == null ? null : requestType.name());
        dest.writeString(responseState == null ? null : responseState.name());
    }

    public static final Parcelable.Creator<EnhancedModule> CREATOR
            = new Parcelable.Creator<EnhancedModule>() {
        public EnhancedModule createFromParcel(Parcel in) {
            return new EnhancedModule(in);
        }

        public EnhancedModule[] newArray(int size) {
            return new EnhancedModule[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    private EnhancedModule(Parcel in) {
        ClassLoader loader = EnhancedModule.class.getClassLoader();
        description = in.readString();
        codeList = in.readArrayList(loader);
        statusList = in.readArrayList(loader);
        descriptionList = in.readArrayList(loader);
        extras = in.readHashMap(loader);
        acronym = in.readString();
        light = in.readString();
        category = in.readString();
        requestId = in.readString();
        responseId = in.readString();
        String bus = in.readString();
        busType = bus == null ? null : BusType.valueOf(bus);
        common = in.readInt() != 0;
        String request = in.readString();
        requestType = request == null ? null : RequestType.valueOf(request);
        String state = in.readString();
        responseState = state == null ? null : ResponseState.valueOf(state);
    }
}
