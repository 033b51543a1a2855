/*
 * Reads trouble codes in three modes and collects them into one EnhancedModule, whose labels are
 * set in the constructor. readEmissionCodes queries a fixed range of frames.
 * readEnhancedEmissionCodes first asks each mode for a list of addresses and then queries each
 * address. In both, a missing reply or an OBD2ParseException uses up one of three attempts,
 * ResponseParser decodes the codes, and each code is tagged with its mode's status name.
 * groupByCode then merges the statuses for each code before the results go into the module.
 */
package com.sybedor.core.scan;

import callbacks.VehicleModule;

import com.sybedor.core.vehicle.EnhancedModule;
import logging.AppLog;
import obd.ObdUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EmissionsScanner {

	/**
	 * Built once in the constructor; both read methods add to its lists and return this same
	 * instance.
	 */
	private final EnhancedModule module;

	private final VehicleModule adapter;

	public EmissionsScanner(VehicleModule adapter) {
		this.module = new EnhancedModule();
		this.module.setDescription("Emissions");
		this.module.setLight("ENGINE");
		this.module.setCategory("ENGINE");
		this.module.setAcronym("OBD2");
		this.adapter = adapter;
	}


	/**
	 * Combines a list of Strings, adding a forward slash in between each. 
	 */
	private String joinWithSlash(List<String> list) {
		// An empty list gives an empty string, and ["CONFIRMED", "PENDING"] gives
		// "CONFIRMED/PENDING".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i));
			if (i < list.size() - 1) {
				sb.append("/");
			}
		}
		return sb.toString();
	}


	/**
	 * Goes through each of the codes we've found and merges all identical codes into a single line with multiple statuses. 
	 */
	private Set<CodeStatus> groupByCode(Set<CodeStatus> intermediateList) {
		// Maps each code to every status it was seen with; because the input is a HashSet, the
		// order of statuses in the joined string is not fixed.
		Map<String, List<String>> stagingMap = new HashMap<>();
		for (CodeStatus record : intermediateList) {
			String code = record.getCode();
			String status = record.getStatus();
			if (!stagingMap.containsKey(code)) {
				stagingMap.put(code, new ArrayList<String>());
			}
			// Cannot be null, since the key was put just above when missing.
			Objects.requireNonNull(stagingMap.get(code)).add(status);
		}

		Set<CodeStatus> groupedList = new HashSet<>();
		for (Map.Entry<String, List<String>> entry : stagingMap.entrySet()) {
			String code = entry.getKey();
			List<String> statusList = entry.getValue();
			String statusListStr = joinWithSlash(statusList);
			groupedList.add(new CodeStatus(code, statusListStr));
		}

		return groupedList;
	}

	public EnhancedModule readEmissionCodes() {
		int maxRetries = 3;
		// Frames sent are these ids plus 8, so 2016 to 2023 become 2024 to 2031, that is "LMCF
		// 7E8" through "LMCF 7EF".
		int minEcuId = 2016;
		int maxEcuId = 2023;

		adapter.sendCommand("LMD");
		adapter.sendCommand("LMH1");
		adapter.sendCommand("LMX0");
		adapter.sendCommand("LMCM7FF");


		Set<CodeStatus> intermediateList = new HashSet<>();
		List<Map.Entry<String, Integer>> modes = Arrays.asList(new AbstractMap.SimpleEntry<>("CONFIRMED", 3), new AbstractMap.SimpleEntry<>("PENDING", 7),
				new AbstractMap.SimpleEntry<>("PERMANENT", 10)); // OBD2 03, 07 and 0A service ids

		// Three modes times eight ids gives 24 frame selections, and each one allows up to three
		// query attempts.
		for (Map.Entry<String, Integer> entry : modes) {
			for (int i = minEcuId; i <= maxEcuId; i++) {
				CommandFrame frame = CommandFrame.forFrame(i + 8);
				adapter.sendCommand(frame.command());

				// After three failed attempts the frame is skipped silently and adds no codes.
				int attempt = 0;
				while (attempt < maxRetries) {
					// The mode number is sent as two hex digits: 3 gives "03" and 10 gives "0A".
					String response = adapter.sendCommand(String.format("%02X", entry.getValue()));
					if (response != null) {
						try {
							if (attempt > 0) {
								AppLog.getInstance().info("Retrying -- attempt " + attempt);
							}
							ResponseParser parser = new ResponseParser(entry.getValue(), response);
							List<String> done = parser.parse(); 

							for (String code : done) {
								intermediateList.add(new CodeStatus(code, entry.getKey()));
							}
							// A parse that succeeds ends the retries, even when it returns no
							// codes.
							break;
						} catch (OBD2ParseException e) {
							AppLog.getInstance().error("Error with response: " + e.getMessage());
							attempt++;
						}
					} else {
						attempt++;
					}
				}
			}
		}

		adapter.sendCommand("LMD");
		// merges identical codes into a single line
		Set<CodeStatus> list = groupByCode(intermediateList);

		StringBuilder sb = new StringBuilder();
		for (CodeStatus r : list) {
			// Code and status are added at the same time, so index i of each list belongs to the
			// same entry.
			module.getCodeList().add(r.getCode());
			module.getStatusList().add(r.getStatus());
			sb.append(r.getCode()).append(" : ").append(r.getStatus()).append("\n");
		}
		// Logs one "code : status" line per merged code; trim removes the final newline.
		AppLog.getInstance().info(sb.toString().trim());
		return module;
	}


	/**
	 * Throws only when LMDP gets no reply; failures later in the scan are logged and skipped.
	 */
	public EnhancedModule readEnhancedEmissionCodes() throws OBD2ParseException {
		int maxRetries = 3;

		String sesType = adapter.sendCommand("LMDP");

		if (sesType == null) {
			throw new OBD2ParseException(OBD2ParseError.INVALID_CMD_RESPONSE, "no response");
		}
		// addresses take two fields unless the protocol number contains 7 or 9
		boolean dataIdTwoBytes = !(sesType.contains("7") || sesType.contains("9"));

		adapter.sendCommand("LMD");
		if (!dataIdTwoBytes) {
			adapter.sendCommand("LMSP7");
		}
		adapter.sendCommand("LMH1");
		adapter.sendCommand("LMX0");

		Set<CodeStatus> intermediateList = new HashSet<>();

		List<Map.Entry<String, CommandFrame>> modes = Arrays.asList(new AbstractMap.SimpleEntry<>("CONFIRMED", CommandFrame.forAddress(3)),
				new AbstractMap.SimpleEntry<>("PENDING", CommandFrame.forAddress(7)),
				new AbstractMap.SimpleEntry<>("PERMANENT", CommandFrame.forAddress(10)));

		for (Map.Entry<String, CommandFrame> cmdFrame : modes) {
			String responseAddress = cmdFrame.getValue().hexAddress();

			// With no address list, the mode is skipped after the usual pause.
			String addressList = adapter.sendCommand(cmdFrame.getValue().command());
			if (addressList == null) {
				ObdUtils.sleepIfEnabled(100);
				continue;
			}

			if (dataIdTwoBytes) {
				adapter.sendCommand("LMCM7FF");
			}

			// Using a set drops repeated addresses; the order in which they are queried is not
			// fixed.
			Set<Integer> frames = new HashSet<>();
			// Splits at each carriage return, with an optional line feed before it.
			String[] lines = addressList.split("\\n?\\r");
			for (String frame : lines) {

				// the address is built from the first two or four space-separated fields of each line
				int bytesPerFrame = (dataIdTwoBytes ? 2 : 4);
				String[] bytes = frame.split(" ");
				// Lines with fewer fields than needed are ignored.
				if (bytes.length >= bytesPerFrame) {
					try {
						StringBuilder frameBuilder = new StringBuilder();
						for (int j = 0; j < bytesPerFrame; j++) {
							frameBuilder.append(bytes[j]);
						}
						// For two fields, "07 E8" becomes "07E8" and then 2024. An eight-digit
						// value above 7FFFFFFF throws NumberFormatException, which is logged, and
						// the line is skipped.
						int addr = Integer.parseInt(frameBuilder.toString(), 16);
						frames.add(addr);
					} catch (NumberFormatException e) {
						AppLog.getInstance().error("Error formatting number " + e.getMessage());
					}
				}
			}

			StringBuilder sb = new StringBuilder();
			for (int uatAddress : frames) {
				// "%3X" pads with spaces, not zeros.
				sb.append(String.format("%3X", uatAddress)).append(" ");
			}
			AppLog.getInstance().info("LMUAT" + cmdFrame.getValue().hexAddress() + " address: " + sb.toString().trim());

			if (!dataIdTwoBytes) {
				adapter.sendCommand("LMSP7");
			}

			for (int i : frames) {
				// For example, address 2024 is selected with "LMCF 7E8".
				CommandFrame frame = CommandFrame.forFrame(i);
				adapter.sendCommand(frame.command());

				int attempt = 0;
				while (attempt < maxRetries) {
					try {
						if (attempt > 0) {
							AppLog.getInstance().info("Retrying -- attempt " + attempt);
						}
						// The query is the mode's two-digit hex, such as "03", "07" or "0A".
						String response = adapter.sendCommand(responseAddress);
						if (response != null) {
							// The parser is given the numeric mode (3, 7 or 10), so it can check
							// the reply's mode byte.
							ResponseParser parser = new ResponseParser(cmdFrame.getValue().getFrame(), response);
							List<String> done = parser.parse(); 
							for (String code : done) {
								intermediateList.add(new CodeStatus(code, cmdFrame.getKey()));
							}
							break;
						} else {
							attempt++;
						}
					} catch (OBD2ParseException e) {
						AppLog.getInstance().error("Error with response: " + e.getMessage());
						attempt++;
					}
				}
			}
			ObdUtils.sleepIfEnabled(100);
		}

		adapter.sendCommand("LMD");
		// merges identical codes into a single line
		Set<CodeStatus> list = groupByCode(intermediateList);

		StringBuilder sb = new StringBuilder();
		for (CodeStatus r : list) {
			module.getCodeList().add(r.getCode());
			module.getStatusList().add(r.getStatus());
			sb.append(r.getCode()).append(" : ").append(r.getStatus()).append("\n");
		}
		AppLog.getInstance().info(sb.toString().trim());
		return module;
	}

}
