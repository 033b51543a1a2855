/*
 * Turns raw OBD adapter text into data bytes. parseResponseBytes and parseFrames share one front
 * end: a first token of 3 or 8 hex characters is taken as a header and dropped, along with a "10"
 * that follows it, then normalizeResponse cleans the text. A response starting with "59" gets an
 * "FF" token in front, and tokens at index 7, 15 and onward are removed once there are more than
 * eight. parseResponseBytes returns Integers, parseFrames the hex strings.
 */
package obd.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ObdResponseParser {

    private static String getDefaultMode() {
        return "10";
    }


    public static ArrayList parseHexBytes(String[] hexResponseStrings) {
        ArrayList result = new ArrayList();
        for (String s : hexResponseStrings) {
            if (!s.isEmpty()) {
                // Empty tokens are skipped; any other non-hex token makes Integer.parseInt throw
                // NumberFormatException.
                result.add(Integer.parseInt(s, 16));
            }
        }
        return result;
    }

    private static ArrayList parseHexList(ArrayList hexList) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < hexList.size(); i++) {
            result.add(Integer.parseInt((String)hexList.get(i),16));
        }
        return result;
    }


    /** Parses OBD response frames found in a string, returning
     * only the data bytes.
     */
    public static ArrayList parseResponseBytes(String rawResponse) {
        String filteredResp;
        if (isValidResponse(rawResponse)) {
            // "7E8 10 14 49" becomes "10 14 49" here and " 14 49" after the mode check;
            // normalizeResponse trims the leading space.
            filteredResp = rawResponse.substring(rawResponse.indexOf(" ")).trim();
            if (filteredResp.startsWith(getDefaultMode()))
                filteredResp = filteredResp.substring(2);
        } else {
            filteredResp = rawResponse;
        }

        filteredResp = normalizeResponse(filteredResp);
        ArrayList<String> hexList = toHexList(filteredResp);
        return parseHexList(hexList);
    }

    /** Parses OBD response frames found in a string, returning
     * the data bytes as hex strings.
     */
    public static String[] parseFrames(String rawResponse) {
        String filteredResp;
        if (isValidResponse(rawResponse)) {
            filteredResp = rawResponse.substring(rawResponse.indexOf(" ")).trim();
            if (filteredResp.startsWith(getDefaultMode()))
                filteredResp = filteredResp.substring(2);
        } else {
            filteredResp = rawResponse;
        }

        filteredResp = normalizeResponse(filteredResp);
        ArrayList hexList = new ArrayList (Arrays.asList( filteredResp.split(" ") ));

        if (filteredResp.startsWith("59")) {
            // The inserted "FF" shifts positions, so the marking below counts it as index 0.
            hexList.add(0, "FF");
        }
        // every eighth token is marked for removal
        if (hexList.size() > 8) {
            // With ten tokens t0 to t9, only t7 is marked, leaving nine.
            for (int i = 7; i < hexList.size(); i += 8) {
                hexList.set(i,"XX");
            }
        }
        return removeToken("XX", hexList);
    }


    public static String stripPrefix(String rawResponse) {
        // Drops the first four characters; a shorter string makes substring throw.
        return rawResponse.substring(4);
    }

    private static ArrayList toHexList(String response) {
        ArrayList hexList = new ArrayList(Arrays.asList(response.split(" ")));
        if (response.startsWith("59")) {
            hexList.add(0, "FF");
        }
        // every eighth token is marked for removal
        if (hexList.size() > 8) {
            for (int i = 7; i < hexList.size(); i += 8) {
                hexList.set(i,"XX");
            }
        }
        return new ArrayList(Arrays.asList(removeToken("XX", hexList)));
    }


    public static String[] removeToken(String token, ArrayList hexList) {
        ArrayList filteredList = new ArrayList();
        for (int i = 0; i < hexList.size(); i++) {
            // Entries are compared by reference, and both callers mark with the same "XX" literal
            // they pass as token.
            if (hexList.get(i) != token) {
                filteredList.add(hexList.get(i));
            }
        }
        return (String[]) filteredList.toArray(new String[filteredList.size()]);
    }
    private static String normalizeResponse(String response) {
        // CR becomes a space before runs of spaces collapse, so separate lines join with single
        // spaces.
        return response.replace("\r", " ")
                .replace(">", "")
                .replaceAll(" +", " ")
                .replace("?","")
                .trim();
    }

    public static boolean isValidResponse(String response) {
        // Only the first token counts: exactly three or eight hex characters followed by
        // whitespace, so "7E8 41 00" passes and "41 00" does not.
        String firstByteRegEx = "^([A-F,a-f,0-9]{3})\\s.*|^([A-F,a-f,0-9]{8})\\s.*";
        Pattern byteCheck = Pattern.compile(firstByteRegEx);
        Matcher matcher = byteCheck.matcher(response);
        return matcher.find();
    }

}
