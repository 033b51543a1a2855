/*
 * Detects negative responses in adapter reply text with regular expressions. A match has an
 * optional header of two to eight hex digits, up to three data bytes, then 7F, the echoed service
 * byte and a response code, all separated by spaces. Each isNak method fixes the code, isNakAny
 * accepts any code, and isNak37Or10Or23 also accepts 78. Every call compiles its pattern anew and
 * must match the whole string.
 */
package obd;

import java.util.regex.Pattern;

public abstract class NegativeResponseChecker {
    public static boolean isNak21(String response) {
        // For 7E8 03 7F 22 31 the header is 7E8, 03 is one data byte, 22 is the service byte and
        // 31 the code, so isNak31 matches and this method does not.
        return Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(21).*(\\s)?(>)?").matcher(response).matches();
    }

    public static boolean isNakAny(String response) {
        return Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?").matcher(response).matches();
    }

    public static boolean isNak22(String response) {
        return Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(22).*(\\s)?(>)?").matcher(response).matches();
    }

    public static boolean isNak31(String response) {
        return Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(31).*(\\s)?(>)?").matcher(response).matches();
    }

    public static boolean isNak78(String response) {
        return Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(78).*(\\s)?(>)?").matcher(response).matches();
    }

    public static boolean isNak37Or10Or23(String response) {
        boolean matches = Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(37|10|23).*(\\s)?(>)?").matcher(response).matches();
        return !matches ? isNak78(response) : matches;
    }

    public static boolean isNak11(String response) {
        return Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(11).*(\\s)?(>)?").matcher(response).matches();
    }

    public static boolean isNak12(String response) {
        return Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(12).*(\\s)?(>)?").matcher(response).matches();
    }
}
