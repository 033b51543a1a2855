/*
 * Mutable container that RepairReportParser fills field by field. List entries are appended
 * through the add methods, and the parser in the same package writes the stats and vehicleInfo
 * maps directly. Scalar fields are set through setters or by direct assignment. Getters hand out
 * the live lists and maps, so any change a caller makes shows up in the report.
 */
package app.report.xml;

import java.util.ArrayList;
import java.util.HashMap;

//represents parsed diagnostic and repair data from a repair report
public class RepairReport2 {
    public String rawXml;
    /**
     * Holds String values under the parser's keys frequency, percentage, count, rank, year, make,
     * model and type.
     */
    HashMap stats;
    HashMap vehicleInfo;
    boolean allowAskAQuestion;
    /**
     * Starts empty; the legacy parser only sets it while it is still empty, so the first xmlns
     * found wins.
     */
    String xmlNamespace = "";
    ArrayList codeDefinitions = new ArrayList();
    ArrayList potentialCauses = new ArrayList();
    ArrayList confirmedFixes = new ArrayList();
    /**
     * When filled by parseFixes, entry i is the Frequency text for confirmedFixes entry i.
     */
    ArrayList fixLevels = new ArrayList();
    String vin="";
    String dtc="";
    String videoId="";
    String affiliateTag="";
    public double mileage=0.0;//odometer reading
    public String sourceId="";

    public RepairReport2(){
        stats = new HashMap();
        vehicleInfo = new HashMap();
    }
    public void addCodeDefinition(String codeDefinition){
        codeDefinitions.add(codeDefinition);
    }
    public void addPotentialCause(String potentialCause){
        potentialCauses.add(potentialCause);
    }
    public void addConfirmedFix(String fix){
        confirmedFixes.add(fix);
    }
    public void addFixLevel(String freq){
        fixLevels.add(freq);
    }

    public String getAffiliateTag(){
        return affiliateTag;
    }
    public HashMap getStats(){
        return stats;
    }
    public ArrayList getCodeDefinitions() {
        return codeDefinitions;
    }
    public String getDtc(){
        return this.dtc;
    }
    public ArrayList getFixLevels() {
        return fixLevels;
    }
    public ArrayList getPotentialCauses(){
        return potentialCauses;
    }
    public ArrayList getConfirmedFixes(){
        return confirmedFixes;
    }
    public String getVin(){
        return this.vin;
    }
    public String getXmlNamespace() {
        return xmlNamespace;
    }
    public String getVideoId(){
        return videoId;
    }

    public void setAffiliateTag(String affiliateTag){
        this.affiliateTag = affiliateTag;
    }
    public void setDtc(String dtc){
        this.dtc = dtc;
    }
    public void setMileage(double mileage){
        this.mileage = mileage;
    }
    public void setAllowAskAQuestion(boolean allowAskAQuestion){
        this.allowAskAQuestion = allowAskAQuestion;
    }
    public void setSourceId(String sourceId){
        this.sourceId = sourceId;
    }
    public void setVin(String vin){
        this.vin = vin;
    }
    public void setVideoId(String videoId){
        this.videoId = videoId;
    }
}
