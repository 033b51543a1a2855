/*
 * Decodes one diagnostic test record from an array of byte values into monitor and test IDs, a raw
 * 16-bit result with limits, scaled values and a pass/fail/incomplete status, then formats them
 * for display and search. The array-based constructor loads five shared string-array tables once
 * and then runs either setData (CAN layout) or setDataNonCan (non-CAN layout). Both parsers set
 * the IDs first, then call setParameters to choose scale M, offset B, decimal places, units and
 * descriptions from those tables, then compute scaled values and status. The print and time
 * getters read that stored state, so they are only meaningful after a parser has run.
 */
package com.sybedor.miravik.activities.scan;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;

/**
 * @category Data Structures
 * 
 *           This is the data structure that stores all of the values that are
 *           found in Mode 6 test results. The constructors set up the structure
 *           and load the Monitor descriptions and Test descriptions from the
 *           string resources directly. Most values are defaulted to 0 but a
 *           proper Constructor should always be used.
 */

public class Mode6TestResult {
	
	/**
	 * Placeholder returned whenever a value cannot or should not be shown, such as an incomplete
	 * test or an unused limit.
	 */
	public static String EMPTY_VALUE = "-";
 
    /**
     * Set by setData and setDataNonCan, and set to UNKNOWN by resetData; it stays null until one
     * of these runs, which getSearchableString maps to UNKNOWN.
     */
    public enum Mode6Status {
        MODE6_STATUS_FAIL,
        MODE6_STATUS_PASS,
        MODE6_STATUS_INCOMPLETE,
        MODE6_STATUS_UNKNOWN
    }

    /**
     * Chosen in setParameters from the units text: empty gives NONE, "BOOL" gives BOOL, a "t-"
     * prefix with more after it gives TIME, any other text gives STRING, and no table entry gives
     * RAW.
     */
    private enum Mode6Units {
        MODE6_UNITS_TYPE_NONE,
        MODE6_UNITS_TYPE_BOOL,
        MODE6_UNITS_TYPE_TIME,
        MODE6_UNITS_TYPE_STRING,
        MODE6_UNITS_TYPE_RAW
    }

    /**
     * Together with MAX_POSITIVE_VAL this reads a 16-bit raw value as two's complement, e.g.
     * 0xFFFE = 65534 is at least 0x8000, so it becomes 65534 - 65536 = -2.
     */
    private static final transient double SIGNED_CONVERSION = 65536.0;
    private static final transient int MAX_POSITIVE_VAL = 0x8000;

    // Parameter indexes
    private static final transient int PARAMETER_M = 3;
    private static final transient int PARAMETER_B = 4;
    /**
     * Field positions after splitting a table entry on "|"; index 0 is the hex ID, which only the
     * CAN scaling-ID lookup parses.
     */
    private static final transient int PARAMETER_UNITS = 2;
    private static final transient int PARAMETER_DEC_PLACES = 1;
    
    private int mMonitorID = 0;
    private int mTestID = 0;
    private int mUnitScaleID = 0;
    /**
     * Raw values are the 16-bit numbers built from byte pairs; the raw and BOOL display paths use
     * them directly.
     */
    private int mRawTestResult = 0;
    private int mRawTestMin = 0;
    private int mRawTestMax = 0;

    /**
     * Scaled values are always computed as raw * mM + mB.
     */
    private double mM = 0;				// scale
    private double mB = 0;				// offset
    private String mUnits = null;
    private Mode6Units mUnitsType;
    private int mDecimalPlaces = 0;

    private double mScaledTestResult = 0.0;
    private double mScaledTestMin = 0.0;
    private double mScaledTestMax = 0.0;
    private Mode6Status mStatus;
    /**
     * Toggled by useRaw; when true printFormattedData shows hex instead of scaled numbers.
     */
    private boolean mShowRawData = false;

    // ID Description's (I.E. O2 Sensor Monitor)
    private String mMidDescription;
    private String mTidDescription;

