/*
 * Reads and clears trouble codes from a module over a K-line style link by sending hex requests
 * through query helpers and decoding the byte replies into the shared codes and statuses lists.
 * isEnabled sets the address header, waits on its first call, checks the interface command, wakes
 * the link with 02 10 81, then runs readPinStatus, readStoredCodes and, for modules whose acronym
 * contains SRS, readSrsCodes. Each reader appends to the same lists, so whether any of them found
 * a code decides the result of isEnabled. isCommon repeats the header and interface steps and
 * sends the 03 14 FF 00 request.
 */
package com.sybedor.core.vehicle.module;

import com.google.common.collect.ImmutableMap;
import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.SensorCapabilities;
import obd.NegativeResponseChecker;
import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KlineFaultModule extends DiagnosticCodeParser {
	/**
	 * Static, so it is shared by every instance: only the first isEnabled call in the process pays
	 * the 5 second wait, after which it stays false.
	 */
	public static boolean klineWaitPending = true;
	/**
	 * Pin lists per connector type, read by getPinsForCapabilities for every type but SIXTEEN_PIN;
	 * NINE_PIN maps to an empty array, and a type missing from the map yields null.
	 */
	private static Map capabilityPins = ImmutableMap.of(SensorCapabilities.NINE_PIN, new int[0], SensorCapabilities.TWELVE_PIN, new int[] {7}, SensorCapabilities.SIXTEEN_PIN, new int[] {8, 12, 13, 7});
	/**
	 * Static value copied into the module extras as uppercase hex when codes are found, so 0 is
	 * written as "0" and 12 as "C".
	 */
	public static int respondedHighPin = 0;
	
	public KlineFaultModule(EnhancedModule module){
		super(module);
	}
	
	/**
	 * Decodes a reply where codes follow a 53 byte with no count or status: for each line, the
	 * bytes after the first "53" are kept minus the last one, then read as pairs, and 00 00 pairs
	 * are skipped. For example "53 01 23 00 00 5A" keeps 01 23 00 00 and yields one code from
	 * 0x01, 0x23. A leftover odd byte is dropped by the halved loop bound, and a parse error is
	 * logged and ends decoding.
	 */
	private void parseCodeResponse(String response) {
	    if(!response.contains("NO DATA") && !NegativeResponseChecker.isNakAny(response))
	    {
	      try
	      {
	        String[] lines = response.split("\r");
	        List codeBytes = new ArrayList();
	        for (int i = 0; i < lines.length; i++)
	        {
	          String currentLine = lines[i];
	          if (!currentLine.contains("53"))
	          {
	            logInfo("Invalid line - no pos ack : " + currentLine);
	          }
	          else
	          {
	            String[] theBytes = currentLine.split("53", 2);
	            List currentBytes = splitResponse(theBytes[1]);
	            // Drops the final byte of the line before pairing; an empty tail after 53 makes
	            // subList throw, which the catch logs.
	            currentBytes = currentBytes.subList(0, currentBytes.size() - 1);
	            codeBytes.addAll(currentBytes);
	          }
	        }
	        for (int i = 0; i < codeBytes.size() / 2; i++)
	        {
	          int codeByte1 = Integer.parseInt((String)codeBytes.get(i * 2), 16);
	          int codeByte2 = Integer.parseInt((String)codeBytes.get(i * 2 + 1), 16);
	          if ((codeByte1 != 0) || (codeByte2 != 0))
	          {
	            String formatted = ObdUtils.formatDtcCode(codeByte1, codeByte2);
	            codes.add(formatted);
	            // An empty status is added per code so both lists stay aligned index by index.
	            statuses.add("");
	          }
	        }
	        syncLists();
	      }
	      catch (Exception e)
	      {
	        logInfo("Error decoding response message: " + e.getMessage());
	    return;}
	    }
	}

	/**
	 * Only SIXTEEN_PIN depends on the year. Years below 2010 get 30 added before the test, so 2005
	 * becomes 2035 and gives {12}; 2010 to 2014 gives {8, 12, 13, 7}, and 2015 or later gives
	 * {12}.
	 */
	public static int[] getPinsForCapabilities(int modelYear, SensorCapabilities caps) {
		if(caps == SensorCapabilities.SIXTEEN_PIN){
			if(modelYear < 2010){
				modelYear+= 30;
			}
			if(modelYear > 2014){
				return new int[] {12};
			}else{
				return new int[] {8, 12, 13, 7};
			}
		}else{
			return (int[]) capabilityPins.get(caps);
		}
	}
	
	private boolean readPinStatus() {
		// Two FF 00 requests, parsed with status bytes; a reply that isNak12 matches counts as
		// support for the wider search below.
		String klineAck = queryUntilValid("04 18 00 FF 00");
	    parseDtcResponse(klineAck, true);
	    boolean isKlineSupported = NegativeResponseChecker.isNak12(klineAck);
	    String maybeAck = queryUntilValid("04 18 01 FF 00");
	    parseDtcResponse(maybeAck, true);
	    boolean supportsCodes = isKlineSupported || NegativeResponseChecker.isNak12(maybeAck);
	    
	    // The three extra group pairs are queried only when nothing has been decoded yet and at
	    // least one of the first two replies matched isNak12.
	    if((codes.size() == 0) && supportsCodes) {
	        // If no response, search for codes on all pins
	        // First group
	        parseDtcResponse(queryUntilValid("04 18 00 00 00"), true);
	        parseDtcResponse(queryUntilValid("04 18 01 00 00"), true);
	        // Second group
	        parseDtcResponse(queryUntilValid("04 18 00 40 00"), true);
	        parseDtcResponse(queryUntilValid("04 18 01 40 00"), true);
	        // Third group
	        parseDtcResponse(queryUntilValid("04 18 00 80 00"), true);
	        parseDtcResponse(queryUntilValid("04 18 01 80 00"), true);
	    }
	    return codes.size() > 0;
	}
	
	private boolean readSrsCodes(){
		// Both setup commands must succeed before service 13 is sent; otherwise false is returned
		// and no request is made.
		if(!isCommandSupported("LMIF836")) {
			return false;
		}
		if(!isCommandSupported("LMSH686AF1")){
			return false;
		}
	    String srsResponse = queryUntilValid("13");
	    if(!srsResponse.contains("NO DATA")){
	    	parseCodeResponse(srsResponse);
	    }
	    return codes.size() > 0;
	}

	@Override
	public boolean isEnabled() {
	    // Check for address mode support
	    boolean addressModeSupported = isCommandSupported(ObdUtils.formatString("%s80%sF1", ElmCommands.getShCommand(), module.getRequestId()));
	    if(!addressModeSupported) {
	      return false;
	    }
	    // Initial 5 second wait for k-line
	    if(klineWaitPending) {
	      klineWaitPending = false;
	      logInfo("Performing Kline 5 sec wait...");
	      ObdUtils.sleepIfEnabled(5000);
	    }
	    ObdUtils.sleepIfEnabled(300);
	    // Check for K/L Line initialization
	    if(!isCommandSupported(ElmCommands.getIfpCommand())) {
	      return false;
	    }
	    ObdUtils.sleepIfEnabled(100);
	    // Make sure K-Line is initialized
	    queryUntilValid("02 10 81");

	    // The readers' return values are ignored; all three add to the shared codes list, and its
	    // size decides the result.
	    readPinStatus();
	    readStoredCodes();
	    if(module.getAcronym().contains("SRS")){
	    	readSrsCodes();
	    }
	    boolean hasData = codes.size() > 0;
	    if(hasData){
	      // Stored only when codes were found, so modules without codes get no RESPONDED_HIGH_PIN
	      // entry from this method.
	      module.getExtras().put("RESPONDED_HIGH_PIN", Integer.toHexString(respondedHighPin).toUpperCase(Locale.US));
	    }
	    return hasData;
	}
	
	@Override
	public boolean isCommon(){
	    // Check for address mode support
	    boolean addressModeSupported = isCommandSupported(ObdUtils.formatString("%s80%sF1", ElmCommands.getShCommand(), module.getRequestId()));
	    if(!addressModeSupported) {
	      return false;
	    }   
	    ObdUtils.sleepIfEnabled(300);
	    // Check for K/L Line initialization
	    if(!isCommandSupported(ElmCommands.getIfpCommand())) {
	      return false;
	    }
	    ObdUtils.sleepIfEnabled(100);
	    // When the first 03 14 FF 00 reply matches isNak22, the link is woken with 02 10 81 and
	    // the request is sent once more; the second reply is not checked, and the method returns
	    // true once the setup checks pass.
	    if(NegativeResponseChecker.isNak22(queryUntilValid("03 14 FF 00"))){
	      queryUntilValid("02 10 81");
	      queryUntilValid("03 14 FF 00");
	    }
	    return true;
	} 
	
		// Decodes a DTC response; with status each DTC takes 3 bytes, otherwise 2
		public void parseDtcResponse(String response, boolean includeStatus){
			// Replies with NO DATA or any negative response are ignored and leave the lists
			// untouched.
			if(!response.contains("NO DATA") && !NegativeResponseChecker.isNakAny(response))
			  { 
				try
				{  
					String[] stringResponseBuffer = ObdUtils.splitResponse(response);
					
					int bytesPerDtc = includeStatus ? 3 : 2;
					
				    String[] responseBuffer;
				    int numberOfCodes;
				    if(stringResponseBuffer.length < 4){
				    	// Not enough data
				    	logDebug("Response not long enough to process.");
				    	return;
				    }
				    // The ack sits at index 4 when the first byte is 80 and at index 3 otherwise;
				    // the count follows it and the codes start right after. For example "80 F1 12
				    // 05 58 01 12 34 E0" read with status has ack 58 at index 4 and count 1,
				    // giving one code from 0x12, 0x34 with status byte 0xE0.
				    int valueOffset = stringResponseBuffer[0].equals("80") ? 4 : 3;
				    if((includeStatus && !stringResponseBuffer[valueOffset].equals("58")) || (!includeStatus && !stringResponseBuffer[valueOffset].equals("53"))){
				    	// DTC ack missing
				    	logDebug("No pos ack found");
				    	return;
				    }
				    if(stringResponseBuffer.length > valueOffset + 1){
				    	//Check the codes per message count
				    	numberOfCodes = Integer.parseInt(stringResponseBuffer[valueOffset + 1], 16);
				    	
				        if(0 == numberOfCodes) {
				          logDebug("No codes found - zero dtc's reported");
				          return;
				        }
				        responseBuffer = new String[numberOfCodes * bytesPerDtc];
				        List responseList = Arrays.asList(stringResponseBuffer);
				        // Takes exactly count times bytesPerDtc bytes; a reply shorter than its
				        // count claims makes subList throw, which the outer catch logs, and bytes
				        // past that length are ignored.
				        responseList = responseList.subList(valueOffset + 2, valueOffset + 2 + responseBuffer.length);
				        responseBuffer = new String[responseList.size()];
				        responseBuffer = (String[])responseList.toArray(responseBuffer);
				        // Sanity check
				        if(responseBuffer.length != numberOfCodes * bytesPerDtc){
				          logDebug("Invalid response length");
				          return;
				        }
				    }
				    else{
				    	logDebug("Not enough bytes to process response!! - maybe 0 codes");
				        return;
				    }
				    
				    for(int dtcIndex = 0; dtcIndex < numberOfCodes; ++dtcIndex) {
				        int byteValue1 = Integer.parseInt(responseBuffer[bytesPerDtc * dtcIndex], 16);
				        int byteValue2 = Integer.parseInt(responseBuffer[bytesPerDtc * dtcIndex + 1], 16);
				        String dtcCode = ObdUtils.formatDtcCode(byteValue1, byteValue2);
				        String dtcStatus = "";
				        if(includeStatus){
				        	int dtcStatusValue = Integer.parseInt(responseBuffer[bytesPerDtc * dtcIndex + 2], 16);
				        	dtcStatus = describeStatusBits(dtcStatusValue);
				        }
				        // addCode gets the decoded status text, or an empty status when the reply
				        // carries no status bytes.
				        addCode(dtcCode, dtcStatus); 
				    } 
				  }
				  catch(Exception e)
				  {
					logInfo("Error decoding response: " + e.getMessage());
				  }  
				}
			}

			public void readStoredCodes() {
				// Four requests without status bytes, FF 00 and then groups 00, 40 and 80; each
				// decoded reply appends codes, and syncLists runs once at the end.
				parseDtcResponse(queryUntilValid("03 13 FF 00"), false);
				parseDtcResponse(queryUntilValid("03 13 00 00"), false);
				parseDtcResponse(queryUntilValid("03 13 40 00"), false);
				parseDtcResponse(queryUntilValid("03 13 80 00"), false);
				syncLists();
			}
}
