/*
 * Writes identity data for a slave record over two diagnostic sessions. The first session reads
 * the record list with 1A 9B and splits it into EcuSlave objects at each 5A 9B marker. It accepts
 * at most two records, one of which must be a slave, and loads the slave's data from 1A 9A. The
 * second session sends a 3B 9A write built from the records and the identifier, manufacturer code
 * and version. It completes only if the reply's fourth byte is 7B. The ecus list is filled by the
 * first session and read by the second.
 */
package app.battery.adaptation;

import battery.vag.EcuSlave;

import com.sybedor.core.battery.BatteryRegistrationReport;
import com.sybedor.core.battery.exception.BatteryResetFailedException;

import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LcPartNumberEcuProtocol extends Tp2Session {
    /**
     * Holds the EcuSlave records parsed from the 1A 9B reply; the first record supplies the
     * address in the write request. The list is never cleared, so a repeated performRegistration
     * on one instance appends to it.
     */
    ArrayList ecus = new ArrayList();
    /**
     * Set by readEcuList from responsePattern, and required by verifyWriteAck.
     */
    boolean ackReceived = false;
    /**
     * find is anchored at the start of the reply: an optional three-character header, three bytes,
     * then 7B as the fourth byte.
     */
    String responsePattern = "^([A-F,0-9]{3}\\s)?([A-F,0-9]{2}\\s){3}(7B).*(\r>)?";
    
    @Override
    String getTxAddress() {
        return "233";
    }
    
    @Override
    String getRxAddress() {
        return "33";
    }
    
    private String getManufacturerCode() {
        return manufacturerCode(manufacturer);
    }
    
    private ArrayList requestSlaveFrames(){
        return parseFrames(buildSlaveRequest());
    }
    
    /**
     * Returns the first record whose isSlave is true, otherwise throws. It never returns null.
     */
    private EcuSlave findSlaveEcu() {
        for (EcuSlave ecu : (ArrayList<EcuSlave>)ecus) {
            if (ecu.isSlave()) {
                return ecu;
            }
        }
        
        throw new BatteryResetFailedException("Battery Slave Not Found");
    }
    
    private void verifyWriteAck(){
        if (!ackReceived) {
            throw new BatteryResetFailedException("Did not receive positive acknowledgement from write command");
        }

        markComplete();        
    }
    
    /**
     * Scans linearly from startPos for the pair 5A 9B and returns the index of the 5A, or -1. A 5A
     * in the last position cannot match.
     */
    private int findEcuStart(ArrayList data, int startPos) {
        while(startPos < data.size()) {
            if ((int)data.get(startPos) == 0x5A) {
                if (data.size() > startPos + 1 && (int)data.get(startPos + 1) == 0x9B) {
                    return startPos;
                }
            }
            
            ++startPos;
        }
        
        return -1;
    }
    
    private void validateResponse(String response) {
        checkCommunicationError(response);
        checkNotInvalid(response);        
    }
    
    /**
     * The 0E setting goes out before 1A 9B and the packet size is restored afterwards, so 0E is in
     * effect only for this request.
     */
    private void readEcuData() {
        sendWriteHeader();
        
        String response = sendRequest("00 02 1A 9B");
        parseEcus(parseBlocks(response));
        
        sendPacketSize();
    }
    
    /**
     * The first record supplies the address, and the slave supplies its id and type. The 00 27
     * length field is a fixed literal, not computed from the parts.
     */
    private String buildSlaveRequest(){
        EcuSlave soot = ((EcuSlave)ecus.get(0)),
             slave = findSlaveEcu();
        
        return "00 27 3B 9A "+slave.getHexId()+" "+soot.getHexAddress()+" "+slave.getHexType()+" 19 "+buildIdentifier()+" FF";
    }
    
    /**
     * The list does not change here, so each findSlaveEcu call returns the same first slave.
     */
    private void writeSlaveData() {
        String response = requestSlaveData();
        
        writeEcu(findSlaveEcu(), response);
        findSlaveEcu().process();
        findSlaveEcu().decode();        
    }
    
    /**
     * More than two records aborts. Otherwise hasSlave either returns true or throws, so zero
     * records also ends with "Battery Slave Not Found".
     */
    private void validateEcuCount() {
        if (ecus.size() > 2) {
            throw new BatteryResetFailedException("Too many ecu's responded. Unsafe. Aborting.");
        } else if (!hasSlave()) {
            throw new BatteryResetFailedException("Battery Slave Not Found");
        }
    }
    
    /**
     * Second session: a full setup, then the write, then the report fields. Completion happens
     * only if the write reply matched 7B.
     */
    private void runProtocol(){
        runSetup();
        startDiagnostics();

        readEcuList();
        reportAttributes();                        
        
        verifyWriteAck();        
    }
    
    /**
     * Concatenates identifier, three-character manufacturer code and version before conversion.
     * For example, an EXIDE battery puts TU3 between the other two.
     */
    public String buildIdentifier() {
        return ObdUtils.toHexChars(sensorIdentifier + getManufacturerCode() + sensorVersion);
    }
    
    private void writeEcu(EcuSlave ecu, String response){
        if (response.isEmpty()) {
            throw new BatteryResetFailedException("Unexpected/Bad Response");
        }
        
        ecu.setData(parseBlocks(response));
    }
    
    /**
     * The explicit closeSession ends the first session. finally ends the second session, or
     * whichever session an exception interrupted; the catch only rethrows.
     */
    @Override
    public void performRegistration() {
        try {
            reportAllAttributes();                        
            runSetup();
            startDiagnostics();
            this.sendPacketSize();
            readEcuData();
            validateEcuCount();
            writeSlaveData();
            closeSession();
            runProtocol();
        } catch (Exception ex) {
            throw ex;
        } finally {
            closeSession();
        }        
    }
    
    private boolean matchesAck(String response) {
        Pattern p = Pattern.compile(responsePattern);
        Matcher m = p.matcher(response);
        
        return m.find();
    }
    
    /**
     * startPending makes drainPendingFrames send the 47 header before the last frame. The
     * communication and NAK 31 checks run before the general check, and the 7B match then sets
     * ackReceived.
     */
    public void readEcuList(){
        pendingFrames = requestSlaveFrames();
        startPending = true;
        
        String response = drainPendingFrames();
        validateResponse(response);
        readCheckedResponse(response);
        
        ackReceived = matchesAck(response);
    }
    
    private EcuSlave createEcu(List params) {
        EcuSlave ecu = new EcuSlave();
        
        ecu.setReport(report);
        ecu.parse(params);
        
        logger.info("created ECU isSlave: "+ecu.isSlave());
        return ecu;
    }
    
    /**
     * sendRequest advances blockCounter before the 9x check throws. The decrement lets the single
     * retry reuse the same counter value, after a pause of 2000 ms when sleeping is enabled. Any
     * other BatteryResetFailedException is swallowed, and the empty result then makes writeEcu
     * throw.
     */
    private String requestSlaveData(){
        String response = "";
        try {
            response = sendRequest("00 02 1A 9A");
        } catch (BatteryResetFailedException ex) {
            if (ex.getMessage().equals("Failure - 9x")) {
                --blockCounter;
                ObdUtils.sleepIfEnabled(2000);
                response = sendRequest("00 02 1A 9A");
            }
        }        
        
        return response;
    }
    
    /**
     * Example: for [x, 06, 5A, 9B, a, b, c, d], the marker is at 2 and the length byte at 1. The
     * end index is 6 + 1 = 7, so subList(0, 8) passes x through d to createEcu. When no marker
     * remains, get(-2) throws and is logged, and ecuPos of -1 ends the loop.
     */
    private void parseEcus(ArrayList data){
        int ecuPos = 0;
        
        while (ecuPos > -1) {
            // The pre-increment makes the first search start at index 1 and each later one just
            // past the previous marker.
            ecuPos = findEcuStart(data, ++ecuPos);
            try {
                // the byte before the 5A 9B marker holds the block length
                int dataPos = ecuPos - 1,
                    dataLen = (int)data.get(dataPos) + dataPos;
                List modeData = data.subList(dataPos - 1, dataLen + 1);
                ecus.add(createEcu(modeData));
            }
            catch(IndexOutOfBoundsException e) {
                // Also reached at the normal end of the list, and when a block would run past the
                // data. In that case the search carries on after the marker.
                logger.warn("Insufficient data bytes provided.");
            }
        }
    }
    
    /**
     * Uses the same adapter command as sendPacketSize, but with value 0E. readEcuData restores the
     * packet size afterwards.
     */
    private void sendWriteHeader(){
        sendChecked(String.format("%s%s", ElmCommands.ctCommand, "0E"));
    }
    
    private boolean hasSlave(){
        return findSlaveEcu() != null;
    }
    
    /**
     * TECHNOLOGY and CAPACITY are written as empty strings.
     */
    private void reportAttributes(){
        report.setField(BatteryRegistrationReport.Fields.MANUFACTURER, manufacturer.toString());
        report.setField(BatteryRegistrationReport.Fields.SERIAL_NUMBER, sensorVersion);
        report.setField(BatteryRegistrationReport.Fields.PART_NUMBER, sensorIdentifier);
        report.setField(BatteryRegistrationReport.Fields.TECHNOLOGY, "");
        report.setField(BatteryRegistrationReport.Fields.CAPACITY, "");
    }
    
    @Override
    public String getMethodName() {
        return "VAG TP2 BECM LC PN";
    }
}