    /**
     * Built only by setDataNonCan from the test ID and the first four data bytes; it stays 0 for
     * CAN records.
     */
    private long mUniqueNonCANTestID = 0;
    private boolean mUseCan = false;
    
    /**
     * Shared by every instance; filled by the array-based constructor the first time any of them
     * is null and reused afterwards, and setParameters indexes them directly.
     */
    private static String[] mMidStringArray = null;
    private static String[] mTidStringArray = null;
    private static String[] mScalingTIDStringArray = null;
    private static String[] mScalingTIDStringArrayNonCan = null;
    private static String[] mScalingUIDStringArray = null;
    
    
    /**
     * BOTH checks the result against min and max, LOW only against min, HIGH only against max;
     * printFormattedDataMin and printFormattedDataMax return EMPTY_VALUE for the unused side.
     */
    private enum Mode6TestLimitType {
    	BOTH, LOW, HIGH   
    }
    
    /**
     * Assigned only in the table-loading branch of the constructor and in setDataNonCan, so a CAN
     * instance built after the tables are loaded keeps null here, which the min/max printers treat
     * like BOTH.
     */
    private Mode6TestLimitType mTestLimitType;

    
    /**
     * Stores descriptions and raw limits only; no tables are loaded and status and units type stay
     * null, so printFormattedData returns EMPTY_VALUE unless raw display is on.
     */
    public Mode6TestResult(String midDesc, String tidDesc, int minTestLimit, int maxTestLimit) {
    	mMidDescription = midDesc;
    	mTidDescription = tidDesc;
    	mRawTestMin = minTestLimit;
    	mRawTestMax = maxTestLimit;
    	
    }
    
    /**
     * Treats the array as a CAN record with no high-limit flag.
     */
    public Mode6TestResult(Short[] dataPoints) {
    	this(dataPoints, true, 0x00, false);  	        
    }
    
    /**
     * canTest picks the parser; tidNonCan supplies the test ID, which the non-CAN layout does not
     * carry; highLimitOnly is passed on as hasHighLowLimit and forces BOTH limit checking. A null
     * array leaves every field at its default.
     */
    public Mode6TestResult(Short[] dataPoints, boolean canTest, int tidNonCan, boolean highLimitOnly) {
    	
    	mUseCan = canTest;
    	
    	// Load the strings if they haven't been loaded already
    	if (mMidStringArray == null || 
    			mTidStringArray == null || 
    			mScalingTIDStringArray == null || 
    			mScalingUIDStringArray == null ||
    			mScalingTIDStringArrayNonCan == null) {
    		
    		// Limit type and raw display are reset only in this branch, i.e. only when the tables
    		// had to be loaded.
    		mMidStringArray = BDApplication.getAppResources().getStringArray(R.array.mid_ids);        
            mTidStringArray = BDApplication.getAppResources().getStringArray(R.array.tid_ids);
            mScalingTIDStringArray = BDApplication.getAppResources().getStringArray(R.array.scaling_tid_ids);
            mScalingUIDStringArray = BDApplication.getAppResources().getStringArray(R.array.scaling_uid_ids);
            mScalingTIDStringArrayNonCan = BDApplication.getAppResources().getStringArray(R.array.scaling_tid_ids_no_can);
            mTestLimitType = Mode6TestLimitType.BOTH;
            mShowRawData = false;
    	}    	
    
		if (mUseCan) {
			if (dataPoints != null) {
	        	setData(dataPoints);
			}		
		} else {
			if (dataPoints != null) {
				setDataNonCan(dataPoints, tidNonCan, highLimitOnly);
			}
		}        
    }
    
