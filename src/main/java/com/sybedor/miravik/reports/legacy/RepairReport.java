package com.sybedor.miravik.reports.legacy;

import com.sybedor.miravik.reports.model.Report;

import java.util.ArrayList;
import java.util.Date;

public class RepairReport extends Report {
	Date timestamp;
  
	 /**
	  * The id is "LEGACY-" plus the given millis, e.g. 1500 gives "LEGACY-1500". Strings start
	  * empty and lists start as empty ArrayLists so getters do not return null before the setters
	  * run.
	  */
	 public RepairReport(long timestamp) {
		super("LEGACY-"+String.valueOf(timestamp), timestamp);
		 
		 dtc = "";
		 vin ="";
		 /** Odometer reading **/
		 odometer = 0;
		 /** Time stamp of the report **/
		 date = new Date();
		 jsonDataString = "";
		 system = "";
		 codeDefinitions = new ArrayList<String>();
		 possibleCauses = new ArrayList<String>();
		 topReportedFixes = new ArrayList<String>();
		 frequentlyReportedFixes = new ArrayList<String>();
		 otherReportedFixes = new ArrayList<String>();
		 rawXML = "";
		 
	 }

	 /** The diagnostic trouble code associated with this repair report **/
		String dtc;
		/** The VIN associated with this repair report if applicable **/
		String vin;
		/** Odometer reading **/
		double odometer;
		/** Time stamp of the report **/
		Date date;
		public String jsonDataString;
		/** The vehicle subsystem for the DTC **/
		public String system;
		/** Possible explanations for the code **/
		
		
		
		ArrayList<String> codeDefinitions;
		/** Possible faulty engine components that would cause this code **/
		ArrayList<String> possibleCauses;
		/** The top reported repairs for the code **/
		ArrayList<String> topReportedFixes;
		/** Frequently reported repairs for the code **/
		ArrayList<String> frequentlyReportedFixes;
		/** Reported repairs for the code that do not fall into one of the previous two categories. **/
		ArrayList<String> otherReportedFixes;
		
		
	

		/** The raw XML of the complete repair report **/
		String rawXML;
		public ArrayList<String> getCodeDefinitions() {
			return codeDefinitions;
		}


		public String getDTC() {
			return dtc;
		}


		public Date getDate() {
			return date;
		}


		public ArrayList<String> getFrequentlyReportedFixes() {
			return frequentlyReportedFixes;
		}


		public double getOdometer() {
			return odometer;
		}

		public ArrayList<String> getOtherReportedFixes() {
			return otherReportedFixes;
		}


		public ArrayList<String> getPossibleCauses() {
			return possibleCauses;
		}
		public String getSystem() {
			return system;
		}
		/**
		 * Reads the Date timestamp field, which is separate from both date and the long passed to
		 * the constructor.
		 */
		public Date getTimestamp() {
			return timestamp;
		}


		public ArrayList<String> getTopReportedFixes() {
			return topReportedFixes;
		}


		public String getVin() {
			return vin;
		}


		public void setCodeDefinitions(ArrayList<String> codeDefinitions) {
			this.codeDefinitions = codeDefinitions;
		}


		public void setDTC(String dtc) {
			this.dtc = dtc;
		}


		public void setDate(Date date) {
			this.date = date;
		}


		public void setFrequentlyReportedFixes(
				ArrayList<String> frequentlyReportedFixes) {
			this.frequentlyReportedFixes = frequentlyReportedFixes;
		}


		public void setOdometer(double odometer) {
			this.odometer = odometer;
		}


		public void setOtherReportedFixes(ArrayList<String> otherReportedFixes) {
			this.otherReportedFixes = otherReportedFixes;
		}


		public void setPossibleCauses(ArrayList<String> possibleCauses) {
			this.possibleCauses = possibleCauses;
		}




		public void setSystem(String system) {
			this.system = system;
		}


		public void setTimestamp(Date timestamp) {
			this.timestamp = timestamp;
		}


		public void setTopReportedFixes(ArrayList<String> topReportedFixes) {
			this.topReportedFixes = topReportedFixes;
		}


		/**
		 * Both setVIN and setVin write the same vin field.
		 */
		public void setVIN(String vin) {
			this.vin = vin;
		}  
		
		public void setVin(String vin) {
			this.vin = vin;
		}  
		
}
