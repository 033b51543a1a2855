/*
 * Static helpers for hex-text response tokens: bit tests on a byte, merging two byte tokens into
 * one 16-bit hex word, spotting frames whose data starts with a B nibble, and dropping a leading
 * CR-terminated line.
 */
package obd;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HexResponseUtils {


	public static boolean isFirstByteFlagClear(String hexVal) {
		int msgByteBits = Integer.parseInt(hexVal.substring(0, 2), 16);
		// For "AB", 0xAB & 0x20 is 0x20, so the result is false.
		return (msgByteBits & 0x20) != 0x20;
	}

	public static boolean isHighNibbleBit1Clear(int byteVal) {
		// Shift binds tighter than &, so this tests bit 0x20 of byteVal, the same bit that
		// isFirstByteFlagClear checks.
		return (byteVal >> 4 & 2) == 0;
	}

	private static String combineHexBytes(String highHex, String lowHex) {
		int highShifted, byte2, mergedBytes;
		highShifted = Integer.parseInt(highHex, 16) << 8;
		byte2 = Integer.parseInt(lowHex, 16);
		mergedBytes = highShifted | byte2;
		// "1A" and "2B" give "1A2B"; leading zeros are lost, so "00" and "0F" give "F".
		return Integer.toHexString(mergedBytes).toUpperCase(Locale.US);
	}

	public static String decodeFirstWord(String[] hexResponseStrings) {
		return combineHexBytes(hexResponseStrings[4],hexResponseStrings[3]);		
	}

	public static String decodeSecondWord(String[] hexResponseStrings) {
		return combineHexBytes(hexResponseStrings[6],hexResponseStrings[5]);		
	}

	public static boolean isBroadcastFrame(String line) {
		String broadcastByteRegEx = "^([A-F,a-f,0-9]{3}\\s)?B[A-F,a-f,0-9].*";
		Pattern broadcastByte = Pattern.compile(broadcastByteRegEx);
		Matcher matcher = broadcastByte.matcher(line);
		return matcher.find();
	}

	public static String stripFirstLine(String line) {
		// With no CR, indexOf gives -1 and the whole line is returned unchanged.
		line = line.substring(line.indexOf("\r")+1);
		return line;
	}

}