    /**
     * Splits whole seconds into days, hours, minutes and seconds, e.g. 3725 gives seconds 5,
     * minutes 2, hours 1, days 0, so "t-hms" prints "01h:02m:05s". Non-time units give "N/A"; an
     * unrecognised "t-" format gives an empty string.
     */
    private String getFormattedTime(double val) {
    	String retVal = "N/A";
    	
    	if (mUnits == null || !mUnits.startsWith("t-")) {
    		return retVal;
    	}
    	
    	// Unknown time formats produce an empty string
    	retVal = "";
    	
    	// The cast truncates toward zero, so a negative value yields negative parts.
    	int tempVal = (int)val; // Discard decimal places   	
    	int seconds = tempVal % 60;
    	tempVal = tempVal / 60; 
    	int minutes = tempVal % 60;
    	tempVal = tempVal/60;
    	int hours = tempVal % 24;
    	int days = tempVal / 24;
    	
    	   	    	    	
    	// Incomplete tests show dashes in the layout of the format instead of zeros.
    	if (mStatus == Mode6Status.MODE6_STATUS_INCOMPLETE) {
    		if (mUnits.equals("t-ms")) { // MM:SS
    			retVal = "--m:--s";
    		} else if (mUnits.equals("t-hms")){  // h:mm:ss
    			retVal = "--h:--m:--s";
    		} else if (mUnits.equals("t-dhm")){ // dd:hh:mm
    			retVal = "--d:--h:--m";
    		}
    		return retVal; 
    	}
    	
    	try {    	
	    	if (mUnits.equals("t-ms")) { // MM:SS
	    		retVal = String.format("%02dm:%02ds", minutes, seconds);
	    	} else if (mUnits.equals("t-hms")){  // h:mm:ss
	    		retVal = String.format("%02dh:%02dm:%02ds", hours, minutes, seconds);
	    	} else if (mUnits.equals("t-dhm")){ // dd:hh:mm
	    		retVal = String.format("%02dd:%02dh:%02dm", days, hours, minutes);
	    	}
    	} catch (NumberFormatException e) {
    		LvmLogger.logErrorWithThrowable("Error formatting number", e);
    		retVal = "";
    	}
    
    	
    	return retVal;
    }
    
    /**
     * Checks run in a fixed order: the raw type or the raw flag wins first, then BOOL, TIME and
     * NONE/STRING. A null units type matches none of them and returns EMPTY_VALUE. Raw output is
     * hex, e.g. 300 gives "0x12C".
     */
    private String printFormattedData(int rawData, double scaledData, boolean returnUnits)
    {
    	String retval = EMPTY_VALUE;
    	    	    	
    	// If this is a Raw Type or the display is set to Raw then return the raw number
    	// only if there is data
    	if (mUnitsType == Mode6Units.MODE6_UNITS_TYPE_RAW || mShowRawData) {
    		if (mStatus != Mode6Status.MODE6_STATUS_INCOMPLETE) {
    			return String.format("0x%02X", rawData).trim();
    		} else {
    			return EMPTY_VALUE;
    		}
    	}       
		    				
		// Grab the # of decimal places to use for display
		String formatStr = "%." + mDecimalPlaces + "f";		    	
		
    	if (mUnitsType == Mode6Units.MODE6_UNITS_TYPE_BOOL) {
			if (mStatus != Mode6Status.MODE6_STATUS_INCOMPLETE) {				
				// A raw value of 0 means "True"; any other value means "False".
				if (rawData == 0) {
					retval = "True";
				} else {
					retval = "False";
				}
			}			
		} else if (mUnitsType == Mode6Units.MODE6_UNITS_TYPE_TIME) {
			// Passes the raw value, so M and B do not apply on this path, unlike the
			// getFormattedTime* getters, which use scaled values.
			return getFormattedTime(rawData);			
		} else if (mUnitsType == Mode6Units.MODE6_UNITS_TYPE_NONE || mUnitsType ==  Mode6Units.MODE6_UNITS_TYPE_STRING ) {
			if (mStatus != Mode6Status.MODE6_STATUS_INCOMPLETE) {		    				
				try {
	    			retval = String.format(formatStr, scaledData);
	    		} catch (NumberFormatException e) {
	    			LvmLogger.logErrorWithThrowable("Error formatting number", e);
	    			retval = EMPTY_VALUE;
	    		}
			}
					
			// Units are appended even when the value is EMPTY_VALUE, giving "- unit" for an
			// incomplete test.
			if (returnUnits && mUnitsType == Mode6Units.MODE6_UNITS_TYPE_STRING) {
				retval = String.format("%s %s", retval, mUnits);
			}
		}			    					
		
		return retval;
    }

