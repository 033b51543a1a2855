/*
 * Reads and clears codes on a CAN module after setting the request header and the response filter.
 * The read may first switch session, then tries three read requests in turn, stopping at the first
 * that decodes codes. It scans six address groups only when none of those requests answered. The
 * three read requests are decoded through decodeUdsFrames, while parseCodeFrames decodes the group
 * replies itself into three-token entries added through addCode.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;
import obd.parse.ObdResponseParser;
import obd.NegativeResponseChecker;

import java.util.ArrayList;
import java.util.Arrays;

public class UdsCanModule extends DiagnosticCodeParser {
	public UdsCanModule(EnhancedModule enhancedModule) {
		super(enhancedModule);
	}

	// Parses a "58" response into codes; returns -1 when the response holds no such frame.
	private int parseCodeFrames(String response) {
		int returnValue = -1;

		if (!response.contains("NO DATA") && !response.startsWith("7F") &&
				response.indexOf("58") >= 0) {

			returnValue = 0;

			// Drops the prompt, turns CR into spaces and collapses each run of spaces into one.
			response = response.replace(">", "").replace("\r", " ").replaceAll(" +", " ").trim();

			// When the parser accepts the cleaned reply, its first token is dropped as a header.
			if (ObdResponseParser.isValidResponse(response)) {
				response = response.substring(response.indexOf(" ")).trim();
			}

			ArrayList<String> responseTokens = new ArrayList<String>(Arrays.asList(response.split(" ")));
			int responseLines = responseTokens.size();
			// Replies longer than eight tokens are treated as split frames: tokens at index 0, 8,
			// 16 and so on are marked XX and removed, so with 10 tokens, indexes 0 and 8 go.
			if (responseLines > 8) {
				for (int i = 0; i < responseTokens.size(); i++) {
					if (i % 8 == 0) {
						responseTokens.set(i, "XX");
					}
				}
			}

			responseTokens = new ArrayList<String>(Arrays.asList(ObdResponseParser.removeToken("XX", responseTokens)));

			int startIndex = responseTokens.indexOf("58");
			// The token after 58 holds the code count; a count of zero, or fewer than count × 3
			// following tokens, returns 0.
			int numCodes = Integer.parseInt(responseTokens.get(startIndex + 1), 16);
			if (numCodes == 0) {
				return 0;
			}

			startIndex++;
			ArrayList<String> dtcLines = new ArrayList<String>();
			if (startIndex + 1 + (numCodes * 3) > responseTokens.size()) {
				return 0;
			}
			dtcLines.addAll(responseTokens.subList(startIndex + 1, startIndex + 1 + (numCodes * 3)));

			// Each entry is three tokens: two code bytes joined by toHexPair and a status byte
			// described by describeStatusBits.
			for (int c = 0; c < numCodes; ++c) {
				String code = ObdUtils.toHexPair(
						Integer.parseInt(dtcLines.get(0 + (c * 3)), 16),
						Integer.parseInt(dtcLines.get(1 + (c * 3)), 16));

				int statusByte = Integer.parseInt(dtcLines.get(2 + (c * 3)), 16);
				String status = describeStatusBits(statusByte);

				addCode(code, status);

			}
			module.setCodeList(codes);
			module.setStatusList(statuses);
			// Returns the whole list size, so codes from earlier calls count too.
			returnValue = codes.size();

		}
		return returnValue;
	}

	@Override
	public boolean isEnabled() {
		String shCommand = ElmCommands.getShCommand();
		if (!isCommandSupported(shCommand + this.module.getRequestId())) {
			return false;
		} else if (!isCommandSupported(ElmCommands.getCfCommand() + this.module.getResponseId())) {
			return false;
		} else {
			String response;
			boolean responded = false;
			// When the reply to 10 90 is one isNak12 matches, 10 03 is sent before reading.
			if (NegativeResponseChecker.isNak12(queryWithRetry("10 90"))) {
				queryWithRetry("10 03");
			}

			response = queryWithRetry("19 02 0C");
			// A reply that is neither NO DATA nor a negative reply counts as an answer even if it
			// decodes no codes.
			if (!response.contains("NO DATA") && !NegativeResponseChecker.isNakAny(response)) {
				if (decodeUdsFrames(response) > 0) {
					return true;
				}
				responded = true;
			}

			response = queryWithRetry("19 02 08");
			if (!response.contains("NO DATA") && !NegativeResponseChecker.isNakAny(response)) {
				if (decodeUdsFrames(response) > 0) {
					return true;
				}
				responded = true;
			}

			response = queryWithRetry("19 02 09");
			if (!response.contains("NO DATA") && !NegativeResponseChecker.isNakAny(response)) {
				if (decodeUdsFrames(response) > 0) {
					return true;
				}
				responded = true;
			}

			// A module that answered without codes needs no group scan.
			if (responded) {
				return true;
			}

			// Last attempt: scan all 6 address groups.
			return scanAllGroups();
		}
	}

	@Override
	public boolean isCommon() {
		String shCommand = ElmCommands.getShCommand();
		if (!isCommandSupported(shCommand + this.module.getRequestId())) {
			return false;
		} else if (!isCommandSupported(ElmCommands.getCfCommand() + this.module.getResponseId())) {
			return false;
		} else {
			String response = queryWithRetry("14 FF 00");
			// When the first clear draws isNak22 or NO DATA, the session switch used by the read
			// is repeated and the clear resent. 14 FF FF FF follows in every case and true is
			// returned.
			if (NegativeResponseChecker.isNak22(response) || response.contains("NO DATA")) {
				if (NegativeResponseChecker.isNak12(queryWithRetry("10 90"))) {
					queryWithRetry("10 03");
				}
				queryWithRetry("14 FF 00");
			}
			queryWithRetry("14 FF FF FF");
			return true;
		}
	}

	/**
	 * When isNak31 matches a group reply, the request is retried with its FF replaced by 00, 40
	 * and 80 in turn, stopping at the first reply isNak31 does not match; for example, 18 20 FF 00
	 * becomes 18 20 00 00. The last reply is parsed, and the first group with codes ends the scan
	 * with true.
	 */
	public boolean scanAllGroups() {
		String[] groups = {"18 00 FF 00", "18 01 FF 00", "18 02 FF 00", "18 20 FF 00", "18 40 FF 00", "18 60 FF 00"};
		String[] subAddrs = {"00", "40", "80"};
		for (int i = 0; i < 6; i++) {
			String cmd = groups[i];
			String response = queryWithRetry(cmd);
			if (NegativeResponseChecker.isNak31(response)) {
				for (int j = 0; j < 3; j++) {
					String retryCmd = cmd.replace("FF", subAddrs[j]);
					response = queryWithRetry(retryCmd);
					if (!NegativeResponseChecker.isNak31(response)) {
						break;
					}
				}
			}

			int codesFound = parseCodeFrames(response);
			// parseCodeFrames returns -1 for a reply with no 58 frame, which is treated the same
			// as 0 here.
			if (codesFound > 0) {
				return true;
			}
		}

		return false;
	}
}
