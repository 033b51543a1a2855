/*
 * Drives an OBD adapter over the link held by ConnectionManager. onConnected starts a handshake
 * that detects the firmware, sets up the adapter and reads the OBD protocol and VIN; connect then
 * starts a 100 ms timer whose pollPids ticks send one pid request at a time. Replies arrive in
 * onDataReceived and build up in responseBuffer. They either release sendCommand's latch for
 * synchronous commands or are cleaned and passed to the current pid. Supported pids are found
 * through chains of bitmap pids whose updates come back through update, each chain setting one of
 * supportedDone, freezeFrameDone, mode6Done and vinDone; once all four are set, pollPids runs the
 * advanced-support checks, marks setup done, starts any loaded recon run and notifies the
 * listeners. One singleton holds this state, and the synchronous and polled paths share
 * readyToSend, responseType and responseBuffer, so only one request may be outstanding at a time.
 */
package com.sybedor.miravik.vehicle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import callbacks.VehicleModule;
import connection.ConnectionManager;
import app.miravik.reports.AppContainer;
import obd.elm.ElmCommands;
import obd.elm.ObdProtocols;
import app.pid.ScaledValuePid;
import app.pid.ScalingPid;
import app.lifecycle.ForegroundTracker;
import app.bluetooth.logging.BluetoothConnectionLogger;
import obd.ObdUtils;
import obd.VinManufacturerLookup;
import com.sybedor.miravik.activities.scan.ReconService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.recon.model.Recon;
import com.sybedor.miravik.recon.util.ReconRunner;
import com.sybedor.miravik.utils.AnalyticsReporter;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.PidXmlParser;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.Manufacturer;
import com.sybedor.core.vehicle.RegionPolicy;
import com.sybedor.core.vehicle.VehicleScanRules;
import com.sybedor.core.vehicle.VinDecoder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements VehicleModule for outside callers and Observer so that the support, freeze-frame,
 * mode 6, VIN, scaling and advanced-support pids it registers report back through update.
 */
public class VehicleManager implements VehicleModule, Observer {
    private final String osapiPatternSource = "^.*(v\\d\\.\\d{2})(\\rOK\\r>$)?";
    /**
     * Static, so every instance shares it. initState and disconnect put it back to 3.0 and
     * setVoltage overwrites it. sendCommand divides it by 0.007 to get its number of 7 ms waits.
     */
    private static double commandTimeoutSeconds;
    /**
     * Public static and shared across the process; handleScalingUpdate writes it, together with
     * ratioScaleFactor, o2AScaleFactor and o2VScaleFactor, from the four coefficients of the 0x4F
     * scaling pid.
     */
    public static int pressureScaleFactor;
    /**
     * Supported mode-1 pids from 0x61 upward. buildAdvancedPids fills it, pollPids registers its
     * entries with ADVANCED_SUPPORT, and handleAdvancedPidUpdate removes them as answers come in;
     * additions and removals happen inside synchronized blocks on the list.
     */
    ArrayList advancedPids = new ArrayList();
    /**
     * Set from the 0x50 scaling pid in handleScalingUpdate; it also becomes the maximum value of
     * BDPID0110 when positive.
     */
    public static int mafScaleFactor;
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that built the
     * singleton; startInitSequence uses it for the delayed handshake retry.
     */
    Handler handler = new Handler();
    boolean initDone;
    protected String lastCommand;
    /**
     * Receives the raw requests from writeBytes, the raw buffers from onDataReceived and the
     * connect/disconnect messages of the default listener.
     */
    private BluetoothConnectionLogger commLogger = AppContainer.instance.getTroubleCodesStore();
    /**
     * A local broadcast with action CANCEL_BT sets connectCanceled on the singleton. The delayed
     * retry in startInitSequence checks that flag before it runs, and startInitSequence sends this
     * same broadcast after its last retry.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LvmLogger.debugTrace("BT: CANCEL CONNECT");
            VehicleManager.getOrCreateInstance().connectCanceled = true;
        }
    };
    /**
     * Timer created by connect and cancelled by reset; each connect makes a new one, because a
     * cancelled java.util.Timer cannot be scheduled again.
     */
    Timer pollTimer;
    /**
     * Bytes of the reply being built. onDataReceived appends each chunk; sendCommand, sendRaw, the
     * clean methods and the pollPids timeout clear it. Synchronous commands and polled requests
     * share this buffer.
     */
    ArrayList responseBuffer;
    boolean initialized;
    boolean advancedSupportDone;
    String protocolName;
    /**
     * Set together with protocolClass by setRetryPolicy and by handleLmsCommand;
     * getProtocolVariant returns it.
     */
    private int protocolVariant;

    /**
     * Failed handshakes since the last onConnected. startInitSequence schedules a retry while it
     * is below 5, and showFirmwareWarning broadcasts only once it has reached 5.
     */
    public static int connectAttempts = 0;

    /**
     * getStatus returns this value; setProtocolTiming fills it from the detected protocol and
     * handleLmsCommand fills it from protocol-select commands.
     */
    private int protocolClass;
    boolean mode6Done;
    /**
     * Static handle assigned in every initState; clearVehicleInfo and saveVehicleInfo write
     * through it.
     */
    private static VehicleSettings prefs;
    String lastResponse;
    /**
     * Created once in initState with a default listener that only logs; notifyConnected and
     * notifyDisconnected walk it.
     */
    private List listeners;
    ArrayList allPids;
    private ReconRunner reconRunner;
    /**
     * Tracks whether the X1 command was the last of X0/X1 sent; pollPids sends X0 once the setup
     * flags are all set while this is still true.
     */
    protected boolean streaming;
    /**
     * Reset by startInitSequence and set by the CANCEL_BT receiver; only the delayed retry reads
     * it.
     */
    protected boolean connectCanceled = false;
    /**
     * 1 after markFirstPassDone and 2 after markSecondPassDone. In 2, pollPids sends mode-1 pids
     * as freeze-frame requests and skips the session-support check, and cleanResponse drops the
     * leading frame number.
     */
    int dataMode;
    protected boolean mode6Supported;
    long startTimeMillis;
    /**
     * Index into activePids of the next pid pollPids will consider; it persists between ticks so
     * requests rotate through the list.
     */
    int pidCursor;
    /**
     * Tells onDataReceived how to finish a reply: 0 releases responseLatch for sendCommand, 2 runs
     * cleanResponse, 3 runs cleanCommandResponse, and any other value marks the current pid's
     * response invalid.
     */
    int responseType;
    /**
     * Static and set by setDebugMode; when false, a timed-out sendCommand does not retry.
     */
    private static boolean awaitResponses = true;
    boolean vinDone;
    protected String make;
    /**
     * Timeout counter for sendCommand's single retry; a main command sets it back to 0, and
     * handleSupportedPidsUpdate overwrites it on VPW.
     */
    private int noDataRetries = 0;
    /**
     * Static id-to-pid index that loadPids fills; entries are overwritten on reload and never
     * removed here.
     */
    protected static HashMap pidsByName;
    int expectedBytes;
    private static int vinAttempts;
    /**
     * Static count of onDataReceived calls; it is never reset in this class.
     */
    protected static int responseChunkCount;
    ArrayList supportedPids;
    protected boolean hasReceivedData = false;
    /**
     * Counts empty answers in the mode-01 support chain of handleSupportedPidsUpdate; while it is
     * below 2 an empty answer is skipped, after that it is processed.
     */
    int freezeFrameRetries = 0;
    /**
     * True when no polled or synchronous request is waiting for its prompt. pollPids sends only
     * when it is set, and onDataReceived, sendCommand and the tick timeout set it back.
     */
    boolean readyToSend;
    private static VehicleManager instance;
    public static int ratioScaleFactor;
    /**
     * Matches a whole value string of zero or more '0' characters followed by one CR, such as 0000
     * then CR, or a lone CR; the update handlers treat such values like NO DATA.
     */
    Pattern okPattern = Pattern.compile("(0*)\\r");
    boolean supportedDone;
    /**
     * Counts invalid VIN updates in handleVinUpdate; onConnected resets it.
     */
    int vinRetryCount;
    /**
     * "Unknown" stands for no VIN; refreshVehicleInfo, pollPids and isEnhancedSupported compare
     * against that text.
     */
    protected String vin = "Unknown";
    int pendingSteps = 0;
    public static int o2AScaleFactor;
    /**
     * Per-pid-id number of VPW answers already OR-ed by applyVpwCorrection; onConnected replaces
     * the map.
     */
    HashMap vpwCounts;
    boolean osapiUnknown = false;
    /**
     * Per-pid-id OR-accumulated bytes, seeded with four zeros, for the VPW combination in
     * applyVpwCorrection.
     */
    HashMap vpwData;
    public static int o2VScaleFactor;
    String lastVehicleKey;
    /**
     * Stored into VehicleSettings by parseOsapiVersion; initState seeds it from the saved sensor
     * version.
     */
    String osapiVersionString;
    /**
     * Ticks spent waiting for a polled reply; compared with sendTimeoutCount at the end of
     * pollPids.
     */
    int waitingCount;
    /**
     * sendCommand makes a fresh one-count latch per command. initState installs a zero-count latch
     * so that a countDown before any command has no effect.
     */
    CountDownLatch responseLatch;
    /**
     * The pid last picked by pollPids. onDataReceived hands type 2 and 3 replies to it and
     * cleanResponse reads its mode, so it must be set before such a reply arrives.
     */
    BDPid currentPid;
    protected Manufacturer manufacturer;
    private AnalyticsReporter vehicleDatabaseInstance;
    /**
     * Pids that pollPids rotates through. activatePid, removeObserverById, clearActivePids and the
     * selection loop all lock on it.
     */
    ArrayList activePids;
    int modelYear;
    int vpwRetries = 0;
    int mode6Retries = 0;
    /**
     * Number of 100 ms ticks pollPids waits for a reply before giving up; each request branch sets
     * it, for example 180 ticks (about 18 s) for freeze-frame requests.
     */
    int sendTimeoutCount;
    /**
     * Base for mode-1 reply waits: sendTimeoutCount becomes twice this value. initState sets 5 and
     * runSetupSequence raises it to 10 for protocols 3 to 5.
     */
    int responseTimeoutCount;

    /**
     * Protected, so instances come from getOrCreateInstance. initState runs first because it
     * creates the buffer, the pid table and the listener list that the other methods use.
     */
    protected VehicleManager() {
        initState();
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(this.cancelReceiver, new IntentFilter("CANCEL_BT"));
    }

    /**
     * Writes through the static prefs, which initState assigns, so it works on any constructed
     * instance.
     */
    public void clearVehicleInfo() {
        prefs.setLastConnectVehicleVin("");
        prefs.setLastConnectVehicleYear(0);
        prefs.setLastConnectVehicleMake("");
        prefs.setLastConnectVehicleModel("");
    }

    /**
     * Stores the firmware version into VehicleSettings: the number from the reply when the pattern
     * matches, or 1.0 and "Unknown" when it does not.
     */
    private void parseOsapiVersion(String receivedData) {
        Matcher m = matchOsapi(receivedData);
        // Only a non-empty reply that fails the pattern sets osapiUnknown; a null or empty reply
        // still takes the warning branch below but does not set the flag.
        if (!(receivedData == null || receivedData.isEmpty() || m.matches())) {
            this.osapiUnknown = true;
        }
        float ver = 1.0f;
        if (m.matches()) {
            this.osapiVersionString = m.group(1);
            // Example: a reply ending in v1.23 followed by CR OK CR > gives group v1.23 and 1.23f.
            // Because . does not match CR, any CR before the version text makes matches() fail.
            ver = Float.parseFloat(this.osapiVersionString.replace("v", ""));
        } else {
            showFirmwareWarning();
            this.osapiVersionString = "Unknown";
            LvmLogger.logWarn("Error formatting OSAPI version due to invalid response");
        }
        VehicleSettings.getInstance().setSensorVersionNumber(ver);
        VehicleSettings.getInstance().setSensorVersion(this.osapiVersionString);
    }

    /**
     * Each call runs initState on the singleton, which resets every flag and counter, reparses the
     * pid XML and replaces activePids; use getOrCreateInstance to reach the instance without that
     * reset.
     */
    public static VehicleManager getInstance() {
        if (instance != null) {
            instance.initState();
        } else {
            getOrCreateInstance().initState();
        }
        return instance;
    }

    /**
     * False when BDPID0100 is missing from the table; otherwise tests its formatted bitmap with
     * isPowerStrokeDiesel, which also requires protocol 1.
     */
    public boolean isPowerStrokeFromPid() {
        BDPid osapiPid = getPidById("BDPID0100");
        if (osapiPid == null) {
            return false;
        }
        return isPowerStrokeDiesel(osapiPid.printFormattedData());
    }

    /**
     * Writes the current manufacturer into VehicleSettings as the enhanced protocol when
     * isEnhancedCapable passes, and Manufacturer.UNKNOWN otherwise.
     */
    private void updateEnhancedMode() {
        if (isEnhancedCapable()) {
            applyManufacturer(this.manufacturer);
            LvmLogger.debugTrace("Enhanced: ENABLED");
            return;
        }
        resetManufacturer();
        LvmLogger.debugTrace("Enhanced: DISABLED");
    }

    /**
     * Detaches the observer from the pid through removeObserver, so the pid leaves activePids once
     * nothing observes it; the update handlers call it to stop listening to a pid they have
     * processed. Does nothing before the singleton exists.
     */
    public static void addPidObserver(Observer observer, BDPid pid) {
        if (instance != null) {
            instance.removeObserver(observer, pid);
        }
    }