    /**
     * Non-CAN layout: data[0] holds a limit-side flag in bit 7 and the MID in the low 7 bits,
     * data[1..2] the result and data[3..4] one limit. When hasHighLowLimit is true, data[5],
     * data[8] and data[9] are also read, so the array then needs at least ten entries.
     */
    private void setDataNonCan(Short[] data, int remainingTestID, boolean hasHighLowLimit) {
    	String msg = "";
    	for (int i=0; i < data.length; i++) {
    		msg += String.format(" %02X", data[i]);
    	}    	
    	LvmLogger.debugTrace("NONCAN: Data: " + msg);
    	
    	mUniqueNonCANTestID = 0;
    	
    	mUniqueNonCANTestID = UnitConverter.combine5Bytes((short) remainingTestID, data[0], data[1], data[2], data[3]);    	    	
    	LvmLogger.debugTrace(String.format("NONCAN: UniqueID: A: 0x%02X  B: 0x%02X  C: 0x%02X  D: 0x%02X ", data[0], data[1], data[2], data[3]));
    	LvmLogger.debugTrace(String.format("NONCAN: UniqueID: 0x%02X ", mUniqueNonCANTestID));
    	
    	// Extract the flags for if the data only contains a high or low limit
    	if (hasHighLowLimit) {
    		mTestLimitType = Mode6TestLimitType.BOTH;
    	}else if ((data[0] & 0x80) != 0) {
    		mTestLimitType = Mode6TestLimitType.LOW;
    	} else {
    		mTestLimitType = Mode6TestLimitType.HIGH;
    	}
    	
    	// Extract the MID (low 7 bits)
		mMonitorID = (data[0] & 0x7F);
    	    	
		// Extract the test result
		mRawTestResult = UnitConverter.combine2Bytes(data[1], data[2]);
		LvmLogger.debugTrace("NONCAN: Raw Test Result: " + mRawTestResult);
    	
    	// Extract the min and max test
		mRawTestMin = 0;
		mRawTestMax = 0;
    	    	
    	mTestID = remainingTestID;
    	
    	LvmLogger.debugTrace(String.format("NONCAN: MonitorID: 0x%02X", mMonitorID));
    	LvmLogger.debugTrace(String.format("NONCAN: TestID: 0x%02X", mTestID));
    		
		// Bit 7 of data[0] chooses which limit data[3..4] fills, even when the limit type is BOTH.
		if ((data[0] & 0x80) != 0) {
			mRawTestMin = UnitConverter.combine2Bytes(data[3], data[4]);
			LvmLogger.debugTrace("NONCAN: Raw Test Min: " + mRawTestMin);
		} else {
			mRawTestMax = UnitConverter.combine2Bytes(data[3], data[4]);
			LvmLogger.debugTrace("NONCAN: Raw Test Max: " + mRawTestMax);    			
		}
    		
		if (mTestLimitType == Mode6TestLimitType.BOTH) {   			
			LvmLogger.logWarn("NONCAN: Test Limit both, dont tink this should happen... ");    			
			// In the BOTH case, bit 7 of data[5] picks whether data[8..9] fills min or max.
			if ((data[5] & 0x80) != 0) {
				mRawTestMin = UnitConverter.combine2Bytes(data[8], data[9]);    	    				    				
			} else {
				mRawTestMax = UnitConverter.combine2Bytes(data[8], data[9]);    	    				    				    				
			}
		}
    						
		// Called for units, decimal places and descriptions only; M and B are overwritten just
		// below, so non-CAN scaled values always equal raw values.
		setParameters();
		
		mM = 1.0;		// scale
		mB = 0.0;		// offset		
		
		double scaledResult = ((mRawTestResult * mM) + mB);
		
		mScaledTestResult = scaledResult;
		mScaledTestMin = ((mRawTestMin * mM) + mB);
		mScaledTestMax = ((mRawTestMax * mM) + mB);
		
		// Is this test considered incomplete?
    	mStatus = Mode6Status.MODE6_STATUS_PASS;

    	
		// All-zero result and limits marks the test incomplete before any limit check.
		if (mRawTestResult == 0 && mRawTestMin == 0 && mRawTestMax == 0) {
			mStatus = Mode6Status.MODE6_STATUS_INCOMPLETE;
			return;
		}
		
		// The status starts as PASS, and only the limits selected by the limit type can turn it to
		// FAIL.
		if (mTestLimitType == Mode6TestLimitType.BOTH) {
			if (scaledResult < mScaledTestMin || scaledResult > mScaledTestMax) {
				mStatus = Mode6Status.MODE6_STATUS_FAIL;
			}    	
		} else {
			if (mTestLimitType == Mode6TestLimitType.LOW) {
				if (scaledResult < mScaledTestMin) {
					mStatus = Mode6Status.MODE6_STATUS_FAIL;
				}
			}        			
			if (mTestLimitType == Mode6TestLimitType.HIGH) {
				if (scaledResult > mScaledTestMax) {
					mStatus = Mode6Status.MODE6_STATUS_FAIL;
				}
			}
		}
    	
    			
    }
    
