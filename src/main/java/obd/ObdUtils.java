/*
 * Static helpers for an OBD-style adapter: conversions between bytes, integer lists, hex text and
 * binary text; formatting and checking of trouble codes; classifying raw replies; and loading
 * assets. splitResponse tokenizes reply text, parseResponseState classifies it with
 * NegativeResponseChecker, and the is* predicates test for OK, no-data and the > prompt. loadAsset
 * keeps decrypted text in a static cache, and sleepIfEnabled pauses only while the static
 * sleepEnabled flag is true.
 */
package obd;

import android.content.Context;

import com.sybedor.core.utilities.communication.ResponseState;
import com.sybedor.core.vehicle.AssetDecryptor;
import com.sybedor.core.vehicle.Manufacturer;
import com.sybedor.core.vehicle.VehicleScanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class ObdUtils {
    /**
     * When false, sleepIfEnabled returns at once; being public and static, the flag affects every
     * caller.
     */
    public static boolean sleepEnabled = true;
    /**
     * Maps a filename to its decrypted text. Only loadAsset fills it, and the class never removes
     * entries.
     */
    private static HashMap assetCache;
    protected static final char[] hexDigits = "0123456789ABCDEF"
            .toCharArray();

    static {
        assetCache = new HashMap();
    }

    /**
     * Two characters per byte, high nibble first: {0x0A, (byte) 0xFF} gives 0AFF, and an empty
     * array gives an empty string.
     */
    public static String toHexString(byte[] bytes) {
        char[] chars = new char[(bytes.length * 2)];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte such as -1 into 255, so each nibble index stays within
            // 0 to 15.
            int value = bytes[i] & 255;
            int offset = i * 2;
            char[] digits = hexDigits;
            chars[offset] = digits[value >>> 4];
            chars[offset + 1] = digits[value & 15];
        }
        return new String(chars);
    }

    /**
     * Treats each integer as a Unicode code point, undoing parseHexList: [72, 105] gives Hi.
     */
    public static String toCodePointString(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        for (Integer num : list) {
            sb.append(Character.toChars(num));
        }
        return sb.toString();
    }

    /**
     * Two uppercase hex digits per value, separated by spaces: [10, 255] gives 0A FF, and an empty
     * list gives an empty string.
     */
    public static String toHexList(List<Integer> list) {
        String hexText = "";
        for (Integer num : list) {
            if (hexText.length() > 0) {
                hexText = hexText + " ";
            }
            hexText = hexText + String.format("%02X", num);
        }
        return hexText;
    }

    public static ArrayList<Integer> parseHexBytes(String[] hexStrings) {
        ArrayList values = new ArrayList();
        for (String hexString : hexStrings) {
            values.add(Integer.valueOf(hexString, 16));
        }
        return values;
    }

    /**
     * Null or empty input gives Unknown, any NO DATA text gives NoData, and a negative-response
     * match gives HasNakData only where the maker's rule below agrees; everything else is HasData.
     */
    public static ResponseState parseResponseState(String response, Manufacturer manufacturer) {
        if (response == null || response.length() == 0) {
            return ResponseState.Unknown;
        }
        if (response.contains("NO DATA")) {
            return ResponseState.NoData;
        }
        if (NegativeResponseChecker.isNakAny(response)) {
            // For GM the 7F must open the reply, so a reply with a header before it stays HasData.
            if (manufacturer == Manufacturer.GM) {
                if (response.toUpperCase(Locale.US).startsWith("7F")) {
                    return ResponseState.HasNakData;
                }
            } else if (manufacturer != Manufacturer.BMW) {
                return ResponseState.HasNakData;
            } else {
                // For BMW the 7F must be the second token, after one header; the negative-response
                // pattern ensures at least two tokens, so index 1 exists.
                if (response.split(" ")[1].equals("7F")) {
                    return ResponseState.HasNakData;
                }
            }
        }
        return ResponseState.HasData;
    }

    public static String formatString(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static Integer[] hexToBytes(String hex) {
        // An odd length gets a leading zero: ABC becomes 0ABC and yields [10, 188].
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        int length = hex.length() / 2;
        Integer[] values = new Integer[length];
        int start = 0;
        int end = 2;
        for (int index = 0; index < length; index++) {
            values[index] = Integer.parseInt(hex.substring(start, end), 16);
            start += 2;
            end += 2;
        }
        return values;
    }

    // Builds a trouble code such as P0123 from its two raw bytes
    public static String formatDtcCode(int firstByte, int secondByte) {
        char c;
        // For a byte from 0 to 255 the top two bits pick the letter: 0 gives P, 1 C, 2 B and 3 U;
        // larger or negative inputs give a space.
        int codeType = firstByte >> 6;
        if (codeType == 0) {
            c = 'P';
        } else if (codeType == 1) {
            c = 'C';
        } else if (codeType != 2) {
            c = codeType != 3 ? ' ' : 'U';
        } else {
            c = 'B';
        }
        // Then come bits 5 and 4 of the first byte, its low nibble, and both nibbles of the second
        // byte: 0x01, 0x23 gives P0123, and 0xC1, 0x00 gives U0100.
        return formatString("%s%s%s%s%s", Character.valueOf(c), Character.valueOf(toHexDigit(3 & (firstByte >> 4))), Character.valueOf(toHexDigit(firstByte & 15)), Character.valueOf(toHexDigit(secondByte >> 4)), Character.valueOf(toHexDigit(secondByte & 15)));
    }

    public static String getDtcDescription(String code) {
        if (isDtcCode(code)) {
            return "Check report for description.";
        }
        return "No description available";
    }

    public static String toHexPair(int first, int second) {
        // There is no zero padding: (10, 11) gives AB but (1, 0x23) gives 123.
        return (Integer.toHexString(first) + Integer.toHexString(second)).toUpperCase(Locale.US);
    }

    public static String extractChassisCode(String vin) {
        // Takes the characters at positions 0, 3, 6 and 7: ABCDEFGHIJ gives ADGH, and anything
        // shorter than 8 characters gives an empty string.
        if (vin.isEmpty() || vin.length() < 8) {
            return "";
        }
        return vin.substring(0, 1) + vin.substring(3, 4) + vin.substring(6, 8);
    }

    public static String hexToBinary(String hex) {
        int value = Integer.parseInt(hex, 16);
        // Pads to 8 bits, or to 16 above 255: 1F gives 00011111, and 1FF gives 0000000111111111.
        if (value > 255) {
            return formatString("%16s", Integer.toBinaryString(value)).replace(' ', '0');
        }
        return formatString("%8s", Integer.toBinaryString(value)).replace(' ', '0');
    }

    public static char toHexDigit(int value) {
        // 48 is the code of '0', and 55 plus 10 is the code of 'A', so 0 to 9 map to digits and 10
        // to 15 to A to F.
        return (char) (value < 10 ? value + 48 : value + 55);
    }

    public static boolean isBitSet(int value, int bit) {
        // isBitSet(5, 2) is true because 5 is 101 in binary.
        return ((value >> bit) & 1) == 1;
    }

    public static boolean isEmptyResponse(String response) {
        // Carriage returns and the > prompt are removed, so a reply holding only those counts as
        // empty.
        String stripped = response.replace("\r", "").replace(">", "");
        return isErrorResponse(response) || stripped.isEmpty();
    }

    public static boolean isFinalResponse(String response) {
        // A reply counts as complete once it carries OK, satisfies isErrorResponse, or shows the >
        // prompt.
        return isOk(response) || isErrorResponse(response) || response.contains(">");
    }

    public static boolean isDtcCode(String code) {
        // A letter, four hex characters, then an optional dash and two optional hex characters:
        // P0123 and P0123-1A both match.
        return Pattern.compile("^[B|C|P|U][0-9,a-f,A-F]{4}(-)?([a-f,A-F,0-9]{2})?").matcher(code).matches();
    }

    public static boolean isNoData(String response) {
        Locale locale = Locale.US;
        return response.toUpperCase(locale).contains("NO") || response.toUpperCase(locale).contains("DATA");
    }

    public static boolean isOk(String response) {
        return response.toUpperCase(Locale.US).contains("OK");
    }

    public static boolean isErrorResponse(String response) {
        Locale locale = Locale.US;
        return response.toUpperCase(locale).contains("NO") || response.toUpperCase(locale).contains("O") || response.toUpperCase(locale).contains("DATA");
    }

    public static String loadAsset(Context context, String filename) {
        try {
            // A cached filename returns the stored text without reopening the asset.
            if (!(assetCache == null || !assetCache.containsKey(filename))) {
                return (String) assetCache.get(filename);
            }
            // The asset is decrypted as it is read, line by line, with a newline appended to each
            // line, so non-empty text always ends in a newline.
            InputStream inputStream = AssetDecryptor.decryptStream(context.getAssets().open(filename));
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    stringBuilder.append(line);
                    stringBuilder.append('\n');
                } else {
                    reader.close();
                    String text = stringBuilder.toString();
                    assetCache.put(filename, text);
                    return text;
                }
            }
        } catch (IOException e) {
            // On failure the warning is logged, null is returned and nothing is cached, so a later
            // call tries again.
            VehicleScanner.getLogger().warn(e.getMessage());
            return null;
        }
    }

    public static String[] splitResponse(String response) {
        // Prompts and carriage returns become spaces and runs of spaces collapse, so 41 0C 1A F8
        // followed by carriage returns and > gives [41, 0C, 1A, F8]; an empty reply gives one
        // empty token.
        return response.replace(">", " ").replace("\r", " ").replaceAll(" +", " ").trim().split(" ");
    }

    public static void sleepIfEnabled(int millis) {
        if (sleepEnabled) {
            try {
                // An interruption ends the sleep early, is logged, and the interrupt flag is kept.
                Thread.sleep((long) millis);
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                VehicleScanner.getLogger().debug("LEMUR" + e.getMessage());
            }
        }
    }

    public static ArrayList<Integer> parseHexList(String text) {
        if (text == null || text.isEmpty()) {
            return new ArrayList<>();
        }
        // Goes through toHexChars and back, so the result is each character's code: AB gives [65,
        // 66].
        return parseHexBytes(toHexChars(text).split(" "));
    }

    public static String toHexChars(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            // Codes are not padded: A gives 41, and a tab gives 9.
            sb.append(Integer.toHexString(c).toUpperCase());
        }
        return sb.toString();
    }
}
