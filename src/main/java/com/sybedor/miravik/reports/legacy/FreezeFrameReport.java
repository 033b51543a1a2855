/*
 * Freeze-frame report record: a SavableReport tagged FF and stamped with its creation time,
 * holding a list of BDPid values and XML text.
 */
package com.sybedor.miravik.reports.legacy;

import com.google.gson.annotations.SerializedName;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.Date;
import java.util.List;

public class FreezeFrameReport extends SavableReport {

	@SerializedName("a")
	String theXMLData = "";
	
	public String getXmlData() {
		
		// Prefers the inherited xmlDataString when it is non-null and non-empty; otherwise it
		// falls back to the field declared in this class.
		if(this.xmlDataString!=null&&!this.xmlDataString.isEmpty()){
			return this.xmlDataString;
		}else{
			return theXMLData;
		}
	}
	
	public List<BDPid> pids;
	
	public FreezeFrameReport() {
		super(new Date(),SavableReport.OtherReportType.FF);
	}
	
	public String getDisplayedTitle() {
		return VinDecoder.describe(VIN)+" - Freeze Frame";
	}

}
