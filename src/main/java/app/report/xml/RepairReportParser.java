/*
 * Turns a stored report file into a RepairReport2. readFileText loads the file as one string,
 * CommonXMLDocumentParser builds a DOM, and isHourglassXml picks either the DOM walk in
 * parseXmlDocument or the pull-parser path in parseLegacyXmlString. Both paths write into the
 * static currentReport, which loadReport and parseReport then stamp with values taken from the
 * file name plus the instance's mileage and sourceId. currentReport and requestCode are static and
 * shared by every instance, and parsing also sets the static Amazon fields of
 * AmazonSearchUrlBuilder. setCallback must be called before loadReport, which hands the result to
 * the callback.
 */
package app.report.xml;

import bluetooth.setup.UserAuth;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.data.parsers.CommonXMLDocumentParser;
import com.sybedor.miravik.utils.AmazonSearchUrlBuilder;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**class for parsing stored repair report files into RepairReport2 objects,
* either from the namespaced document format or the legacy format
* */
public class RepairReportParser {
    /**
     * A value of 0.0 means no reading: loadReport then loads the stored reading instead of storing
     * this one.
     */
    private double mileage;
    private String sourceId;
    private ResultCallback callback;
    /**
     * Static, so the code from the latest setCallback on any instance is the one every instance
     * passes.
     */
    private static int requestCode;

	/**
	 * Replaced by a new object at the start of each parse, so a report returned earlier is not
	 * changed by later parses.
	 */
	private static RepairReport2 currentReport;

    //tag names of the VIN and DTC elements in the legacy format
    public final static Object vinTag = "VIN";
    /**
     * Both constants are Strings typed as Object; String.equals still matches them,
     * case-sensitively, against the tag name.
     */
    public final static Object dtcTag = "DTC";

    /**
     * Starts at 0.0 so loadReport looks up a stored reading.
     */
    public RepairReportParser(){
        mileage = 0.0;
        sourceId="";
    }

    /**
     * A non-zero mileage makes loadReport save it under the report file name before parsing.
     */
    public RepairReportParser(double mileage, String sourceId){
        this.mileage = mileage;
        this.sourceId = sourceId;
    }

    //test whether the root node is namespaced with the hourglass format
    public static boolean isHourglassXml(Document xmlDoc){
        boolean isHourglass = false;
        // A null document counts as legacy, so loadReport falls back to pull-parsing the raw text.
        if(xmlDoc == null) return isHourglass;

        if(xmlDoc.getChildNodes().getLength() > 0){
            Node cNode = xmlDoc.getChildNodes().item(0);

            // Only the first child of the document is checked; it needs an xmlns attribute, and a
            // node named CodeAssistDetailDataSetV1 stays legacy even when it has one.
            if(cNode.getAttributes().getNamedItem("xmlns") != null){
                if( !cNode.getNodeName().equals("CodeAssistDetailDataSetV1")) {
                    // Substring test: any xmlns value containing "hourglass" anywhere qualifies.
                    isHourglass = cNode.getAttributes().getNamedItem("xmlns").getTextContent().contains("hourglass");
                }
            }

        }

        return isHourglass;
    }