    /**
     * For CAN with a nonzero scaling ID it searches the UID table by its hex prefix. Otherwise it
     * indexes the TID table by test ID for IDs up to 0x0C, and for non-CAN maps ranges to entries
     * 0x0D–0x12, e.g. TID 0x35 uses entry 0x0E. With no entry it falls back to RAW display, and it
     * always sets both descriptions afterwards.
     */
    private void setParameters() {
    	boolean paramsFound = false;
		mM = 1.0;		// scale
		mB = 0.0;		// offset
		mDecimalPlaces = 0; // number of decimal points to use on screen output
								
    	String[] paramList = null;
    	
		if (mUseCan && mUnitScaleID != 0) {
			for (String curParam : mScalingUIDStringArray) { // format is: HEX ScaleID|# Decimal Places|Units|M|B
				int curID;
				try {
					// The first two characters are parsed as hex, e.g. "0A" gives 10; a parse
					// failure gives -1, so the entry is skipped for any non-negative ID.
					curID = Integer.parseInt(curParam.substring(0, 2), 16);
				} catch (NumberFormatException e) {
					LvmLogger.logErrorWithThrowable("error parsing number", e);
					curID = -1;
				}
				if (curID == mUnitScaleID) {
					paramList = curParam.split("\\|");
					paramsFound = true;
					break;
				}
			}
		} else { // using a TID
			// Test IDs 0x20, 0x40 and 0x60 and anything above 0x7F fall through to RAW.
			if (mTestID <= 0x0C && mTestID < mScalingTIDStringArray.length) {
				if (mUseCan) {
					paramList = mScalingTIDStringArray[mTestID].split("\\|");
				} else {
					paramList = mScalingTIDStringArrayNonCan[mTestID].split("\\|");
				}
				paramsFound = true;
			} else { // param list was not found, check if its a range				
				if (!mUseCan) { // non can, check if its part of a range
					if (mTestID >= 0x21 && mTestID <= 0x2F) {
						paramList = mScalingTIDStringArrayNonCan[0x0D].split("\\|");
						paramsFound = true;
					}
					else if (mTestID >= 0x30 && mTestID <= 0x3F) {
						paramList = mScalingTIDStringArrayNonCan[0x0E].split("\\|");
						paramsFound = true;
					}
					else if (mTestID >= 0x41 && mTestID <= 0x4F) {
						paramList = mScalingTIDStringArrayNonCan[0x0F].split("\\|");
						paramsFound = true;
					}
					else if (mTestID >= 0x50 && mTestID <= 0x5F) {
						paramList = mScalingTIDStringArrayNonCan[0x10].split("\\|");
						paramsFound = true;
					}
					else if (mTestID >= 0x61 && mTestID <= 0x6F) {
						paramList = mScalingTIDStringArrayNonCan[0x11].split("\\|");
						paramsFound = true;
					}
					else if (mTestID >= 0x70 && mTestID <= 0x7F) {
						paramList = mScalingTIDStringArrayNonCan[0x12].split("\\|");
						paramsFound = true;
					}
				}
				
			}
		}
		
		if (paramsFound == true) {
			int decimalPlaces;
	    			
			try {
				// A bad decimal-places field gives 1, unlike the RAW fallback, which uses 0.
				decimalPlaces = Integer.parseInt(paramList[PARAMETER_DEC_PLACES]);
			} catch (NumberFormatException e) {
				decimalPlaces = 1;
				LvmLogger.logErrorWithThrowable("Error parsing # decimal places", e);
			}
	    	mDecimalPlaces = decimalPlaces;
	    	
	    	mUnits =paramList[PARAMETER_UNITS];
	    	
	    	// The empty check must come first, because an empty unit text would otherwise land in
	    	// STRING.
	    	if (mUnits.length() == 0) {
	    		mUnitsType = Mode6Units.MODE6_UNITS_TYPE_NONE;	            		            		
	    	} else if (mUnits.equals("BOOL")) {
	    		mUnitsType = Mode6Units.MODE6_UNITS_TYPE_BOOL;
	    	} else if (mUnits.length() > 2 && mUnits.startsWith("t-")) {
	    		mUnitsType = Mode6Units.MODE6_UNITS_TYPE_TIME;
	    	} else {
	    		mUnitsType = Mode6Units.MODE6_UNITS_TYPE_STRING;
	    	}	    			    		    	    			    		
			
			// Grab B
			try {
				// Only B is guarded against a short entry; M at index 3 is read unguarded, so each
				// matched entry needs at least four fields.
				mB = Double.parseDouble(paramList[PARAMETER_B]);	// offset

			} catch (NumberFormatException e) {
				LvmLogger.logErrorWithThrowable("Error parsing B", e);
				mB = 0;
			} catch (ArrayIndexOutOfBoundsException e) {
				LvmLogger.logErrorWithThrowable("Error parsing B", e);
				mB = 0;
			}
			
			boolean mFormula;
			
	    	// M may be a plain number or a fraction such as "1/4", which gives 0.25.
	    	if (!paramList[PARAMETER_M].contains("/")) {
	    			mFormula  = false;
	    	} else {
	    			mFormula = true;
	    	}
	    	
	    	if (!mFormula) {
	    		try {
	    			mM = Double.parseDouble(paramList[PARAMETER_M]);
		    			
	    		} catch (NumberFormatException e) {
	    			LvmLogger.logErrorWithThrowable("Error parsing M", e);	    				
	    			mM = 1;
	    		}
	    	} else {
	    		String[] fractionParts = paramList[PARAMETER_M].split("/");
	    		try {
	    			mM = Double.parseDouble(fractionParts[0]) / Double.parseDouble(fractionParts[1]);	// produce output in same units
	    		} catch (NumberFormatException e) {
	    			LvmLogger.logErrorWithThrowable("Error calculating M", e);
	    			mM = 1;
	    		}
	    	}
		} else {
			// failed to find parameters in table, assume that it is using hex
			LvmLogger.debugTrace("Mode6: Failed to find parameter list or HEX was desired");
			// No table match means the number is shown as hex with identity scaling.
			mUnitsType = Mode6Units.MODE6_UNITS_TYPE_RAW;
            mB = 0.0;		// offset
            mM = 1.0;		// scale
            mDecimalPlaces = 0;
		}
		    		    	
		// Grab the MID Description, from the 4th char to the end.
		mMidDescription = mMidStringArray[mMonitorID].substring(3);
		LvmLogger.debugTrace("Mode6: midDescription: " + mMidDescription);
    	
		int newTidNumber = mTestID;
		
		// TIDs above 0x0D share entries: up to 0x7F use 0x0D, up to 0xFE use 0x0E, and larger
		// values use 0x0F, e.g. TID 0x90 uses 0x0E.
		if (mTestID > 0x0D) {
			if (mTestID <= 0x7F) {
				newTidNumber = 0x0D;
			} else if (mTestID <= 0xFE) {
				newTidNumber = 0x0E;
			} else {
				newTidNumber = 0x0F;
			}
		}
		
		// Used the newTidNumber, in the case we have a range correct the value to the correct one from the array		           
		mTidDescription = mTidStringArray[newTidNumber].substring(3);
		
		LvmLogger.debugTrace("Mode6: TID Description: " + mTidDescription);
    }
    
