/*
 * MIL status report record, tagged MIL and stamped at creation, with text fields for lamp state,
 * runtime, and distances.
 */
package com.sybedor.miravik.reports.legacy;

import com.google.gson.annotations.SerializedName;
import com.sybedor.miravik.utils.VinDecoder;

import java.util.Date;

public class MILReport extends com.sybedor.miravik.reports.legacy.SavableReport {

	@SerializedName("a")
	String theXMLData = "";

	public String getXmlData() {

		// Uses the inherited xmlDataString when it is set and non-empty; otherwise it returns this
		// class's own theXMLData.
		if(this.xmlDataString!=null&&!this.xmlDataString.isEmpty()){
			return this.xmlDataString;
		}else{
			return theXMLData;
		}
	}
	/**
	 * All status strings stay null until they are assigned.
	 */
	public String milstatus;
	public String milicon;
	public String runtime ;
	public String timelighton;
	public String distancelighton;
	public String timesinceclear;
	public String distancesinceclear;
	public MILReport() {
		super(new Date(),OtherReportType.MIL);
		
	}
	
	public String getDisplayedTitle() {
		return VinDecoder.describe(VIN)+" - MIL Status";
	}
}