    private static void parseLegacyXml(XmlPullParser xmlPullParser){

        // sectionTracker holds the last Set...V1 start tag seen and is never reset on end tags, so
        // a Description after a section closes still goes to that section's list until another
        // section starts.
        try{
            int event = xmlPullParser.getEventType();
            String currText = "";
            String sectionTracker=null;
            while(event != XmlPullParser.END_DOCUMENT){
                if(event == XmlPullParser.START_TAG){

                    currText = xmlPullParser.getName();
                    String xmlNamespace = xmlPullParser.getAttributeValue(null, "xmlns");

                    // Only a non-empty xmlns is taken, and only while the report has none yet.
                    if(xmlNamespace != null && !xmlNamespace.isEmpty() && currentReport.xmlNamespace.isEmpty()){
                        currentReport.xmlNamespace = xmlNamespace;
                    }

                    // Section tags match ignoring case; every other tag below must match exactly.
                    if(currText.equalsIgnoreCase("SetOfCodeDefinitionV1")){
                        sectionTracker = "SetOfCodeDefinitionV1";
                    }

                    else if(currText.equalsIgnoreCase("SetOfConfirmedFixV1")){
                        sectionTracker = "SetOfConfirmedFixV1";

                    }
                    else if(currText.equalsIgnoreCase("SetOfPotentialCauseV1")){
                        sectionTracker = "SetOfPotentialCauseV1";
                    }
                    else if(currText.equals("Description")){
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the next() call below moves past it.
                        String description = xmlPullParser.nextText();
                        // The == comparison works because sectionTracker is only ever assigned
                        // these same string literals, which Java interns.
                        if(sectionTracker == "SetOfCodeDefinitionV1"){
                            currentReport.addCodeDefinition(description);
                        }
                        else if(sectionTracker == "SetOfConfirmedFixV1"){
                            currentReport.addConfirmedFix(description);
                        }
                        else if(sectionTracker == "SetOfPotentialCauseV1"){
                            currentReport.addPotentialCause(description);
                        }
                    }

                    else if(currText.equals("FixLevel")){
                        String fixLevel = xmlPullParser.nextText();
                        // Fix levels outside the confirmed-fix section are read and dropped.
                        if(sectionTracker == "SetOfConfirmedFixV1"){
                            currentReport.addFixLevel(fixLevel);
                        }
                    }

                    else if(currText.equals(vinTag)){
                        String vin = xmlPullParser.nextText();
                        currentReport.setVin(vin);

                    }

                    else if(currText.equals(dtcTag)){
                        String dtc = xmlPullParser.nextText();
                        currentReport.setDtc(dtc);
                    }

                    else if(currText.equals("AmazonAffiliateTag")){
                        // The legacy path writes the Amazon values straight to
                        // AmazonSearchUrlBuilder's static fields and leaves the report's
                        // affiliateTag empty.
                        AmazonSearchUrlBuilder.affiliateTag = xmlPullParser.nextText();
                    }

                    else if(currText.equals("AmazonAffiliateTLD")){
                        AmazonSearchUrlBuilder.amazonDomain = xmlPullParser.nextText();
                    }

                    else if(currText.equals("frequency")){
                        // These stats keys match the ones parseCodeStats and parseVehicle use for
                        // the namespaced format.
                        String frequency = xmlPullParser.nextText();
                        currentReport.stats.put("frequency", frequency);
                    }

                    else if(currText.equals("percentage")){
                        String percentage = xmlPullParser.nextText();
                        currentReport.stats.put("percentage", percentage);
                    }

                    else if(currText.equals("count")){
                        String count = xmlPullParser.nextText();
                        currentReport.stats.put("count", count);
                    }

                    else if(currText.equals("rank")){
                        String rank = xmlPullParser.nextText();
                        currentReport.stats.put("rank", rank);
                    }

                    else if(currText.equals("year")){
                        String year = xmlPullParser.nextText();
                        currentReport.stats.put("year", year);
                    }

                    else if(currText.equals("make")){
                        String make = xmlPullParser.nextText();
                        currentReport.stats.put("make", make);
                    }

                    else if(currText.equals("model")){
                        String model = xmlPullParser.nextText();
                        currentReport.stats.put("model", model);
                    }

                    else if(currText.equals("video_id")){
                        String videoId = xmlPullParser.nextText();
                        currentReport.setVideoId(videoId);
                    }

                    else if(currText.equals("AllowAskAQuestion")){
                        // parseBoolean gives true only for "true" in any letter case; a missing or
                        // other value gives false.
                        boolean ask = Boolean.parseBoolean(xmlPullParser.nextText());
                        currentReport.setAllowAskAQuestion(ask);
                    }

                }

                event = xmlPullParser.next();
            }

        }catch(XmlPullParserException e1){
            // On a parse or read error the loop stops, and currentReport keeps whatever was
            // collected up to that point.
            LvmLogger.logError("Error creating XML Pull Parser");
            e1.printStackTrace();
        }catch(IOException e){
            LvmLogger.logErrorWithThrowable("Error parsing xml", e);
        }

    }