    // getters
    
    public String getFormattedId() {
    	String retVal;
    	// put the MID and Test ID into hex
    	if (mUseCan) {
    		retVal = String.format("%02X %02X", mMonitorID, mTestID);
    	} else {
    		retVal = String.format("%02X %02X", mTestID, mMonitorID);
    	}
    	
    	return retVal;   	
    }
    
    public String getFormattedMID() {
    	return String.format("%02X", mMonitorID);
    }
    
    public String getFormattedTID() {
    	return String.format("%02X", mTestID);
    }
    
    /**
     * Uses the scaled limit and ignores the raw display flag.
     */
    public String getFormattedTimeMax() {    
    	return getFormattedTime(mScaledTestMax);    	    	
    }
    
    public String getFormattedTimeMin() {	    	
        return getFormattedTime(mScaledTestMin);	            
    }
    
    public String getFormattedTimeResult() {    
    	return getFormattedTime(mScaledTestResult);    	    	
    }
    
    public String getMidDescription() {
    	return mMidDescription;
    }
    
    /**
     * @category Search
     * Returns a string that can be searched for this test
     */    
    public String getSearchableString() {
    	String statusString = "";
    	
    	// A null status is treated as UNKNOWN so the switch does not throw.
    	switch (getStatus() == null ? Mode6Status.MODE6_STATUS_UNKNOWN : getStatus()) {
    	case MODE6_STATUS_FAIL:
    		statusString = "failed";
    		break;
    	case MODE6_STATUS_INCOMPLETE:
    		statusString = "incomplete not completed";
    		break;
    	case MODE6_STATUS_PASS:
    		statusString = "passed";
    		break;
    	default:
    		statusString = "Unknown";
    	}
    	
    	// Joins the ID, descriptions, status words and formatted values, then lowercases
    	// everything for case-insensitive matching.
    	return String.format("%s %s %s %s %s %s %s", getFormattedId(), getMidDescription(), getTidDescription(),
    			statusString, printFormattedDataMax(), printFormattedDataMin(), printFormattedDataResultWithUnits()).toLowerCase();
    			
    }
    
