package com.sybedor.miravik.utils;

import android.util.Xml;

import com.sybedor.miravik.vehicle.BDPid;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the pid table (assets/pidinfo.xml): one &lt;pid&gt; element per BDPid, its attributes named
 * after the BDPid constructor arguments. mode and pid are hexadecimal; a missing attribute takes
 * the type's empty value (0, false or no string).
 */
public class PidXmlParser {
    private final InputStream input;

    public PidXmlParser(InputStream input) {
        this.input = input;
    }

    public ArrayList parse() throws XmlPullParserException, IOException {
        ArrayList pids = new ArrayList();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("pid")) {
                    pids.add(readPid(parser));
                }
            }
        } finally {
            input.close();
        }
        return pids;
    }

    private BDPid readPid(XmlPullParser p) {
        return new BDPid(p.getAttributeValue(null, "id"), hex(p, "mode"), hex(p, "pid"),
                text(p, "description"), text(p, "shortDescription"), dbl(p, "minValue"), dbl(p, "maxValue"),
                text(p, "units"), integer(p, "numBytes"), bool(p, "supported"), bool(p, "supportedThisSession"),
                bool(p, "freezeSupported"), bool(p, "digitalDisplay"), bool(p, "roundGauge"), bool(p, "graphing"),
                bool(p, "textOnly"), bool(p, "imperial"), text(p, "imperialUnits"), integer(p, "decimalPlaces"),
                integer(p, "decimalPlacesImperial"), integer(p, "multiPartIndex"), integer(p, "supportBit"),
                p.getAttributeValue(null, "formatBits"), bool(p, "psi"), text(p, "psiUnits"),
                integer(p, "decimalPlacesPsi"));
    }

    private static String text(XmlPullParser p, String name) {
        String value = p.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    private static int hex(XmlPullParser p, String name) {
        String value = p.getAttributeValue(null, name);
        return value == null ? 0 : Integer.parseInt(value, 16);
    }

    private static int integer(XmlPullParser p, String name) {
        String value = p.getAttributeValue(null, name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static double dbl(XmlPullParser p, String name) {
        String value = p.getAttributeValue(null, name);
        return value == null ? 0 : Double.parseDouble(value);
    }

    private static boolean bool(XmlPullParser p, String name) {
        return Boolean.parseBoolean(p.getAttributeValue(null, name));
    }
}
