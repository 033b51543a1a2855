/*
 * Registers battery data with a control unit in two diagnostic sessions. The first session runs
 * long adaptation, reads the 31 BA 01 0A routine result, picks a model class from the ninth
 * payload byte and keeps it in the ecu field. The second session copies the inherited
 * manufacturer, version, identifier and timeout values into that model and reads the 22 F1 A5
 * fingerprint. It then writes the data with the 31 B9 request, reads 31 BA back to compare, and
 * sends the 31 BB request carrying data plus fingerprint. ecu is null until loadBatteryData runs,
 * so every step that touches it depends on the first session.
 */
package app.battery.adaptation;

import battery.vag.AltScalingAdjuster;
import battery.vag.BatteryRegistrationBase;
import battery.vag.DefaultScalingAdjuster;
import battery.vag.EcuData;
import battery.vag.ScalingAdjuster;
import battery.vag.ScalingModel;

import com.sybedor.core.battery.exception.BatteryResetFailedException;
import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayProtocol extends Tp2Session {
    /**
     * Holds the model decoded from the first session's 31 BA reply. It is null until
     * loadBatteryData assigns it, and configureEcu then overwrites its values.
     */
    private EcuData ecu;
    /**
     * Set to the last reply byte by parseStatus. checkRoutineStatus accepts only 0x81.
     */
    public int status = 0;
    /**
     * find is anchored at the start of the whole reply, with no multiline flag. It accepts an
     * optional three-character header, then three two-character bytes, then 71 as the fourth byte.
     */
    String statusPattern = "^([A-F,0-9]{3}\\s)?([A-F,0-9]{2}\\s){3}(71).*(>)?";
    /**
     * Set by subclasses. It is only consulted when the scaling byte is 0x13.
     */
    protected boolean useAltScaling = false;
    /**
     * Index 1 is a placeholder: the builders overwrite it with the payload size plus 4, the four
     * bytes 31 xx 01 0A that follow. Index 0 stays 0.
     */
    public static final Integer[] ADAPTATION_HEADER = { 0, 255, 0x31, 0xB9, 1, 10 };
    public static final Integer[] FINGERPRINT_HEADER = { 0, 255, 0x31, 0xBB, 1, 10 };
                    
    /**
     * Copies the inherited inputs into the decoded model before re-encoding it. A model of exactly
     * class ScalingModel gets sensorIdentifier as its part number. Any other model is cast to
     * ScalingAdjuster and gets timeoutMs as its capacity.
     */
    private void configureEcu(){
        ecu.setManufacturer(BatteryRegistrationBase.getManufacturerLabel(manufacturer));
        ecu.setSerialNumber(sensorVersion);
        
        if (isGatewayEcu()) {
            ((ScalingModel)ecu).setPartNumber(sensorIdentifier);
        } else {
            ((ScalingAdjuster)ecu).setCapacity(timeoutMs);
        }
        
        ecu.encode();                    
    }
    
    /**
     * Reads 31 BA back after the 31 B9 write and compares the fresh model against ecu. A mismatch
     * aborts before writePermanentData runs.
     */
    private void checkBatteryData(){
        String curCommand = "00 04 31 BA 01 0A",
               response = sendRequest(curCommand);
        
        checkResponse(response, "Could not check battery data");
        recheckData(createEcuModel(response));
    }
    
    /**
     * Flattens the reply into payload bytes and lets selectEcuType choose the class. The report is
     * attached before parse runs.
     */
    private EcuData createEcuModel(String response) {
        ArrayList data = parseBlocks(response);
        EcuData model = selectEcuType(data);
        
        model.setReport(report);
        model.parse(data);
        
        return model;
    }

    /**
     * Chooses by payload index 8. 0x13 gives a scaling adjuster (the alternate one when
     * useAltScaling is set), 0x1B gives a ScalingModel, and anything else aborts. A payload
     * shorter than nine bytes throws IndexOutOfBoundsException from get instead.
     */
    private EcuData selectEcuType(ArrayList data){
        if ((int)data.get(8) == 0x13) {
            if (useAltScaling) {
                return new AltScalingAdjuster();
            } else {
                return new DefaultScalingAdjuster();
            }
        } else if ((int)data.get(8) == 0x1B) {
            return new ScalingModel();
        } else {
            throw new BatteryResetFailedException("Improper Scaling Value found - aborting");
        }        
    }
    
    /**
     * Strips the prompt, keeps the last line and parses its last token as hex. For example, a last
     * line "... 71 BA 81" sets status to 0x81. A non-hex token throws NumberFormatException.
     */
    private void parseStatus(String response){
        String[] lines = response.replace("\r>", "").split("\r");
        lines = lines[lines.length - 1].split(" ");
        status = Integer.parseInt(lines[lines.length - 1], 16);
    }
    
    /**
     * Builds the permanent-write queue as header, ecu data, fingerprint data, then frame headers.
     * Example: 10 data bytes plus 6 fingerprint bytes give length byte 20 and 22 entries.
     * insertFrameHeaders splits these into frames carrying 7, 7, 7 and 1 bytes.
     */
    private ArrayList buildFingerprintRequest() {
        ArrayList fp = new ArrayList<Integer>(Arrays.asList(FINGERPRINT_HEADER));
        
        ArrayList fpData = ecu.getData();
        Logger.getLogger(GatewayProtocol.class.getName()).info("Fingerprint: "+ecu.getFingerprint());
        fpData.addAll(ecu.getFingerprintData());
        fp.set(1, fpData.size() + 4);
        fp.addAll(fpData);
        
        insertFrameHeaders(fp);
        
        return fp;
    }

    /**
     * Same layout as the fingerprint request, but with 31 B9 and only the ecu data. Example: 12
     * data bytes give length 16 and 18 entries, which become three frames of 7, 7 and 4 bytes.
     */
    private ArrayList buildAdaptationRequest(){
        ArrayList adaptation = new ArrayList<Integer>(Arrays.asList(ADAPTATION_HEADER));
        ArrayList adaptData = ecu.getData();
        
        adaptation.set(1, adaptData.size() + 4);
        adaptation.addAll(adaptData);
        
        insertFrameHeaders(adaptation);
        
        return adaptation;
    }
    
    /**
     * Compares the exact class, so a subclass of ScalingModel would take the ScalingAdjuster
     * branch in configureEcu.
     */
    private boolean isGatewayEcu(){
        return ecu.getClass().equals(ScalingModel.class);
    }
    
    private void logDecodedEcu(){
        getLogger().info("ECU DECODED:: "+ecu.describe());        
    }
    
    /**
     * When verify throws BatteryResetInvalidParameterException, both model descriptions are
     * logged. A new exception with the same message is then thrown in its place.
     */
    private void recheckData(EcuData compare){
        try { 
            ecu.verify(compare);
        } catch(BatteryResetInvalidParameterException ex) {
            getLogger().info(String.format("Recheck Failed - Expected: %s BUT READ: %s", ecu.describe(), compare.describe()));
            throw new BatteryResetInvalidParameterException(ex.getMessage());
        }        
    }
    
    /**
     * Reads 31 BA once right after the routine start and requires 0x81 as the final byte; there is
     * no polling or retry.
     */
    private void checkRoutineStatus(){
        String response = sendRequest("00 04 31 BA 01 0A");
        checkResponse(response, "Bad response to Routine Status check.");
        
        parseStatus(response);
        if (status != 0x81) {
            throw new BatteryResetFailedException("Status did not meet expected value");
        }        
    }
    
    private void setUpAndStartDiagnostics(){
        runSetup();
        startDiagnostics();        
    }

    /**
     * The order matters. configureEcu needs the ecu from runAdaptation, verifyFingerprint stores
     * the fingerprint that buildFingerprintRequest reads, and checkBatteryData compares before
     * anything is written permanently.
     */
    private void runDataSession(){
        setUpAndStartDiagnostics();
        configureEcu();
        verifyFingerprint();
        runLongAdaptation();
        writeTempData();
        checkBatteryData();
        writePermanentData();
        closeSession();            
    }
    
    private void runLongAdaptation(){
        getLogger().info("Long Adaptation");
        startLongAdaptation();
        getLogger().info("Status Check");
        checkRoutineStatus();
        getLogger().info("Set Long Adaptation");
        setLongAdaptation();                        
    }

    private void readIdentifier(){
        // sendRequest still reads and acknowledges the reply, but its content is discarded.
        sendRequest("00 03 22 F1 87");
    }
    
    /**
     * First session: block and sequence counters start at zero. Long adaptation runs, and then the
     * model that the second session writes is loaded.
     */
    private void runAdaptation() {
        resetCounters();
        setUpAndStartDiagnostics();
        readIdentifier();
        runLongAdaptation();
        loadBatteryData();
        closeSession();
    }
    
    private void verifyFingerprint(){
        // The payload bytes of the 22 F1 A5 reply become the model's fingerprint for the permanent
        // write.
        String response = sendRequest("00 03 22 F1 A5");
        checkResponse(response, "Fingerprint failed - aborting");
    
        ArrayList decList = parseBlocks(response);
        ecu.setFingerprint(decList);
    }
    
    private boolean isPermanentWrite(String response) {
        Pattern p = Pattern.compile(statusPattern);
        Matcher m = p.matcher(response);
        
        return m.find();
    }
    
    /**
     * startPending makes the final frame follow the 47 request header. commit runs whenever the
     * reply checks pass, but only a match with statusPattern marks the registration complete.
     */
    private void writePermanentData(){
        pendingFrames = buildFingerprintRequest();

        startPending = true;
        
        String response = drainPendingFrames();
        checkResponse(response, "Permanent write failed to store data");
        
        readCheckedResponse(response);
        
        ecu.commit();
        
        if (isPermanentWrite(response)) {
            markComplete();
        }        
    }
    
    private void startLongAdaptation(){
        String response = sendRequest("00 04 31 B8 01 0A");
        
        checkResponse(response, "Long adaptation failed to start.");
    }
    
    private void setLongAdaptation() {
        String curCommand = "00 05 31 B9 01 0A 04";
        String response = sendRequest(curCommand);
        
        checkResponse(response, "Could not set long adaptation");
    }
    
    @Override
    protected void reportPartData() {
        super.reportPartData();
    }
        
    @Override
    String getTxAddress() {
        return "21F";
    }
    
    @Override
    String getRxAddress() {
        return "1F";
    }
    
    /**
     * Only BatteryResetFailedException triggers the closeSession here; exceptions of other types
     * propagate without it.
     */
    @Override
    public void performRegistration() {
        try{
            this.reportAllAttributes();
            runAdaptation();
            runDataSession();
        } catch(BatteryResetFailedException ex) {
            closeSession();
            throw ex;
        }
    }
    
    @Override
    public String getMethodName() {
        return "VAG TP2 Gateway";
    }
    
    /**
     * Replaces ecu with a model built from a fresh 31 BA reply. The model is decoded, then
     * encoded, then logged.
     */
    public void loadBatteryData(){
        String curCommand = "00 04 31 BA 01 0A",
               response = sendRequest(curCommand);
        
        checkResponse(response, "Could not check battery data");

        ecu = createEcuModel(response);
        ecu.decode();
        ecu.encode();
        
        logDecodedEcu();        
    }

    /**
     * startPending is not set here, so no 47 header is sent unless one is still pending.
     */
    public void writeTempData(){
        pendingFrames = buildAdaptationRequest();
        
        String response = drainPendingFrames();
        
        checkResponse(response, "Error writing Temp Data");
        readCheckedResponse(response);
        
    }

}
