/*
 * Builds the list of EnhancedModule entries that apply to one bus type, manufacturer and chassis
 * by streaming an XML module table once with an XmlPullParser. The constructor stores the filter
 * settings and binds the parser to the stream. parseModules then walks every event, using the
 * fields to track whether the cursor is inside the matching BMW chassis element or inside a
 * Volkswagen pdx, pdxs or can section. Module start tags create modules. Address, bit and tc
 * elements that follow build a CodeBank or TroubleCodeGroups, which is attached to the last kept
 * module when a module end tag arrives. A second call to parseModules finds the parser already at
 * the document end and returns an empty list.
 */
package com.sybedor.core.vehicle;

import com.sybedor.core.utilities.communication.ResponseState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import logging.AppLog;
import obd.ObdUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses xml data that contains modules.
 */
class ModuleParser extends VehicleScanBase {

    /**
     * Decides which modules survive the 29-bit check on CAN buses, and which id attributes (K-line
     * or UDS) Volkswagen modules use.
     */
    private BusType busType;
    private Manufacturer manufacturer;
    /**
     * True only while the cursor is inside a BMW chassis element whose vins attribute contains
     * chassisCode. BMW modules outside it are dropped, and the flag is cleared at that chassis end
     * tag.
     */
    private boolean chassisMatched;
    /**
     * True only while inside the Volkswagen pdx element whose vins attribute contains chassisCode;
     * cleared at that pdx end tag.
     */
    private boolean vagEntryMatched = false;
    /**
     * Set at the pdxs end tag and never cleared. Volkswagen modules after that point are kept as
     * global entries instead of per-vehicle ones.
     */
    private boolean vagPdxsSeen = false;
    /**
     * After pdxs this marks being inside a can element. For a CAN bus it is also switched on at
     * the pdxs end tag itself. A can end tag turns it off.
     */
    private boolean canSectionSeen = false;
    /**
     * Matched as a substring of vins attributes; it is left empty for every manufacturer except
     * BMW and Volkswagen.
     */
    private String chassisCode = "";
    /**
     * Copied into each kept module's extras as CHASSIS while non-empty; reset when the matched
     * chassis or pdx element closes.
     */
    private String chassisName = "";
    /**
     * On CAN buses, the values 7 and 9 keep only modules that carry bus29bit, and any other value
     * keeps only modules without it.
     */
    private int moduleFilter = 0;
    /**
     * If parser creation fails, the exception is only logged and this field stays null.
     */
    private XmlPullParser xmlParser;

    /**
     * Uses filter 0, which on CAN buses keeps only modules lacking the bus29bit attribute.
     */
    ModuleParser(InputStream is, BusType busType, String chassis, Manufacturer make) {
        this(is, busType, chassis, make, 0);
    }

    ModuleParser(InputStream is, BusType busType, String chassis, Manufacturer make, int moduleFilter) {

        if (make.equals(Manufacturer.BMW)||make.equals(Manufacturer.VOLKSWAGEN))
            this.chassisCode = chassis;

        this.manufacturer = make;
        this.moduleFilter = moduleFilter;

        this.busType = busType;


        XmlPullParserFactory factory;

        try {
            factory = XmlPullParserFactory.newInstance();
            this.xmlParser = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the stream.
            this.xmlParser.setInput(is, null);
        } catch (XmlPullParserException e) {
            AppLog.getInstance().log(e.getMessage());

        }
    }

