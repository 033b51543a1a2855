/*
 * Resolves diagnostic trouble codes to text descriptions using XML tables read from assets through
 * AssetDecryptor. Every parsed table is kept in codeTables and reused by later lookups.
 * lookupString picks a provider name and passes it to buildSignature, which loads the provider's
 * table (by manufacturer, by BMW chassis or by VAG carline) and looks the code up there, falling
 * back to the SAE table and then to ObdUtils. It can also append a fault-type suffix from a
 * separately cached FTB table. buildQuery and lookupPair serve VAG modules through vagCodesByKey
 * and vagGlobalDescriptions, which parseVagCodes fills as a side effect, and all of this state
 * lives in one lazily created instance.
 */
package com.sybedor.core.vehicle;

import android.content.res.AssetManager;

import callbacks.ModuleStrings;
import obd.ObdUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DtcDescriptions extends VehicleScanBase implements ModuleStrings
{
    private static final Pattern dtcCodePattern = Pattern.compile("^[P,B,U,C][0-3]([A-F,0-9]){3}$");
    private static DtcDescriptions instance;
    /**
     * Names the table held in ftbCodes, either "ftbs" or "nissanftbs"; it is empty until the first
     * suffix lookup.
     */
    private String currentFtbTable = "";
    /**
     * Maps a table key to a code-to-description map. Keys are "sae", names passed to
     * parseTroubleCodes, "BMW" + chassis + module acronym, "VAG" + carline + module acronym, and
     * "VAGglob", whose inner keys have the form variant + "_v_" + code.
     */
    private HashMap codeTables = new HashMap<String, HashMap>();
    /**
     * Holds one FTB table at a time, so switching between the Nissan and generic suffix tables
     * parses the asset again.
     */
    private HashMap ftbCodes;
    /**
     * Maps a module key plus one value from an entry's "v" attribute to that entry's DTC code,
     * e.g. "VAGglob12" to "P0101"; it stays null until parseVagCodes first runs.
     */
    private HashMap vagCodesByKey;
    /**
     * Maps a DTC code to its description for every entry of the VAG global section, whether or not
     * the entry lists variants.
     */
    private HashMap vagGlobalDescriptions;

    /**
     * The SAE table is parsed here because buildSignature's fallback reads codeTables.get("sae")
     * without loading it first.
     */
    private DtcDescriptions() {
        codeTables.put("sae",parseTroubleCodes("sae"));
    }

    /**
     * Adds the VAG tables for vagCarline unless some codeTables key already contains that string;
     * the method returns true either way.
     */
    private boolean ensureVagLoaded(String vagCarline)
    {
        if (codeTables != null) {
            for (String key : (Set<String>) codeTables.keySet()) {
                if (key.contains(vagCarline)) {
                    logInfo("Definitions for VAG " + vagCarline + " already loaded.");
                    return true;
                }
            }
        }
        logInfo("Loading DTC Definitions for VAG - " + vagCarline);
        // parseVagCodes adds to vagCodesByKey and vagGlobalDescriptions, so like codeTables they
        // keep the entries of carlines parsed earlier.
        codeTables.putAll(this.parseVagCodes(vagCarline));
        return true;
    }

    /**
     * Parses the section for key on first use and returns true only when it parsed. A key with no
     * section in the asset still gets an empty map, so it is not parsed again.
     */
    private boolean ensureTableLoaded(String key)
    {
        if(!codeTables.containsKey(key))
        {
            logInfo("LOADED DEFS FOR: "+key);
            codeTables.put(key, parseTroubleCodes(key));
            return true;
        }

        return false;
    }

    /**
     * Returns " : " plus the fault-type text, or "" when the suffix is not in the table. If the
     * suffix contains a dash, its first character is dropped; a leading "N" then selects the
     * Nissan table and is dropped as well. So "-N1A" becomes "N1A" and then looks up "1A" in
     * "nissanftbs", while "1A" is looked up in "ftbs".
     */
    private String lookupFtbSuffix(String suffix)
    {
        String dbType = "ftbs";
        if(suffix.contains("-"))
        {
            suffix = suffix.substring(1);
        }

        if(suffix.startsWith("N"))
        {
            logInfo( "Nissan FTB Found! ("+suffix+")");
            dbType = "nissanftbs";
            suffix = suffix.substring(1);
        }

        // The table is reparsed when the wanted type differs from the cached one, or when nothing
        // is cached yet.
        if(currentFtbTable != dbType || ftbCodes == null)
        {
            currentFtbTable = dbType;
            ftbCodes = parseTroubleCodes(currentFtbTable);
        }

        return (ftbCodes.containsKey(suffix) ? " : " + (String) ftbCodes.get(suffix) : "");
    }

    /**
     * Builds tables for one BMW chassis. It finds the first "chassis" element whose "vins"
     * attribute contains chassis. Inside it, each "tc" entry under a "module" maps its "c" text to
     * its "d" text, in a map keyed "BMW" + chassis + the module's Acronym attribute. The result is
     * an empty map if the asset cannot be opened or nothing matches.
     */
    private HashMap parseBmwModules(String chassis){
        HashMap codes = new HashMap();
        InputStream in = null;
        AssetManager assetManager = getContext().getAssets();
        try {
            in = AssetDecryptor.decryptStream(assetManager.open("bmw-modules.xml"));
        } catch (IOException e1) {
            logDebug("Cannot find asset bmw-modules.xml");
            e1.printStackTrace();
        }
        if(in != null)
        {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(in, null);
                int eventType = parser.getEventType();
                boolean inRelevantChassis = false;
                boolean inRelevantModule = false;

                String currentCode = null;
                String currentModule = null;
                String currentDescription = null;

                logInfo("BMW Codes started parsing");

                while (eventType != XmlPullParser.END_DOCUMENT){
                    String tagName="";
                    switch(eventType){
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();

                            // Until the matching chassis starts, only "chassis" tags are examined
                            // and every other element is passed over.
                            if(!inRelevantChassis)
                            {
                                if (parser.getName().equalsIgnoreCase("chassis"))
                                {
                                    String vinList = parser.getAttributeValue(null,"vins");
                                    if(vinList.contains(chassis))
                                    {
                                        inRelevantChassis = true;
                                    }
                                }
                            }
                            else
                            {
                                if(tagName.equalsIgnoreCase("module"))
                                {
                                    currentModule = parser.getAttributeValue(null,"Acronym");
                                    inRelevantModule = true;
                                }

                                if(inRelevantModule) {
                                    if (tagName.equalsIgnoreCase("c")) {
                                        // nextText leaves the parser on this element's end tag,
                                        // and the next() at the bottom of the loop steps past it.
                                        // The END_TAG branch therefore never sees "c" or "d".
                                        currentCode = parser.nextText();
                                    }

                                    if (tagName.equalsIgnoreCase("d")) {
                                        currentDescription = parser.nextText();
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            tagName = parser.getName();

                            if(inRelevantModule && tagName.equalsIgnoreCase("module"))
                            {
                                currentModule = null;
                                inRelevantModule = false;
                            }

                            // An entry is stored only when it closes inside a module with both
                            // code and text set; a repeated code in the same module replaces the
                            // earlier description.
                            if(tagName.equalsIgnoreCase("tc") && currentDescription != null && currentCode != null && currentModule!=null)
                            {
                                String modKey = "BMW" + chassis + currentModule;
                                HashMap thisModule;

                                if(codes.containsKey(modKey))
                                {
                                    thisModule = (HashMap) codes.get(modKey);
                                }
                                else
                                    thisModule = new HashMap();

                                thisModule.put(currentCode, currentDescription);
                                codes.put(modKey, thisModule);

                            }

                            // Closing the matching chassis ends parsing. eventType is set to
                            // END_DOCUMENT, and the guard below stops next() from overwriting it,
                            // so later chassis elements that also contain the string are never
                            // read.
                            if(inRelevantChassis && tagName.equalsIgnoreCase("chassis"))
                            {
                                eventType = XmlPullParser.END_DOCUMENT;
                                inRelevantChassis = false;
                            }
                            else
                            {
                                // Any other end tag clears the pending code and text, so values
                                // from one entry cannot pair with those of the next.
                                currentDescription = null;
                                currentCode = null;
                            }
                            break;
                        default:break;
                    }

                    if (eventType != XmlPullParser.END_DOCUMENT)
                        eventType = parser.next();

                }
            } catch (XmlPullParserException e) {
                logDebug("Error creating XML Pull Parser");
                e.printStackTrace();
            } catch (IOException e) {
                logDebug("Error parsing xml");
                e.printStackTrace();
            }
        }

        logInfo("BMW Codes finished parsing");
        return codes;
    }

    /**
     * Method parses a table of trouble codes and their DTC descriptions based on the specified OEM
     *
     * @param key a string representing the manufacturer, or 'sae' for standard codes
     */
    private HashMap parseTroubleCodes(String key)
    {
        // Reads the whole troublecodes.xml and collects "c" to "d" pairs from elements named like
        // manufacturer, ignoring case. The same method loads the "ftbs" and "nissanftbs" tables,
        // since a section is matched by tag name alone. It returns an empty map if the asset
        // cannot be opened or has no such section.
        HashMap codes = new HashMap();
        InputStream in = null;
        AssetManager assetManager = getContext().getAssets();
        try {
            in = AssetDecryptor.decryptStream(assetManager.open("troublecodes.xml"));
        } catch (IOException e1) {
            logDebug("Cannot find asset troublecodes.xml");
            e1.printStackTrace();
        }
        String manufacturer = key;
        String currentCode = null;
        String currentDescription = null;
        // Nissan codes are read from the "Renault" section.
        if(key.equals(Manufacturer.NISSAN.toString()))
            manufacturer = "Renault";

        if(in != null)
        {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(in, null);
                int eventType = parser.getEventType();
                boolean inRelevantSection = false;

                while (eventType != XmlPullParser.END_DOCUMENT){
                    String tagName="";
                    switch(eventType){
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();

                            if(tagName.equalsIgnoreCase(manufacturer))
                                inRelevantSection = true;

                            if(inRelevantSection) {
                                if (tagName.equalsIgnoreCase("c")) {
                                    currentCode = parser.nextText();
                                }

                                if (tagName.equalsIgnoreCase("d")) {
                                    currentDescription = parser.nextText();
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            tagName = parser.getName();

                            // Outside the section, code and text are never set and are cleared at
                            // each end tag, so only entries inside it reach the map. A later
                            // duplicate code overwrites an earlier one.
                            if(tagName.equalsIgnoreCase("tc") && currentDescription != null && currentCode != null)
                            {
                                codes.put(currentCode, currentDescription);
                            }

                            if(inRelevantSection && tagName.equalsIgnoreCase(manufacturer))
                                inRelevantSection = false;
                            else
                            {
                                currentDescription = null;
                                currentCode = null;
                            }
                            break;
                        default:break;
                    }

                    // The loop does not stop at the end of the section, so any later sections with
                    // the same name are merged into the same map.
                    eventType = parser.next();

                }
            } catch (XmlPullParserException e) {
                logDebug("Error creating XML Pull Parser");
                e.printStackTrace();
            } catch (IOException e) {
                logDebug("Error parsing xml");
                e.printStackTrace();
            }
        }

        return codes;
    }

    /**
     * Parses vag-modules-tcs.xml for one carline. It reads the "global" section and each "pdx"
     * element whose "vins" attribute contains vagCarline, and returns maps keyed "VAGglob" and
     * "VAG" + carline + module Acronym. vagCodesByKey and vagGlobalDescriptions are created on
     * first use and only ever added to. For example, an entry with v="12,34", code "P0101" under
     * module "ENG" of carline "AB12" yields "VAGAB12ENG12" and "VAGAB12ENG34" mapped to "P0101",
     * and "12" and "34" mapped to its text in the "VAGAB12ENG" map.
     */
    private HashMap parseVagCodes(String vagCarline) {
        if (vagCodesByKey == null)
            vagCodesByKey = new HashMap();
        if (vagGlobalDescriptions == null)
            vagGlobalDescriptions = new HashMap();
        HashMap codes = new HashMap();

        InputStream in = null;
        AssetManager assetManager = getContext().getAssets();
        try {
            in = AssetDecryptor.decryptStream(assetManager.open("vag-modules-tcs.xml"));
        } catch (IOException e1) {
            logDebug("Cannot find asset vag-modules-tcs.xml");
            e1.printStackTrace();
        }


        if (in != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(in, null);
                int eventType = parser.getEventType();
                boolean inGlobal = false;
                boolean inModule = false;
                String[] currentVs = null;
                String currentCode = null;
                String currentModule = null;
                String currentDescription = null;

                logInfo("VAG Codes started parsing");

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = "";
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();

                            // The global section is read again for each new carline, and each call
                            // builds a fresh "VAGglob" map that replaces the earlier one through
                            // ensureVagLoaded's putAll.
                            if (parser.getName().equalsIgnoreCase("global"))
                                inGlobal = true;

                            if (!inModule) {
                                if (parser.getName().equalsIgnoreCase("pdx")) {
                                    String vinList = parser.getAttributeValue(null, "vins");
                                    if (vinList != null && vinList.contains(vagCarline)) {
                                        inModule = true;
                                    }
                                }
                            }

                            if (inModule || inGlobal) {
                                if (tagName.equalsIgnoreCase("module")) {
                                    currentModule = parser.getAttributeValue(null, "Acronym");
                                }

                                if (tagName.equalsIgnoreCase("c")) {
                                    String vs = parser.getAttributeValue(null, "v");
                                    // A missing "v" attribute gives an empty array, so the entry
                                    // adds nothing to vagCodesByKey.
                                    currentVs = (vs != null) ? vs.split(",") : new String[0];
                                    currentCode = parser.nextText();
                                }

                                if (tagName.equalsIgnoreCase("d")) {
                                    currentDescription = parser.nextText();
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            tagName = parser.getName();

                            if (inGlobal && tagName.equalsIgnoreCase("global"))
                                inGlobal = false;

                            if (inModule && tagName.equalsIgnoreCase("pdx")) {
                                inModule = false;
                            }

                            if (tagName.equalsIgnoreCase("module")) {
                                currentModule = null;
                            }

                            if (tagName.equalsIgnoreCase("tc") && currentDescription != null && currentCode != null) {
                                String modKey;

                                if (inGlobal)
                                    modKey = "VAGglob";
                                else
                                    modKey = "VAG" + vagCarline + currentModule;

                                for (String v : currentVs)
                                    vagCodesByKey.put(modKey + v, currentCode);

                                HashMap thisModule;

                                if (codes.containsKey(modKey)) {
                                    thisModule = (HashMap) codes.get(modKey);
                                } else {
                                    thisModule = new HashMap();
                                }

                                // Global entries with variants are stored as variant + "_v_" +
                                // code, e.g. "12_v_P0101", the key form that lookupVagJ2012 and
                                // lookupVagDescription build. Every global entry's text also goes
                                // into vagGlobalDescriptions under the bare code. A module entry
                                // without variants adds nothing to its module map, although the
                                // map itself is still stored.
                                if (inGlobal) {
                                    if (currentVs.length > 0) {
                                        for (String v : currentVs) {
                                            thisModule.put(v + "_v_" + currentCode, currentDescription);
                                            vagGlobalDescriptions.put(currentCode, currentDescription);
                                        }
                                    } else {
                                        vagGlobalDescriptions.put(currentCode, currentDescription);
                                    }
                                } else if (currentVs.length > 0) {
                                    for (String v : currentVs)
                                        thisModule.put(v, currentDescription);

                                }
                                codes.put(modKey, thisModule);
                                // Pending values are cleared only after an entry is stored, so one
                                // entry's code, text and variants do not leak into the next.
                                currentDescription = null;
                                currentCode = null;
                                currentVs = null;
                            }
                            break;
                        default:
                            break;
                    }

                    if (eventType != XmlPullParser.END_DOCUMENT)
                        eventType = parser.next();

                }
            } catch (XmlPullParserException e) {
                logDebug("Error creating XML Pull Parser");
                e.printStackTrace();
            } catch (IOException e) {
                logDebug("Error parsing xml");
                e.printStackTrace();
            }
        }

        return codes;
    }

    /**
     * The first call builds the instance, which parses the SAE table.
     */
    public static DtcDescriptions getInstance()
    {
        if(instance == null)
        {
            instance = new DtcDescriptions();
        }

        return instance;
    }

    /**
     * Expects "code_v_number". For "P0123_v_5" it tries "5_v_P0123" in the VAGglob map, then
     * vagGlobalDescriptions under "P0123" and under "P012300", then the Volkswagen table, then
     * SAE. Any hit gets " (5)" appended; with no hit the result is "Check report for description.
     * (5)". It returns null if the marker is missing or the code is "P0000".
     */
    private String lookupVagJ2012(String dtcCodeInfo)
    {
        if(!dtcCodeInfo.contains("_v_"))
            return null;

        String retString;

        String[] dfcc = dtcCodeInfo.split("_v_");
        String dtcc = dfcc[0];

        // If there's no DTCC then a legit code was not returned by the module.
        if(dtcc.equals("P0000"))
            return null;

        int dfccInt = Integer.parseInt(dfcc[1]);
        String dfccs = " (" + dfccInt + ")";


        // For -1 the text stays "" rather than null, so all fallbacks are skipped and the result
        // is just " (-1)".
        if(dfccInt != -1)
        {
            HashMap vagGlobalVWCodes = (HashMap) codeTables.get("VAGglob");
            retString = (String) vagGlobalVWCodes.get(dfccInt + "_v_" + dtcc);
        }
        else
        {
            retString = "";
        }

        if(retString == null)
            retString = (String) vagGlobalDescriptions.get(dtcc);

        if(retString == null)
            retString = (String) vagGlobalDescriptions.get(dtcc + "00");


        if(retString == null){

            // look for VW description

            HashMap vwCodes = (HashMap) codeTables.get(Manufacturer.VOLKSWAGEN.toString());
            retString = (String) vwCodes.get(dtcc);
            if(retString != null && !retString.isEmpty())
            {
                return retString += dfccs;
            }

            if(retString == null)
            {
                // look for SAE description
                HashMap saeCodes = (HashMap) codeTables.get("sae");
                retString = (String) saeCodes.get(dtcc);
                if(retString != null && !retString.isEmpty())
                {
                    return retString += dfccs;
                }

                // no description found
                return "Check report for description." + dfccs;
            }
        }

        return retString += dfccs;
    }

    /**
     * vagCodesByKey maps module + dfcc to a DTC code, trying the module key first and then the
     * global key. A global hit reads the VAGglob map under dfcc + "_v_" + code, e.g. "12_v_P0101".
     * A module hit reads the module's own map under dfcc. When neither key has a code, the fixed
     * "No description available" text is returned.
     */
    private String lookupVagDescription(String dfcc, String module)
    {
        logInfo("Fetching VAG DEF for DFCC: " + dfcc + " mod: " + module);

        String desc = null;
        boolean global = module.startsWith("VAGglob");

        desc = (String) vagCodesByKey.get(module + dfcc);
        if(desc == null)
        {
            desc = (String) vagCodesByKey.get("VAGglob" + dfcc);
            global = (desc != null);
        }

        if(desc != null)
        {
            if(global) {
                HashMap vagGlobalCodes = (HashMap) codeTables.get("VAGglob");

                return (String) vagGlobalCodes.get(dfcc + "_v_" + desc);
            }
            else {
                HashMap vagModuleCodes = (HashMap) codeTables.get(module);

                return (String) vagModuleCodes.get(dfcc);
            }
        }

        return "No description available";

    }

    /**
     * Returns false when some codeTables key already contains chassis. If the asset has nothing
     * for the chassis, nothing is added, so the next call parses it again.
     */
    private boolean ensureBmwLoaded(String chassis)
    {
        if (codeTables != null) {
            for (String key : (Set<String>) codeTables.keySet()) {
                if (key.contains(chassis)) {
                    return false;
                }
            }
        }
        codeTables.putAll(this.parseBmwModules(chassis));
        return true;
    }

    /**
     * Chooses the provider name in this order: the detected manufacturer; for an unknown one, the
     * lookup description of the engine name if vehicle info is supported; otherwise the VIN. A
     * name equal to "UNKNOWN", ignoring case, sends the lookup to the SAE table.
     */
    @Override
    public String lookupString(String dtcCode) {

        String localManuf = null;
        if (VehicleScanner.getManufacturer() != null)
            localManuf = VehicleScanner.getManufacturer().toString();

        if(localManuf == null || localManuf.isEmpty())
            localManuf = "UNKNOWN";

        if(localManuf.equals(Manufacturer.UNKNOWN.toString()))
        {
            if(getVehicleInfo().isSupported())
            {
                String engineCode = getVehicleInfo().getName();
                localManuf = getLookup().getDescription(engineCode);
            }
            else
            {
                // The VIN becomes the provider name. Its table is empty unless troublecodes.xml
                // has a section with that name, and then buildSignature falls back to SAE.
                localManuf = getVehicleInfo().getVin();
            }
        }

        if(localManuf.equalsIgnoreCase("UNKNOWN"))
            return buildSignature(dtcCode,"sae");
        else
            return buildSignature(dtcCode, localManuf);
    }

    /**
     * dm is a module key such as "VAG" + four-character carline + module acronym, and characters 3
     * to 6 give the carline to load. The method returns the DTC code stored for dm + val, then for
     * the global key, or null.
     */
    @Override
    public String lookupPair(String val, String dm) {

        ensureTableLoaded(Manufacturer.VOLKSWAGEN.toString());
        ensureVagLoaded(dm.substring(3,7));

        String code = null;
        code = (String) vagCodesByKey.get(dm + val);
        if(code == null)
        {
            code = (String) vagCodesByKey.get("VAGglob" + val);
        }

        return code;
    }

    /**
     * Loads the Volkswagen and carline tables before use. A second J2012 code group is resolved by
     * lookupVagJ2012; otherwise a dm that is non-null and not "0" is resolved as a module DFCC.
     */
    @Override
    public String buildQuery(String dm, String tc, String mod, boolean isJ2012_2ndCodeGroup) {

        ensureTableLoaded(Manufacturer.VOLKSWAGEN.toString());
        ensureVagLoaded(mod.substring(3, 7));

        if(isJ2012_2ndCodeGroup)
        {
            logInfo( "Fetching J2012 for DFCC: " + dm + " mod: " + mod);
            // Builds the "code_v_number" form that lookupVagJ2012 splits, e.g. "P0123" with dm "5"
            // gives "P0123_v_5".
            tc += "_v_" + dm;
            return lookupVagJ2012(tc);
        }
        else if(dm != null && !dm.equals("0"))
        {
            // regular VAG description
            return lookupVagDescription(dm, mod);
        }
        else
        {
            return "No description available";
        }
    }

    /**
     * Loads the table that provider needs and looks up the five-character base code, falling back
     * to SAE and then to ObdUtils.getDtcDescription.
     */
    @Override
    public String buildSignature(String code, String provider) {
        String extCode = "";
        // Codes of eight or more characters carry a fault-type extension. For "P0123-1A" the base
        // is "P0123" and the extension is "1A", taken from index 6 onward.
        if(code.length() >= 8)
        {
            extCode = code.substring(6);
            code = code.substring(0, 5);
        }

        String description = null;
        String descriptionWithExt = "";

        String filterProvider = provider;
        // Anything from "__" on is dropped for loading and looking up the table, for example
        // "ABC__1" becomes "ABC".
        if(provider.contains("__"))
            filterProvider = provider.substring(0, provider.indexOf("__"));

        // BMW and VAG providers carry a four-character chassis or carline after their
        // three-character prefix, e.g. "VAGAB12ENG" loads carline "AB12". The lookup below needs
        // filterProvider to equal a stored key exactly.
        if(provider.contains(Manufacturer.BMW.toString()) && provider.length() > 7)
        {
            ensureBmwLoaded(provider.substring(3,7));
        }
        else if (provider.startsWith("VAG") && provider.length() >= 7)
        {
            ensureTableLoaded(Manufacturer.VOLKSWAGEN.toString());
            ensureVagLoaded(provider.substring(3,7));
        }
        else
        {
            ensureTableLoaded(filterProvider);
        }

        if(codeTables != null)
        {
            if(codeTables.containsKey(filterProvider)) {
                description = (String) ((HashMap) codeTables.get(filterProvider)).get(code);
            }

            if (description == null) {// no manufacturer description found -- sae fallback
                description = (String) ((HashMap) codeTables.get("sae")).get(code);
            }

            if (description != null)
                descriptionWithExt = description;
        }

        // The FTB suffix is added only for non-VAG providers, and only when a base description was
        // found.
        if(extCode.length() > 0 && !provider.startsWith("VAG") && description != null)
            descriptionWithExt = description + lookupFtbSuffix(extCode);

        // With no table entry, the description comes from ObdUtils.
        if(descriptionWithExt == null || descriptionWithExt.isEmpty())
            descriptionWithExt = ObdUtils.getDtcDescription(code);

        logInfo("returning description: " + descriptionWithExt);
        return descriptionWithExt;
    }
}