    public Mode6Status getStatus() {
    	return mStatus;
    }
    
    public String getTidDescription() {
    	return mTidDescription;
    }
    
    public long getUniqueNonCan() {
    	return mUniqueNonCANTestID;
    }
    
    public boolean isCan() {
    	return mUseCan;
    }
    
    public String printFormattedDataMax()
    {
    	if (mTestLimitType == Mode6TestLimitType.LOW) {
    		return EMPTY_VALUE;
    	}
    	return printFormattedData(mRawTestMax, mScaledTestMax, false);
    }
    
    public String printFormattedDataMin()
    {
    	if (mTestLimitType == Mode6TestLimitType.HIGH) {
    		return EMPTY_VALUE;
    	}
    	return printFormattedData(mRawTestMin, mScaledTestMin, false);
    }
    
    public String printFormattedDataResult()
    {    	
    	return printFormattedData(mRawTestResult, mScaledTestResult, false);
    }

    public String printFormattedDataResultWithUnits()
    {    	
    	return printFormattedData(mRawTestResult, mScaledTestResult, true);
    }
    
    /**
     * Clears IDs, values, scaling and units and sets status to UNKNOWN. The units type, limit
     * type, descriptions, raw flag, CAN flag and non-CAN unique ID keep their old values.
     */
    public void resetData() {
    	    	
    	mMonitorID = 0x00;				    
	    mTestID = 0x00;
	      
	    mUnitScaleID = 0x00;
	    
	    mRawTestResult = 0x00;
	    mRawTestMin = 0x00;
	    mRawTestMax = 0x00;
	        
	    mScaledTestResult = 0;
	    mScaledTestMin = 0;
	    mScaledTestMax = 0;

    	mStatus = Mode6Status.MODE6_STATUS_UNKNOWN;        	
    	
	    mM = 0;				// scale
	    mB = 0;				// offset
	    mDecimalPlaces = 0x00;
	    mUnits = null;	    	    	    	    	      
    }
    
