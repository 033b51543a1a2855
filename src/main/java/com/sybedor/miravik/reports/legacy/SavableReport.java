/*
 * Abstract base for legacy reports that can be saved as files. The constructor derives a LEGACY-
 * id and an epoch time from the given date and fixes the report type. getFilePrefix and
 * getFilename then use that type and date to build the file name, while subclasses supply the
 * title and XML text.
 */
package com.sybedor.miravik.reports.legacy;

import com.sybedor.miravik.reports.model.Report;
import com.sybedor.miravik.utils.Utils;

import java.util.Date;

public abstract  class SavableReport extends Report {
	
	public enum OtherReportType {
		SMOG,FF, MODE6, MIL, UNKNOWN
	}

	OtherReportType reportType;
	public String VIN = "";
	public String pdf;
	/** The JSON representation of the complete report. **/
	public String jsonDataString = "";
	public abstract String getXmlData();
	protected String theXMLData = "";
	protected String xmlDataString = "";
	
	private String firebaseId="";
	public double Odometer = 0;
	public Date timeStamp;
	public static String fileExtension = ".report";

	public Date getDate() {
		return timeStamp;
	}

	public abstract String getDisplayedTitle();
	
	public String getFilePrefix() {

		// Smog reports get a marker appended, so SMOG becomes SMOG_NEW_, while MIL stays MIL.
		if(this.reportType== OtherReportType.SMOG){
			return this.reportType.name()+SmogReport.NEW_SMOG_REPORT_IDENTIFIER;
		}

		return this.reportType.name();
	}

	public String getFilename() {
		// An underscore follows the prefix, so a MIL report is named MIL_ plus the formatted date
		// plus .report.
		return getFilePrefix() + "_"
				+ Utils.formatDateStringForFileName(this.getDate()) + fileExtension;
	}
	
	public String getFirebaseId(){
		return firebaseId;
	}
	public OtherReportType getType() {
		return reportType;
	}

	public String getVIN() {
		return VIN;
	}

	public boolean isFirebase(){

		// Stays false until setFirebaseId is given a non-empty id, since the field starts out
		// empty.
		return !firebaseId.isEmpty();
	}

	public void setDate(Date date) {
		this.timeStamp = date;
	}
	
	
	public void setFirebaseId(String firebaseId) {
		this.firebaseId = firebaseId;
	}

	public void setOdometer(Double odometer){
		// The Double is unboxed here, so a null argument throws NullPointerException.
		this.Odometer = odometer;
	}
	
	public void setVIN(String VIN) {
		this.VIN = VIN;
	}

	public SavableReport(Date dateTime,OtherReportType reportType) {
		// A date of epoch millis 1000 gives the id LEGACY-1000 and the time 1000.
		super("LEGACY-"+String.valueOf(dateTime.toInstant().toEpochMilli()), dateTime.toInstant().toEpochMilli());
		this.timeStamp = dateTime;
		this.reportType = reportType;
		
	}


}