    /**
     * Each of these node helpers acts only when the node's name matches exactly and otherwise does
     * nothing, which lets parseXmlDocument offer every child to all of them.
     */
    private static void parseAllowAskAQuestion(Node node){
        if(hasNodeName(node, "AllowAskAQuestion")){
            currentReport.allowAskAQuestion = Boolean.parseBoolean(node.getTextContent());
        }
    }

    private static void parseAffiliateTag(Node node){
        if(hasNodeName(node, "AmazonAffiliateTag")){
            currentReport.setAffiliateTag(node.getTextContent());
            // Copying the tag into AmazonSearchUrlBuilder lets later URL building use the tag from
            // this report.
            AmazonSearchUrlBuilder.affiliateTag = currentReport.getAffiliateTag();
        }
    }

    private static void parseAffiliateTld(Node node){
        if(hasNodeName(node, "AmazonAffiliateTLD")){
            String aatld = node.getTextContent();
            AmazonSearchUrlBuilder.amazonDomain = aatld;
        }
    }

    private static void parseCauses(Node node){
        for(int r=0; r < node.getChildNodes().getLength(); r++){
            Node lNode = node.getChildNodes().item(r);

            // Only direct Cause children are read; each adds its Text child's content, or an empty
            // string when Text is absent.
            if(lNode.getNodeName().equals("Cause")){

                String description = getChildText(lNode, "Text");

                currentReport.addPotentialCause(description);
            }
        }

    }

    private static void parseCauseAsset(Node node){
        if(hasNodeName(node, "CauseAsset")){
            parseCauses(node);
        }
    }

    private static void parseCodeStats(Node node){
        if(hasNodeName(node, "CodeStats")) {
            for (int r = 0; r < node.getChildNodes().getLength(); r++) {
                Node lNode = node.getChildNodes().item(r);

                if (hasNodeName(lNode, "code")) {
                    // This DTC is later overwritten by loadReport and parseReport with the part
                    // taken from the file name.
                    currentReport.setDtc(lNode.getTextContent());
                }

                if (hasNodeName(lNode, "count")) {
                    currentReport.stats.put("count", lNode.getTextContent());
                }

                if (hasNodeName(lNode, "definition")) {
                    currentReport.addCodeDefinition(lNode.getTextContent());
                }

                if (hasNodeName(lNode, "frequency")) {
                    currentReport.stats.put("frequency", lNode.getTextContent());
                }

                if (hasNodeName(lNode, "percentage")) {
                    currentReport.stats.put("percentage", lNode.getTextContent());
                }

                if (hasNodeName(lNode, "rank")) {
                    currentReport.stats.put("rank", lNode.getTextContent());
                }

                if (hasNodeName(lNode, "type")) {
                    // The type key is only written by this namespaced path; the legacy parser
                    // never sets it.
                    currentReport.stats.put("type", lNode.getTextContent());
                }

                if (hasNodeName(lNode, "vehicle")) {
                    parseVehicle(lNode);
                }

                if (hasNodeName(lNode, "video_id")) {
                    currentReport.videoId = lNode.getTextContent();
                }

            }
        }
    }

    private static void parseFixes(Node node){
        for(int r=0; r < node.getChildNodes().getLength(); r++){
            Node lNode = node.getChildNodes().item(r);
            if(lNode.getNodeName().equals("Fix")){
                // A missing Frequency or Text yields an empty string, so each Fix still adds one
                // entry to both lists and their indexes stay aligned.
                String freq = getChildText(lNode, "Frequency");
                String description = getChildText(lNode, "Text");
                //fixes and fix levels are kept as parallel lists
                currentReport.addConfirmedFix(description);
                currentReport.addFixLevel(freq);
            }
        }

    }

    private static void parseFixAsset(Node node){
        if(hasNodeName(node, "FixAsset")){
            parseFixes(node);
        }
    }