    /**
     * CAN layout is MID, TID, scaling ID, then result, min and max as byte pairs. A wrong length
     * is only logged, and an array shorter than nine entries throws when indexed.
     */
    public void setData(Short[] data) {
    	
    	
    	
    	if (data.length != 9) {
    		LvmLogger.logError("Mode6: Data is not size 9");
    	}
    	
    	mMonitorID = data[0];				    
        mTestID = data[1];
        
        mUnitScaleID = data[2];
        
        
        mRawTestResult = UnitConverter.combine2Bytes(data[3], data[4]);
        mRawTestMin = UnitConverter.combine2Bytes(data[5], data[6]);
        mRawTestMax = UnitConverter.combine2Bytes(data[7], data[8]);
                
        // Must run after the IDs are set, because it reads them, and before scaling, because it
        // sets M and B.
        setParameters();
        
        // now that parameters are found use them to correct the raw data
        
        
        if (mUnitScaleID < 128) { // unsigned method to get test value
        	mScaledTestResult = ((mRawTestResult * mM) + mB);
        	mScaledTestMin = ((mRawTestMin * mM) + mB);
        	mScaledTestMax = ((mRawTestMax * mM) + mB);
        } else {        	        		
        	double result = (mRawTestResult < MAX_POSITIVE_VAL) ? mRawTestResult : (mRawTestResult - SIGNED_CONVERSION);
        	double min = (mRawTestMin < MAX_POSITIVE_VAL) ? mRawTestMin : (mRawTestMin - SIGNED_CONVERSION);
        	double max = (mRawTestMax < MAX_POSITIVE_VAL) ? mRawTestMax : (mRawTestMax - SIGNED_CONVERSION);
        	        	
        	mScaledTestResult = ((result * mM) + mB);
    		mScaledTestMin = ((min * mM) + mB);
    		mScaledTestMax = ((max * mM) + mB);
        }
           
        // Is this test considered incomplete?
        mStatus = Mode6Status.MODE6_STATUS_PASS;

        
        // As in the non-CAN path, all-zero data is incomplete and skips the limit check.
        if (mRawTestResult == 0x00 && mRawTestMin == 0x00 && mRawTestMax == 0x00) {
        	mStatus = Mode6Status.MODE6_STATUS_INCOMPLETE;
        	return;
        }
        
        // CAN results are always checked against both limits, whatever the limit type.
        if (mScaledTestResult < mScaledTestMin || mScaledTestResult > mScaledTestMax) {
        	mStatus = Mode6Status.MODE6_STATUS_FAIL;
        }        
               
    }
    
    /**
     * Affects only printFormattedData output; the getFormattedTime* getters ignore it.
     */
    public void useRaw(boolean val) {
    	mShowRawData = val;
    }
}
