/*
 * Runs a battery registration over an OBD link as one fixed sequence. It sends setup commands,
 * opens a diagnostic session and reads identity data. It then reads an adaptation record whose
 * first byte minus 3 (12 or 15) picks the adapter, and applies new values to it. Next it writes
 * the date, fingerprint and registration values, and finally re-reads the record, whose formatted
 * payload must match. The adapter, fingerprint bytes and calendar are filled by earlier reads and
 * used by later writes, so performRegistration's order must be kept. A failed check throws
 * BatteryResetFailedException.
 */
package app.battery.adaptation;

import battery.vag.Battery2A31Registration;
import battery.vag.Battery2A41Registration;
import battery.vag.BatteryRegistrationBase;

import com.sybedor.core.battery.BatteryRegistrationReport;
import com.sybedor.core.battery.exception.BatteryResetFailedException;

import obd.NegativeResponseChecker;
import obd.ObdUtils;
import obd.elm.ElmCommands;
import obd.parse.ObdResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AdaptationResetProcedure extends BatteryRegistration {

    // Request headers for writing the fingerprint and the registration values
    public static final Integer[] fingerprintKey = new Integer[]{0x2E, 0xF1, 0x98};
    public static final Integer[] registrationKey = new Integer[]{0x2E, 0x2A, 0x31};

    /**
     * Six bytes copied from the fingerprint reply by readFingerprint, appended after
     * fingerprintKey when the fingerprint is written back.
     */
    private ArrayList fingerprint = new ArrayList();
    /**
     * Starts at the current time; parseDate overwrites it with the date read back, and
     * buildDateRequest formats it.
     */
    private Calendar calendar = Calendar.getInstance();
    private boolean dateAdjusted = false;
    /**
     * Set by selectAdapter and null until readAdaptation succeeds, so endDiagnostics,
     * applyAdaptation and every write must come after that read.
     */
    private BatteryRegistrationBase adapter;

    public ArrayList extractFingerprint(ArrayList fullReply) {
        // Copies elements 4 through 9, six bytes; a reply of fewer than ten bytes makes subList
        // throw IndexOutOfBoundsException.
        return new ArrayList(fullReply.subList(4, 10));
    }

    public boolean isHelperAdapter() {
        // Compares exact classes, so a subclass of Battery2A41Registration would not count.
        return adapter != null && adapter.getClass().equals(Battery2A41Registration.class);
    }

    public void verifyRecheck() {
        // Payload and summary are taken before readAdaptation, because the re-read replaces
        // adapter with a freshly parsed instance; equal payloads finish the reset, any difference
        // logs both summaries and throws.
        String payload = adapter.formatPayload();
        String summary = adapter.describe();
        readAdaptation();
        String confirm = adapter.formatPayload();
        if (confirm.equals(payload)) {
            finishReset();
            return;
        }
        getLogger().info(String.format("Recheck Failed - Expected: %s BUT READ: %s", summary, adapter.describe()));
        throw new BatteryResetFailedException("Battery recheck failed.");
    }

    public void writeRegistrationValues() {
        String raw = buildRegistrationValues();
        String response = sendLongCommand(raw);
        checkWriteResult(response, "Failed to write new registration values.");
        checkWriteReply(response);
    }

    private void checkWriteReply(String response) {
        String[] parts = ObdResponseParser.stripPrefix(response).split(" ");
        String header = parts[1];
    }

    private void selectAdapter(ArrayList bytes) {
        // validateAdaptationLength has already limited size to 12 or 15; for example a first byte
        // of 18 gives 15 and the 2A41 adapter.
        int size = ((Integer) bytes.get(0)).intValue() - 3;
        if (size == 15) {
            adapter = new Battery2A41Registration();
        }
        if (size == 12) {
            adapter = new Battery2A31Registration();
        }
        adapter.setReport(this.report);
    }

    private void processAdaptation(String response) {
        ArrayList bytes = ObdResponseParser.parseResponseBytes(response);
        validateAdaptationLength(bytes);
        selectAdapter(bytes);
        if (adapter != null) {
            adapter.parseResponse(bytes);
            return;
        }
        throw new BatteryResetFailedException("Invalid adaptation length response.");
    }

    private void parseFingerprint(String response) {
        fingerprint = extractFingerprint(ObdResponseParser.parseResponseBytes(response));
    }

    private void sendSeedRequest() {
        sendChecked(ElmCommands.getCr0Command());
    }

    private void sendFinalRequest() {
        sendChecked(ElmCommands.getCr1Command());
    }

    private String buildRegistrationValues() {
        ArrayList key = new ArrayList(Arrays.asList(registrationKey));
        // The three registrationKey bytes come first, then the adapter's payload bytes, and the
        // whole list is encoded as one multi-frame request.
        key.addAll(readAdapterKey());
        return encodeMultiFrame(key);
    }

    private ArrayList readAdapterKey() {
        String[] payload = adapter.formatPayload().split(" ");
        // formatPayload is read before clearBuffer, so the hex tokens are captured first.
        adapter.clearBuffer();
        return ObdUtils.parseHexBytes(payload);
    }

    private String buildFingerprintKey() {
        ArrayList key = new ArrayList(Arrays.asList(fingerprintKey));
        key.addAll(fingerprint);
        return encodeMultiFrame(key);
    }

    private String buildDateRequest() {
        if (dateAdjusted) {
            // Year modulo 2000 keeps two digits, and MONTH gets +1 because Calendar months start
            // at 0, so a MONTH of 0 is written as 01.
            return "2E F1 99 " + String.format("%02d %02d %02d", new Object[]{Integer.valueOf(calendar.get(1) % 2000), Integer.valueOf(calendar.get(2) + 1), Integer.valueOf(calendar.get(5))});
        }
        return "2E F1 99 " + String.format("%02d %02d %02d", new Object[]{Integer.valueOf(calendar.get(1) % 2000), Integer.valueOf(calendar.get(2) + 1), Integer.valueOf(calendar.get(5))});
    }

    private void parseDate(String response) {
        String[] parts = response.split(" ");
        // Needs at least eight tokens, reading tokens 5, 6 and 7 as decimal year, month and day; a
        // shorter reply leaves the calendar at the current date and dateAdjusted false.
        if (parts.length > 7) {
            // Calendar months are zero-based
            calendar.set(Integer.parseInt(parts[5]) + 2000, Integer.parseInt(parts[6]) - 1, Integer.parseInt(parts[7]));
            dateAdjusted = true;
        }
    }

    private void sendInitialCommands() {
        sendIdentifiers();
        sendChecked(defaultSetupCommand);
        sendChecked(ObdUtils.formatString("%s%s", ElmCommands.getShCommand(), "710"));
        sendChecked(ObdUtils.formatString("%s%s", ElmCommands.getCfCommand(), "77A"));
    }

    private void runFingerprintSequence() {
        readFingerprint();
        readDate();
        writeRegistrationSequence();
        verifyRecheck();
        sendStartCommand();
    }

    private void checkWriteResult(String reply, String failMessage) {
        // The 78 negative response is tested first, so such a reply only waits 5000 ms when
        // sleeping is enabled and never throws; other error or negative replies abort with
        // failMessage.
        if (NegativeResponseChecker.isNak78(reply)) {
            getLogger().info("Waiting 5 sec for NAK");
            ObdUtils.sleepIfEnabled(5000);
        } else if (ObdUtils.isErrorResponse(reply) || NegativeResponseChecker.isNakAny(reply)) {
            throw new BatteryResetFailedException(failMessage);
        }
    }

    private void readAdaptation2A41() {
        String reply = sendCommand("22 2A 41");
        if (getLogger() != null) {
            getLogger().info("Read 2A41 Adaptation:: " + reply);
        }
    }

    private void readAdaptation() {
        String reply = sendCommand("22 2A 31");
        // An error or negative reply aborts here, since the adapter built from this reply drives
        // every later write.
        if (ObdUtils.isErrorResponse(reply) || NegativeResponseChecker.isNakAny(reply)) {
            throw new BatteryResetFailedException("Invalid response to adaptation request.");
        }
        processAdaptation(reply);
    }

    private void readOdxVersion() {
        String reply = sendCommand("22 F1 A2");
        // Only a non-error reply is stored in the report; the log line is written either way when
        // a logger exists.
        if (!ObdUtils.isErrorResponse(reply)) {
            report.setField(BatteryRegistrationReport.Fields.ODX_VERSION, reply);
        }
        if (getLogger() != null) {
            getLogger().info("ODX File Version:: " + reply);
        }
    }

    private void readOdxFilename() {
        String reply = sendCommand("22 F1 9E");
        if (getLogger() != null) {
            getLogger().info("ODX Filename:: " + reply);
        }
    }

    private void readPartNumber() {
        String reply = sendCommand("22 F1 87");
        if (getLogger() != null) {
            getLogger().info("Part Number:: " + reply);
        }
    }

    private void readIdentity() {
        readPartNumber();
        readOdxFilename();
        readOdxVersion();
        readAdaptation2A41();
    }

    private void readDate() {
        String reply = sendCommand("22 F1 99");
        // A negative reply skips parsing, so writeDate sends the current date instead.
        if (!NegativeResponseChecker.isNakAny(reply)) {
            parseDate(reply);
        }
    }

    private void readFingerprint() {
        String reply = sendCommand("22 F1 A5");
        if (ObdUtils.isErrorResponse(reply) || NegativeResponseChecker.isNakAny(reply)) {
            throw new BatteryResetFailedException("Invalid response to fingerprint request.");
        }
        parseFingerprint(reply);
    }

    private void finishReset() {
        passed = true;
        reportResult(true);
        if (callback != null) {
            callback.onCompleted();
        }
    }

    private void sendIdentifiers() {
        // Sent straight over sensorLink, so these replies are not checked.
        sensorLink.sendCommand(ElmCommands.getRp1Command());
        sensorLink.sendCommand(ElmCommands.getH1Command());
    }

    private void endDiagnostics() {
        adapter.prepareAdaptation();
    }

    private void startDiagnostics() {
        String response = sendCommand("10 03");
        if (NegativeResponseChecker.isNakAny(response) || ObdUtils.isEmptyResponse(response)) {
            throw new BatteryResetFailedException("Unable to start diagnostics - bad response to start diag request.");
        } else if (Integer.parseInt(response.split(" ")[2], 16) != 80) {
            throw new BatteryResetFailedException("Unable to start diagnostics - start pos. ack not received");
        }
    }

    private void writeFingerprint() {
        String reply = sendLongCommand(buildFingerprintKey());
        checkWriteResult(reply, "Could not write fingerprint - aborting.");
    }

    private void writeRegistrationSequence() {
        // The CR1 request precedes both writes and the CR0 request follows them; verifyRecheck
        // re-reads only after this whole sequence.
        writeDate();
        sendFinalRequest();
        writeFingerprint();
        writeRegistrationValues();
        sendSeedRequest();
    }

    private void writeDate() {
        sendCommand(buildDateRequest());
    }

    private void applyAdaptation() {
        // The inherited timeoutMs and sensorVersion become capacity and serial number. The 2A41
        // adapter gets the long manufacturer label plus a technology label, the other adapter the
        // short label, and reset is called last.
        adapter.setCapacity(timeoutMs);
        adapter.setSerialNumber(sensorVersion);
        if (isHelperAdapter()) {
            adapter.setManufacturer(BatteryRegistrationBase.getManufacturerLabel(manufacturer));
            ((Battery2A41Registration) adapter).setTechnology(BatteryRegistrationBase.getTechnologyLabel(technology));
        } else {
            adapter.setManufacturer(BatteryRegistrationBase.getShortManufacturerLabel(manufacturer));
        }
        adapter.reset();
    }

    private void validateAdaptationLength(ArrayList bytes) {
        int length = ((Integer) bytes.get(0)).intValue() - 3;
        // Example: a first byte of 15 gives length 12; the reply must hold at least 12 bytes, and
        // the length must be 12 or 15.
        if (bytes.size() < length) {
            throw new BatteryResetFailedException("Invalid adaptation length response.");
        } else if (length != 12) {
            if (length != 15) {
                throw new BatteryResetFailedException("Invalid adaptation length response.");
            }
        }
    }

    @Override
    public void performRegistration() {
        // readAdaptation must precede endDiagnostics and applyAdaptation, which dereference the
        // adapter it creates.
        sendInitialCommands();
        startDiagnostics();
        readIdentity();
        readAdaptation();
        endDiagnostics();
        applyAdaptation();
        runFingerprintSequence();
    }

    @Override
    public String getMethodName() {
        return "VAG 2A31A";
    }
}