    /**
     * make, model and year go into vehicleInfo under display labels and also into stats under the
     * keys the legacy path uses; engine only goes into vehicleInfo.
     */
    private static void parseVehicle(Node node){
        for(int r=0; r < node.getChildNodes().getLength(); r++){
            Node lNode = node.getChildNodes().item(r);
            if(hasNodeName(lNode, "engine")){
                currentReport.vehicleInfo.put("Engine Type", lNode.getTextContent());
            }

            if(hasNodeName(lNode, "make")){
                currentReport.vehicleInfo.put("Make", lNode.getTextContent());
                currentReport.stats.put("make", lNode.getTextContent());
            }
            if(hasNodeName(lNode, "model")){
                currentReport.vehicleInfo.put("Model", lNode.getTextContent());
                currentReport.stats.put("model", lNode.getTextContent());
            }

            if(hasNodeName(lNode, "year")){
                currentReport.vehicleInfo.put("Model Year", lNode.getTextContent());
                currentReport.stats.put("year", lNode.getTextContent());
            }
        }
    }

    //third "_"-separated part of the file name, without extension
    private String extractVehicleId(String file){
        // Needs at least three underscore-separated parts, or an ArrayIndexOutOfBoundsException is
        // thrown; for example "x_y_z.xml" gives "z". loadReport and parseReport store the result
        // as the DTC.
        String filePart = file.split("_")[2];
        if(filePart.contains(".")){
            // The dot is escaped because split takes a regex; only the text before the first dot
            // is kept, so "z.tar.gz" gives "z".
            filePart = filePart.split("\\.")[0];
        }

        return filePart;

    }
    private void loadMileage(String file){
        // The reading is looked up by the file name, the same key storeMileage writes under.
        String mileage = VehicleSettings.getInstance().getStringOrNull(file);

        if(mileage != null){
            // A stored value that is not a number makes parseDouble throw NumberFormatException,
            // which loadReport does not catch.
            this.mileage = Double.parseDouble(mileage);
        }
    }

	
	/**
	 * Returns the text of the first direct child with this exact name, or an empty string when
	 * there is none.
	 */
	private static String getChildText(Node parentNode, String childName){
		String retVal = "";
		for(int r=0; r < parentNode.getChildNodes().getLength(); r++){
            if(parentNode.getChildNodes().item(r).getNodeName().equals(childName)){
                retVal = parentNode.getChildNodes().item(r).getTextContent();
                break;
            }
        }
		
		return retVal;
	}


    private String extractFileType(String file){
        // Second underscore-separated part of the name, for example "x_y_z.xml" gives "y";
        // loadReport and parseReport store it as the VIN. A name with no underscore throws
        // ArrayIndexOutOfBoundsException.
        return file.split("_")[1];
    }

    private static boolean hasNodeName(Node node, String val){
        return node.getNodeName().equals(val);
    }

    /**
     * Any failure is logged and gives null; readFileText then fails while building its reader and
     * returns an empty string.
     */
    private FileInputStream openInternalFile(String filePath){
        FileInputStream is = null;
        try{
            is = BDApplication.getAppContext().openFileInput(filePath);
        }catch(Exception e){
           LvmLogger.logError("Could not open file: " + filePath);
        }

        return is;

    }

    public static void parseXmlDocument(Document xmlDoc){
        //pick up the namespace of the root component on the off-chance it is annotated

        currentReport = new RepairReport2();
        Node customerRootNode = xmlDoc.getChildNodes().item(0);
        // Takes the value at index 0 of the root's attribute map instead of looking xmlns up by
        // name.
        currentReport.xmlNamespace = customerRootNode.getAttributes().item(0).getNodeValue();

        for(int k=0; k < customerRootNode.getChildNodes().getLength(); k++){
            Node currentNode = customerRootNode.getChildNodes().item(k);
            //always use the amazon tag/tld included in returned report
            parseFixAsset(currentNode);
            parseCauseAsset(currentNode);
            parseAffiliateTag(currentNode);
            parseAffiliateTld(currentNode);
            parseAllowAskAQuestion(currentNode);
            parseCodeStats(currentNode);


        }

    }

    public static void parseLegacyXmlString(String xml){
        LvmLogger.debugTrace("Decoding legacy repair report XML format");
        // A fresh report is created before parsing, so even a failed parse leaves a new, mostly
        // empty currentReport.
        currentReport = new RepairReport2();
        try{
            StringReader xmlInput = new StringReader(xml);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(xmlInput);
            RepairReportParser.parseLegacyXml(parser);
        }catch(Exception e){
            LvmLogger.logErrorWithThrowable("Error parsing xml", e);
        }

    }

