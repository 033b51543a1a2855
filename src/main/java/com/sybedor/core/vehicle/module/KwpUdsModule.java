/*
 * Reads and clears trouble codes on CAN modules using UDS or KWP2000, chosen by whether the
 * module's PROTOCOL extra contains UDS. isEnabled and isCommon both call setHeaders first. It
 * points the adapter at the module's request and response ids and, when variant candidates are
 * attached, reads an identifier to pick the matching variant and copy its details onto the module.
 * Reading then goes through readUdsCodes or readKwpCodes, and found codes get descriptions and are
 * stored on the module. decodedId carries an unmatched or unreadable variant id from setHeaders to
 * the readers, which report it through the scanner logger.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.TroubleCodeGroups;
import com.sybedor.core.vehicle.VehicleScanner;
import obd.NegativeResponseChecker;
import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class KwpUdsModule extends DiagnosticCodeParser{
	/**
	 * Null until setHeaders fails to match a variant; it then holds the read id, or NOTAVAILABLE
	 * when no id could be read, and nothing here resets it afterwards.
	 */
	private String decodedId = null;

	public KwpUdsModule(EnhancedModule module) {
		super(module);
	}

	/**
	 * Adds one description per code, preferring a group name from the module's DTC_KEY groups over
	 * the generic description; statuses gains one entry per pass while shorter than codes, so
	 * after the loop it is at least as long as codes.
	 */
	private void addDescriptions() {

	    TroubleCodeGroups dtcGroups = (TroubleCodeGroups)module.getExtraObject("DTC_KEY");

	    for(int i = 0; i < codes.size(); ++i) {
	      String dtc = (String)codes.get(i);

	      if(codes.size() > statuses.size()) {
	        statuses.add("");
	      }

	      // Hyphens are removed before lookup, so "B1-234" is looked up as "B1234".
	      dtc = dtc.replace("-", "");

	      String groupText = null;
	      if(dtcGroups != null) {
	        groupText = dtcGroups.getGroupName(dtc);
	      }
	      if (groupText != null) {
	        descriptions.add(groupText);
	      } else {
	        descriptions.add(ObdUtils.getDtcDescription(dtc));            
	      }
	    }
	  }

	  private boolean readKwpCodes() {
	    String kwp1092Response = queryWithRetry("1092");
	    logWarning(ObdUtils.formatString("KWP 1092 Response: %s", kwp1092Response));
	    String readResponse = queryWithRetry("1802FF00");
	    logWarning(ObdUtils.formatString("KWP Read Response: %s", readResponse));
	    boolean success = false;
	    // Decoding needs a read reply other than NO DATA and a 1092 reply that is not negative;
	    // otherwise success stays false.
	    if(!readResponse.contains("NO DATA") && !NegativeResponseChecker.isNakAny(kwp1092Response)) {
	    	  logWarning("Decoding KWP response");
	      success = decodeMercedesCodes(readResponse);
	    }
	    // Any set decodedId, NOTAVAILABLE included, is reported whenever the read reply has data,
	    // whether or not decoding succeeded.
	    if(decodedId != null && !readResponse.contains("NO DATA")){
			// Report the unmatched variant with protocol details
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(ObdUtils.formatString("request_id %s ", module.getRequestId() == null ? "" : module.getRequestId()));
			errorMessage.append(ObdUtils.formatString("response_id %s ", module.getResponseId() == null ? "" : module.getResponseId()));
			errorMessage.append("protocol KWP2000 ");
			errorMessage.append(ObdUtils.formatString("decodedId %s ", decodedId));
			errorMessage.append(ObdUtils.formatString("vin %s", getVehicleInfo().getVin()));
			  
			VehicleScanner.getLogger().logException(new Throwable(errorMessage.toString()));
		}
	    return success;
	  }

	@Override
	public boolean isEnabled() {
	    // The PROTOCOL extra must be present, and the UDS test here ignores case.
	    String protocol = module.getExtras().get("PROTOCOL");
	    if(protocol.toUpperCase(Locale.US).contains("UDS")){
	      // The UDS read sits between the H1 and H0 commands, and neither reply is checked.
	      isCommandSupported(ElmCommands.getH1Command());
	      logWarning(ObdUtils.formatString("UDS protocol for module %s with req %s and resp %s", module.getDescription(), module.getRequestId(), module.getResponseId()));
	      setHeaders(protocol);
	      readUdsCodes();
	      isCommandSupported(ElmCommands.getH0Command());
	    }else{
	      // handle KWP on CAN
	      logWarning(ObdUtils.formatString("KWP on CAN protocol for module %s with req %s and resp %s", module.getDescription(), module.getRequestId(), module.getResponseId()));
	      setHeaders(protocol);
	      readKwpCodes();
	    }

	    // Descriptions and all three lists go to the module only when codes were found.
	    if(codes.size() > 0) {
	      addDescriptions();
	      module.setCodeList(codes);
	      module.setStatusList(statuses);
	      module.setDescriptionList(descriptions);
	    }
	    return codes.size() > 0;
	}

	@Override
	public boolean isCommon() {
	    // Always returns true, because neither branch checks the clear reply.
	    logWarning(ObdUtils.formatString("Clear codes for module %s with req %s and resp %s", module.getDescription(), module.getRequestId(), module.getResponseId()));
	    String protocol = module.getExtras().get("PROTOCOL");
	    // send headers
	    setHeaders(protocol);
	    if(protocol.toUpperCase(Locale.US).contains("UDS")){
	      // UDS clear
	      logWarning(ObdUtils.formatString("UDS CLEAR %s with req %s and resp %s", module.getDescription(), module.getRequestId(), module.getResponseId()));
	      // A 3E00 tester-present message is sent before and after the UDS clear request 14
	      // FFFFFF, which addresses all DTC groups.
	      getConnection().sendCommand("3E00");
	      queryWithRetry("14FFFFFF");
	      getConnection().sendCommand("3E00");
	    }else{
	      // KWP on CAN clear
	      logWarning(ObdUtils.formatString("Standard CAN clear for module %s with req %s and resp %s", module.getDescription(), module.getRequestId(), module.getResponseId()));
	      // The KWP clear sends 1092 first, then 14 FF00.
	      queryWithRetry("1092");
	      queryWithRetry("14FF00");
	      // No result available here, so just assume it's good
	    }
	    return true;
	}

	  boolean readUdsCodes()
	  {
	    logWarning(ObdUtils.formatString("Scanning UDS module: %s", module.getDescription()));
	    // Service 19 subfunction 02 asks for DTCs matching status mask 0D; true is returned only
	    // when decodeUdsFrames reports at least one code.
	    String udsDTCResponse = queryWithRetry("19 02 0D");

	    if(!udsDTCResponse.contains("NO DATA") && !NegativeResponseChecker.isNakAny(udsDTCResponse)) {
	      logWarning("No codes in normal method, got data back");
	      logInfo(ObdUtils.formatString("Response String: %s", udsDTCResponse));
	      if(decodeUdsFrames(udsDTCResponse) > 0) {
	        logWarning("Found UDS codes");
	        return true;
	      }
	    }
	    // Same decodedId report as the KWP path, tagged UDS.
	    if(decodedId != null && !udsDTCResponse.contains("NO DATA")){
	    	
	    	StringBuilder errorMessage = new StringBuilder();
		    errorMessage.append(ObdUtils.formatString("request_id %s ", module.getRequestId() == null ? "" : module.getRequestId()));
		    errorMessage.append(ObdUtils.formatString("response_id %s ", module.getResponseId() == null ? "" : module.getResponseId()));
		    errorMessage.append("protocol UDS ");
		    errorMessage.append(ObdUtils.formatString("decodedId %s ", decodedId));
		    errorMessage.append(ObdUtils.formatString("vin %s", getVehicleInfo().getVin()));
		      
	    	
			VehicleScanner.getLogger().logException(new Throwable(errorMessage.toString()));
		}
	    logWarning("UDS Read 0 codes");
	    return false;
	  }

	void setHeaders(String protocol) {
	    
		String moduleId = module.getRequestId();
	    String responseId = module.getResponseId();
	    String requestHeader = null, responseHeader = null;
	    // We need to set the request id and response id if possible (fail otherwise)
	    if(moduleId.length() > 0) {
	      // ids prefixed with $ are hex, others are decimal
	      if(moduleId.startsWith("$")){
	        requestHeader = moduleId.replace("$","");
	        responseHeader = responseId.replace("$","");
	      }else{
	        // Ids without a $ prefix are decimal and become lowercase hex, so 2016 becomes 7e0 and
	        // 2024 becomes 7e8; the response id is converted the same way and must use the request
	        // id's format.
	        requestHeader = Integer.toHexString(Integer.parseInt(moduleId, 10));
	        responseHeader = Integer.toHexString(Integer.parseInt(responseId, 10));
	      }
	      logInfo(ObdUtils.formatString("Setting headers for module %s with req %s and resp %s", module.getDescription(), module.getRequestId(), module.getResponseId()));
	      requestHeader = ObdUtils.formatString("%s%s", ElmCommands.getShCommand(), requestHeader);
	      responseHeader = ObdUtils.formatString("%s%s", ElmCommands.getCfCommand(), responseHeader);
	      // Header replies are not checked, so reading goes on even if the adapter rejects them.
	      isCommandSupported(requestHeader);
	      isCommandSupported(responseHeader);
	      
	      // check for a variant id
	      String udsReq = "22F100";
	      String udsResp = null;
	      // Variant matching runs only when MBVARIANTS candidates are attached; otherwise the
	      // method ends after the headers are set.
	      ArrayList<EnhancedModule> mbVariants = (ArrayList<EnhancedModule>) module.getExtraObject("MBVARIANTS");
	      if(mbVariants != null){
	        // try to decode the variant
	        if(protocol.contains("UDS")) {
	          // decode variant with service 22
	          udsResp = extractDataPayload(udsReq, sendCommand(udsReq));
	        }else{
	          // KWP on CAN mode
	          udsReq = "1A87";
	          // KWP reads identifier 1A87 first and falls back to 1A86 only when no payload was
	          // extracted.
	          udsResp = extractDataPayload(udsReq, sendCommand(udsReq));
	          if(udsResp == null){
	            udsReq = "1A86";
	            udsResp = extractDataPayload(udsReq, sendCommand(udsReq));
	          }
	        }
	        // A null or empty payload ends matching with decodedId set to NOTAVAILABLE.
	        if(udsResp == null || udsResp.length() <= 0){
	          // not supported, just set default
	          decodedId = "NOTAVAILABLE";
	          return;
	        }
	        String variantId = udsResp;
	        logWarning(ObdUtils.formatString("Variant ID: %s", variantId));
	        Iterator<EnhancedModule> mbIter = mbVariants.iterator();
	        while(mbIter.hasNext()){
	          EnhancedModule variant = mbIter.next();
	          String supportedIds = variant.getExtras().get("MBDIAGKEYS");
	          // The first candidate whose MBDIAGKEYS text contains the id as a substring wins; its
	          // description, acronym, extras and DTC_KEY object replace the module's, and
	          // decodedId is left as it was.
	          if(supportedIds.contains(variantId)){
	            // this is the correct variant
	            module.setDescription(variant.getDescription());
	            module.setAcronym(variant.getAcronym());
	            // put variant info in correct place
	            module.setExtras(variant.getExtras());
	            module.putExtraObject("DTC_KEY", variant.getExtraObject("DTC_KEY"));
	            return;
	          }
	        }
	        // we didn't find the correct variant
	        decodedId = variantId;
	      }
	    }
	    else {
	      // No values, so fail
	      logDebug("Module has no request address!!");
	      return;
	    }
	  }
}