    /**
     * Static entry to removeObserverById; does nothing before the singleton exists.
     */
    public static void removeObserverByName(Observer o, String pidIdName) {
        if (instance != null) {
            instance.removeObserverById(o, pidIdName);
        }
    }

    /**
     * Final handshake stage for both firmware paths. It reads the protocol, registers the bitmap
     * chains gated by voltage, optionally reads the VIN synchronously, turns streaming on and
     * resets the chain flags that pollPids waits for. It returns true even when the protocol could
     * not be read.
     */
    private boolean runSetupSequence() {
        LvmLogger.logInfo("BT: Step 4, do setup");
        // The recon load completes through its callback, which may run after this method returns;
        // pollPids starts reconRunner only if it has been set by the time setup ends.
        ReconService.load(new ReconService.ReconCallback() {
            @Override
            public void onRecon(boolean success, Recon recon) {
                if (success && recon != null) {
                    VehicleManager.this.reconRunner = new ReconRunner().configure(recon, "init");
                }
            }
        });
        // The D command is sent only when VehicleSettings.isEnabled(); DP is always sent, and its
        // reply is what the protocol parsing below reads.
        if (VehicleSettings.getInstance().isEnabled()) {
            sendCommandForVin(ElmCommands.getDCommand());
        }
        sendCommandForVin(ElmCommands.getDpCommand());
        int protocol = 0;
        // Requires OK in the DP reply; without it the protocol stays as previously stored and
        // protocolName keeps its value from initState.
        if (lastResponseContainsOk()) {
            try {
                LvmLogger.logInfo("ATDP raw String: " + this.lastResponse);
                // The first character of the reply is the protocol id: a reply starting with 6
                // gives protocol 6 (CAN in getBusType), and a reply starting with a non-digit
                // throws, is logged and leaves 0.
                protocol = Integer.parseInt(this.lastResponse.substring(0, 1));
                LvmLogger.logInfo("ATDP response: " + ObdProtocols.protocolNameFromId(protocol));
            } catch (Exception ex) {
                LvmLogger.logErrorWithThrowable("Error parsing protocol number", ex);
                protocol = 0;
            }
            // Ids outside 1..9 are stored as 0.
            if (protocol > 9 || protocol < 1) {
                protocol = 0;
            }
            // Protocols 3 to 5 get a 10-tick base, so mode-1 polls wait 20 ticks (about 2 s)
            // instead of 10.
            if (protocol >= 3 && protocol <= 5) {
                this.responseTimeoutCount = 10;
            }
            this.protocolName = ObdProtocols.protocolNameFromId(protocol);
            LvmLogger.debugTrace("Mode6: obd2 protocol :" + this.protocolName);
            VehicleSettings.getInstance().setObd2Protocol(protocol);
        }
        // First registration round. Freeze frames need a voltage above 2.05 and mode 6 above 2.19;
        // below the mode-6 threshold mode6Done is set at once so pollPids does not wait for it.
        activatePid(this, "BDPID0100", BDPid.PidCallback.PID_UPDATED_SUPPORTED);
        if (VehicleSettings.getInstance().getVoltage() > 2.05d) {
            LvmLogger.debugTrace("Add Freeze Frame observer");
            activatePid(this, "BDPID0200", BDPid.PidCallback.PID_UPDATED_FF);
        }
        if (VehicleSettings.getInstance().getVoltage() > 2.19d) {
            LvmLogger.debugTrace("Add Mode 06 Observer");
            activatePid(this, "BDPID0600", BDPid.PidCallback.PID_UPDATED_MODE6);
        } else {
            this.mode6Done = true;
        }
        // Runs after the first round, so the bitmap pids lose any previous data, and the fixed
        // base set is marked supported this session so pollPids will send those requests.
        resetPidSessionStates();
        this.vinDone = false;
        // At 2.4 and above the VIN is read synchronously here; below it, handleSupportedPidsUpdate
        // registers the VIN pid when the support chain ends.
        if (VehicleSettings.getInstance().getVoltage() >= 2.4d) {
            fetchVin();
            this.vinDone = true;
        }
        sendCommandForVin(ElmCommands.getX1Command());
        this.streaming = true;
        // The chain flags are cleared again after the synchronous VIN read; vinDone is not part of
        // this reset, so it stays true when fetchVin ran above.
        this.supportedDone = false;
        this.freezeFrameDone = false;
        this.mode6Done = false;
        if (VehicleSettings.getInstance().getVoltage() <= 2.05d) {
            this.freezeFrameDone = true;
        }
        // activatePid ignores pids already in activePids, so this round only adds back pids
        // removed in the meantime; its voltage gates repeat the first round's and can set
        // freezeFrameDone and mode6Done again.
        activatePid(this, "BDPID0100", BDPid.PidCallback.PID_UPDATED_SUPPORTED);
        if (VehicleSettings.getInstance().getVoltage() > 2.05d) {
            LvmLogger.debugTrace("Add Freeze Frame observer");
            activatePid(this, "BDPID0200", BDPid.PidCallback.PID_UPDATED_FF);
        }
        if (VehicleSettings.getInstance().getVoltage() > 2.19d) {
            LvmLogger.debugTrace("Add Mode 06 Observer");
            activatePid(this, "BDPID0600", BDPid.PidCallback.PID_UPDATED_MODE6);
        } else {
            this.mode6Done = true;
        }
        LvmLogger.debugTrace("Connected successfully");
        return true;
    }

    boolean freezeFrameDone;

    /**
     * Uses the pid's id, so the lookup returns the table entry with that id.
     */
    private void removeObserver(Observer observer, BDPid pid) {
        removeObserverById(observer, pid.getId());
    }

    /**
     * Only records the manufacturer as VehicleSettings' enhanced protocol; nothing else changes.
     */
    private void applyManufacturer(Manufacturer enhancedManufacturer) {
        VehicleSettings.getInstance().setEnhancedProtocol(enhancedManufacturer);
    }

    /**
     * Detaches one observer. The pid leaves activePids only when no observer remains, so other
     * watchers keep it polled. An unknown id does nothing beyond getPidById's log.
     */
    private void removeObserverById(Observer observer, String id) {
        BDPid pid = getPidById(id);
        synchronized (this.activePids) {
            if (pid != null) {
                pid.deleteObserver(observer);
                if (pid.countObservers() == 0) {
                    LvmLogger.debugTrace(String.format("Removing %s from the active pid list", new Object[]{pid.getId()}));
                    this.activePids.remove(pid);
                }
            }
        }
    }

    /**
     * One-character string built from a single fixed byte; runFirmwareDetection looks for it in
     * the firmware reply to choose the old setup path.
     */
    private String getOldProtocolToken() {
        return new String(new byte[]{25});
    }

    /**
     * Returns the second space-separated token, or the whole text when there is no space.
     * Examples: "41 40 00" gives "40"; "40" gives "40"; "" gives "".
     */
    private String extractSecondToken(String text) {
        String[] parts = null;
        try {
            parts = text.split(" ");
        } catch (ArrayIndexOutOfBoundsException e) {
            LvmLogger.logError("Only one element in line");
        }
        if (parts == null) {
            return "";
        }
        if (parts.length != 1) {
            return parts.length > 0 ? text.split(" ")[1] : "";
        }
        return text;
    }

    /**
     * Synchronous request and reply: clears state, writes the command plus CR, then polls the
     * latch that onDataReceived releases at the prompt. Being synchronized and reentrant, the
     * retry can call itself recursively on the same thread.
     */
    private synchronized String sendCommand(String cmd, boolean isMainCommand) {
        // Cleared first, so lastResponseContainsOk sees false while the link is down or before the
        // reply is stored.
        this.lastResponse = null;
        if (!ConnectionManager.getInstance().isConnectionAlive()) {
            LvmLogger.logError("BT not connected");
            return null;
        }
        this.readyToSend = false;
        // responseType 0 makes onDataReceived count the latch down at the prompt instead of
        // handing the bytes to a pid.
        this.responseType = 0;
        this.responseLatch = new CountDownLatch(1);
        String fullCmd = cmd + "\r";
        // Cleared before writing, so leftover bytes from an earlier reply are not read as part of
        // this one.
        this.responseBuffer.clear();
        writeBytes(fullCmd.getBytes());
        // the latch is polled in 7 ms steps until the command timeout is used up
        int maxWaitsCount = (int) (commandTimeoutSeconds / 0.007d);
        int cnt = 0;
        boolean responseReady = false;
        try {
            for (; cnt < maxWaitsCount; cnt++) {
                responseReady = this.responseLatch.await(7, TimeUnit.MILLISECONDS);
                if (responseReady) {
                    break;
                }
            }
            // Trace with both sends timing out: noDataRetries goes to 1 and the code retries; the
            // empty flush raises it to 2 and logs exhausted retries; the resent command raises it
            // to 3, logs again, then resets to 0 because it is a main command. With awaitResponses
            // false no retry happens.
            if (!responseReady && awaitResponses) {
                this.noDataRetries++;
                LvmLogger.logWarn(String.format("Timed out waiting for response to: %s", new Object[]{this.lastCommand}));
                if (this.noDataRetries < 2) {
                    LvmLogger.logWarn("Flush buffer, Retrying: " + cmd);
                    sendCommand("", false);
                    return sendCommand(cmd, true);
                }
                LvmLogger.logWarn("Exhausted retries on cmd: " + cmd);
            }
        } catch (InterruptedException e) {
            LvmLogger.debugTrace(String.format("InterruptedException waiting for response lastCmd: %s\n%s", new Object[]{this.lastCommand, e.getMessage()}));
        }
        // Only main commands reset the counter, so the empty flush inside a retry keeps the count
        // for its caller.
        if (isMainCommand) {
            this.noDataRetries = 0;
        }
        // Built from whatever has arrived, so after a timeout the reply may be partial or empty
        // instead of null; null comes back only when the link is down.
        this.lastResponse = new String(UnitConverter.toByteArray(new ArrayList(this.responseBuffer)));
        this.responseBuffer.clear();
        this.readyToSend = true;
        return this.lastResponse;
    }

    /**
     * Parses base 16, for example "40" gives 64; anything unparsable, including an empty string,
     * is logged and read as 0.
     */
    private int parseHex(String hexStr) {
        try {
            return Integer.parseInt(hexStr, 16);
        } catch (NumberFormatException e) {
            LvmLogger.logError(String.format("Response is invalid: %s", new Object[]{e}));
            return 0;
        }
    }