    /**
     * fileId is the report file name, used as the settings key that loadMileage later reads.
     */
    private void storeMileage(String fileId){
        boolean useImperial = VehicleSettings.getInstance().isActiveUnits();
        double mileageReading = mileage;
        //convert the stored reading to kilometres when needed
        if(!useImperial && !UserAuth.isSignedIn()){
            // Converts only when isActiveUnits() is false and UserAuth reports no sign-in;
            // otherwise the reading is stored as given.
            mileageReading = UnitConverter.toMetric("mile", "km", mileageReading);
        }
        // Locale.ROOT keeps a dot as the decimal mark so Double.parseDouble in loadMileage can
        // read the value back; %f writes six decimals, so 1234.5 becomes "1234.500000".
        VehicleSettings.getInstance().setPrefString(String.format(Locale.ROOT, "%f", mileageReading), fileId);
    }

    /**
     * Lines are joined without separators, so "<a>" and "<b/>" on two lines become "<a><b/>". Any
     * failure is logged and the method returns what was read so far, never null.
     */
    public String readFileText(String file){
        FileInputStream inputStream = null;
        String xmlContent = "";

        try {
            inputStream = this.openInternalFile(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            while((line = br.readLine()) != null){
                xmlContent = xmlContent + line;
            }

            inputStream.close();

        }catch (IOException e){
            LvmLogger.logErrorWithThrowable("Error closing XML file: " + file, e);
        }
        catch(Exception e){
            LvmLogger.logError("Error processing file " + e.getMessage());
        }


        return xmlContent;
    }

    //parse a stored report file in either format and pass the result to the callback
    public void loadReport(String repairReportFileName){
        // Mileage is saved before parsing when the constructor supplied one; when it is 0.0, the
        // stored value is loaded after parsing instead.
        String fileContent = this.readFileText(repairReportFileName);
        if (mileage != 0.0) {
            storeMileage(repairReportFileName);
        }
        if(fileContent != null){
            Document xmlDoc = CommonXMLDocumentParser.convertStringToXMLDocument(fileContent);
            if(RepairReportParser.isHourglassXml(xmlDoc)){
                RepairReportParser.parseXmlDocument(xmlDoc);
            }
            else{
                RepairReportParser.parseLegacyXmlString(fileContent);
            }
            if(mileage == 0.0){
                loadMileage(repairReportFileName);
            }
            // Parts of the file name overwrite any VIN and DTC read from the XML, and the
            // instance's mileage and sourceId are copied in.
            currentReport.rawXml = fileContent;
            currentReport.setVin(this.extractFileType(repairReportFileName));
            currentReport.setDtc(this.extractVehicleId(repairReportFileName));
            currentReport.setMileage(mileage);
            currentReport.setSourceId(sourceId);
        }

        // The callback runs on the calling thread with the static requestCode.
        callback.onResult(currentReport, requestCode);
    }

    /**
     * Same parsing as loadReport, but without storing or loading mileage and without the callback;
     * it returns the static currentReport object itself, not a copy.
     */
    public RepairReport2 parseReport(String repairReportFileName){
        RepairReport2 parsedReport = new RepairReport2();
        String fileContent = this.readFileText(repairReportFileName);
        if(fileContent != null){
            Document xmlDoc = CommonXMLDocumentParser.convertStringToXMLDocument(fileContent);
            if(RepairReportParser.isHourglassXml(xmlDoc)){
                RepairReportParser.parseXmlDocument(xmlDoc);
            }
            else{
                RepairReportParser.parseLegacyXmlString(fileContent);
            }
            parsedReport = currentReport;
            parsedReport.rawXml = fileContent;
            parsedReport.setVin(this.extractFileType(repairReportFileName));
            parsedReport.setDtc(this.extractVehicleId(repairReportFileName));
            parsedReport.setMileage(mileage);
            parsedReport.setSourceId(sourceId);
        }

        return parsedReport;

    }

    public void setCallback(ResultCallback callback, int requestCode) {
        this.callback = callback;
        RepairReportParser.requestCode = requestCode;
    }


}
