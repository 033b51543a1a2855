package app.battery.adaptation;

import com.sybedor.core.battery.BatteryManufacturer;
import com.sybedor.core.battery.BatteryRegistrationReport;
import com.sybedor.core.battery.BatteryTechnology;
import com.sybedor.core.battery.exception.BatteryResetFailedException;
import com.sybedor.core.interfaces.BatteryResetFailState;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleManager;

import callbacks.BatteryCallback;
import callbacks.BatteryRegistrationListener;
import callbacks.Logger2;
import callbacks.Stoppable;
import callbacks.VehicleModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One battery registration method. Holds the values of the new battery, runs
 * performRegistration over the sensor when reset() is called, and tells the listener how it
 * went. The sensor is reached through the vehicle manager's command channel.
 */
public abstract class BatteryRegistration implements BatteryCallback, Stoppable {

    /**
     * Message of the failure raised when an ECU reply lacks the positive acknowledgement.
     */
    public static String ackNotFoundMessage = "Positive acknowledgement not found.";

    /**
     * Told by a method that finished with a pass (none is set by the screens, which hear
     * through the BatteryRegistrationListener).
     */
    public interface CompletionCallback {
        void onCompleted();
    }

    // Values of the new battery, set through the BatteryCallback setters: timeoutMs holds the
    // capacity in Ah, sensorVersion the serial number, sensorIdentifier the part number (name).
    protected BatteryManufacturer manufacturer;
    protected BatteryTechnology technology;
    protected int timeoutMs;
    protected String sensorVersion;
    protected String sensorIdentifier;

    protected BatteryRegistrationReport report = new BatteryRegistrationReport();
    protected CompletionCallback callback;
    protected boolean passed = false;
    protected final Logger2 logger = new LvmLogger();
    protected VehicleModule sensorLink = VehicleManager.getOrCreateInstance();
    /**
     * Selects CAN 11-bit 500 kbaud before the ECU is addressed.
     */
    protected String defaultSetupCommand = ElmCommands.getSp6Command();

    /**
     * How long a passed registration waits for the user to confirm the key flick.
     */
    static final int KEY_FLICK_TIMEOUT_SECONDS = 120;

    private BatteryRegistrationListener listener;
    private volatile CountDownLatch keyFlick;

    public abstract void performRegistration();

    public abstract String getMethodName();

    protected Logger2 getLogger() {
        return logger;
    }

    /**
     * Runs the registration on the calling thread (the screen calls it off the UI thread): checks
     * that the engine is off, runs performRegistration, and after a pass asks the user through
     * onRegistrationStarted to cycle the ignition (key flick) and waits until stop() is called or
     * KEY_FLICK_TIMEOUT_SECONDS pass. Then tells the listener of success or failure.
     */
    @Override
    public void reset() {
        report = new BatteryRegistrationReport();
        report.setField(BatteryRegistrationReport.Fields.METHOD, getMethodName());
        passed = false;
        try {
            checkEngineOff();
            performRegistration();
        } catch (RuntimeException e) {
            getLogger().error("Battery registration failed: " + e.getMessage(), e);
            report.addError(e.getMessage());
            passed = false;
            reportResult(false);
        } finally {
            ScanContext.setEnabled(true);
        }
        if (listener == null) {
            return;
        }
        if (passed) {
            waitForKeyFlick();
            listener.onRegistrationSuccess(report);
        } else {
            listener.onRegistrationFailure(report);
        }
    }