    /**
     * Collects supported mode-1 pids numbered 0x61 (97) or higher into advancedPids for pollPids
     * to register with ADVANCED_SUPPORT; handleSupportedPidsUpdate calls it once the mode-01 chain
     * ends.
     */
    private void buildAdvancedPids() {
        boolean isUnique;
        LvmLogger.debugTrace("Advanced support");
        Iterator it = this.allPids.iterator();
        while (it.hasNext()) {
            BDPid pid = (BDPid) it.next();
            if (pid.getPid() >= 97 && pid.isSupported() && pid.getMode() == 1) {
                synchronized (this.advancedPids) {
                    this.advancedPids.add(pid);
                    isUnique = true;
                    Iterator it2 = this.advancedPids.iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            if (((BDPid) it2.next()).getPid() == pid.getPid()) {
                                isUnique = false;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (isUnique) {
                        LvmLogger.debugTrace("Advanced Support requests added: " + pid.getId());
                        this.advancedPids.add(pid);
                    }
                }
            }
        }
        // With nothing collected, advanced support counts as done at once, so pollPids can finish
        // setup on its next tick.
        if (this.advancedPids.isEmpty()) {
            this.advancedSupportDone = true;
        }
    }

    /**
     * Lazily creates the singleton without running initState again; the constructor has already
     * run it.
     */
    public static VehicleManager getOrCreateInstance() {
        if (instance == null) {
            instance = new VehicleManager();
        }
        return instance;
    }

    /**
     * Maps the stored OBD protocol to a (class, variant) pair: 1 gives (2, 10), 2 gives (2, 0), 3
     * to 5 and also 0 or less give (7, 0), and 6 and above give (6, 14).
     */
    private void setProtocolTiming(int proto) {
        if (proto == 1) {
            setRetryPolicy(2, 10);
        } else if (proto == 2) {
            setRetryPolicy(2, 0);
        } else if (proto <= 5) {
            setRetryPolicy(7, 0);
        } else {
            setRetryPolicy(6, 14);
        }
    }

    /**
     * A null reply becomes a matcher on the empty string, which never matches because the version
     * text is required.
     */
    private Matcher matchOsapi(String testMatch) {
        Pattern osapi2Pattern = Pattern.compile("^.*(v\\d\\.\\d{2})(\\rOK\\r>$)?");
        if (testMatch != null) {
            return osapi2Pattern.matcher(testMatch);
        }
        return osapi2Pattern.matcher("");
    }

    private boolean runFirmwareDetection() {
        LvmLogger.debugTrace("BT: Step 3, Starting setup sequence");
        LvmLogger.debugTrace("Detecting FW Version");
        // The new firmware is assumed until the reply shows the old-protocol token.
        VehicleSettings.getInstance().setUseNewFw(true);
        String analyzed = sendCommandForVin(ElmCommands.getICommand());
        parseOsapiVersion(analyzed);
        if (analyzed == null) {
            LvmLogger.debugTrace("OSAPI Response NULL");
            LvmLogger.debugTrace("BT: Unhandled case returned: " + analyzed);
            return false;
        }
        if (analyzed.contains(getOldProtocolToken())) {
            LvmLogger.debugTrace("USES OLD PROTOCOL");
            VehicleSettings.getInstance().setUseNewFw(false);
            return runOldProtocolSetup();
        } else if (isOsapiResponse(analyzed)) {
            LvmLogger.debugTrace("USES NEW PROTOCOL");
            return runSetupSequence();
        } else {
            LvmLogger.debugTrace("BT: Unhandled case returned: " + analyzed);
            return false;
        }
    }

    /**
     * connectAttempts reaches 5 only on the last retry scheduled by startInitSequence, so the
     * broadcast appears at most on that final attempt and only if osapiUnknown is set; an
     * IllegalStateException from sending is logged.
     */
    private void showFirmwareWarning() {
        getOrCreateInstance();
        if (connectAttempts >= 5 && this.osapiUnknown) {
            try {
                broadcastFirmwareUnknown();
            } catch (IllegalStateException e) {
                LvmLogger.logError("Unable to show firmware identity warning in this state");
            }
        }
    }

    /**
     * True when any of the eight mode-6 bitmap pids flags the given test id. All eight ids must
     * exist in the table, because each lookup result is dereferenced.
     */
    private boolean anyMode06PidSupported(int pid) {
        BDPid m6one = getPidById("BDPID0600");
        BDPid m6two = getPidById("BDPID0620");
        BDPid m6three = getPidById("BDPID0640");
        BDPid m6four = getPidById("BDPID0660");
        BDPid m6five = getPidById("BDPID0680");
        BDPid m6six = getPidById("BDPID06A0");
        BDPid m6seven = getPidById("BDPID06C0");
        BDPid m6eight = getPidById("BDPID06E0");
        if (m6one.isMode06PIDSupported(pid) || m6two.isMode06PIDSupported(pid) || m6three.isMode06PIDSupported(pid) || m6four.isMode06PIDSupported(pid) || m6five.isMode06PIDSupported(pid) || m6six.isMode06PIDSupported(pid) || m6seven.isMode06PIDSupported(pid) || m6eight.isMode06PIDSupported(pid)) {
            return true;
        }
        return false;
    }

    /**
     * For every mode 1 or 2 pid that the given freeze-frame bitmap flags, marks it freeze-frame
     * supported for this session and appends it to supportedPids.
     */
    private void updateFreezeFrameSupport(BDPid sawPid) {
        Iterator it = this.allPids.iterator();
        while (true) {
            if (it.hasNext()) {
                BDPid pid = (BDPid) it.next();
                if ((pid.getMode() == 1 || pid.getMode() == 2) && sawPid.isMode02PIDSupported(pid.getPid())) {
                    LvmLogger.debugTrace(String.format("FREEZE FRAME %s PID 0x01 0x%02X supported", new Object[]{pid.getId(), Integer.valueOf(pid.getPid())}));
                    pid.setFreezeFrameSupportedThisSession(true);
                    // Pids 0x06–0x09 and 0x55–0x57 first receive the support of 0113 and 011D
                    // through setPid13Support; both ids must be in the table.
                    if ((pid.getPid() >= 6 && pid.getPid() <= 9) || (pid.getPid() >= 85 && pid.getPid() < 88)) {
                        pid.setPid13Support(getPidById("BDPID0113").isSupported(), getPidById("BDPID011D").isSupported());
                        if (pid.isFreezeFrameSupportedThisSession()) {
                            this.supportedPids.add(pid);
                        }
                    } else {
                        this.supportedPids.add(pid);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Appends to supportedPids the mode 1 and 2 pids flagged by a mode-6 bitmap pid. Only ranges
     * 0x00 to 0xE0 in steps of 0x20 are accepted; any other number is logged and ignored.
     */
    private void updateMode6Support(BDPid sawPid) {
        LvmLogger.debugTrace("Mode6: updated status for: " + sawPid.getId());
        int range = sawPid.getPid();
        if (range == 0 || range == 32 || range == 64 || range == 96 || range == 128 || range == 160 || range == 192 || range == 224) {
            Iterator it = this.allPids.iterator();
            while (it.hasNext()) {
                BDPid pid = (BDPid) it.next();
                if ((pid.getMode() == 1 || pid.getMode() == 2) && sawPid.isMode06PIDSupported(pid.getPid())) {
                    LvmLogger.debugTrace(String.format("Mode6: MODE 6%s PID 0x01 0x%02X supported", new Object[]{pid.getId(), Integer.valueOf(pid.getPid())}));
                    this.supportedPids.add(pid);
                }
            }
            return;
        }
        LvmLogger.logError(String.format("Called updateMode6SupportStatus on non-support PID: %02X", new Object[]{Integer.valueOf(range)}));
    }

    /**
     * Substring test: any reply containing "NO" or "DATA" counts, including NO DATA and "NODATA".
     * A hex reply made only of digits, A–F and spaces contains neither.
     */
    private boolean isNoDataResponse(String processedData) {
        return processedData.contains("NO") || processedData.contains("DATA");
    }

    /**
     * Marks as supported, both lasting and for this session, every mode-1 pid flagged by a bitmap
     * pid in ranges 0x00 to 0xA0, and appends it to supportedPids; handleSupportedPidsUpdate's
     * next step relies on these session flags.
     */
    private void updatePidsSupport(BDPid sawPid) {
        int range = sawPid.getPid();
        if (range == 0 || range == 32 || range == 64 || range == 96 || range == 128 || range == 160) {
            Iterator it = this.allPids.iterator();
            while (it.hasNext()) {
                BDPid pid = (BDPid) it.next();
                if (pid.getMode() == 1 && sawPid.isMode01PIDSupported(pid.getPid())) {
                    pid.setSupported(true);
                    pid.setSupportedThisSession(true);
                    this.supportedPids.add(pid);
                }
            }
            return;
        }
        LvmLogger.logError("Called updatePIDsSupportStatus on non-support PID");
    }

    /**
     * Prepares a data reply for the current pid: strips '>', CR and space, drops the freeze-frame
     * frame number, and rejects NO DATA.
     */
    private boolean cleanResponse() {
        // Walks from the end, so removing index i never shifts an index still to be visited.
        for (int i = this.responseBuffer.size() - 1; i >= 0; i--) {
            if (((Byte) this.responseBuffer.get(i)).byteValue() == 62) {
                this.responseBuffer.remove(i);
            } else if (((Byte) this.responseBuffer.get(i)).byteValue() == 13) {
                this.responseBuffer.remove(i);
            } else if (((Byte) this.responseBuffer.get(i)).byteValue() == 32) {
                this.responseBuffer.remove(i);
            }
        }
        // In freeze-frame requests the first two characters are the frame number. Example: "00 1A
        // 2B" plus CR and prompt becomes "001A2B" and then "1A2B"; a reply starting with "NO"
        // keeps its characters so the check below still sees NODATA.
        if ((this.currentPid.getMode() == 2 || this.dataMode == 2) && this.responseBuffer.size() >= 2) {
            LvmLogger.debugTrace("FF: removing frame numbers!");
            if (!(((Byte) this.responseBuffer.get(0)).byteValue() == 78 && ((Byte) this.responseBuffer.get(1)).byteValue() == 79)) {
                this.responseBuffer.remove(0);
                this.responseBuffer.remove(0);
            }
        }
        // After spaces are removed, NO DATA reads NODATA; only an exact match clears the buffer
        // and returns false, which makes onDataReceived mark the pid invalid.
        if (!getReceivedDataAsString().equals("NODATA")) {
            return true;
        }
        LvmLogger.logWarn("NODATA: No Data received as response, last cmd was: " + this.lastCommand);
        this.responseBuffer.clear();
        return false;
    }

    /**
     * Gives every pid in supportedPids the session support of 0113 and 011D; a missing id counts
     * as unsupported.
     */
    private void updatePid13Support() {
        BDPid pid13 = getPidById("BDPID0113");
        BDPid pid1D = getPidById("BDPID011D");
        boolean pid1DSupported = false;
        boolean pid13Supported = pid13 != null ? pid13.isSupportedThisSession() : false;
        if (pid1D != null) {
            pid1DSupported = pid1D.isSupportedThisSession();
        }
        Iterator it = this.supportedPids.iterator();
        while (it.hasNext()) {
            BDPid pid = (BDPid) it.next();
            if (pid != null) {
                pid.setPid13Support(pid13Supported, pid1DSupported);
            }
        }
    }

    /**
     * Prepares a command-style reply: a trailing "OK", CR, ">" is removed as a block and any
     * remaining '>' is dropped. Always returns true, so these replies are never marked invalid.
     */
    private boolean cleanCommandResponse() {
        if (this.responseBuffer.size() > 3) {
            byte[] tail = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (this.responseBuffer.size() >= i) {
                    tail[i] = ((Byte) this.responseBuffer.get(this.responseBuffer.size() - 4 + i)).byteValue();
                }
            }
            if (new String(tail).equals("OK\r>")) {
                this.responseBuffer.remove(this.responseBuffer.size() - 1);
                this.responseBuffer.remove(this.responseBuffer.size() - 1);
                this.responseBuffer.remove(this.responseBuffer.size() - 1);
                this.responseBuffer.remove(this.responseBuffer.size() - 1);
            }
        }
        for (int i = this.responseBuffer.size() - 1; i >= 0; i--) {
            if (((Byte) this.responseBuffer.get(i)).byteValue() == 62) {
                this.responseBuffer.remove(i);
            }
        }
        return true;
    }

    /**
     * True only when the whole reply matches the version pattern; see parseOsapiVersion for the CR
     * rule.
     */
    private boolean isOsapiResponse(String receivedData) {
        return matchOsapi(receivedData).matches();
    }

    /**
     * Walking from the last index down means a listener that removes itself during its callback
     * does not cause another to be skipped.
     */
    private void notifyDisconnected() {
        for (int i = this.listeners.size() - 1; i >= 0; i--) {
            ((ResultListener) this.listeners.get(i)).onFailure();
        }
    }

    /**
     * ORs b into the longer array aligned to the right and returns it; when lengths are equal the
     * second argument is the one changed. Example: [0,0,0,0] and [0xBE,0x1F] give [0,0,0xBE,0x1F].
     */
    private Integer[] orIntegerArrays(Integer[] a, Integer[] b) {
        if (a.length <= b.length) {
            Integer[] temp = b;
            b = a;
            a = temp;
        }
        int lengthDiff = a.length - b.length;
        for (int i = 0; i < b.length; i++) {
            a[i + lengthDiff] = Integer.valueOf(a[i + lengthDiff].intValue() | b[i].intValue());
        }
        return a;
    }

    /**
     * Same reverse walk as notifyDisconnected; pollPids calls it once when setup finishes.
     */
    private void notifyConnected() {
        for (int i = this.listeners.size() - 1; i >= 0; i--) {
            ((ResultListener) this.listeners.get(i)).onSuccess();
        }
    }

    /**
     * Sent only from showFirmwareWarning; some receiver outside this class reacts to the action.
     */
    private void broadcastFirmwareUnknown() {
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(new Intent("FIRMWARE_UNKNOWN_OR_INVALID"));
    }

    /**
     * Old-firmware setup: every ELM setting command must answer OK, and the first one that does
     * not ends the handshake with false before runSetupSequence is reached.
     */
    private boolean runOldProtocolSetup() {
        VehicleSettings.getInstance().setUseNewFw(false);
        LvmLogger.logInfo("Turning off line feeds");
        sendCommandForVin(ElmCommands.getDCommand());
        if (!lastResponseContainsOk()) {
            return false;
        }
        sendCommandForVin(ElmCommands.getL0Command());
        if (!lastResponseContainsOk()) {
            return false;
        }
        LvmLogger.logInfo("Turning off echo");
        sendCommandForVin(ElmCommands.getE0Command());
        if (!lastResponseContainsOk()) {
            return false;
        }
        LvmLogger.logInfo("Turning off header display");
        sendCommandForVin(ElmCommands.getH0Command());
        if (!lastResponseContainsOk()) {
            return false;
        }
        LvmLogger.logInfo("Turning off respond with PID display");
        sendCommandForVin(ElmCommands.getRp0Command());
        if (!lastResponseContainsOk()) {
            return false;
        }
        return runSetupSequence();
    }

    // Up to three 0902 requests; without retryOnNoData a NO DATA reply ends the attempts
    private String readVinResponse(boolean retryOnNoData) {
        // vinAttempts is static and reset per call. sendCommand(String) never returns null, so the
        // isEmpty test cannot throw. A reply is returned early only when its decoded text passes
        // VinDecoder.isValidVin; otherwise the last reply is returned, which with retryOnNoData
        // set can still be NO DATA.
        vinAttempts = 0;
        String mode9Results = "";
        while (vinAttempts < 3) {
            mode9Results = sendCommand("0902");
            if (!mode9Results.isEmpty()) {
                if (!retryOnNoData && isNoDataResponse(mode9Results)) {
                    return "";
                }
                if (!isNoDataResponse(mode9Results)) {
                    String decoded = decodeHexToAscii(mode9Results);
                    VinInfoManager.getInstance();
                    if (VinDecoder.isValidVin(decoded)) {
                        return mode9Results;
                    }
                }
            }
            vinAttempts++;
        }
        return mode9Results;
    }

    /**
     * Handles PID_UPDATED_DATA; only logs the pid's value, units and description.
     */
    private void logPidUpdate(Observable o) {
        BDPid sawPid = (BDPid) o;
        LvmLogger.logInfo(String.format("Received update for %s, with new value of %d %s", new Object[]{sawPid.getId(), sawPid.getValue(), sawPid.getActiveUnitsString()}));
        LvmLogger.logInfo(String.format("%s's description: %s", new Object[]{sawPid.getId(), sawPid.getDescription()}));
    }

    /**
     * Walks the freeze-frame bitmap chain 0200 to 0280. Each processed bitmap updates freeze-frame
     * support and either registers the next bitmap in the chain or saves all five bitmaps and sets
     * freezeFrameDone.
     */
    private void handleFreezeFrameUpdate(Observable o) {
        BDPid sawPid = (BDPid) o;
        // On VPW the answer is ignored until applyVpwCorrection has combined three of them; after
        // that the stored count is 3, so the empty-answer skip below no longer applies.
        if (getBusType().equals(BusType.VPW)) {
            if (!applyVpwCorrection(sawPid)) {
                return;
            }
            this.vpwRetries = ((Integer) this.vpwCounts.get(sawPid.getId())).intValue();
        }
        Matcher okMatcher = this.okPattern.matcher(sawPid.m_valueStr);
        // Up to two empty answers (NO DATA, N/A or zeros ending in CR) are skipped and wait for
        // the pid's next poll. The counter is shared by the whole chain and only initState resets
        // it.
        if (this.vpwRetries < 2 && (sawPid.m_valueStr.contains("NO DATA") || sawPid.m_valueStr.contains("N/A") || okMatcher.matches())) {
            this.vpwRetries++;
            return;
        }
        LvmLogger.debugTrace("FF: Processing: " + sawPid.getId());
        LvmLogger.debugTrace("FF: Freeze Frame PID reported to vehicle: " + sawPid.getDescription());
        BDPid.PidCallback callbackToUse = BDPid.PidCallback.PID_UPDATED_FF;
        ArrayList<String> possibleFfPids = new ArrayList<>(Arrays.asList(new String[]{"BDPID0200", "BDPID0220", "BDPID0240", "BDPID0260", "BDPID0280"}));
        for (int i = 0; i < possibleFfPids.size(); i++) {
            if (possibleFfPids.get(i).equals(sawPid.getId())) {
                // Detaches this observer, so the bitmap pid is not handled again unless
                // re-registered.
                addPidObserver(this, sawPid);
                updateFreezeFrameSupport(sawPid);
                BDPid nextPid = null;
                if (i != possibleFfPids.size() - 1) {
                    nextPid = getPidById(possibleFfPids.get(i + 1));
                }
                // The chain ends at 0280, or when the current bitmap does not flag the next
                // bitmap's pid number.
                if (nextPid == null || !sawPid.isMode02PIDSupported(nextPid.getPid())) {
                    LvmLogger.debugTrace(String.format("FF: Supports up to %02X", new Object[]{Integer.valueOf(sawPid.getPid())}));
                    String bitmaps = String.format("%s-%s-%s-%s-%s", new Object[]{getPidById("BDPID0200").printFormattedData(), getPidById("BDPID0220").printFormattedData(), getPidById("BDPID0240").printFormattedData(), getPidById("BDPID0260").printFormattedData(), getPidById("BDPID0280").printFormattedData()});
                    LvmLogger.debugTrace("Supported FF PIDs: " + bitmaps);
                    VehicleSettings.getInstance().setSupportedFfPids(bitmaps);
                    this.freezeFrameDone = true;
                    return;
                }
                LvmLogger.debugTrace("FF: Supports " + nextPid.getId());
                nextPid.setSupported(true);
                nextPid.setSupportedThisSession(true);
                addPidObserverWithCallback(this, nextPid, callbackToUse);
            }
        }
    }

    /**
     * Static entry to addPidWithCallback; does nothing before the singleton exists.
     */
    public static void addPidObserverWithCallback(Observer observer, BDPid pid, BDPid.PidCallback callback) {
        if (instance != null) {
            instance.addPidWithCallback(observer, pid, callback);
        }
    }

    /**
     * Walks the mode-6 bitmap chain 0600 to 06E0 in the same way as freeze frames, also setting
     * mode6Supported when a bitmap is non-zero or when supportedPids holds a mode-6 pid.
     */
    private void handleMode6Update(Observable o) {
        if (o instanceof BDPid) {
            BDPid sawPid = (BDPid) o;
            if (getBusType().equals(BusType.VPW)) {
                if (!applyVpwCorrection(sawPid)) {
                    return;
                }
                this.mode6Retries = ((Integer) this.vpwCounts.get(sawPid.getId())).intValue();
            }
            Matcher okMatcher = this.okPattern.matcher(sawPid.m_valueStr);
            if (this.mode6Retries < 2 && (sawPid.m_valueStr.contains("NO DATA") || sawPid.m_valueStr.contains("N/A") || okMatcher.matches())) {
                this.mode6Retries++;
                return;
            }
            LvmLogger.debugTrace("Mode6: updated pid " + sawPid.getId());
            BDPid.PidCallback callbackToUse = BDPid.PidCallback.PID_UPDATED_MODE6;
            addPidObserver(this, sawPid);
            updateMode6Support(sawPid);
            if (sawPid.getValue() != 0) {
                this.mode6Supported = true;
                LvmLogger.debugTrace("Mode6: supported");
            }
            // Each bitmap flags whether the next range exists: the 0x40 bitmap is checked for
            // 0x60, and if that bit is set, BDPID0660 is activated next.
            int pidToCheck = sawPid.getPid() + 32;
            if (!sawPid.isMode06PIDSupported(pidToCheck)) {
                Iterator it = this.supportedPids.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (((BDPid) it.next()).getMode() == 6) {
                        LvmLogger.debugTrace("Mode6 is supported!");
                        this.mode6Supported = true;
                        break;
                    }
                }
                // The saved string covers 0620 to 06E0; the 0600 bitmap is not part of it.
                String bitmaps = String.format("%s-%s-%s-%s-%s-%s-%s", new Object[]{getPidById("BDPID0620").printFormattedData(), getPidById("BDPID0640").printFormattedData(), getPidById("BDPID0660").printFormattedData(), getPidById("BDPID0680").printFormattedData(), getPidById("BDPID06A0").printFormattedData(), getPidById("BDPID06C0").printFormattedData(), getPidById("BDPID06E0").printFormattedData()});
                LvmLogger.debugTrace("Supported M6 PIDs: " + bitmaps);
                VehicleSettings.getInstance().setSupportedM6Pids(bitmaps);
                this.mode6Done = true;
                return;
            }
            // Maps the current range to the next bitmap id; a range outside 0x00–0xC0 yields null
            // and the chain stops without setting mode6Done.
            BDPid nextM6;
            int pid = sawPid.getPid();
            if (pid != 0) {
                if (pid != 32) {
                    if (pid != 64) {
                        if (pid != 96) {
                            if (pid != 128) {
                                if (pid != 160) {
                                    if (pid != 192) {
                                        nextM6 = null;
                                    } else {
                                        nextM6 = getPidById("BDPID06E0");
                                    }
                                } else {
                                    nextM6 = getPidById("BDPID06C0");
                                }
                            } else {
                                nextM6 = getPidById("BDPID06A0");
                            }
                        } else {
                            nextM6 = getPidById("BDPID0680");
                        }
                    } else {
                        nextM6 = getPidById("BDPID0660");
                    }
                } else {
                    nextM6 = getPidById("BDPID0640");
                }
            } else {
                nextM6 = getPidById("BDPID0620");
            }
            if (nextM6 != null) {
                nextM6.setSupported(true);
                nextM6.setSupportedThisSession(true);
                addPidObserverWithCallback(this, nextM6, callbackToUse);
            }
            return;
        }
        LvmLogger.logError("ERROR, observer is not a pid!");
    }

    /**
     * Static entry to activatePid by id; does nothing before the singleton exists.
     */
    public static void addNamedObserverWithCallback(Observer observer, String id, BDPid.PidCallback callback) {
        if (instance != null) {
            instance.activatePid(observer, id, callback);
        }
    }

    /**
     * Walks the mode-01 support chain 0100 to 01A0: each bitmap updates support and pid 13 state
     * and registers the next bitmap if it is supported this session. At the end it saves the
     * bitmaps, builds advanced pids, settles the VIN path and sets supportedDone.
     */
    private void handleSupportedPidsUpdate(Observable o) {
        BDPid sawPid = (BDPid) o;
        // On VPW both freezeFrameRetries and noDataRetries take the combined count, which is 3
        // once combination is done.
        if (getBusType().equals(BusType.VPW)) {
            if (!applyVpwCorrection(sawPid)) {
                return;
            }
            this.freezeFrameRetries = ((Integer) this.vpwCounts.get(sawPid.getId())).intValue();
            this.noDataRetries = this.freezeFrameRetries;
        }
        Matcher okMatcher = this.okPattern.matcher(sawPid.m_valueStr);
        if (this.freezeFrameRetries < 2 && (sawPid.m_valueStr.contains("NO DATA") || sawPid.m_valueStr.contains("N/A") || okMatcher.matches())) {
            this.freezeFrameRetries++;
            return;
        }
        BDPid.PidCallback callbackToUse = BDPid.PidCallback.PID_UPDATED_SUPPORTED;
        ArrayList<String> pids = new ArrayList<>(Arrays.asList(new String[]{"BDPID0100", "BDPID0120", "BDPID0140", "BDPID0160", "BDPID0180", "BDPID01A0"}));
        for (int i = 0; i < pids.size(); i++) {
            if (pids.get(i).equals(sawPid.getId())) {
                removeObserver(this, sawPid);
                updatePidsSupport(sawPid);
                updatePid13Support();
                // The 0x40 bitmap is the one that flags 0x4F and 0x50, so the scaling pids are
                // registered once that range is known.
                if (sawPid.getPid() == 64) {
                    if (getPidById("BDPID014F").isSupported()) {
                        addPidObserverWithCallback(this, getPidById("BDPID014F"), BDPid.PidCallback.SCALING);
                    }
                    if (getPidById("BDPID0150").isSupported()) {
                        addPidObserverWithCallback(this, getPidById("BDPID0150"), BDPid.PidCallback.SCALING);
                    }
                }
                BDPid nextPid = null;
                if (i != pids.size() - 1) {
                    nextPid = getPidById(pids.get(i + 1));
                }
                // updatePidsSupport has just marked the next bitmap supported this session if the
                // current one flags it; otherwise the chain ends here.
                if (nextPid == null || !nextPid.isSupportedThisSession()) {
                    LvmLogger.debugTrace(String.format("Supports up to PID 01%02X", new Object[]{Integer.valueOf(sawPid.getPid())}));
                    String bitmaps = String.format("%s-%s-%s-%s-%s-%s", new Object[]{getPidById("BDPID0100").printFormattedData(), getPidById("BDPID0120").printFormattedData(), getPidById("BDPID0140").printFormattedData(), getPidById("BDPID0160").printFormattedData(), getPidById("BDPID0180").printFormattedData(), getPidById("BDPID01A0").printFormattedData()});
                    LvmLogger.debugTrace("Supported PIDs: " + bitmaps);
                    VehicleSettings.getInstance().setSupportedPids(bitmaps);
                    buildAdvancedPids();
                    // For the fixed bitmap checked by isPowerStrokeDiesel on protocol 1, no VIN is
                    // requested: vinDone is set and the VIN stored as Unknown.
                    if (isPowerStrokeDiesel(getPidById("BDPID0100").printFormattedData())) {
                        this.vinDone = true;
                        VehicleSettings.getInstance().setVin("Unknown");
                    } else if (VehicleSettings.getInstance().getVoltage() <= 2.4d) {
                        activatePid(this, "BDPID0902", BDPid.PidCallback.PID_UPDATED_VIN);
                    }
                    this.supportedDone = true;
                    return;
                }
                addPidWithCallback(this, nextPid, callbackToUse);
            }
        }
    }

    /**
     * Delegates to activatePid by id, so an already active pid keeps its observers unchanged.
     */
    private void addPidWithCallback(Observer observer, BDPid pid, BDPid.PidCallback callback) {
        activatePid(observer, pid.getId(), callback);
    }

    /**
     * Reads the scaling coefficients from the 0x4F (79) and 0x50 (80) pids into the static scale
     * factors, and uses positive values as maximum values of the related pids. This observer is
     * detached first, so each scaling pid is handled once per registration.
     */
    private void handleScalingUpdate(Observable o) {
        BDPid sawPid = (BDPid) o;
        LvmLogger.debugTrace("SCALING: " + sawPid.getId());
        addPidObserver(this, sawPid);
        if (sawPid.getPid() == 79) {
            ScalingPid pidX = (ScalingPid) sawPid.getDataFormatter();
            LvmLogger.debugTrace("SCALING 4F");
            ratioScaleFactor = pidX.getCoefficientA();
            o2AScaleFactor = pidX.getCoefficientC();
            o2VScaleFactor = pidX.getCoefficientB();
            pressureScaleFactor = pidX.getCoefficientD();
            LvmLogger.debugTrace(String.format("SCALING 4F ratioScaleFactor %s, o2AScaleFactor %s, o2VScaleFactor %s, pressureScaleFactor %s", new Object[]{Integer.valueOf(ratioScaleFactor), Integer.valueOf(o2AScaleFactor), Integer.valueOf(o2VScaleFactor), Integer.valueOf(pressureScaleFactor)}));
            // Coefficient A goes to the ratio pids and 0144, C to the current pids, B to the
            // voltage pids and D to 010B; a zero or negative coefficient leaves those maxima as
            // they were. Every id listed must exist in the table.
            if (pidX.getCoefficientA() > 0) {
                getPidById("BDPID0124_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0125_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0126_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0127_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0128_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0129_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID012A_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID012B_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0134_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0135_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0136_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0137_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0138_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0139_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID013A_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID013B_RATIO").setMaxValue(pidX.getCoefficientA());
                getPidById("BDPID0144").setMaxValue(pidX.getCoefficientA());
            }
            if (pidX.getCoefficientC() > 0) {
                getPidById("BDPID0134_CURRENT").setMaxValue(pidX.getCoefficientC());
                getPidById("BDPID0135_CURRENT").setMaxValue(pidX.getCoefficientC());
                getPidById("BDPID0136_CURRENT").setMaxValue(pidX.getCoefficientC());
                getPidById("BDPID0137_CURRENT").setMaxValue(pidX.getCoefficientC());
                getPidById("BDPID0138_CURRENT").setMaxValue(pidX.getCoefficientC());
                getPidById("BDPID0139_CURRENT").setMaxValue(pidX.getCoefficientC());
                getPidById("BDPID013A_CURRENT").setMaxValue(pidX.getCoefficientC());
                getPidById("BDPID013B_CURRENT").setMaxValue(pidX.getCoefficientC());
            }
            if (pidX.getCoefficientB() > 0) {
                getPidById("BDPID0124_V").setMaxValue(pidX.getCoefficientB());
                getPidById("BDPID0125_V").setMaxValue(pidX.getCoefficientB());
                getPidById("BDPID0126_V").setMaxValue(pidX.getCoefficientB());
                getPidById("BDPID0127_V").setMaxValue(pidX.getCoefficientB());
                getPidById("BDPID0128_V").setMaxValue(pidX.getCoefficientB());
                getPidById("BDPID0129_V").setMaxValue(pidX.getCoefficientB());
                getPidById("BDPID012A_V").setMaxValue(pidX.getCoefficientB());
                getPidById("BDPID012B_V").setMaxValue(pidX.getCoefficientB());
            }
            if (pidX.getCoefficientD() > 0) {
                getPidById("BDPID010B").setMaxValue(pidX.getCoefficientD());
            }
        }
        if (sawPid.getPid() == 80) {
            ScaledValuePid mafFormatter = (ScaledValuePid) sawPid.getDataFormatter();
            mafScaleFactor = mafFormatter.getScaledValue();
            LvmLogger.debugTrace(String.format("SCALING 50 MAFScaleFactor %s", new Object[]{Integer.valueOf(mafScaleFactor)}));
            if (mafFormatter.getScaledValue() > 0) {
                getPidById("BDPID0110").setMaxValue(mafFormatter.getScaledValue());
            }
        }
    }

    /**
     * Applies a valid VIN reply, or resets the vehicle values for an invalid, Unknown or blank
     * reply; then either finishes the VIN step or counts a retry.
     */
    private void handleVinUpdate(Observable o) {
        BDPid sawPid = (BDPid) o;
        if (sawPid.isResponseInvalid() || sawPid.getValueStr().equals("Unknown") || sawPid.getValueStr().trim().isEmpty()) {
            LvmLogger.debugTrace("VIN:123 else condition");
            resetVehicleValues();
        } else {
            LvmLogger.debugTrace(String.format("VIN:123 response: %s length: %d", new Object[]{sawPid.getValueStr(), Integer.valueOf(sawPid.getValueStr().length())}));
            VehicleSettings.getInstance().setVinManuallyEntered(false);
            applyVinString(sawPid.getValueStr().trim());
        }
        String receivedVin = sawPid.getValueStr().trim();
        VinInfoManager.getInstance();
        // Trace from vinRetryCount 0 with only invalid replies: the first three updates raise it
        // to 1, 2 and 3, and the fourth passes the check, so at most four replies are taken. The
        // report is then requested for this.vin, which may be "Unknown".
        if (VinDecoder.isValidVin(receivedVin) || this.vinRetryCount > 2) {
            removeObserver(this, sawPid);
            VinInfoManager.getInstance().downloadVinReport(this.vin);
            this.vinDone = true;
            return;
        }
        this.vinRetryCount++;
    }

    /**
     * Records protocolClass and protocolVariant for protocol-select commands that go through
     * isCommandSupported, using the same pairs as setProtocolTiming for the matching protocols.
     * Spaces are removed before comparing.
     */
    private void handleLmsCommand(String cmd) {
        String spCmd = cmd.replace(" ", "");
        if (spCmd.startsWith("LMSP")) {
            if (spCmd.equals(ElmCommands.getSp1Command())) {
                this.protocolVariant = 10;
                this.protocolClass = 2;
            } else if (spCmd.equals(ElmCommands.getSp2Command())) {
                this.protocolVariant = 0;
                this.protocolClass = 2;
            } else if (spCmd.equals(ElmCommands.getSp3Command()) || spCmd.equals(ElmCommands.getSp4Command()) || spCmd.equals(ElmCommands.getSp5Command())) {
                this.protocolVariant = 0;
                this.protocolClass = 7;
            } else if (spCmd.equals(ElmCommands.getSp8Command()) || spCmd.equals(ElmCommands.getSp6Command()) || spCmd.equals(ElmCommands.getSp9Command()) || spCmd.equals(ElmCommands.getSp7Command())) {
                this.protocolVariant = 14;
                this.protocolClass = 6;
            } else if (spCmd.equals(ElmCommands.getSpLessThanCommand())) {
                this.protocolVariant = 9;
                this.protocolClass = 1;
            } else if (spCmd.equals(ElmCommands.getSpColonCommand())) {
                this.protocolVariant = 0;
                this.protocolClass = 1;
            } else if (spCmd.equals(ElmCommands.getSpSemicolonCommand())) {
                this.protocolVariant = 0;
                this.protocolClass = 14;
            }
        } else if (spCmd.startsWith("LMSM")) {
            // LMSM plus two hex digits sets class from the first and variant from the second:
            // LMSM2A gives class 2 and variant 10. A non-hex digit there throws
            // NumberFormatException to the caller.
            if (spCmd.length() == 6) {
                this.protocolVariant = Integer.parseInt(spCmd.substring(5, 6), 16);
                this.protocolClass = Integer.parseInt(spCmd.substring(4, 5), 16);
                return;
            }
            LvmLogger.logError("Invalid LMSM command, should be 4 characters long: " + spCmd);
        }
    }

    // On VPW the support bitmaps of three attempts are OR-ed before the pid gets the data
    private boolean applyVpwCorrection(BDPid sawPid) {
        // Only protocol 2 is affected; for every other protocol the answer passes through with
        // true.
        if (VehicleSettings.getInstance().getObd2Protocol() == 2) {
            String pid = sawPid.getId();
            // The first answer seen for an id seeds a zero count and four zero bytes.
            if (!this.vpwCounts.containsKey(pid)) {
                this.vpwCounts.put(pid, 0);
                this.vpwData.put(pid, new Integer[]{0, 0, 0, 0});
            }
            if (sawPid.getMode() == 1 || sawPid.getMode() == 2 || sawPid.getMode() == 6) {
                int mode6tries = ((Integer) this.vpwCounts.get(pid)).intValue();
                Integer[] dataBytes = (Integer[]) this.vpwData.get(pid);
                if (mode6tries < 0) {
                    LvmLogger.debugTrace("Shouldn't be able to get here - this is a problem!! Tried to count VPW pid that isn't supposed to");
                }
                // The pid's integer value is turned back into hex and OR-ed into the accumulated
                // bytes, so a bit set in any attempt stays set.
                String hexValue = Integer.toHexString(sawPid.getValue());
                Integer[] byteTmp = ObdUtils.hexToBytes(hexValue);
                LvmLogger.debugTrace(String.format("-- Mode: %s attempt %d returned value: %s ", new Object[]{pid, Integer.valueOf(mode6tries), hexValue}));
                Integer[] combinedBytes = orIntegerArrays(dataBytes, byteTmp);
                this.vpwData.put(pid, combinedBytes);
                this.vpwCounts.put(pid, Integer.valueOf(mode6tries + 1));
                // The third answer (count 2) writes the OR-ed bytes as hex text into the pid and
                // returns true. Example: attempts giving BE 1F A8 13, BE 3F A8 11 and 00 00 00 00
                // produce BE3FA813. Answers after the third return false.
                if (mode6tries == 2) {
                    StringBuilder builder = new StringBuilder();
                    for (Integer value : combinedBytes) {
                        builder.append(String.format("%02X", new Object[]{value}));
                    }
                    LvmLogger.debugTrace("VPWFIX: Updating " + sawPid.getId() + ", setting data to " + builder.toString());
                    sawPid.updateData(builder.toString().getBytes());
                    return true;
                } else if (mode6tries > 2) {
                    LvmLogger.debugTrace("This should not happen - should not be retrying more than 3 times.");
                }
                LvmLogger.debugTrace("VPWFIX: continuing... " + sawPid.getId());
                return false;
            } else {
                // Pids of other modes skip the combination and are processed at once.
                LvmLogger.debugTrace("Invalid Mode for VPW XOR'ing");
                return true;
            }
        }
        return true;
    }

    /**
     * True only on protocol 1 with the support text exactly equal to the fixed bitmap compared
     * here.
     */
    private boolean isPowerStrokeDiesel(String osapiResponse) {
        LvmLogger.debugTrace("PSD: Support String: " + osapiResponse);
        LvmLogger.debugTrace("PSD: OBD2 Protocol: " + VehicleSettings.getInstance().getObd2Protocol());
        if (VehicleSettings.getInstance().getObd2Protocol() != 1 || !osapiResponse.equals("80380000")) {
            return false;
        }
        LvmLogger.debugTrace("PSD: Its a power stroke diesel");
        return true;
    }

    /**
     * Copies a clone of the buffer, so the array length and contents come from one snapshot; null
     * entries remain zero bytes and an empty buffer gives "".
     */
    private String getReceivedDataAsString() {
        if (this.responseBuffer == null || this.responseBuffer.size() <= 0) {
            return "";
        }
        ArrayList savedBuffer = (ArrayList) this.responseBuffer.clone();
        byte[] byteOut = new byte[savedBuffer.size()];
        try {
            for (int i = 0; i < savedBuffer.size(); i++) {
                if (savedBuffer.get(i) != null) {
                    byteOut[i] = ((Byte) savedBuffer.get(i)).byteValue();
                }
            }
            return new String(byteOut);
        } catch (Exception e) {
            LvmLogger.logError("receivedDataAsString: " + e.getMessage());
            return "";
        }
    }

    /**
     * A listener is added at most once; equality follows the listener's equals.
     */
    public void addListener(ResultListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * A known VIN redoes the full make, year and manufacturer lookup through applyVin; otherwise
     * only the enhanced mode is reapplied to the current manufacturer.
     */
    public void refreshVehicleInfo() {
        if (!this.vin.equalsIgnoreCase("Unknown")) {
            applyVin(this.vin);
        } else {
            updateEnhancedMode();
        }
    }

    /**
     * Removes every observer from each active pid, not just this class's, and then empties the
     * list.
     */
    public void clearActivePids() {
        synchronized (this.activePids) {
            Iterator it = this.activePids.iterator();
            while (it.hasNext()) {
                BDPid pid = (BDPid) it.next();
                LvmLogger.debugTrace("mil2: Removing all: " + pid.getId());
                pid.deleteObservers();
            }
            this.activePids.clear();
        }
    }

    /**
     * Derives make, model year and manufacturer from the given VIN and reapplies enhanced mode;
     * the VIN itself is not stored here.
     */
    public void applyVin(String newVin) {
        LvmLogger.debugTrace("Checking compatibility...");
        this.make = VinInfoManager.getInstance().getCategory(newVin);
        this.modelYear = VinInfoManager.getInstance().getModelYearFromVin(newVin);
        this.manufacturer = detectManufacturer(newVin);
        LvmLogger.debugTrace(String.format("VIN: %s, MAN: %s, YEAR: %s", new Object[]{newVin, this.make, Integer.valueOf(this.modelYear)}));
        VehicleSettings.getInstance().setParentManufacturer(VinInfoManager.getInstance().getDescription(this.make));
        updateEnhancedMode();
    }

    /**
     * Detaches the observer from the shared BDPID06XX pid that addMode6Observer retargets.
     */
    public void removeMode6Observer(Observer observer) {
        LvmLogger.debugTrace(String.format("Mode6: Removing mode 6 observer pid", new Object[0]));
        removeObserverByName(observer, "BDPID06XX");
    }

    public void resetManufacturer() {
        VehicleSettings.getInstance().setEnhancedProtocol(Manufacturer.UNKNOWN);
    }

    /**
     * Sends X0 through the public sendCommand, so a missing link yields "No Data" but streaming is
     * still marked off.
     */
    public void disableStreaming() {
        sendCommand(ElmCommands.getX0Command());
        this.streaming = false;
    }

    /**
     * Sends X1 through the public sendCommand; streaming is marked on whatever the reply.
     */
    public void enableStreaming() {
        sendCommand(ElmCommands.getX1Command());
        this.streaming = true;
    }

    /**
     * Clears this session's support flags on every pid and the data of the eleven bitmap pids,
     * then marks a fixed base set supported this session so pollPids will send those requests
     * before any bitmap answers.
     */
    public void resetPidSessionStates() {
        Iterator it = this.allPids.iterator();
        while (it.hasNext()) {
            BDPid pid = (BDPid) it.next();
            pid.setSupportedThisSession(false);
            pid.setFreezeFrameSupportedThisSession(false);
            if (pid.getId().equals("BDPID0100") || pid.getId().equals("BDPID0120") || pid.getId().equals("BDPID0140") || pid.getId().equals("BDPID0160") || pid.getId().equals("BDPID0180") || pid.getId().equals("BDPID01A0") || pid.getId().equals("BDPID0200") || pid.getId().equals("BDPID0220") || pid.getId().equals("BDPID0240") || pid.getId().equals("BDPID0260") || pid.getId().equals("BDPID0280")) {
                pid.clearData();
            }
            if (pid.getId().equals("BDPID0100") || pid.getId().equals("BDPID0200") || pid.getId().equals("BDPID0300") || pid.getId().equals("BDPID0400") || pid.getId().equals("BDPID0A00") || pid.getId().equals("BDPID0600") || pid.getId().equals("BDPID06XX") || pid.getId().equals("BDPID0700") || pid.getId().equals("BDPID0902") || pid.getId().equals("BDPID0100") || pid.getId().equals("BDPID0202") || pid.getId().equals("BDPID010C") || pid.getId().equals("BDPID010D")) {
                pid.setSupportedThisSession(true);
            }
        }
    }

    /**
     * Returns null for an unknown id after logging it; callers that dereference the result
     * directly need that id in pidinfo.xml.
     */
    public BDPid getPidById(String id) {
        if (pidsByName.containsKey(id)) {
            return (BDPid) pidsByName.get(id);
        }
        LvmLogger.logError("No matching PID found: " + id);
        return null;
    }

    /**
     * Turns a hex reply into text, keeping only bytes in the ASCII ranges 0–9 and A–Z. Identical
     * lines are kept once and no-data lines are skipped. Example: "31 32 41 0D" gives "12A". A
     * token that fails to parse ends its line but keeps the characters already added.
     */
    public String decodeHexToAscii(String hex) {
        ArrayList<String> uniqueLines = new ArrayList<>();
        String stripped = hex.replace("\r>", "");
        for (String line : stripped.split("\r")) {
            String cleanedLine = line.replace(">", " ").replace("\r", " ").replace("\n", "").replaceAll(" +", " ").trim();
            if (!uniqueLines.contains(cleanedLine)) {
                uniqueLines.add(cleanedLine);
            }
        }
        String filteredReply = "";
        Iterator<String> it = uniqueLines.iterator();
        while (it.hasNext()) {
            String uniqueLine = it.next();
            if (!ObdUtils.isNoData(uniqueLine)) {
                try {
                    for (String dec : uniqueLine.split(" ")) {
                        int code = Integer.parseInt(dec, 16);
                        if ((48 <= code && code <= 57) || (65 <= code && code <= 90)) {
                            filteredReply = filteredReply + ((char) code);
                        }
                    }
                } catch (NumberFormatException e) {
                    LvmLogger.debugTrace("Could not parse to hex value: " + stripped);
                }
            }
        }
        return filteredReply;
    }

    public int getProtocolVariant() {
        return this.protocolVariant;
    }

    /**
     * Writes without waiting for a reply; the caller sets responseType beforehand, and
     * onDataReceived finishes the reply when the prompt arrives.
     */
    public boolean sendRaw(String cmd) {
        if (ConnectionManager.getInstance().isConnectionAlive()) {
            this.responseBuffer.clear();
            writeBytes((cmd + "\r").getBytes(Charset.defaultCharset()));
            return true;
        }
        return false;
    }

    /**
     * Synchronous main-command send used for every handshake and setup command, not only the VIN;
     * null means the link is down.
     */
    public String sendCommandForVin(String cmd) {
        return sendCommand(cmd, true);
    }

    /**
     * Stores the VIN as manually entered and runs the full applyVinString path.
     */
    public void setCustomVin(String newVin) {
        LvmLogger.debugTrace("SETTING CUSTOM VIN TO: " + newVin);
        this.vin = newVin;
        VehicleSettings.getInstance().setVinManuallyEntered(true);
        applyVinString(newVin);
    }

    /**
     * A new lookup object per call; detectManufacturer uses one per VIN.
     */
    public VinManufacturerLookup newBrandingDetector() {
        return new VinManufacturerLookup(BDApplication.getAppContext());
    }

    /**
     * Sets a year and make without a VIN: the VIN becomes Unknown, the custom values are saved and
     * the manufacturer comes from the make's description.
     */
    public void setCustomVehicle(int year, String customMake) {
        LvmLogger.debugTrace("Setting Custom Values to " + year + " " + customMake);
        this.vin = "Unknown";
        this.make = customMake;
        this.modelYear = year;
        Manufacturer customManufacturer = Manufacturer.fromString(VinInfoManager.getInstance().getDescription(customMake));
        VehicleSettings settings = VehicleSettings.getInstance();
        settings.setCustomYearModelSet(true);
        settings.setVinManuallyEntered(false);
        settings.setVin("Unknown");
        settings.setCustomVehicleYear(year);
        settings.setCustomVehicleMake(customMake);
        saveVehicleInfo(year, customMake, "");
        this.manufacturer = customManufacturer;
        updateEnhancedMode();
    }

    public String getProtocolName() {
        return this.protocolName;
    }

    /**
     * Data mode 1 sends normal mode-1 requests for pids supported this session.
     */
    public void markFirstPassDone() {
        this.dataMode = 1;
    }

    /**
     * Returns the size of activePids, read without taking the list lock.
     */
    public int getActivePidCount() {
        String output = "";
        for (int i = 0; i < this.activePids.size(); i++) {
            output = output + ((BDPid) this.activePids.get(i)).getId() + ", ";
        }
        return this.activePids.size();
    }

    /**
     * Data mode 2 makes pollPids request mode-1 pids as freeze-frame frames and poll them even
     * when not supported this session.
     */
    public void markSecondPassDone() {
        this.dataMode = 2;
    }

    public ArrayList getAllPids() {
        return this.allPids;
    }

    /**
     * Clears the VIN, make, year and manufacturer both here and in VehicleSettings, and sets the
     * enhanced protocol to UNKNOWN.
     */
    public void resetVehicleValues() {
        LvmLogger.debugTrace("Resetting stored vehicle values");
        this.vin = "Unknown";
        this.make = Manufacturer.UNKNOWN.name();
        this.modelYear = 0;
        this.manufacturer = Manufacturer.UNKNOWN;
        VehicleSettings.resetVehicle();
        resetManufacturer();
    }

    /**
     * The branding lookup takes priority when it finds a match; otherwise the VIN-based
     * manufacturer is used.
     */
    public Manufacturer detectManufacturer(String vehicleVin) {
        Manufacturer vinManufacturer = VinInfoManager.getInstance().getManufacturerFromVin(vehicleVin);
        VinManufacturerLookup brandingDetector = newBrandingDetector();
        Manufacturer foundManufacturer = brandingDetector.lookupManufacturer(vehicleVin);
        if (!brandingDetector.isFound()) {
            return vinManufacturer;
        }
        LvmLogger.debugTrace("Re-branding found for " + foundManufacturer);
        return foundManufacturer;
    }

    /**
     * "Unknown" in any case resets everything. Otherwise the VIN is stored, added to history and
     * to the last-connected record, custom year and make are cleared, and enhanced mode is
     * recomputed; a valid VIN that Utils.isPSD flags then has its enhanced protocol set back to
     * UNKNOWN.
     */
    public void applyVinString(String newVin) {
        if (newVin.equalsIgnoreCase("Unknown")) {
            resetVehicleValues();
            return;
        }
        this.vin = newVin;
        this.make = VinInfoManager.getInstance().getCategory(newVin);
        this.modelYear = VinInfoManager.getInstance().getModelYearFromVin(newVin);
        VehicleSettings.getInstance().setCustomVehicleYear(0);
        VehicleSettings.getInstance().setCustomVehicleMake("NOT SET");
        VehicleSettings.getInstance().setCustomYearModelSet(false);
        VehicleSettings.getInstance().setVin(this.vin);
        VehicleSettings.getInstance().addVinToHistory(this.vin);
        VehicleSettings.getInstance().setLastConnectVehicleVin(this.vin);
        saveVehicleInfo(this.modelYear, this.make, "");
        VehicleSettings.getInstance().setParentManufacturer(VinInfoManager.getInstance().getDescription(this.make));
        refreshVehicleInfo();
        VinInfoManager.getInstance();
        if (VinDecoder.isValidVin(newVin) && Utils.isPSD(newVin)) {
            resetManufacturer();
        }
    }

    public String getVehicleName() {
        return VehicleSettings.getInstance().getModel();
    }

    /**
     * Parses pidinfo.xml into allPids and rebuilds supportedPids and the id index. Parse errors
     * are only logged, leaving allPids as it was. activePids is replaced with an empty list and
     * data mode returns to 1.
     */
    public void loadPids() {
        try {
            this.allPids = new PidXmlParser(BDApplication.getAppResources().getAssets().open("pidinfo.xml")).parse();
        } catch (IOException e) {
            LvmLogger.debugTrace(e.toString());
        } catch (XmlPullParserException e) {
            LvmLogger.debugTrace(e.toString());
        }
        this.supportedPids = new ArrayList();
        if (pidsByName == null) {
            pidsByName = new HashMap();
        }
        if (VehicleSettings.getInstance().isFirstTimeLoaded()) {
            // Only on the first load with a US locale, units switch to imperial and every pid that
            // supports imperial saves that preference.
            if (Utils.getLocaleValue().equalsIgnoreCase("US")) {
                VehicleSettings.getInstance().setActiveUnits(false);
                Iterator it = this.allPids.iterator();
                while (it.hasNext()) {
                    BDPid pid = (BDPid) it.next();
                    if (pid.supportsImperial()) {
                        pid.setMetricInUse(false);
                        pid.savePidPrefrence();
                    }
                }
            }
            VehicleSettings.getInstance().setFirstTimeLoaded(false);
        }
        Iterator it = this.allPids.iterator();
        while (it.hasNext()) {
            BDPid pid = (BDPid) it.next();
            if (pid.getId().equals("BDPID0100") || pid.getId().equals("BDPID0200") || pid.getId().equals("BDPID0300") || pid.getId().equals("BDPID0A00") || pid.getId().equals("BDPID0400") || pid.getId().equals("BDPID0700") || pid.getId().equals("BDPID0900")) {
                this.supportedPids.add(pid);
            }
            pidsByName.put(pid.getId(), pid);
        }
        markFirstPassDone();
        this.activePids = new ArrayList();
    }

    /**
     * True when VehicleScanRules blocks the module for this manufacturer, voltage, bus and
     * protocol and the manufacturer is known.
     */
    public boolean isSensorUpdateRequired() {
        boolean updateRequired = VehicleScanRules.isModuleBlocked(this.manufacturer, VehicleSettings.getInstance().getVoltage(), getBusType(), ObdProtocols.protocolIdFromName(this.protocolName)) && !this.manufacturer.equals(Manufacturer.UNKNOWN);
        if (updateRequired) {
            LvmLogger.debugTrace("SENSOR REQUIRES UPDATING!!!");
        }
        return updateRequired;
    }

    /**
     * Resets the connection flags, counters, timeouts and buffer, reloads the pid table and sets
     * prefs; the listener list and its logging listener are created only once.
     */
    public void initState() {
        this.readyToSend = true;
        this.responseLatch = new CountDownLatch(0);
        this.expectedBytes = 2;
        this.initialized = false;
        this.responseBuffer = new ArrayList();
        this.sendTimeoutCount = 5;
        this.responseTimeoutCount = 5;
        commandTimeoutSeconds = 3.0d;
        this.supportedDone = false;
        this.freezeFrameDone = false;
        this.mode6Done = false;
        this.vinDone = false;
        this.initDone = false;
        this.advancedSupportDone = false;
        this.mode6Supported = false;
        this.manufacturer = Manufacturer.UNKNOWN;
        this.lastVehicleKey = "Unknown";
        this.protocolName = "UNKNOWN";
        this.freezeFrameRetries = 0;
        this.vpwRetries = 0;
        this.mode6Retries = 0;
        this.osapiVersionString = VehicleSettings.getInstance().getSensorVersion();
        loadPids();
        prefs = VehicleSettings.getInstance();
        this.streaming = false;
        if (this.listeners == null) {
            this.listeners = new ArrayList();
            this.listeners.add(new ResultListener() {
            @Override
            public void onSuccess() {
                VehicleManager.this.commLogger.logMessage("[BDVehicle] Miravik Initialized");
            }

            @Override
            public void onFailure() {
                VehicleManager.this.commLogger.logMessage("[BDVehicle] Miravik Disconnected");
            }
        });
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Handshake entry point. After firmware detection and setup succeed it marks the manager
     * initialised, applies protocol timing and starts the poll timer. A failure schedules a retry
     * after 2 s, up to five retries, and then broadcasts CANCEL_BT. A non-zero update state
     * returns false with no retry.
     */
    public boolean startInitSequence() {
        getOrCreateInstance().connectCanceled = false;
        boolean returnBool = true;
        VehicleSettings settings = VehicleSettings.getInstance();
        settings.setNeverPaired(false);
        if (settings.getUpdateState() != 0) {
            return false;
        }
        LvmLogger.debugTrace("BT: Step 2, Start init sequence");
        this.lastResponse = "";
        this.initialized = false;
        this.responseBuffer.clear();
        // BLE devices first wait through ObdUtils.sleepIfEnabled(3000) before the firmware query.
        if (ConnectionManager.getInstance().isBleDevice()) {
            ObdUtils.sleepIfEnabled(3000);
        }
        if (runFirmwareDetection()) {
            this.initialized = true;
            setProtocolTiming(VehicleSettings.getInstance().getObd2Protocol());
            connect();
        } else {
            getOrCreateInstance();
            // Trace from connectAttempts 0 set by onConnected: failures one to five each schedule
            // a retry and raise the count to 1 through 5; the sixth failure finds 5 and broadcasts
            // CANCEL_BT instead.
            if (connectAttempts < 5) {
                this.initialized = false;
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!VehicleManager.getOrCreateInstance().connectCanceled) {
                            LvmLogger.debugTrace("BT: Starting from handler");
                            VehicleManager.getOrCreateInstance().startInitSequence();
                            return;
                        }
                        LvmLogger.debugTrace("BT: Attempt was canceled");
                    }
                }, 2000);
                LvmLogger.debugTrace("BT: Retry connection from handler");
                getOrCreateInstance();
                connectAttempts++;
                return false;
            }
            LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(new Intent("CANCEL_BT"));
            return false;
        }
        LvmLogger.debugTrace("BT: start init returned successfully");
        return returnBool;
    }

    /**
     * Checks the current manufacturer against isEnhancedSupported.
     */
    public boolean isEnhancedCapable() {
        return isEnhancedSupported(this.manufacturer);
    }

    /**
     * An empty make skips the save, so a blank decode does not overwrite the last vehicle record.
     */
    public void saveVehicleInfo(int year, String vehicleMake, String model) {
        if (!vehicleMake.isEmpty()) {
            prefs.setLastConnectVehicleYear(year);
            prefs.setLastConnectVehicleMake(vehicleMake);
            prefs.setLastConnectVehicleModel(model);
        }
    }

    @Override
    public double getVoltage() {
        return VehicleSettings.getInstance().getVoltage();
    }

    /**
     * False for UNKNOWN, below 2.16 volts, or with no live link. Outside the default-locale policy
     * only BMW and Honda pass, and only with a valid VIN. Otherwise both the module rule and the
     * bus rule must hold.
     */
    public boolean isEnhancedSupported(Manufacturer manufacturerToCheck) {
        if (manufacturerToCheck == Manufacturer.UNKNOWN) {
            return false;
        }
        double voltage = VehicleSettings.getInstance().getVoltage();
        if (voltage < 2.16d) {
            return false;
        }
        if (!RegionPolicy.isSupportedInDefaultLocale(manufacturerToCheck)) {
            if (!manufacturerToCheck.equals(Manufacturer.BMW) && !manufacturerToCheck.equals(Manufacturer.HONDA)) {
                return false;
            }
            VinInfoManager.getInstance();
            if (!VinDecoder.isValidVin(this.vin)) {
                return false;
            }
        }
        if (ConnectionManager.getInstance().isConnectionAlive()) {
            boolean supported = VehicleScanRules.isModuleSupported(manufacturerToCheck, voltage, VehicleSettings.getInstance().getObd2Protocol());
            if (!supported) {
                LvmLogger.debugTrace("No or unknown supported protocols.");
                return false;
            }
            boolean isBusSupported = VehicleScanRules.isBusSupported(manufacturerToCheck, voltage, getBusType(), this.protocolName);
            if (!isBusSupported) {
                LvmLogger.debugTrace("Protocol not supported for enhanced");
            }
            return supported && isBusSupported;
        }
        LvmLogger.debugTrace("Can't determine compatibility - not connected!");
        return false;
    }

    public void removeListener(ResultListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Sends the command synchronously, records any protocol-select mapping, and counts the command
     * as supported when the reply contains OK.
     */
    @Override
    public boolean isCommandSupported(String command) {
        String resp = sendCommandForVin(command);
        handleLmsCommand(command);
        if (resp != null && resp.contains("OK")) {
            return true;
        }
        LvmLogger.logWarn("Failed to get back OK - got: " + resp);
        return false;
    }

    /**
     * True for Toyota when the stored model text has the fixed prefix and character checked here;
     * the model must be at least eight characters long, or substring throws.
     */
    @Override
    public boolean isBusy() {
        return this.manufacturer == Manufacturer.TOYOTA && VehicleSettings.getInstance().getModel().substring(0, 3).equals("5TD") && VehicleSettings.getInstance().getModel().substring(7, 8).equals("A");
    }

    public boolean isMode6Supported() {
        return this.mode6Supported;
    }

    /**
     * Saves year, make and model from the utils VinDecoder map; the Model Year entry must parse as
     * an integer.
     */
    public void loadVehicleInfo() {
        HashMap vinValues = com.sybedor.miravik.utils.VinDecoder.decode(this.vin);
        if (vinValues != null && vinValues.get("Model Year") != null) {
            saveVehicleInfo(Integer.parseInt((String) vinValues.get("Model Year")), (String) vinValues.get("Make"), (String) vinValues.get("Model"));
        }
    }

    /**
     * Returns protocolClass as set by setProtocolTiming or handleLmsCommand.
     */
    @Override
    public int getStatus() {
        return this.protocolClass;
    }

    public boolean isDataMode2() {
        return this.dataMode == 2;
    }

    /**
     * Public synchronous send; a null reply from a missing link becomes the text "No Data".
     */
    @Override
    public String sendCommand(String command) {
        String cmdResponse = sendCommandForVin(command);
        if (cmdResponse == null) {
            return "No Data";
        }
        return cmdResponse;
    }

    /**
     * Only puts the command timeout back to 3 seconds; the link and timer are left as they are.
     */
    @Override
    public void disconnect() {
        commandTimeoutSeconds = 3.0d;
    }

    /**
     * The value becomes the command timeout in seconds: 1.5 gives 214 waits of 7 ms in
     * sendCommand.
     */
    @Override
    public void setVoltage(double voltage) {
        commandTimeoutSeconds = voltage;
    }

    /**
     * Timer tick every 100 ms. While setup is running it checks the chain flags to finish setup;
     * after that it sends the next active pid when no request is outstanding, or counts the tick
     * toward the reply timeout.
     */
    public void pollPids() {
        // Runs on each tick until setup completes: advanced-support pids are registered while any
        // remain, and once they are all answered setup is marked done.
        if (this.supportedDone && this.freezeFrameDone && this.mode6Done && this.vinDone && !this.initDone) {
            if (this.streaming) {
                disableStreaming();
            }
            if (!this.advancedSupportDone) {
                synchronized (this.advancedPids) {
                    if (this.advancedPids != null && !this.advancedPids.isEmpty()) {
                        Iterator it = this.advancedPids.iterator();
                        while (it.hasNext()) {
                            BDPid pid = (BDPid) it.next();
                            synchronized (this.activePids) {
                                boolean found = false;
                                Iterator it2 = this.activePids.iterator();
                                while (true) {
                                    if (it2.hasNext()) {
                                        if (((BDPid) it2.next()).getPid() == pid.getPid()) {
                                            found = true;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                if (!found) {
                                    addPidObserverWithCallback(this, pid, BDPid.PidCallback.ADVANCED_SUPPORT);
                                }
                            }
                        }
                    }
                }
            } else {
                LvmLogger.debugTrace("Initialization done.");
                this.initDone = true;
                AnalyticsReporter analyticsReporter = new AnalyticsReporter();
                this.vehicleDatabaseInstance = analyticsReporter;
                analyticsReporter.reportEnd();
                ConnectionManager.getInstance().connect();
                ReconRunner runner = this.reconRunner;
                if (runner != null) {
                    runner.start();
                }
                notifyConnected();
            }
            // After setup, a missing VIN makes every later tick broadcast UNKNOWN_VEHICLE, since
            // this block no longer runs once initDone is set.
            if (this.initDone && (this.vin.isEmpty() || this.vin.equalsIgnoreCase("Unknown"))) {
                LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(new Intent("UNKNOWN_VEHICLE"));
            }
        }
        if (this.initialized && this.activePids.size() != 0) {
            if (this.readyToSend) {
                // Cleared before selecting, so no second request starts until onDataReceived or
                // the timeout below sets it again.
                this.readyToSend = false;
                this.waitingCount = 0;
                synchronized (this.activePids) {
                    int pidCount = 0;
                    boolean canTransmit;
                    // Visits at most activePids.size() entries, skipping pids with no observer
                    // and, in data mode 1, pids not supported this session. Reaching the end of
                    // the list resets the cursor and ends the tick without sending. Example: three
                    // pids, cursor 2: index 2 is taken and the cursor becomes 3; if it is skipped,
                    // the next pass resets to 0 and returns.
                    do {
                        if (pidCount == this.activePids.size()) {
                            this.readyToSend = true;
                            return;
                        }
                        if (this.activePids.size() == 0 || this.pidCursor >= this.activePids.size()) {
                            this.pidCursor = 0;
                            this.readyToSend = true;
                            return;
                        }
                        if (this.pidCursor >= this.activePids.size()) {
                            this.pidCursor = 0;
                        }
                        this.currentPid = (BDPid) this.activePids.get(this.pidCursor);
                        this.pidCursor++;
                        pidCount++;
                        canTransmit = this.currentPid.isSupportedThisSession();
                        if (this.dataMode == 2) {
                            canTransmit = true;
                        }
                    } while (!this.currentPid.hasObserver() || !canTransmit);
                }
                // A pid whose mode has no branch below sends nothing, so the manager waits for the
                // tick timeout before the next pid.
                if (this.currentPid.getMode() == 1) {
                    if (this.dataMode == 1) {
                        this.expectedBytes = this.currentPid.getNumBytesInResponse();
                        this.sendTimeoutCount = this.responseTimeoutCount * 2;
                        this.responseType = 2;
                        // Data mode 1, pid 0x0C formats as "010C"; with the base of 5 this reply
                        // gets 10 ticks, about 1 s.
                        String cmdToSend = String.format("%02X%02X", new Object[]{Integer.valueOf(this.dataMode), Integer.valueOf(this.currentPid.getPid())});
                        LvmLogger.debugTrace("Sending DATA_MODE_ONE cmd: " + cmdToSend);
                        sendRaw(cmdToSend);
                    }
                    // Data mode 2 asks for frame 00 of the pid as a mode-2 request: pid 0x0C
                    // becomes "020C00".
                    if (this.dataMode == 2) {
                        this.sendTimeoutCount = 180;
                        this.expectedBytes = this.currentPid.getNumBytesInResponse();
                        this.responseType = 2;
                        sendRaw(String.format("%02X%02X00", new Object[]{2, Integer.valueOf(this.currentPid.getPid())}));
                    }
                }
                if (this.currentPid.getMode() == 2) {
                    this.sendTimeoutCount = 180;
                    this.expectedBytes = this.currentPid.getNumBytesInResponse();
                    this.responseType = 2;
                    sendRaw(String.format("%02X%02X00", new Object[]{2, Integer.valueOf(this.currentPid.getPid())}));
                }
                // Trouble-code style requests use fixed ElmCommands texts and responseType 3, so
                // their replies skip the data cleaning.
                if (this.currentPid.getMode() == 3) {
                    this.sendTimeoutCount = 180;
                    this.expectedBytes = 500;
                    this.responseType = 3;
                    sendRaw(ElmCommands.getTcCommand());
                }
                if (this.currentPid.getMode() == 10) {
                    this.sendTimeoutCount = 180;
                    this.expectedBytes = 500;
                    this.responseType = 3;
                    sendRaw(ElmCommands.getTcaCommand());
                }
                if (this.currentPid.getMode() == 4) {
                    this.sendTimeoutCount = 50;
                    this.expectedBytes = 500;
                    this.responseType = 3;
                    sendRaw(ElmCommands.getCcCommand());
                }
                if (this.currentPid.getMode() == 6) {
                    this.sendTimeoutCount = 180;
                    this.expectedBytes = this.currentPid.getNumBytesInResponse();
                    this.responseType = 2;
                    // Mode 6 sends "06" plus the pid number, so the shared 06XX pid asks for
                    // whatever test id addMode6Observer last set.
                    sendRaw(String.format("06%02X", new Object[]{Integer.valueOf(this.currentPid.getPid())}));
                }
                if (this.currentPid.getMode() == 7) {
                    this.sendTimeoutCount = 180;
                    this.expectedBytes = 500;
                    this.responseType = 3;
                    sendRaw(ElmCommands.getTcpCommand());
                }
                // Mode 9 handles pid 0x00 as a data reply and pid 0x02 through the V command as a
                // command-style reply; both allow 50 ticks, about 5 s.
                if (this.currentPid.getMode() == 9) {
                    this.sendTimeoutCount = 50;
                    if (this.currentPid.getPid() == 0) {
                        this.expectedBytes = 24;
                        this.responseType = 2;
                        sendRaw("0900");
                    }
                    if (this.currentPid.getPid() == 2) {
                        this.expectedBytes = 24;
                        this.responseType = 3;
                        sendRaw(ElmCommands.getVCommand());
                        return;
                    }
                    return;
                }
                return;
            }
            // Example: a mode-1 poll with sendTimeoutCount 10 gives up on the eleventh waiting
            // tick, logs the partial buffer, clears it and allows the next send.
            this.waitingCount++;
            if (this.waitingCount > this.sendTimeoutCount) {
                LvmLogger.logWarn("waitingToTransmitCnt this timedout out now send the other data");
                LvmLogger.logWarn("Received buffer at timeout: " + getReceivedDataAsString());
                this.readyToSend = true;
                this.responseBuffer.clear();
            }
        }
    }

    /**
     * Maps the protocol id of protocolName to a bus type: 1 is PWM, 2 is VPW, 3 and 59 are ISO, 4
     * and 5 are KLINE, 6 to 9 are CAN, 58 is GM_LAN, 97 is MBISO and anything else is UNKNOWN.
     */
    @Override
    public BusType getBusType() {
        int protocol = ObdProtocols.protocolIdFromName(this.protocolName);
        if (protocol == 58) {
            return BusType.GM_LAN;
        }
        if (protocol == 59) {
            return BusType.ISO;
        }
        if (protocol == 97) {
            return BusType.MBISO;
        }
        switch (protocol) {
            case 1:
                return BusType.PWM;
            case 2:
                return BusType.VPW;
            case 3:
                return BusType.ISO;
            case 4:
            case 5:
                return BusType.KLINE;
            case 6:
            case 7:
            case 8:
            case 9:
                return BusType.CAN;
            default:
                return BusType.UNKNOWN;
        }
    }

    /**
     * Cancels any earlier timer, then schedules pollPids on a daemon Timer thread at once and
     * every 100 ms afterwards; pollPids therefore runs off the main thread.
     */
    @Override
    public void connect() {
        reset();
        Timer timer = new Timer(true);
        this.pollTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                VehicleManager.this.pollPids();
            }
        }, 0, 100);
    }

    /**
     * Records the command without its CR as lastCommand, for the timeout and NODATA logs, before
     * sending; returns false without sending when the link is down.
     */
    public boolean writeBytes(byte[] b) {
        if (!ConnectionManager.getInstance().isConnectionAlive()) {
            LvmLogger.logInfo("Cannot write while Bluetooth is not connected");
            this.commLogger.logMessage("Attempted to write data while device not connected");
            return false;
        }
        String cmdText = new String(b).replace("\r", "");
        this.lastCommand = cmdText;
        LvmLogger.debugTrace("WRITE BT: " + cmdText);
        ConnectionManager.getInstance().sendBytes(b);
        this.commLogger.logRequest(String.valueOf(cmdText));
        return true;
    }

    /**
     * Despite the parameter name, the value controls whether sendCommand retries after a timeout.
     */
    @Override
    public void setDebugMode(boolean debugMode) {
        awaitResponses = debugMode;
    }

    @Override
    public boolean isConnected() {
        return ConnectionManager.getInstance().isConnectionAlive();
    }

    /**
     * Returns the year from VehicleSettings when it reports supported, otherwise the model year
     * decoded here.
     */
    @Override
    public int getErrorCount() {
        if (VehicleSettings.getInstance().isSupported()) {
            return VehicleSettings.getInstance().getYear();
        }
        return this.modelYear;
    }

    /**
     * Returns the protocol id of protocolName.
     */
    @Override
    public int getRetryCount() {
        return ObdProtocols.protocolIdFromName(this.protocolName);
    }

    @Override
    public Manufacturer getManufacturer() {
        return this.manufacturer;
    }

    /**
     * Reads the VIN synchronously and applies it when it decodes to exactly 17 characters. CAN
     * protocols (6 and up) send X0 and retry NO DATA; older ones send LMX1, first check the 0900
     * feature bits for protocols 3 to 5, then read without NO DATA retries and send X0.
     */
    public void fetchVin() {
        String vinResponse = "";
        LvmLogger.debugTrace("Attempting to obtain VIN");
        VehicleSettings.getInstance().setVinManuallyEntered(false);
        VehicleSettings.getInstance().setCustomYearModelSet(false);
        if (VehicleSettings.getInstance().getObd2Protocol() >= 6) {
            sendCommandForVin(ElmCommands.getX0Command());
            vinResponse = readVinResponse(true);
        } else {
            sendCommandForVin("LMX1");
            if (VehicleSettings.getInstance().getObd2Protocol() >= 3) {
                String featureResponse = sendCommandForVin("0900");
                if (featureResponse == null || featureResponse.isEmpty() || featureResponse.contains("NO DATA")) {
                    return;
                }
                int parsedFeatures = 0;
                // The value taken is the second token of the last line. Bit 6 must be set: "40"
                // gives 64, which passes; "3F" gives 63, which clears the vehicle values and
                // stops.
                for (String line : featureResponse.replace("\r>", "").split("\r")) {
                    parsedFeatures = parseHex(extractSecondToken(line.trim()));
                }
                if (((parsedFeatures >> 6) & 1) != 1) {
                    LvmLogger.debugTrace("Unable to obtain NON-CAN VIN");
                    resetVehicleValues();
                    return;
                }
            }
            vinResponse = readVinResponse(false);
            sendCommandForVin(ElmCommands.getX0Command());
        }
        if (vinResponse != null && !vinResponse.isEmpty() && !isNoDataResponse(vinResponse)) {
            String ascii = decodeHexToAscii(vinResponse);
            // A decoded text of any other length only clears the enhanced protocol; the stored VIN
            // stays as it was.
            if (ascii.length() == 17) {
                getOrCreateInstance().applyVinString(ascii);
            } else {
                LvmLogger.debugTrace(String.format("Invalid VIN: Decoded vin too short!! (%s)", new Object[]{ascii}));
                getOrCreateInstance().resetManufacturer();
            }
        } else {
            LvmLogger.debugTrace("Invalid VIN response or empty");
            resetVehicleValues();
        }
    }

    /**
     * Stops polling by cancelling the timer; a cancelled Timer cannot be reused, which is why
     * connect builds a new one.
     */
    @Override
    public void reset() {
        if (this.pollTimer != null) {
            LvmLogger.debugTrace("Stopping timer...");
            this.pollTimer.cancel();
        }
    }

    /**
     * The first argument is stored as protocolClass and the second as protocolVariant.
     */
    @Override
    public void setRetryPolicy(int protocolClass2, int protocolVariant2) {
        this.protocolClass = protocolClass2;
        this.protocolVariant = protocolVariant2;
    }

    /**
     * Points the single shared BDPID06XX pid at the given test id and re-registers the observer
     * with MODE_SIX, so only one mode-6 test is polled at a time. With checkSupport set, the id
     * must be flagged by a mode-6 bitmap or nothing changes.
     */
    public boolean addMode6Observer(Observer observer, int pid, boolean checkSupport) {
        LvmLogger.debugTrace(String.format("adding Mode 6 Observer pid: 0x%02X  checkSupport: %s, isPidSupport: %s", new Object[]{Integer.valueOf(pid), Boolean.valueOf(checkSupport), Boolean.valueOf(anyMode06PidSupported(pid))}));
        if (!checkSupport || anyMode06PidSupported(pid)) {
            getPidById("BDPID06XX").setPid(pid);
            removeObserverByName(observer, "BDPID06XX");
            addNamedObserverWithCallback(observer, "BDPID06XX", BDPid.PidCallback.MODE_SIX);
            return true;
        }
        return false;
    }

    /**
     * Attaches the observer with its callback and adds the pid to activePids. An unknown id is
     * ignored, and for a pid already in the list the observer passed in is not attached; only a
     * log line is written.
     */
    public void activatePid(Observer observer, String id, BDPid.PidCallback callback) {
        BDPid pid = getPidById(id);
        synchronized (this.activePids) {
            if (pid == null) {
                return;
            }
            if (!this.activePids.contains(pid)) {
                LvmLogger.debugTrace(String.format("Adding %s (0x%02X) to the active pid list", new Object[]{pid.getId(), Integer.valueOf(pid.getPid())}));
                pid.addObserverWithCallback(observer, callback);
                this.activePids.add(pid);
            } else {
                LvmLogger.debugTrace(String.format("%s (0x%02X) Already in the active pid list", new Object[]{pid.getId(), Integer.valueOf(pid.getPid())}));
            }
        }
    }

    /**
     * Routes each pid callback to its handler. The argument must be a BDPid.PidCallback: another
     * type throws ClassCastException and null throws NullPointerException.
     */
    @Override
    public void update(Observable o, Object cbObject) {
        switch ((BDPid.PidCallback) cbObject) {
            case PID_UPDATED_FF:
                handleFreezeFrameUpdate(o);
                return;
            case PID_UPDATED_MODE6:
                handleMode6Update(o);
                return;
            case PID_UPDATED_SUPPORTED:
                handleSupportedPidsUpdate(o);
                return;
            case PID_UPDATED_VIN:
                handleVinUpdate(o);
                return;
            case PID_UPDATED_DATA:
                logPidUpdate(o);
                return;
            case ADVANCED_SUPPORT:
                handleAdvancedPidUpdate(o);
                return;
            case SCALING:
                handleScalingUpdate(o);
                return;
            default:
                LvmLogger.logError("UNHANDLED UPDATE METHOD");
                return;
        }
    }

    /**
     * Starts a fresh handshake: new VPW maps, VIN retry count and attempt count reset, then
     * startInitSequence.
     */
    public void onConnected() {
        this.startTimeMillis = System.currentTimeMillis();
        this.vpwData = new HashMap();
        this.vpwCounts = new HashMap();
        this.vinRetryCount = 0;
        VehicleManager instance2 = getOrCreateInstance();
        connectAttempts = 0;
        LvmLogger.debugTrace("BT: Step 1, MiraVik Connected");
        instance2.startInitSequence();
    }

    /**
     * Notifies listeners and clears initialized; the poll timer keeps ticking, but pollPids sends
     * nothing while initialized is false.
     */
    public void onDisconnected() {
        notifyDisconnected();
        this.initialized = false;
        if (ForegroundTracker.isInForeground()) {
            BDApplication.setBooleanSetting("Connection to MiraVik device lost", true);
        }
    }

    /**
     * Reads whatever the last synchronous command stored; false when it was null because the link
     * was down.
     */
    protected boolean lastResponseContainsOk() {
        String response = this.lastResponse;
        if (response == null) {
            return false;
        }
        return response.contains("OK");
    }

    /**
     * Appends each chunk and finishes the reply only when the latest chunk contains the prompt
     * '>'. Synchronous commands release the latch; polled replies are cleaned and, when accepted,
     * passed to currentPid before readyToSend is set again.
     */
    public void onDataReceived(byte[] data, int numberToRead) {
        boolean result;
        this.hasReceivedData = true;
        responseChunkCount++;
        for (int i = 0; i < numberToRead; i++) {
            this.responseBuffer.add(Byte.valueOf(data[i]));
        }
        // Only the latest chunk is searched, so a prompt split from the data still ends the reply
        // once it arrives in its own chunk.
        if (ConnectionManager.getInstance().isConnectionAlive() && new String(data, 0, numberToRead).trim().contains(">")) {
            this.commLogger.logResponse(String.valueOf(this.responseBuffer));
            int type = this.responseType;
            if (type == 2) {
                result = cleanResponse();
            } else if (type == 3) {
                result = cleanCommandResponse();
            } else if (type == 0) {
                this.responseLatch.countDown();
                return;
            } else {
                result = false;
            }
            if (result) {
                this.currentPid.setInvalidResponse(false);
                int size = this.responseBuffer.size();
                byte[] byteData = new byte[size];
                for (int i = 0; i < size; i++) {
                    byteData[i] = ((Byte) this.responseBuffer.get(i)).byteValue();
                }
                this.responseBuffer.clear();
                this.currentPid.updateData(byteData);
            } else {
                LvmLogger.debugTrace("Invalid response");
                this.currentPid.setInvalidResponse(true);
            }
            this.responseBuffer.clear();
            this.readyToSend = true;
        }
    }

    /**
     * Handles one advanced-support answer. Its support decides the pid's own support, and other
     * queued pids with the same pid number get the same raw bytes and decide theirs, so one
     * request serves all of them. advancedSupportDone is set once the queue is empty.
     */
    private void handleAdvancedPidUpdate(Observable o) {
        BDPid pid = (BDPid) o;
        addPidObserver(this, pid);
        LvmLogger.debugTrace("Advanced Support removed listener for: " + pid.getId());
        synchronized (this.advancedPids) {
            ArrayList<BDPid> pidsToUpdate = new ArrayList<>();
            byte[] rawResponse = pid.rawResponseBytes;
            Iterator it = this.advancedPids.iterator();
            while (it.hasNext()) {
                BDPid p = (BDPid) it.next();
                if (!p.getId().equals(pid.getId()) && p.getPid() == pid.getPid()) {
                    LvmLogger.debugTrace(String.format("Found sibling: %s", new Object[]{p.getId()}));
                    pidsToUpdate.add(p);
                }
            }
            boolean validSupported = pid.isAdvancedPidSupported();
            LvmLogger.debugTrace(String.format("Updating %s %s", new Object[]{pid.getId(), Boolean.valueOf(validSupported)}));
            pid.setSupported(validSupported);
            pid.setSupportedThisSession(validSupported);
            this.advancedPids.remove(pid);
            if (pidsToUpdate.size() > 0) {
                Iterator it2 = pidsToUpdate.iterator();
                while (it2.hasNext()) {
                    BDPid sibling = (BDPid) it2.next();
                    this.advancedPids.remove(sibling);
                    if (rawResponse != null) {
                        sibling.updateData(rawResponse);
                    }
                    boolean innerSupported = sibling.isAdvancedPidSupported();
                    LvmLogger.debugTrace(String.format("Updating %s %s", new Object[]{sibling.getId(), Boolean.valueOf(innerSupported)}));
                    sibling.setSupported(innerSupported);
                    sibling.setSupportedThisSession(innerSupported);
                }
            }
        }
        if (this.advancedPids.isEmpty()) {
            this.advancedSupportDone = true;
        }
    }
}
