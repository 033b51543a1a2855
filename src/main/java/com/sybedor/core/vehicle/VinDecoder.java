/*
 * Decodes vehicle identification numbers. The constructor loads an XML asset that maps
 * three-character WMI prefixes to manufacturer names and maps names to parent companies. Static
 * methods check the check digit and derive the model year. As a ResponseFormatter, a VIN's
 * category is its manufacturer, its priority is its model year, and a manufacturer name's
 * description is its parent. manufacturerFromWmi reads the shared instance, so getInstance must
 * have run first.
 */
package com.sybedor.core.vehicle;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import callbacks.ResponseFormatter;

public class VinDecoder implements ResponseFormatter {
    /**
     * Set by getInstance and read by the static manufacturerFromWmi.
     */
    private static VinDecoder instance;
    private HashMap<String, String> wmiToManufacturer;
    private HashMap<String, String> manufacturerToParent;

    public VinDecoder(final Context c) {
        loadManufacturers(c);
    }

    /**
     * Both maps are created at START_DOCUMENT, so they stay null if the asset cannot be opened.
     * Parse errors are printed and leave whatever was read so far.
     */
    private HashMap<String, String> loadManufacturers(Context c) {
        InputStream is = null;
        try {
            is = AssetDecryptor.decryptStream(c.getAssets().open("vinManufacturers.xml"));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (is != null) {
            XmlPullParserFactory factory;
            try {
                factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(is, null);
                int eventType = parser.getEventType();
                String currentName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            wmiToManufacturer = new HashMap<String, String>();
                            manufacturerToParent = new HashMap<String, String>();
                            break;
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            // Entries and parent values attach to the most recent manufacturerName
                            // until a group end tag clears it.
                            if (name.equalsIgnoreCase("manufacturerName"))
                                currentName = parser.nextText();
                            if (name.equalsIgnoreCase("parent")) {
                                String text = parser.nextText();
                                manufacturerToParent.put(currentName, text);
                            }
                            if (name.equalsIgnoreCase("entry")) {
                                String text = parser.nextText();
                                wmiToManufacturer.put(text, currentName);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            if (name.equals("group"))
                                currentName = null;
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

        }
        return wmiToManufacturer;
    }

    /**
     * Letters are turned into digits, multiplied by position weights and summed. The sum mod 11
     * must equal the ninth character, where X counts as 10. Letters with no mapping (I, O, Q) make
     * parseInt fail and the result false.
     */
    public static boolean isValidVin(String vin) {
        if (vin == null)
            return false;
        if (vin.length() != 17)
            return false;
        vin = vin.toUpperCase();
        // The check character is taken before transliteration, so an X there is still X when it is
        // compared.
        String checkdigit = vin.substring(8, 9);

        vin = vin.replace("A", "1");
        vin = vin.replace("B", "2");
        vin = vin.replace("C", "3");
        vin = vin.replace("D", "4");
        vin = vin.replace("E", "5");
        vin = vin.replace("F", "6");
        vin = vin.replace("G", "7");
        vin = vin.replace("H", "8");
        vin = vin.replace("J", "1");
        vin = vin.replace("K", "2");
        vin = vin.replace("L", "3");
        vin = vin.replace("M", "4");
        vin = vin.replace("N", "5");
        vin = vin.replace("P", "7");
        vin = vin.replace("R", "9");
        vin = vin.replace("S", "2");
        vin = vin.replace("T", "3");
        vin = vin.replace("U", "4");
        vin = vin.replace("V", "5");
        vin = vin.replace("W", "6");
        vin = vin.replace("X", "7");
        vin = vin.replace("Y", "8");
        vin = vin.replace("Z", "9");
        // sum = weight times value (sum)
        int[] weight = { 8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2 };
        int sum = 0;
        int i = 0;
        int temp = 0;
        try {
            for (; i < vin.length(); i++) {
                temp = weight[i] * Integer.parseInt(vin.substring(i, i + 1));
                sum = sum + temp;
            }

            if (checkdigit.equals("X"))
                checkdigit = "10";

            temp = Integer.parseInt(checkdigit);
        } catch (NumberFormatException e) {
            return false;
        }

        if (sum % 11 == temp)
            return true;

        return false;

    }

    /**
     * A VIN starting with "QQ" and longer than 7 characters that is not in the table returns its
     * tail from index 7 with '-' turned into '/'. For example, "QQ12345AB-CD" gives "AB/CD".
     */
    public static String manufacturerFromWmi(String vin) {
        if (vin.equalsIgnoreCase("UNKNOWN"))
            return "UNKNOWN";

        if (vin.length() < 3)
            return "UNKNOWN";

        String wmi = vin.substring(0, 3);
        if (instance.wmiToManufacturer.containsKey(wmi)) {
            return instance.wmiToManufacturer.get(wmi);
        } else if (vin.startsWith("QQ")&&vin.length()>7) {
            return vin.substring(7).replace("-", "/");
        }
        return "UNKNOWN";
    }

    /**
     * Character 10 is converted by its char code. For example, 'A' (65) gives 1915 + 65 = 1980,
     * and '1' (49) gives 2001. Any other character gives 0.
     */
    public static int modelYearFromVin(String vin) {

        if (vin == null || vin.length() != 17)
            return 0;

        int year = 0;
        char yearCode = Character.toUpperCase(vin.charAt(9));
        if (yearCode >= 'A' && yearCode <= 'I') {
            year = 1915 + yearCode;
        }

        else if (yearCode >= 'I' && yearCode <= 'O') {
            year = 1914 + yearCode;
        }

        else if (yearCode >= 'O' && yearCode <= 'Q') {
            year = 1913 + yearCode;
        }

        else if (yearCode >= 'Q' && yearCode <= 'U') {
            year = 1912 + yearCode;
        }

        else if (yearCode >= 'U' && yearCode <= 'Z') {
            year = 1911 + yearCode;
        }

        else if (yearCode >= '1' && yearCode <= '9') {
            year = 1952 + yearCode;
        }

        // a letter at position 7 shifts the year by 30
        if (year != 0 && Character.isLetter(vin.charAt(6)))
            year = year + 30;

        return year;
    }

    /**
     * The first caller's Context is the one used to load the table.
     */
    public static VinDecoder getInstance(Context c) {
        if (instance == null) {
            instance = new VinDecoder(c);
        }

        return instance;
    }

    @Override
    public String getDescription(String key) {
        // Spaces are removed first, so "Some Name" looks up "SomeName". Unknown names give
        // "UNKNOWN".
        String manufacturer = manufacturerToParent.get(key.replace(" ", ""));

        return (manufacturer != null) ? manufacturer : "UNKNOWN";
    }

    @Override
    public String getCategory(String key) {
        return manufacturerFromWmi(key);
    }

    @Override
    public int getPriority(String key) {
        return modelYearFromVin(key);
    }

}