    private void waitForKeyFlick() {
        keyFlick = new CountDownLatch(1);
        listener.onRegistrationStarted(this);
        try {
            keyFlick.await(KEY_FLICK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the wait for the key flick (the user confirmed the ignition was cycled).
     */
    @Override
    public void stop() {
        CountDownLatch latch = keyFlick;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Reads the engine speed (01 0C, rpm = (A*256+B)/4). A running engine fails the run with
     * BatteryResetFailState.RPM_INVALID; no readable answer counts as engine off.
     */
    protected void checkEngineOff() {
        String[] tokens = ObdUtils.splitResponse(sendCommand("01 0C"));
        for (int i = 0; i + 3 < tokens.length; i++) {
            if (tokens[i].equals("41") && tokens[i + 1].equalsIgnoreCase("0C")) {
                try {
                    int rpm = (Integer.parseInt(tokens[i + 2], 16) * 256 + Integer.parseInt(tokens[i + 3], 16)) / 4;
                    if (rpm > 0) {
                        report.setFailState(BatteryResetFailState.RPM_INVALID);
                        throw new BatteryResetFailedException("Engine is running (" + rpm + " rpm).");
                    }
                } catch (NumberFormatException e) {
                    getLogger().warn("Unreadable engine speed reply");
                }
                return;
            }
        }
    }

    @Override
    public void setTechnology(BatteryTechnology newTechnology) {
        technology = newTechnology;
    }

    @Override
    public void setSerialNumber(String number) {
        sensorVersion = number;
    }

    @Override
    public void setManufacturer(BatteryManufacturer newManufacturer) {
        manufacturer = newManufacturer;
    }

    @Override
    public void setCapacity(int aHRating) {
        timeoutMs = aHRating;
    }

    @Override
    public void setRegistrationListener(BatteryRegistrationListener registrationListener) {
        listener = registrationListener;
    }

    @Override
    public void setName(String name) {
        sensorIdentifier = name;
    }

    protected void reportResult(boolean result) {
        report.setField(BatteryRegistrationReport.Fields.RESULT, result ? "PASS" : "FAIL");
    }

    protected String sendCommand(String curCommand) {
        getLogger().debug("TX: " + curCommand);
        String response = sensorLink.sendCommand(curCommand);
        if (response == null) {
            response = "";
        }
        getLogger().debug("RX: " + response.replace("\r", " | "));
        return response;
    }

    /**
     * Sends a sensor setup command and tells whether it answered OK.
     */
    protected boolean sendChecked(String curCommand) {
        return ObdUtils.isOk(sendCommand(curCommand));
    }

    /**
     * Sends up to three times while the reply is empty or NO DATA; returns the last reply.
     */
    protected String sendCommandWithRetry(String curCommand) {
        String response = "";
        for (int attempt = 0; attempt < 3; attempt++) {
            response = sendCommand(curCommand);
            if (!response.contains("NO DATA") && !ObdUtils.isEmptyResponse(response)) {
                break;
            }
            ObdUtils.sleepIfEnabled(200);
        }
        return response;
    }

    /**
     * ISO-TP framing of a request: up to 7 bytes give one single frame "0L d0..", longer ones a
     * first frame "1L LL d0..d5" and consecutive frames "2n d..", one frame per line.
     */
    protected String encodeMultiFrame(List bytes) {
        StringBuilder frames = new StringBuilder();
        int size = bytes.size();
        if (size <= 7) {
            frames.append(String.format("%02X", size));
            appendBytes(frames, bytes, 0, size);
            return frames.toString();
        }
        frames.append(String.format("%02X %02X", 0x10 | ((size >> 8) & 0x0F), size & 0xFF));
        appendBytes(frames, bytes, 0, Math.min(6, size));
        int sequence = 1;
        for (int pos = 6; pos < size; pos += 7) {
            frames.append("\r").append(String.format("%02X", 0x20 | (sequence & 0x0F)));
            appendBytes(frames, bytes, pos, Math.min(pos + 7, size));
            sequence++;
        }
        return frames.toString();
    }

    private static void appendBytes(StringBuilder out, List bytes, int from, int to) {
        for (int i = from; i < to; i++) {
            out.append(String.format(" %02X", ((Number) bytes.get(i)).intValue()));
        }
    }

    /**
     * Sends the frames built by encodeMultiFrame one after another and returns the reply to the
     * last one (the earlier replies are the ECU's flow control).
     */
    protected String sendLongCommand(String frames) {
        String response = "";
        for (String frame : frames.split("\r")) {
            response = sendCommand(frame.trim());
        }
        return response;
    }

    /**
     * Returns the ECU to its default diagnostic session once the new values are stored.
     */
    protected void sendStartCommand() {
        sendCommand("10 01");
    }
}
