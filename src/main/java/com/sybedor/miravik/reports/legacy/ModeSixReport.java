/*
 * Mode 6 report record tagged MODE6. It holds a list of Mode6TestResult items, a CAN flag and XML
 * text, and can be built directly from XML and a VIN.
 */
package com.sybedor.miravik.reports.legacy;

import com.google.gson.annotations.SerializedName;
import com.sybedor.miravik.activities.scan.Mode6TestResult;
import com.sybedor.miravik.utils.VinDecoder;

import java.util.ArrayList;
import java.util.Date;

public class ModeSixReport extends com.sybedor.miravik.reports.legacy.SavableReport {

	@SerializedName("a")
	String theXMLData = "";

	/** Full list of available Mode 6 test result items **/
	ArrayList<Mode6TestResult> items;
	/** A flag to determine if the CAN protocol was used **/


	boolean useCan= false;

	public String getXmlData() {

		// When xmlDataString is empty, the XML passed to the two-argument constructor is what
		// comes back.
		if(this.xmlDataString!=null&&!this.xmlDataString.isEmpty()){
			return this.xmlDataString;
		}else{
			return theXMLData;
		}
	}
	public ModeSixReport() {
		super(new Date(), OtherReportType.MODE6);
		 items = new ArrayList<Mode6TestResult>();
		 useCan=false;
	}

	public ModeSixReport(String xmlData,String theVIN) {
		// Chaining to the no-argument constructor sets the timestamp, report type and empty item
		// list first, then the VIN and XML are stored.
		this();
		this.VIN = theVIN;
		this.theXMLData = xmlData;
	}

	public String getDisplayedTitle() {
		return VinDecoder.describe(VIN) + " - Mode 6";
	}

	/**
	 * Returns the held list itself, so changes a caller makes to it show up in the report.
	 */
	public ArrayList<Mode6TestResult> getItems() {
		return items;
	}

	public boolean getUseCan() {
		return useCan;
	}

	public void setItems(ArrayList<Mode6TestResult> items) {
		this.items = items;
	}

	public void setUseCan(boolean useCan) {
		this.useCan = useCan;
	}
}
