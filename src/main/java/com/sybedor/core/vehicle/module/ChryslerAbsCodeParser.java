/*
 * Reads fault information from a vehicle module over a text command link and hands the resulting
 * code, status and description lists to the module. isEnabled picks the path from the module's
 * request id. Ids containing "58" go through readAllDtcs, which polls nine sections and turns
 * every set bit of each three-byte reply into a fixed text in decodeFaults. Other ids check a
 * fault count from 31FF00 and then decode either the 2E0000 reply or the 2E3000–2E3200 replies.
 * For id "28" with nothing counted, parseMk25Codes reads ten 2Fx000 replies instead. decodeFaults
 * appends to the inherited codes, statuses and descriptions lists across calls, while
 * parseMk25Codes builds fresh lists.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.vehicle.EnhancedModule;

import obd.elm.ElmCommands;
import obd.ObdUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Sending, support checks, logging, the module reference, the inherited code/status/description
 * lists and the ABS decoders used in isEnabled all come from DiagnosticCodeParser.
 */
public class ChryslerAbsCodeParser extends DiagnosticCodeParser{
	
	// commands that read the three fault bytes of each section
		private final String[] dtcCommands = new String[] { "2E0000", "2E0100", "2E0200", "2E0300", "2E0400", "2E0800", "2E0900", "2E0A00", "2E0B00" };
	
	
	public ChryslerAbsCodeParser(EnhancedModule module) {
		super(module);
	}

	
	/**
	 * Shifts the wanted bit down to position 0 and masks it, since >> binds tighter than &; e.g.
	 * value 0x24 (0010 0100) with bitPosition 5 gives 1, so true.
	 */
	private static boolean isBitSet(int value, int bitPosition) {
		 return (value >> bitPosition & 1) == 1;
		}
	

