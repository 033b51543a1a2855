/*
 * A parcelable record that holds a description, three string lists (codes, statuses, descriptions)
 * and a map of extra values. The Parcel constructor reads these back in the same order that
 * writeToParcel writes them. Five getters return these fields, and the other interface getters
 * return fixed values: an empty string, null, BusType.UNKNOWN or false. The setters replace the
 * fields by reference.
 */
package com.sybedor.miravik.items;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.utilities.communication.ResponseState;
import com.sybedor.core.vehicle.BusType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ParcelCreator")
public class SimpleEnhancedModule implements IEnhancedModule{
	String description = "";
	List codeList = new ArrayList();
	List statusList = new ArrayList();
	List descriptionList = new ArrayList();
	HashMap extras = new HashMap();

	public SimpleEnhancedModule(){
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor; reordering or
		// adding a field on only one side shifts every later read.
		dest.writeString(description);
		// The lists go out as string lists, so they come back from a parcel as ArrayLists of
		// String.
		dest.writeStringList(codeList);
		dest.writeStringList(statusList);
		dest.writeStringList(descriptionList);
		dest.writeMap(extras);
	}
	
	public static final Parcelable.Creator<SimpleEnhancedModule> CREATOR
    	= new Parcelable.Creator<SimpleEnhancedModule>() {
		public SimpleEnhancedModule createFromParcel(Parcel in) {
			return new SimpleEnhancedModule(in);
		}
	
		public SimpleEnhancedModule[] newArray(int size) {
			return new SimpleEnhancedModule[size];
		}
	};
	
	/**
	 * Reads the fields in the order writeToParcel wrote them: description, the code, status and
	 * description lists, then the extras map.
	 */
	public SimpleEnhancedModule(Parcel in){
		description = in.readString();
		codeList = in.createStringArrayList();
		statusList = in.createStringArrayList();
		descriptionList = in.createStringArrayList();
		
		// If reading the map throws NullPointerException, extras falls back to an empty map, so
		// getExtras returns an empty map and not null.
		try{
		extras = in.readHashMap(HashMap.class.getClassLoader());
		}catch(NullPointerException npe){
			extras = new HashMap();
		}
	}

	@Override
	public String getResponseId() {
		return "";
	}

	@Override
	public String getRequestId() {
		return null;
	}

	@Override
	public ResponseState getResponseState() {
		return null;
	}

	@Override
	public BusType getBusType() {
		return BusType.UNKNOWN;
	}

	@Override
	public boolean isCommonModule() {
		return false;
	}

	@Override
	public String getAcronym() {
		return null;
	}

	@Override
	public String getCategory() {
		return null;
	}

	@Override
	public String getLight() {
		return null;
	}

	@Override
	public RequestType getRequestType() {
		return null;
	}

	@Override
	public List getDescriptionList() {
		return descriptionList;
	}

	@Override
	public List getCodeList() {
		return codeList;
	}

	@Override
	public List getStatusList() {
		return statusList;
	}

	/**
	 * Get a generic basket for values that are not part of the interface
	 * 
	 * @return HashMap of the names and values of non-interface values
	 */
	@Override
	public HashMap getExtras(){
		return extras;
	}

	@Override
	public String getDescription(){
		return description;
	}

	/**
	 * Each setter stores the caller's list itself, so later changes the caller makes to that list
	 * show up here and in the next writeToParcel.
	 */
	@Override
	public void setDescriptionList(List l) {
		descriptionList = l;
	}

	public void setCodeList(List l) {
		codeList = l;
	}

	public void setDescription(String d) {
		description = d;
	}

	public void setStatusList(List l) {
		statusList = l;
	}
}