    /**
     * Both exceptions can come from xmlParser.next() or nextText() during the walk. Modules are
     * appended in document order.
     */
    ArrayList<EnhancedModule> parseModules() throws IOException, XmlPullParserException {
        ArrayList<EnhancedModule> modules = new ArrayList<EnhancedModule>();

        if (manufacturer == Manufacturer.BMW)
            logInfo("Chassis vin code: " + chassisCode);

        String name;
        int eventType = xmlParser.getEventType();
        // Outside a model element this stays true. Inside one, it is true only if the VIN model
        // code is listed. It gates bit entries for every manufacturer except Subaru.
        boolean currentlyCommon = true;
        // Holds the id strings of Volkswagen modules already added, so repeats of the same ids are
        // skipped. It is created on the first such module if still null.
        ArrayList<String> CallUpBackup = manufacturer.equals(Manufacturer.SUBARU)?new ArrayList<String>():null;
      // Bit elements are read only while this is true: it is set at each address start and cleared
      // at each address end.
      boolean canParse = true;
        int currentAddress = 0;
        String statusAttribute = null;
        String dtcCode = null;
        String dtcDesc = null;
        // Gathers bit entries across address elements until a module end tag attaches it and
        // clears it.
        CodeBank dtcBitKey = null;
        TroubleCodeGroups codeGroups = null;
        // True only between the start and end of a Mercedes troublecodes element; c and d children
        // are read only then.
        boolean isCategories = false;
        // Keeps pointing at the last module added until the next module element starts, so
        // trouble codes that follow a module's close still attach to it.
        EnhancedModule pendingModule = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {

                case XmlPullParser.START_DOCUMENT:
                    logInfo("Starting to parse modules");
                    break;
                case XmlPullParser.START_TAG:
                    name = xmlParser.getName();

                    if (manufacturer == Manufacturer.BMW) {
                        // Substring match. For example, vins "K1,K2" with chassisCode "K2"
                        // matches. chassisName is taken from every chassis seen before a match,
                        // but modules are kept only inside the matching one.
                        if (!chassisMatched && name.equalsIgnoreCase("chassis")) {
                            String vinInfo = xmlParser.getAttributeValue(null, "vins");
                            chassisName = xmlParser.getAttributeValue(null, "code");
                            if (vinInfo.contains(chassisCode)) {
                                chassisMatched = true;
                                logInfo("BMW found matching chassis:" + chassisCode);
                            }

                        }
                    }

                    if (manufacturer == Manufacturer.VOLKSWAGEN) {


                        if (!vagEntryMatched && name.equalsIgnoreCase("pdx")) {
                            String vinCode = xmlParser.getAttributeValue(null, "vins");
                            if (vinCode.contains(chassisCode)) {
                                chassisName = xmlParser.getAttributeValue(null, "name");
                                vagEntryMatched = true;
                                logInfo("VAG entry found for vehicle code: " + chassisName + " -> " + chassisCode);
                            }
                        }

                        // A can element seen after pdxs marks the start of the global CAN section.
                        if (vagPdxsSeen && name.equalsIgnoreCase("can")) {
                            canSectionSeen = true;
                        }

                    }

                    // Each break below exits the whole switch. It drops this module and skips the
                    // rest of the start-tag handling, including the Mercedes block.
                    if (name.equalsIgnoreCase("module")) {
                        String acronym = xmlParser.getAttributeValue(null, "Acronym");
                        String desc = xmlParser.getAttributeValue(null, "Description");
                        String reqID = xmlParser.getAttributeValue(null, "Request_ID");
                        String resID = xmlParser.getAttributeValue(null, "Response_ID");
                        String common = xmlParser.getAttributeValue(null, "Common");
                        String bus29bit = xmlParser.getAttributeValue(null, "bus29bit");
                        String highSpeed = xmlParser.getAttributeValue(null, "isDIAGH");
                        String extCAN = xmlParser.getAttributeValue(null, "isExtCAN");
                        String GM4800Type = xmlParser.getAttributeValue(null, "type");
                        String baud = xmlParser.getAttributeValue(null, "baud_hex");
                        String pins = xmlParser.getAttributeValue(null, "pins");
                        String lightId = xmlParser.getAttributeValue(null, "Light");
                        String category = xmlParser.getAttributeValue(null, "ModuleCategory");
                        String vhs2can = xmlParser.getAttributeValue(null, "HS2CAN");
                        String vhs4can = xmlParser.getAttributeValue(null, "HS4CAN");


                        HashMap<String, String> extras = new HashMap<String, String>();
                        // Cleared first, so trouble codes after a dropped module are not attached
                        // to the previous kept one.
                        pendingModule = null;

                        // A missing Common attribute counts as not common.
                        if (common == null)
                            common = "0";


                        // Kept BMW acronyms get the VIN code as a prefix. For example, chassisCode
                        // "K2" with acronym "DM" gives "BMWK2DM".
                        if (manufacturer == Manufacturer.BMW&&!chassisMatched)
                            break;
                        else if (manufacturer == Manufacturer.BMW)
                            acronym = "BMW" + this.chassisCode + acronym;

                        // On CAN buses a module passes only if the presence of bus29bit matches
                        // moduleFilter. When 29-bit modules are wanted, the value is copied into
                        // extras.
                        if (busType == BusType.CAN || busType == BusType.CAN_B) {
                            if (moduleFilter == 7 || moduleFilter == 9) {
                                if (bus29bit == null)
                                    break;
                                extras.put("bus29bit", bus29bit);
                            } else {
                                if (bus29bit != null)
                                    break;
                            }
                        }

                        // Volkswagen modules are kept only inside the matched pdx or after pdxs.
                        // The prefix is "VAGglob" for global entries, otherwise "VAG" plus the
                        // chassis code.
                        if (manufacturer == Manufacturer.VOLKSWAGEN) {
                            if (!vagEntryMatched && !vagPdxsSeen)
                                break;

                            acronym = vagPdxsSeen ? "VAGglob" + acronym : "VAG" + this.chassisCode + acronym;

                            String curID = "";


                            // ISO modules inside a global can section are dropped. The request and
                            // response ids come from KReqID/KResID, and a module without CallUp is
                            // dropped.
                            if (busType == BusType.ISO) {

                                if (canSectionSeen)
                                    break;

                                reqID = xmlParser.getAttributeValue(null, "KReqID");
                                resID = xmlParser.getAttributeValue(null, "KResID");
                                String CallUp = xmlParser.getAttributeValue(null, "CallUp");
                                if (CallUp == null)
                                    break;
                                extras.put("CallUp", CallUp);

                                // The concatenated ids form the de-duplication key. For example,
                                // "01", "02" and "03" give "010203". A null part becomes the text
                                // "null".
                                curID = reqID + resID + CallUp;
                            }


                            // CAN modules take UDS ids and TP2. After pdxs they are accepted only
                            // inside a can section. TP2 is stored even when null.
                            if (busType == BusType.CAN) {

                                if (!vagPdxsSeen || canSectionSeen) {
                                    reqID = xmlParser.getAttributeValue(null, "UDSReqId");
                                    resID = xmlParser.getAttributeValue(null, "UDSResId");
                                    String TP2 = xmlParser.getAttributeValue(null, "TP2");
                                    extras.put("TP2", TP2);

                                    curID = reqID + resID + TP2;
                                } else {
                                    break;
                                }
                            }


                            // A key already in the list drops the module, so the first occurrence
                            // of each id combination wins.
                            if (CallUpBackup==null) {
                                CallUpBackup = new ArrayList<String>();
                                CallUpBackup.add(curID);
                            } else {
                                if(!CallUpBackup.contains(curID))
                                    CallUpBackup.add(curID);
                                else
                                    break;
                            }


                        }

                        if (extCAN != null)
                            extras.put("isExtCAN", extCAN);

                        if (highSpeed != null)
                            extras.put("isDIAGH", highSpeed);

                        // Stored as "true" only when type is exactly "KWP4800", otherwise "false".
                        if (GM4800Type != null)
                            extras.put("IS_4800", Boolean.toString(GM4800Type.equals("KWP4800") ? true : false));

                        if (baud != null)
                            extras.put("baud_hex", baud);

                        if (pins != null)
                            extras.put("pins", pins);

                        if (vhs2can != null)
                            extras.put("HS2CAN", vhs2can);

                        if (vhs4can != null)
                            extras.put("HS4CAN", vhs4can);

                        if (!chassisName.isEmpty())
                            extras.put("CHASSIS", chassisName);

                        // Any Common value containing "1", such as "1" or "10", marks the module
                        // common. The module is created before the copy loop below adds the
                        // remaining attributes to extras.
                        pendingModule = new EnhancedModule(acronym,
                                lightId,
                                category,
                                desc,
                                reqID,
                                resID,
                                busType,
                                common.contains("1") ? true : false,
                                extras,
                                ResponseState.Unknown);

                        logInfo(ObdUtils.formatString("Added acc:%s desc: %s reqID: %s resID: %s on %s Light: %s category: %s", acronym, desc, reqID, resID, busType.name(),lightId,category));

                        // These attributes are passed to the module directly. Every other
                        // attribute is copied into extras under its own name, overwriting any
                        // value with the same key set above.
                        List<String> attribute = Arrays.asList("Acronym", "Description", "Request_ID", "Response_ID", "Common", "Light");


                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {

                            if (attribute.contains(xmlParser.getAttributeName(i)))
                                continue;

                            String attKey = xmlParser.getAttributeName(i);
                            String attValue = xmlParser.getAttributeValue(i);
                            extras.put(attKey, attValue);
                        }


                        modules.add(pendingModule);
                    } else if (xmlParser.getName().equalsIgnoreCase("address")) {
                        // The byte attribute is hex, so "1A" gives 26. An existing CodeBank is
                        // kept, so several address elements within one module share it.
                        currentAddress = Integer.parseInt(xmlParser.getAttributeValue(null, "byte"), 16);

                        statusAttribute = xmlParser.getAttributeValue(null, "status");

                        canParse = true;

                        if (dtcBitKey == null) {
                            dtcBitKey = new CodeBank();
                        }

                    } else if (canParse && xmlParser.getName().equalsIgnoreCase("bit")) {
                        // For Subaru, the enclosing address element's status attribute is also
                        // stored with each entry. bitNum is parsed as hex, and a missing j2012
                        // becomes an empty string.
                        if (currentlyCommon||manufacturer.equals(Manufacturer.SUBARU)) {
                            String desc = xmlParser.getAttributeValue(null, "Description");
                            String code = xmlParser.getAttributeValue(null, "c");
                            String bit = xmlParser.getAttributeValue(null, "bitNum");
                            String j2012 = xmlParser.getAttributeValue(null, "j2012");

                            if (dtcBitKey != null) {
                                if(manufacturer.equals(Manufacturer.SUBARU))
                                    dtcBitKey.putEntryWithExtra(Integer.parseInt(bit, 16), currentAddress, code, desc, j2012 == null ? "" : j2012,statusAttribute);
                                else
                                    dtcBitKey.putEntry(Integer.parseInt(bit, 16), currentAddress, code, desc, j2012 == null ? "" : j2012);
                            } else {
                                logDebug("Error, BitEncodedAddress should not be null");
                            }
                        }
                    } else if (xmlParser.getName().equalsIgnoreCase("tc")) {
                        // One TroubleCodeGroups accumulates all tc elements until a module or
                        // troublecodes end tag attaches it.
                        if (codeGroups == null)
                            codeGroups = new TroubleCodeGroups();

                        String groupC = xmlParser.getAttributeValue(null, "c");
                        String groupD = xmlParser.getAttributeValue(null, "d");
                        String groupDesc = xmlParser.getAttributeValue(null, "j2012");
                        String values = xmlParser.getAttributeValue(null, "v");

                        codeGroups.addGroupWithCodes(groupC, groupD, groupDesc, values);


                    } else if (xmlParser.getName().equalsIgnoreCase("model")) {
                        // Compares VIN characters 4 to 6 with the comma list. For example, a VIN
                        // starting "1ABCDE" yields "CDE". A VIN that is not 17 characters long
                        // disables bit entries until the model element ends.
                        String[] supportedModels = xmlParser.getAttributeValue(null, "values").split(",");

                        String modelInfo = getVehicleInfo().getVin();

                        if (modelInfo.length() == 17) {
                            // VIN number
                            String modelCode = modelInfo.substring(3, 6);
                            currentlyCommon = false;
                            for (String model : supportedModels)
                                currentlyCommon = (model.equals(modelCode)) ? true : currentlyCommon;
                        } else {
                            currentlyCommon = false;
                        }


                    }

                    // nextText moves the parser to the child's end tag, so the c and d end tags
                    // never reach the END_TAG case.
                    if (manufacturer == Manufacturer.MERCEDES) {

                        if (xmlParser.getName().equalsIgnoreCase("troublecodes")) {
                            isCategories = true;
                        } else if (isCategories) {

                            if (name.equalsIgnoreCase("c"))
                                dtcCode = xmlParser.nextText();
                            if (name.equalsIgnoreCase("d"))
                                dtcDesc = xmlParser.nextText();

                        }
                    }



                    break;
                case XmlPullParser.END_TAG:
                    name = xmlParser.getName();

                    // Leaving the matched chassis stops BMW modules from being kept until another
                    // chassis matches.
                    if (chassisMatched && name.equalsIgnoreCase("chassis")) {
                        chassisMatched = false;
                        chassisName = "";

                    } else if (xmlParser.getName().equalsIgnoreCase("module")) {
                            if(dtcBitKey!=null) {
                                if(pendingModule!=null)
                                    pendingModule.putExtraObject("dtcBitKey", dtcBitKey);
                                dtcBitKey = null;
                            }else if(codeGroups!=null){
                            if(pendingModule!=null)
                                pendingModule.putExtraObject("DTC_KEY", codeGroups);
                            codeGroups = null;
                            }
                    } else if (xmlParser.getName().equalsIgnoreCase("model")) {
                            // Leaving a model element makes bit entries unconditional again.
                            currentlyCommon = true;
                    } else if (xmlParser.getName().equalsIgnoreCase("address")) {
                            canParse = false;
                            statusAttribute = null;
                    }


                    // The tc start tag has already created codeGroups, so each Mercedes tc end
                    // adds the c/d pair captured from its children. The whole set is attached when
                    // troublecodes closes.
                    if (manufacturer == Manufacturer.MERCEDES) {
                        if (xmlParser.getName().equalsIgnoreCase("troublecodes")) {
                            if(codeGroups!=null&pendingModule!=null) {
                                pendingModule.putExtraObject("DTC_KEY", codeGroups);
                                codeGroups = null;
                            }
                            isCategories = false;
                        } else if (xmlParser.getName().equalsIgnoreCase("tc")) {
                            if(codeGroups!=null&pendingModule!=null) {
                                if(codeGroups == null)
                                    codeGroups = new TroubleCodeGroups();

                                codeGroups.addGroup(dtcCode, dtcDesc, null);

                            }

                            // Cleared so the next tc does not reuse this pair.
                            dtcCode = null;
                            dtcDesc = null;

                        }

                    }

                    if (manufacturer == Manufacturer.VOLKSWAGEN) {

                        if (name.equalsIgnoreCase("can")) {
                            // CAN PDX entries end with this tag
                            canSectionSeen = false;
                        }

                        if (vagEntryMatched && name.equalsIgnoreCase("pdx")) {
                            vagEntryMatched = false;
                            chassisName = "";
                        }

                        // From here on, Volkswagen modules are global entries. A CAN scan treats
                        // everything after pdxs as its CAN section.
                        if (name.equalsIgnoreCase("pdxs")) {
                            vagPdxsSeen = true;
                            if (busType == BusType.CAN) {
                                canSectionSeen = true;
                            }
                        }

                    }

                    break;
            }

            eventType = xmlParser.next();

        }

        logInfo(ObdUtils.formatString("Found %d Modules", +modules.size()));
        return modules;
    }

}
