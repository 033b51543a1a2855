package com.sybedor.core.scan;

import logging.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the reply to one service request into trouble code strings.
 */
public class ResponseParser {

	private final int serviceMode;
	private final String response;

	public ResponseParser(int serviceMode, String response) {
		this.serviceMode = serviceMode;
		this.response = response;
	}

	/**
	 * The top two bits of the high byte pick the letter (00 P, 01 C, 10 B, 11 U). The other 14
	 * bits plus the low byte give four hex digits, so 01 33 gives "P0133" and C1 00 gives "U0100".
	 */
	private String decodeDtc(String highByte, String lowByte) {
		int high = Integer.parseInt(highByte, 16);
		int low = Integer.parseInt(lowByte, 16);

		int bit7 = (high & 0x80) >> 7;
		int bit6 = (high & 0x40) >> 6;

		String letter;
		if (bit7 == 0 && bit6 == 0) {
			letter = "P";
		} else if (bit7 == 0) {
			letter = "C";
		} else if (bit6 == 0) {
			letter = "B";
		} else {
			letter = "U";
		}

		int digits = (high & 0x3F) << 8 | low;
		return String.format("%s%04X", letter, digits);
	}

	/**
	 * Parses the hex bytes of each response line and decodes the two-byte DTC values
	 * that follow the code count byte.
	 */
	private List<String> parseFrames(String response) throws OBD2ParseException {

		// first set up array of hex bytes
		List<List<Integer>> lines = new ArrayList<>();
		for (String line : response.split("\\n?\\r")) {
			List<Integer> bytes = new ArrayList<>();
			for (String sa : line.trim().split("\\s+")) {
				try {
					// Tokens that are not hex are dropped, and lines left with no bytes are
					// skipped.
					int v = Integer.parseInt(sa, 16);
					bytes.add(v);
				} catch (NumberFormatException ignore) {
				}
			}
			if (!bytes.isEmpty()) {
				lines.add(bytes);
			}
		}

		List<String> codes = new ArrayList<>();
		// Example line "7E8 06 43 02 01 33 C1 00": byte 1 (6) needs more than 7 bytes. Byte 2 is
		// 0x43 for mode 3, and byte 3 counts 2 codes, giving P0133 and U0100.
		if (lines.size() == 1) {
			// single frame
			// response mode is 0x40 + service mode
			List<Integer> data = lines.get(0);
			// Fewer than three bytes counts as a reply with no codes, not an error.
			if (data.size() <= 2) {
				return codes;
			}

			if (serviceMode + 0x40 == data.get(2)) {
				if (data.size() <= 3 || data.size() <= 1 + data.get(1)) {
					AppLog.getInstance().error("Invalid length");
					throw new OBD2ParseException(OBD2ParseError.INVALID_LENGTH);
				}
				int numCodes = data.get(3);
				for (int i = 0; i < numCodes; i++) {
					int offset = 4 + i * 2;
					if (offset + 1 < data.size()) {
						String highByte = String.format("%02X", data.get(offset));
						String lowByte = String.format("%02X", data.get(offset + 1));
						codes.add(decodeDtc(highByte, lowByte));
					} else {
						throw new OBD2ParseException(OBD2ParseError.INVALID_LENGTH);
					}
				}
			} else {
				AppLog.getInstance().error("Invalid response mode on line: " + hexJoin(data));
				throw new OBD2ParseException(OBD2ParseError.INVALID_RESPONSE_MODE, hexJoin(data));
			}
		} else {
			// multiple frames: continuation lines drop their first byte before being joined
			List<Integer> joinedResponses = new ArrayList<>();
			for (int i = 0; i < lines.size(); i++) {
				List<Integer> line = lines.get(i);
				if (i == 0) {
					// The mode byte sits at index 3, one later than in a single frame. The joined
					// list keeps that layout, with the length at index 2, the count at 4 and codes
					// from 5.
					if (serviceMode + 0x40 != line.get(3)) {
						// byte 3 of the first line should be 0x40 + service mode
						AppLog.getInstance().error("Invalid response mode on line: " + hexJoin(line));
						throw new OBD2ParseException(OBD2ParseError.INVALID_RESPONSE_MODE, hexJoin(line));
					}
				} else {
					line = line.subList(1, line.size());
				}
				joinedResponses.addAll(line);
			}

			// ensure that the joined bytes cover the length given at position 2
			if (joinedResponses.size() <= 2 || joinedResponses.size() <= 2 + joinedResponses.get(2)) {
				AppLog.getInstance().error("Invalid length");
				throw new OBD2ParseException(OBD2ParseError.INVALID_LENGTH);
			}

			// Gets position 4 from the list, which should be the number of codes found. 
			int numCodes = joinedResponses.get(4);
			// Too few bytes for the announced count is a length error.
			if (joinedResponses.size() < 5 + 2 * numCodes) {
				AppLog.getInstance().error("Invalid length");
				throw new OBD2ParseException(OBD2ParseError.INVALID_LENGTH);
			}

			for (int i = 0; i < numCodes; i++) {
				int offset = 5 + i * 2;
				if (offset + 1 < joinedResponses.size()) {
					String highByte = String.format("%02X", joinedResponses.get(offset));
					String lowByte = String.format("%02X", joinedResponses.get(offset + 1));
					codes.add(decodeDtc(highByte, lowByte));
				} else {
					throw new OBD2ParseException(OBD2ParseError.INVALID_LENGTH);
				}
			}

		}


		if (!codes.isEmpty()) {
			AppLog.getInstance().info("Read " + codes.size() + " codes: " + codes);
		}
		return codes;
	}

	private String hexJoin(List<Integer> line) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < line.size(); i++) {
			sb.append(String.format("%02X", line.get(i)));
			if (i < line.size() - 1) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	public List<String> parse() throws OBD2ParseException {
		return parseFrames(response);
	}
}