	/**
	 * Decodes one section reply of three hex bytes and appends one description per set bit to the
	 * inherited lists, then pushes all three lists to the module.
	 */
	private void decodeFaults(String command, String response) {

		
		// Taken before any description is added, so the padding loop at the end knows how many
		// codes this call must add.
		int numCodes = codes.size();
		int firstByte, secondByte, thirdByte;
		
		String[] raw = response.replace(">", "").trim().split(" ");
		
		// An empty reply returns before any list or module update.
		if(! response.equals("")){
			raw = response.replace(">", "").trim().split(" ");
		}else {
			return;
		}
		// Any reply that does not split into exactly three tokens, such as a two-byte reply or one
		// with extra text, is ignored without touching the lists or the module.
		if (raw.length == 3) {
			
			// bytes parsed before a failing one keep their value
			firstByte = 0;
			secondByte = 0;
			thirdByte = 0;
			try {
				firstByte = Integer.parseInt(raw[0], 16);
				secondByte = Integer.parseInt(raw[1], 16);
				thirdByte = Integer.parseInt(raw[2], 16);
			} catch (NumberFormatException e) {
				// Only logged; decoding still goes ahead with the bytes parsed so far, e.g. "12 ZZ
				// 04" gives 0x12, 0, 0 because the failure stops parsing before the third token.
				logDebug(e.getMessage());
			}

			// Each section tests all eight bits of all three bytes, and unmapped bits still add
			// "No description available", so the number of entries added equals the number of set
			// bits. For example, 2E0000 with "81 00 01" adds three: the bit-7 and bit-0 texts of
			// the first byte and the bit-0 text of the third.
			if (command.equals(dtcCommands[0])) {

				// Same test as isBitSet(firstByte, 7); the "& 0x01" checks below likewise test bit
				// 0.
				if ((firstByte & (1 << 7)) != 0) {
					descriptions.add("Driver Squib #1 Short to Battery");
				}
				if (isBitSet(firstByte, 6)) {
					descriptions.add("Passenger Squib Circuit #1 Shorted");
				}
				if (isBitSet(firstByte, 5)) {
					descriptions.add("Driver Squib Circuit #1 Shorted");
				}
				if (isBitSet(firstByte, 4)) {
					descriptions.add("ORC Internal Diagnostic Code #1");
				}
				if (isBitSet(firstByte, 3)) {
					descriptions.add("Passenger Squib Circuit #1 Open");
				}
				if (isBitSet(firstByte, 2)) {
					descriptions.add("Driver Squib Circuit #1 Open");
				}
				if (isBitSet(firstByte, 1)) {
					descriptions.add("ORC Output Circuit Diagnostic Code");
				}
				if ((firstByte & 0x01) == 0x01) {
					descriptions.add("ORC Accelerometer Diagnostic Code");
				}

				if (isBitSet(secondByte, 7)) {
					descriptions.add("Airbag Warning Lamp (AWL) Open");
				}
				if (isBitSet(secondByte, 6)) {
					descriptions.add("Airbag Warning Lamp (AWL) Shorted");
				}
				if (isBitSet(secondByte, 5)) {
					descriptions.add("ORC Firing Stored Energy Diagnostic Code");
				}
				if (isBitSet(secondByte, 4)) {
					descriptions.add("No description available");
				}
				if (isBitSet(secondByte, 3)) {
					descriptions.add("No description available");
				}
				if (isBitSet(secondByte, 2)) {
					descriptions.add("Passenger Squib #1 Short to Ground");
				}
				if (isBitSet(secondByte, 1)) {
					descriptions.add("Driver Squib #1 Short to Ground");
				}
				if ((secondByte & 0x01) == 0x01) {
					descriptions.add("Passenger Squib #1 Short to Battery");
				}

				if (isBitSet(thirdByte, 7)) {
					descriptions.add("No description available");
				}
				if (isBitSet(thirdByte, 6)) {
					descriptions.add("Cluster Message Mismatch");
				}
				if (isBitSet(thirdByte, 5)) {
					descriptions.add("No Cluster Messages");
				}
				if (isBitSet(thirdByte, 4)) {
					descriptions.add("Loss of Ignition - Run only");
				}
				if (isBitSet(thirdByte, 3)) {
					descriptions.add("Loss of Ignition - Run/Start");
				}
				if (isBitSet(thirdByte, 2)) {
					descriptions.add("Vfire2Low (for quad applications only)");
				}
				if (isBitSet(thirdByte, 1)) {
					descriptions.add("No J1850 Transmission");
				}
				if ((thirdByte & 0x01) == 0x01) {
					descriptions.add("ORC Internal Diagnostic Code #2");
				}
			} else if (command.equals(dtcCommands[1])) {

				if (isBitSet(firstByte, 7)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 6)) {
					descriptions.add("Right SIACM diagnostic code-interrogate right SIACM");
				}
				if (isBitSet(firstByte, 5)) {
					descriptions.add("No right SIACM message");
				}
				if (isBitSet(firstByte, 4)) {
					descriptions.add("Left SIACM diagnostic code-Interrogate left AECM");
				}
				if (isBitSet(firstByte, 3)) {
					descriptions.add("No left SIACM message");
				}
				if (isBitSet(firstByte, 2)) {
					descriptions.add("ACM Logic Stored Energy / Reset DTC");
				}
				if (isBitSet(firstByte, 1)) {
					descriptions.add("Module not configured for side airbag");
				}
				if ((firstByte & 0x01) == 0x01) {
					descriptions.add("Safing Sensor Shorted");
				}

				if (isBitSet(secondByte, 7)) {
					descriptions.add("Passenger Squib #2 Shorted To Ground");
				}
				if (isBitSet(secondByte, 6)) {
					descriptions.add("Driver Squib #2 Shorted to Ground");
				}
				if (isBitSet(secondByte, 5)) {
					descriptions.add("Passenger Squib #2 Shorted to Battery");
				}
				if (isBitSet(secondByte, 4)) {
					descriptions.add("Driver Squib #2 Shorted to Battery");
				}
				if (isBitSet(secondByte, 3)) {
					descriptions.add("Passenger Squib Circuit #2 Shorted");
				}
				if (isBitSet(secondByte, 2)) {
					descriptions.add("Driver Squib Circuit #2 Shorted");
				}
				if (isBitSet(secondByte, 1)) {
					descriptions.add("Passenger Squib Circuit #2 Open");
				}
				if ((secondByte & 0x01) == 0x01) {
					descriptions.add("Driver Squib Circuit #2 Open");
				}

				if (isBitSet(thirdByte, 7)) {
					descriptions.add("Passenger Seat Belt Sensor Short to Ground");
				}
				if (isBitSet(thirdByte, 6)) {
					descriptions.add("Driver Seat Belt Sensor Shorted to Ground");
				}
				if (isBitSet(thirdByte, 5)) {
					descriptions.add("Passenger Seat Belt Sensor Short to Battery");
				}
				if (isBitSet(thirdByte, 4)) {
					descriptions.add("Driver Seat Belt Sensor Short to Battery");
				}
				if (isBitSet(thirdByte, 3)) {
					descriptions.add("Passenger Seat Belt Sensor Shorted / Short to Ground");
				}
				if (isBitSet(thirdByte, 2)) {
					descriptions.add("Driver Seat Belt Sensor Shorted / Short to Ground");
				}
				if (isBitSet(thirdByte, 1)) {
					descriptions.add("Passenger Seat Belt Sensor Open");
				}
				if ((thirdByte & 0x01) == 0x01) {
					descriptions.add("Driver Seat Belt Sensor Open");
				}
			} else if (command.equals(dtcCommands[2])) {

				if (isBitSet(firstByte, 7)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 6)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 5)) {
					descriptions.add("PAB Disable Warning Lamp Shorted / Short to Battery");
				}
				if (isBitSet(firstByte, 4)) {
					descriptions.add("PAB Disable Warning Lamp Open / Short to Ground");
				}
				if (isBitSet(firstByte, 3)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 2)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 1)) {
					descriptions.add("Airbag Disable Switch Shorted / Short to Ground");
				}
				if ((firstByte & 0x01) == 0x01) {
					descriptions.add("Airbag Disable Switch Open");
				}

				if (isBitSet(secondByte, 7)) {
					descriptions.add("Passenger Seat Belt Pretensioner Short to Ground");
				}
				if (isBitSet(secondByte, 6)) {
					descriptions.add("Driver Seat Belt Pretensioner Short to Ground");
				}
				if (isBitSet(secondByte, 5)) {
					descriptions.add("Passenger Seat Belt Pretensioner Short to Battery");
				}
				if (isBitSet(secondByte, 4)) {
					descriptions.add("Driver Seat Belt Pretensioner Short to Battery");
				}
				if (isBitSet(secondByte, 3)) {
					descriptions.add("Passenger Seat Belt Pretensioner Shorted");
				}
				if (isBitSet(secondByte, 2)) {
					descriptions.add("Driver Seat Belt Pretensioner Shorted");
				}
				if (isBitSet(secondByte, 1)) {
					descriptions.add("Passenger Seat Belt Pretensioner Open");
				}
				if ((secondByte & 0x01) == 0x01) {
					descriptions.add("Driver Seat Belt Pretensioner Open");
				}

				if (isBitSet(thirdByte, 7)) {
					descriptions.add("Right Front Sensor Internal Diagnostic Code");
				}
				if (isBitSet(thirdByte, 6)) {
					descriptions.add("Left Front Sensor Internal Diagnostic Code");
				}
				if (isBitSet(thirdByte, 5)) {
					descriptions.add("Loss of Right Front Sensor Communication");
				}
				if (isBitSet(thirdByte, 4)) {
					descriptions.add("Loss of Left Front Sensor Communication");
				}
				if (isBitSet(thirdByte, 3)) {
					descriptions.add("Passenger Presence Detector Short to Ground");
				}
				if (isBitSet(thirdByte, 2)) {
					descriptions.add("Passenger Presence Detector Short to Battery");
				}
				if (isBitSet(thirdByte, 1)) {
					descriptions.add("Passenger Presence Detector Shorted");
				}
				if ((thirdByte & 0x01) == 0x01) {
					descriptions.add("Passenger Presence Detector Open");
				}

			} else if (command.equals(dtcCommands[3])) {

				if (isBitSet(firstByte, 7)) {
					descriptions.add("No SRIM Message");
				}
				if (isBitSet(firstByte, 6)) {
					descriptions.add("SRIM Diagnostic Code – Interrogate SRIM");
				}
				if (isBitSet(firstByte, 5)) {
					descriptions.add("No Odometer Message Rx");
				}
				if (isBitSet(firstByte, 4)) {
					descriptions.add("Vehicle Body Style Unknown / Mismatch");
				}
				if (isBitSet(firstByte, 3)) {
					descriptions.add("Calibration Mismatch");
				}
				if (isBitSet(firstByte, 2)) {
					descriptions.add("ORC Output Driver #2");
				}
				if (isBitSet(firstByte, 1)) {
					descriptions.add("ORC Output Driver #1");
				}
				if ((firstByte & 0x01) == 0x01) {
					descriptions.add("Airbag Disable Switch Short to Battery");
				}

				if (isBitSet(secondByte, 7)) {
					descriptions.add("Airbag Disable Switch Configuration Mismatch");
				}
				if (isBitSet(secondByte, 6)) {
					descriptions.add("Driver Inflatable Knee Bolster Squib Circuit Short to Ground");
				}
				if (isBitSet(secondByte, 5)) {
					descriptions.add("Driver Inflatable Knee Bolster Squib Circuit Short to Battery");
				}
				if (isBitSet(secondByte, 4)) {
					descriptions.add("Driver Inflatable Knee Bolster Squib Circuit Shorted");
				}
				if (isBitSet(secondByte, 3)) {
					descriptions.add("Driver Inflatable Knee Bolster Squib Circuit Open");
				}
				if (isBitSet(secondByte, 2)) {
					descriptions.add("Module not configured for SRIM");
				}
				if (isBitSet(secondByte, 1)) {
					descriptions.add("SRIM Passenger Disable Lamp Failure");
				}
				if ((secondByte & 0x01) == 0x01) {
					descriptions.add("SRIM Driver Disable Lamp Failure");
				}

				if (isBitSet(thirdByte, 7)) {
					descriptions.add("Passenger Side Inflatable Curtain Short to Ground");
				}
				if (isBitSet(thirdByte, 6)) {
					descriptions.add("Driver Side Inflatable Curtain Short to Ground");
				}
				if (isBitSet(thirdByte, 5)) {
					descriptions.add("Passenger Side Inflatable Curtain Short to Battery");
				}
				if (isBitSet(thirdByte, 4)) {
					descriptions.add("Driver Side Inflatable Curtain Short to Battery");
				}
				if (isBitSet(thirdByte, 3)) {
					descriptions.add("Passenger Side Inflatable Curtain Shorted");
				}
				if (isBitSet(thirdByte, 2)) {
					descriptions.add("Driver Side Inflatable Curtain Shorted");
				}
				if (isBitSet(thirdByte, 1)) {
					descriptions.add("Passenger Side Inflatable Curtain Open");
				}
				if ((thirdByte & 0x01) == 0x01) {
					descriptions.add("Driver Side Inflatable Curtain Open");
				}

			} else if (command.equals(dtcCommands[4])) {

				if (isBitSet(firstByte, 7)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 6)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 5)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 4)) {
					descriptions.add("Passenger Side Impact (RAS 1) Internal Diagnostic Code");
				}
				if (isBitSet(firstByte, 3)) {
					descriptions.add("Driver Side Impact (RAS 1) Internal Diagnostic Code");
				}
				if (isBitSet(firstByte, 2)) {
					descriptions.add("Loss of Passenger Side Impact (RAS 1) Communication");
				}
				if (isBitSet(firstByte, 1)) {
					descriptions.add("Loss of Driver Side Impact (RAS 1) Communication");
				}
				if ((firstByte & 0x01) == 0x01) {
					descriptions.add("ORC Accelerometer (Device #2) Diagnostic Code");
				}

				// Byte with no mapped bits: each set bit adds one placeholder, and loop direction
				// has no effect on the output because every entry has the same text.
				for (int i = 0; i <= 7; i++) {
					if (isBitSet(secondByte, i)) {
						descriptions.add("No description available");
					}
				}
				for (int i = 0; i <= 7; i++) {
					if (isBitSet(thirdByte, i)) {
						descriptions.add("No description available");
					}
				}
			} else if (command.equals(dtcCommands[5])) {

				if (isBitSet(firstByte, 7)) {
					descriptions.add("Right Side Satellite Acceleration Sensor (SAS) #1 Internal Diagnostic Code");
				}
				if (isBitSet(firstByte, 6)) {
					descriptions.add("Left Side Satellite Acceleration Sensor (SAS) #1 Internal Diagnostic Code");
				}
				if (isBitSet(firstByte, 5)) {
					descriptions.add("Right Side SAS #1 Loss of Comm Diagnostic code");
				}
				if (isBitSet(firstByte, 4)) {
					descriptions.add("Left Side SAS #1 Loss of Comm Diagnostic code");
				}
				if (isBitSet(firstByte, 3)) {
					descriptions.add("Right Side Satellite Acceleration Sensor (SAS) #2 Internal Diagnostic Code");
				}
				if (isBitSet(firstByte, 2)) {
					descriptions.add("Left Side Satellite Acceleration Sensor (SAS) #2 Internal Diagnostic Code");
				}
				if (isBitSet(firstByte, 1)) {
					descriptions.add("Right Side SAS #2 Loss of Comm Diagnostic code");
				}
				if ((firstByte & 0x01) == 0x01) {
					descriptions.add("Left Side SAS #2 Loss of Comm Diagnostic code");
				}

				if (isBitSet(secondByte, 7)) {
					descriptions.add("Right Side Satellite Acceleration Sensor (SAS) #3 Internal Diagnostic Code");
				}
				if (isBitSet(secondByte, 6)) {
					descriptions.add("Left Side Satellite Acceleration Sensor (SAS) #3 Internal Diagnostic Code");
				}
				if (isBitSet(secondByte, 5)) {
					descriptions.add("Right Side SAS #3 Loss of Comm Diagnostic code");
				}
				if (isBitSet(secondByte, 4)) {
					descriptions.add("Left Side SAS #3 Loss of Comm Diagnostic code");
				}
				// Bits 3 to 0 of this byte have no texts; each set one adds a placeholder after
				// the four named bits.
				for (int i = 3; i >= 0; i--) {
					if (isBitSet(secondByte, i)) {
						descriptions.add("No description available");
					}
				}
				for (int i = 0; i <= 7; i++) {
					if (isBitSet(thirdByte, i)) {
						descriptions.add("No description available");
					}
				}
			} else if (command.equals(dtcCommands[6])) {

				if (isBitSet(firstByte, 7)) {
					descriptions.add("Right Up-front Satellite Acceleration Sensor (SAS) Internal Diagnostic Code");
				}
				if (isBitSet(firstByte, 6)) {
					descriptions.add("Left Up-front Satellite Acceleration Sensor (SAS) Internal Diagnostic Code");
				}
				if (isBitSet(firstByte, 5)) {
					descriptions.add("Loss of Right Up-front SAS Communication");
				}
				if (isBitSet(firstByte, 4)) {
					descriptions.add("Loss of Left Up-front SAS Communication");
				}
				if (isBitSet(firstByte, 3)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 2)) {
					descriptions.add("Power supply voltage low");
				}
				// Bits 1 and 0 have no texts, so each set one adds a placeholder.
				for (int i = 1; i >= 0; i--) {
					if (isBitSet(firstByte, i)) {
						descriptions.add("No description available");
					}
				}

				if (isBitSet(secondByte, 7)) {
					descriptions.add("J1850 Loop Back Failure");
				}
				if (isBitSet(secondByte, 6)) {
					descriptions.add("No description available");
				}
				for (int i = 5; i >= 2; i--) {
					if (isBitSet(secondByte, i)) {
						descriptions.add("No description available");
					}
				}
				if (isBitSet(secondByte, 1)) {
					descriptions.add("Missing Current VIN");
				}
				if ((secondByte & 0x01) == 0x01) {
					descriptions.add("Missing Original VIN");
				}

				for (int i = 7; i >= 1; i--) {
					if (isBitSet(thirdByte, i)) {
						descriptions.add("No description available");
					}
				}
				if ((thirdByte & 0x01) == 0x01) {
					descriptions.add("Airbag Warning Lamp (AWL) Driver Diagnostic Code");
				}
			} else if (command.equals(dtcCommands[7])) {

				if (isBitSet(firstByte, 7)) {
					descriptions.add("ORC Internal Diagnostic Code #4");
				}
				if (isBitSet(firstByte, 6)) {
					descriptions.add("ORC Internal Diagnostic Code #3");
				}
				if (isBitSet(firstByte, 5)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 4)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 3)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 2)) {
					descriptions.add("No description available");
				}
				if (isBitSet(firstByte, 1)) {
					descriptions.add("No description available");
				}
				if ((firstByte & 0x01) == 0x01) {
					descriptions.add("No description available");
				}
				for (int i = 0; i <= 7; i++) {
					if (isBitSet(secondByte, i)) {
						descriptions.add("No description available");
					}
				}

				if (isBitSet(thirdByte, 7)) {
					descriptions.add("No OCM Message");
				}
				if (isBitSet(thirdByte, 6)) {
					descriptions.add("Occupant Classification Module (OCM) Active Diagnostic Code");
				}
				if (isBitSet(thirdByte, 5)) {
					descriptions.add("Occupant Classification Undetermined");
				}
				if (isBitSet(thirdByte, 4)) {
					descriptions.add("Passenger Seat Track Position Sensor (STPS) Diagnostic Code");
				}
				if (isBitSet(thirdByte, 3)) {
					descriptions.add("Driver Seat Track Position Sensor (STPS) Diagnostic Code");
				}
				if (isBitSet(thirdByte, 2)) {
					descriptions.add("OCM Configuration Mismatch");
				}
				if (isBitSet(thirdByte, 1)) {
					descriptions.add("No description available");
				}
				if ((thirdByte & 0x01) == 0x01) {
					descriptions.add("No description available");
				}
			} else if (command.equals(dtcCommands[8])) {

				for (int i = 0; i <= 7; i++) {
					if (isBitSet(firstByte, i)) {
						descriptions.add("No description available");
					}
				}
				for (int i = 4; i <= 7; i++) {
					if (isBitSet(secondByte, i)) {
						descriptions.add("No description available");
					}
				}

				if (isBitSet(secondByte, 3)) {
					descriptions.add("Deployment Data Record Full");
				}
				if (isBitSet(secondByte, 2)) {
					descriptions.add("No description available");
				}
				if (isBitSet(secondByte, 1)) {
					descriptions.add("Squib Configuration Mismatch");
				}
				if ((secondByte & 0x01) == 0x01) {
					descriptions.add("No description available");
				}
				for (int i = 0; i <= 7; i++) {
					if (isBitSet(thirdByte, i)) {
						descriptions.add("No description available");
					}
				}
			}

			// add empty codes
			for (int i = numCodes; i < descriptions.size(); i++) {
				// Codes grows to the length of descriptions and statuses gains the same number of
				// blanks, so each new description has an empty code and status at a matching index
				// only while the lists started equal in length.
				codes.add("");
				statuses.add("");
			}
			// The whole accumulated lists are passed after every decoded section, so a section
			// whose reply is skipped above leaves the module with what earlier sections produced.
			module.setCodeList(codes);
			module.setStatusList(statuses);
			module.setDescriptionList(descriptions);
		}
	}
	
	/**
	 * Turns concatenated CR-separated replies into two-character codes with a status word, gives
	 * them to the module and returns how many were kept.
	 */
	private int parseMk25Codes(String response)
	{
		// These locals hide the inherited lists, so the module receives lists holding only this
		// call's results, and no descriptions are set here.
		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> statuses = new ArrayList<String>();
		
		// Without this, a "NO DATA" line would become the 6-character "NODATA" once spaces are
		// removed, pass the length check below and be stored as code "NO" with an empty status.
		response = response.replace("NO DATA\r", "");
		logInfo("MK25 response: " + response);
		
		// Lines from all ten requests are split together, since the caller concatenates the
		// replies before calling.
		String[] msgLines = response.split("\r");
		logInfo("MK25: messageLength: " + msgLines.length);

		logInfo(response);
		
		for(int i = 0; i < msgLines.length; i++)
		{		
			String line = msgLines[i].replace(" ", "");
			logInfo("Line: " + line + " Length: " + line.length());
			
			// Only 6-hex-digit records count; echoes, prompts, blank lines and the all-zero record
			// are skipped.
			if(line.length() != 6 || line.equals("000000"))
			{
				continue;				
			}
			logInfo("MK25: !! " + line.substring(3, 5));
			
			String status = "";			
			// Status comes from the last two characters; e.g. "3A 01 20" becomes "3A0120", giving
			// status "STORED" and code "3A", and any value other than 60, 20 or 40 leaves the
			// status empty.
			if(line.substring(4, 6).equals("60")) status = "STORED/ACTIVE";
			else if(line.substring(4, 6).equals("20")) status = "STORED";
			else if(line.substring(4, 6).equals("40")) status = "ACTIVE";
			
			// Only the first byte forms the code; the middle byte is not stored.
			String code = line.substring(0, 2);

			codes.add(code);
			statuses.add(status);

		}
	
		module.setCodeList(codes);
		module.setStatusList(statuses);
		
		logInfo("MK25: Number of codes = : " + codes.size());
		
		// The caller uses this count to decide whether to switch the module's request type.
		return codes.size();
	}

	
	/**
	 * Polls every section in dtcCommands and decodes each reply in order, so descriptions
	 * accumulate section by section.
	 */
	private boolean readAllDtcs() {

		// Built as the ElmCommands SH prefix, "24", the module's request id and "22"; the sections
		// are read only when this gets a non-empty reply.
		String response = sendCommandRetryNoData(ObdUtils.formatString("%s24%s22", ElmCommands.getShCommand(), module.getRequestId()));

		if (!response.equals("")) {

			for (int i = 0; i < dtcCommands.length; i++) {
				response = sendCommandRetryNoData(dtcCommands[i]);
				// Each section reply is decoded at once, before the next command is sent.
				decodeFaults(dtcCommands[i], response);
			}
		}
		// Returns true even when the first command got no reply and nothing was read.
		return true;
	}

	@Override
	public boolean isEnabled() {
		logInfo("ABS: get ABS Chrysler");
		
		
		// Matches any request id containing "58" as a substring, not only an id equal to it.
		if(module.getRequestId().contains("58"))
		{
			return readAllDtcs();
		}else
		{		
			// Same command as readAllDtcs sends, but here it must be supported or detection stops
			// with false.
			if (!isCommandSupported(ObdUtils.formatString("%s24%s22", ElmCommands.getShCommand(), module.getRequestId()))) {
				logInfo("ABS: failed ");
				return false;
			}

			String response = "";
			boolean isABS = false;
			boolean result = false;
			// first byte of the 31FF00 reply is the number of fault codes
			response = sendCommandRetryNoData("31FF00");
			if (response.toUpperCase(Locale.US).contains("NO DATA")) {
				logInfo("ABS: failed");
				return false;
			}

			int expectedCount = 0;
			int counted = 0;

			// Only the first token is read as hex, e.g. "03 ..." gives 3; an empty or non-hex
			// first token gives 0.
			String[] tokens = response.split(" ");
			try {
				expectedCount = Integer.parseInt(tokens[0], 16);
			} catch (NumberFormatException e) {
				logDebug(e.getMessage());
				expectedCount = 0;
			}

			boolean oldResponse = false;
			
			// Same command as dtcCommands[0]; this reply is kept and decoded directly if the
			// counts below match.
			response = sendCommandRetryNoData("2E0000");
			logInfo("ABS: Use old method? " + response);
			
			try
			{
				if (!response.toUpperCase(Locale.US).contains("NO DATA")) {
					// Skipped when 2E0000 answers NO DATA, which leaves oldResponse false and
					// forces the three-command method.
					int headerCount = countBitsFromHeader(response);
					logInfo("ABS: num: " + expectedCount + " counted: " + headerCount);
					// The old method is used only when the 31FF00 count equals the count
					// countBitsFromHeader returns for this reply, e.g. 3 and 3.
					if (expectedCount == headerCount) {
						oldResponse = true;
						logInfo("ABS: use old method");
					}
				}
			
			if(oldResponse)
			{
				logInfo("ABS: Old method");
				
				// Decodes the 2E0000 reply already in hand; no further commands are sent on this
				// path.
				counted = decodeAbsCodes(response);
				result = true;
				
			}
			else
			{	
				logInfo("ABS: new method");
				// Each of the three replies is decoded independently; any reply other than NO DATA
				// sets result, and the counts are summed.
				response = sendCommandRetryNoData("2E3000");
				if (!response.toUpperCase(Locale.US).contains("NO DATA")) {
					result = true;
					// The first decode always gets false as the third argument; the second gets
					// true only if 2E3000 answered, and the third only if 2E3000 or 2E3100 did.
					counted += decodeFaultBits(response, 1, false);
					isABS = true;
				}
				
				response = sendCommandRetryNoData("2E3100");
				if (!response.toUpperCase(Locale.US).contains("NO DATA")) {
					result = true;
					counted += decodeFaultBits(response, 2, isABS);
					isABS = true;
				}
				
				
				response = sendCommandRetryNoData("2E3200");
				if (!response.toUpperCase(Locale.US).contains("NO DATA")) {
					result = true;
					counted += decodeFaultBits(response, 3, isABS);
				}
			}
			}
			catch(Exception e)
			{
				// Any failure in the counting or decoding is logged here; counted and result keep
				// the values reached before it, so the fallback below can still run.
				logExceptionMessage("Error decoding response", e);
			}
			
			// The fallback runs only when nothing was counted and the request id is exactly "28",
			// and its outcome then replaces result as the return value.
			if(counted == 0 && module.getRequestId().equals("28"))
			{
				boolean mk25Read = false;
				String responses = "";
				// The ten replies are joined with prompts removed so parseMk25Codes can split them
				// on carriage returns as one block.
				responses =  sendCommandRetryNoData("2F0000").replace(">", "");

				responses += sendCommandRetryNoData("2F1000").replace(">", "");
				responses += sendCommandRetryNoData("2F2000").replace(">", "");
				responses += sendCommandRetryNoData("2F3000").replace(">", "");
				responses += sendCommandRetryNoData("2F4000").replace(">", "");
				responses += sendCommandRetryNoData("2F5000").replace(">", "");
				responses += sendCommandRetryNoData("2F6000").replace(">", "");
				responses += sendCommandRetryNoData("2F7000").replace(">", "");
				responses += sendCommandRetryNoData("2F8000").replace(">", "");
				responses += sendCommandRetryNoData("2F9000").replace(">", "");
				
				try
				{
					counted = parseMk25Codes(responses);
					
					// The request type changes only when at least one record was kept.
					if(counted > 0) this.module.setRequestType(IEnhancedModule.RequestType.TownCountry);
					
					mk25Read = true;
				}
				catch(Exception e)
				{
					
				}
				
				// True whenever parsing finished, even with zero codes; a thrown exception leaves
				// it false.
				return mk25Read;
			}
			else
			{
				// True if the old method ran or any of the 2E3000–2E3200 commands answered with
				// something other than NO DATA.
				return result;
			}
		}

	}

	@Override
	public boolean isCommon() {
		// Both header variants, ending "10" and "14", must be supported; a failure returns false
		// before any later command is sent.
		if (!isCommandSupported(ObdUtils.formatString("%s24%s10", ElmCommands.getShCommand(), module.getRequestId()))) {
			return false;
		}

		// Replies to these commands are not checked, so only the two support checks can make this
		// method return false.
		sendCommandRetryNoData("010000");

		if (!isCommandSupported(ObdUtils.formatString("%s24%s14", ElmCommands.getShCommand(), module.getRequestId()))) {
			return false;
		}
		sendCommandRetryNoData("FF0000");
		sendCommandRetryNoData("010000");

		// Reached only after both support checks passed.
		return true;
	}

}
