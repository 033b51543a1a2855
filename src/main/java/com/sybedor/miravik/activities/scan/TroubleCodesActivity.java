/*
 * Runs trouble-code scans and code clears through the shared scanner instance, shows the results
 * in an expandable list, and saves each finished scan as an uploaded report. User choices arrive
 * as dialog callbacks keyed by fragment tag (onPositiveClick, onOptionSelected, onItemClick2),
 * which start scans or clears on worker threads. The scanner answers through onScanCompleted,
 * onClearCompleted, onScanProgress and onStatusMessage. After a scan, readiness and odometer PIDs
 * are read through named observers routed by update, and finishScan then prompts for odometer or
 * VIN entry, which leads to saveScan. Many flags are static, so scanIdle, scanInProgress,
 * scanComplete and vin outlive one instance of the screen. A clear requested before a completed
 * scan runs a scan first; finishScan sees scanInProgress and calls resumeClearMode, which repeats
 * the clear now that scanComplete is true.
 */
package com.sybedor.miravik.activities.scan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.adapters.DtcListAdapter;
import connection.ConnectionManager;
import app.report.converter.ScanConverter;
import obd.elm.ElmCommands;
import app.miravik.reports.AppContainer;
import formatter.PidFormatter;
import extras.ExtraKeys;
import listeners.ChoiceListener;
import app.pid.ReadinessDecoder;
import com.sybedor.miravik.activities.scan.ReconService;
import pdf.ScanCallback;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.TipsDialog;
import com.sybedor.miravik.analytics.legacy.EndpointAnalytics;
import com.sybedor.miravik.dialog.OdometerDialog;
import com.sybedor.miravik.dialog.SpinnerModal;
import com.sybedor.miravik.fragments.VehicleInfoDownloadFragment;
import com.sybedor.miravik.fragments.VinBarFragment;
import com.sybedor.miravik.recon.model.Recon;
import com.sybedor.miravik.recon.util.ReconRunner;
import com.sybedor.miravik.reports.model.saved_scans.ScanReport;
import com.sybedor.miravik.reports.model.saved_scans.ScanReportRepository;
import com.sybedor.miravik.reports.model.saved_scans.firebase.Code;
import com.sybedor.miravik.trouble_codes.viewmodel.TroubleCodesEvent;
import com.sybedor.miravik.trouble_codes.viewmodel.TroubleCodesViewModel;
import com.sybedor.miravik.utils.AnalyticsReporter;
import com.sybedor.miravik.utils.AnalyticsTask;
import com.sybedor.miravik.utils.DateUtils;
import com.sybedor.miravik.utils.FileLogger;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.utils.PdfReportTask;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.vinscanner.VinScanner;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.ScanData;
import com.sybedor.miravik.vehicle.VehicleInfoDownloadCallbackReceiver;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;
import com.sybedor.core.exceptions.SensorDisconnectedException;
import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.interfaces.IScannerInstance;
import com.sybedor.core.utilities.communication.ResponseState;
import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.Manufacturer;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Registers itself as scanner callback, connection listener, dialog listener and PID observer, so
 * one instance receives results from worker threads and from dialog fragments. Several callbacks,
 * such as onStatusMessage, onScanProgress and onClearCompleted, post their view work to the UI
 * thread with runOnUiThread.
 */
public class TroubleCodesActivity extends ActivityWithMenu implements Observer, NoticeDialogFragment.NoticeDialogListener, BDDialogFragment.BDDialogListener, View.OnClickListener, ScanCallback, ChoiceListener, VehicleInfoDownloadCallbackReceiver, VinBarFragment.VinBarListener, OdometerDialog.OdometerEntryListener {
    // This activity is used for showing trouble codes, or for just clearing the engine trouble codes
    // without having to scan for codes, (clearOnly = true).
    private static String[] clearOptions = {"Clear Pending & Confirmed Codes Only", "Clear Enhanced Codes Only", "Clear All Codes", "Cancel"};
    private boolean backPressed = false;
    /**
     * Set by finishScan and abortScanOnBtEvent. Once it is true, resumeOrPrompt no longer offers a
     * new scan on resume, and promptClearCodes shows the single yes/no clear prompt instead of the
     * four-choice list.
     */
    private boolean scanFinished = false;
    /**
     * Static result of the last onScanCompleted: true when any raw module returned at least one
     * code, counted before the emissions module is split into status groups. showNoCodesWarning
     * reads it.
     */
    private static boolean codesFound = false;
    /**
     * True from onScanCompleted until requestScan or onStop resets it. The clear paths read it to
     * choose between scanning first and clearing: while it is false, scanOrClearInBackground and
     * clearEnhancedCodes call scan, and while it is true they call clearCodes.
     */
    private static boolean scanComplete = false;
    /**
     * True between onCreate or onResume and onPause. While it is false, prompts that need the
     * window are deferred through the pending flags below and replayed in onResume.
     */
    private static boolean activityVisible = false;
    /**
     * Set by finishScan when the screen is hidden; onResume then calls showNoCodesWarning, which
     * clears it.
     */
    private static boolean pendingCodesUpdate = false;
    /**
     * Set by evaluateScanResults when the unknown-vehicle prompt could not be shown; onResume
     * clears it and calls handleUnknownVehicle.
     */
    private static boolean pendingVinDialog = false;
    /**
     * Set by evaluateScanResults when promptVinEntry was deferred; onResume clears it and calls
     * promptVinEntry with the stored hasCodes.
     */
    private static boolean pendingVinPrompt = false;
    /**
     * Computed in onCreate from the protocol and the voltage reading. When it is true,
     * buildStatusGroups adds a Permanent Code group ahead of Pending and Confirmed.
     */
    private static boolean permanentCodesSupported;
    private ScanReportRepository reportRepository = AppContainer.INSTANCE.getScanReportRepository();
    /**
     * Whether the last evaluateScanResults saw any module with codes. promptVinEntry acts only
     * when it is true and resets it afterwards.
     */
    private static boolean hasCodes = false;
    /**
     * False from requestScan until onScanCompleted, onSensorDisconnected or abortScanOnBtEvent
     * sets it back. While it is false, promptScan offers nothing and shareReportPdf shows the
     * not-connected message.
     */
    public static boolean scanIdle = true;
    /**
     * True while a clear runs; the clear methods set it, and onClearCompleted,
     * onSensorDisconnected and abortScanOnBtEvent reset it. When a clear needs a scan first,
     * finishScan sees it true and resumes the clear instead of prompting for the odometer.
     * onScanProgress also uses it to label progress as Clearing.
     */
    public static boolean scanInProgress = false;
    /**
     * Set when the chosen clear includes engine codes. onClearCompleted then rechecks the MIL
     * through the readiness PID before it dismisses the spinner.
     */
    private static boolean clearEngineRequested;
    /**
     * Scan label, one of cel, com or all from the scan choices. It is passed to the analytics
     * report calls together with the module lists.
     */
    private static String scanMode = "";
    /**
     * Which clear is underway: both, cel, enh, or ed- followed by a module acronym for a
     * single-module clear. resumeClearMode dispatches on the first three, and onClearCompleted
     * reports the value to analytics.
     */
    private static String clearMode = "";
    /**
     * Set to Clearing or Scanning on each progress update. It also prefixes the tip keys in
     * handleUnknownVehicle and promptVinEntry, so those tips are tracked separately after a scan
     * and after a clear.
     */
    private static String progressLabel = "";
    private static String pdfErrorTag = "CREATE_PDF_FAILED";
    /**
     * Total number of codes across the raw modules of the last scan. onScanCompleted recomputes it
     * from zero, and it is passed to the odometer dialog as NUM_CODES.
     */
    public static int codeCount = 0;

    private View statusView;

    private TroubleCodesViewModel viewModel;
    private ConstraintLayout bannerLayout;
    private Button dismissButton;
    private static Dialog activeDialog;

    /**
     * Module waiting for the answer to a clear warning dialog. A positive answer clears it and a
     * cancel drops it.
     */
    IEnhancedModule pendingClearModule;
    /**
     * Raw list of IEnhancedModule, shared by reference with the list adapter. Most updates clear
     * and refill it in place so the adapter sees them; onClearCompleted also builds a new adapter
     * after refilling it.
     */
    ArrayList modules = new ArrayList();
    /**
     * Per-module scan statuses from the scanner. onScanCompleted copies them, and they are passed
     * with the modules to the analytics report.
     */
    ArrayList moduleStatuses = new ArrayList();
    /**
     * Date used for the shared PDF. It is set on odometer entry or read from a saved report or the
     * LOAD_DATE extra.
     */
    Date scanDate;
    /**
     * Last known odometer value. Zero means none is known, and readIntentExtras and openReport
     * then fall back to OdometerReader's latest reading.
     */
    double odometer = 0;
    ProgressBar progressBar;
    /**
     * Scan built by the latest saveScan. Its upload id lets updateSavedScan delete the report and
     * save it again after a VIN change.
     */
    ScanData currentScan;
    /**
     * Id of the saved report this screen shows or last uploaded. The share action uses it to look
     * up a health check.
     */
    private String reportId;
    View overlayView;

    ImageView vinHistoryButton;

    ExpandableListView codesList;
    DtcListAdapter codesAdapter;

    private VinBarFragment vinBar;
    /**
     * Static VIN for the current list, so it carries over between instances. readIntentExtras
     * fills it from the extras or the vehicle model, and showOdometerDialog and promptVinEntry
     * reset it to the model.
     */
    private static String vin;

    ImageView vinScanButton;
    /**
     * Recon run started when the recon data loads for a scan. finishScan finishes it when it is
     * set.
     */
    ReconRunner reconRunner;

    private EndpointAnalytics analytics;
    /**
     * True when the screen was opened with the CLEAR_MODE extra set. resumeOrPrompt then opens the
     * clear prompt instead of the scan prompt, and the title reads Clear Codes.
     */
    private boolean clearOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_codes);
        setLayoutResId(R.menu.main_expandable_list);
        // Created per instance. It receives scan-finished, odometer and share events, and it
        // reports share results back as TroubleCodesEvent values.
        viewModel = AppContainer.INSTANCE.createTroubleCodesViewModel();

        // Marks the screen visible from creation; evaluateScanResults and finishScan check this
        // flag before they show dialogs.
        activityVisible = true;

        // find all the views we need to use
        bindViews();

        showVehicleInfoDownload();

        // Must be set before buildStatusGroups below, which reads it to decide whether a Permanent
        // group is created.
        permanentCodesSupported = VehicleSettings.isHighProtocol() && VehicleSettings.getInstance().getVoltage() >= 2.31;

        setActionBarTitle();

        // Sets vin, odometer, loadedFromSavedScan, clearOnly and, for saved scans, modules. The
        // VIN bar, adapter and status groups set up afterwards all depend on these values.
        readIntentExtras();

        setupVinBar();

        setupVinHistoryButton();

        setupVinScanButton();

        // Fills modules from the SCAN_DATA bundle entry only when the list is still empty, so
        // modules from a saved scan take precedence.
        restoreScanData(savedInstanceState);

        // While a scan or clear runs, the groups are left alone, because onScanCompleted and
        // onClearCompleted regroup the new results themselves.
        if (!isScanActive()) {
            buildStatusGroups();
        }

        // Built after the module list is settled, because the adapter keeps the list reference it
        // receives here.
        setupAdapter();

        // With false, the header shows the connected message only when the vehicle is enhanced
        // capable and is hidden otherwise.
        setWarningVisible(false);
        this.analytics = new EndpointAnalytics();
        // activityHelper is used later for press, module and report analytics.
        this.activityHelper = new AnalyticsReporter();
    }

    /**
     * The adapter gets the static vin and a flag saying whether this list is a live scan of the
     * connected vehicle, as computed by isLiveScanForVehicle.
     */
    private void setupAdapter() {
        codesAdapter = new DtcListAdapter(this, this, modules, vin, this.isLiveScanForVehicle());
        codesList.setAdapter(codesAdapter);
    }

    private void setupVinBar() {
        // The VIN bar fragment may be absent from the layout, and then every step is skipped.
        // Saved scans make the bar read-only, and setVinSilently puts in the VIN with validation
        // turned off.
        if (vinBar != null) {
            vinBar.setListener(this);
            if (this.needsVinEntry()) vinBar.updateEnhancedDisplay();
            if (loadedFromSavedScan) vinBar.setReadOnly();
            vinBar.disableValidation();
            vinBar.setVinSilently(vin);
        }
    }

    private void setupVinScanButton() {
        // The camera scan button and the VIN history button both use request code 57005, so
        // onActivityResult handles their results the same way.
        vinScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent i = new Intent(TroubleCodesActivity.this, VinScanner.class);
                    startActivityForResult(i, 57005);
            }
        });
    }

    private void setupVinHistoryButton() {
        if (vinHistoryButton != null) {
            vinHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(TroubleCodesActivity.this, VinHistorySwipeableActivity.class);
                    startActivityForResult(i, 57005);
                }
            });
        }
    }

    /**
     * Builds a PDF of the current list through PdfReportTask, which reports back to onPdfCreated.
     * When vin is null, the vehicle model string is used in its place.
     */
    private void shareReportPdf() {
        // Allowed only while no scan runs; otherwise a not-connected notice is shown.
        if (scanIdle) {
            showSpinner(getString(R.string.please_wait));
            LvmLogger.debugTrace("Clicked share");
            PdfReportTask pdfTask = new PdfReportTask();
            pdfTask.setListenerWithRequestId(TroubleCodesActivity.this, -1);
            String vinToUse = vin;
            if (vinToUse == null) {
                vinToUse = VehicleSettings.getInstance().getModel();
            }
            pdfTask.requestScanDataPdf(new ScanData(vinToUse, scanDate, odometer, modules));
        } else {
            NoticeDialogFragment.newMessage(R.string.not_connected_to_adapter, R.string.msg_ok).show(getSupportFragmentManager(), "NotConnected");
        }
    }

    /**
     * True when there is no live connection, when the VIN was typed in by hand, or when a known
     * model is not supported. A live connection with an Unknown model returns false.
     */
    private boolean needsVinEntry() {
        if (!ConnectionManager.getInstance().isConnectionAlive()) {
            return true;
        }

        if (VehicleSettings.getInstance().isVinManuallyEntered()) return true;

        if (!VehicleSettings.getInstance().getModel().equalsIgnoreCase("Unknown")) {
            if (!VehicleSettings.getInstance().isSupported()) return true;
        }

        return false;
    }

    /**
     * True when the list came from a saved report or the LOAD_SCAN extra. It blocks regrouping,
     * makes the VIN bar read-only and stops resumeOrPrompt from offering a new scan.
     */
    private boolean loadedFromSavedScan = false;
    /**
     * Set by a positive answer on the PSD dialog, so promptScan no longer stops at its PSD check
     * for this instance.
     */
    private boolean psdAcknowledged = false;
    /**
     * Makes promptScan show its firmware warning once per instance.
     */
    private boolean firmwareWarningShown = false;
    /**
     * True when promptScan already showed the firmware warning, so showNoCodesWarning does not
     * show it again.
     */
    private boolean pendingFirmwareWarning;
    /**
     * Cleared when a VIN tip already opened the odometer dialog with a message, so
     * showNoCodesWarning does not open a second one. The scan menu item sets it again.
     */
    private boolean shouldShowOdometer = true;
    /**
     * Readiness report from the last scan: complete and incomplete monitor lists plus milOn. It is
     * passed to buildReport after odometer entry.
     */
    HashMap readinessStatus = new HashMap();

    /**
     * Splits the emissions module into the permanent, pending and confirmed code groups.
     */
    private void buildStatusGroups() {
        // Saved scans already hold their grouped modules, so nothing is regrouped for them.
        if (!loadedFromSavedScan) {
            if (modules == null) {
                modules = new ArrayList();
            }

            // Parallel lists: the condition at an index is the status text that routes codes into
            // the group named at the same index.
            ArrayList codeDescriptions = new ArrayList();
            ArrayList codeConditions = new ArrayList();

            if (permanentCodesSupported) {
                codeDescriptions.add("Permanent Code");
                codeConditions.add("Permanent");
            }

            codeDescriptions.add("Pending Code");
            codeConditions.add("Pending");
            codeDescriptions.add("Confirmed Code");
            codeConditions.add("Confirmed");
            // Finds the first module whose description equals EMISSIONS, ignoring case. Its codes
            // are redistributed, and the module is removed afterwards.
            IEnhancedModule rootModule = null;
            Iterator it = modules.iterator();

            while (it.hasNext()) {
                IEnhancedModule curModule = (IEnhancedModule) it.next();
                if (curModule.getDescription().equalsIgnoreCase("EMISSIONS")) {
                    rootModule = curModule;
                    break;
                }
            }

            Iterator groupsIt = codeDescriptions.iterator();

            // Each group reuses a module with exactly that description if one exists; otherwise a
            // new EnhancedModule is inserted at the front. The groups are visited Permanent,
            // Pending, Confirmed, so the final order at the top of the list is Confirmed, Pending,
            // Permanent.
            while (groupsIt.hasNext()) {
                String description = (String) groupsIt.next();
                Iterator modIt = modules.iterator();
                boolean matched = false;
                IEnhancedModule target = null;

                while (modIt.hasNext()) {
                    IEnhancedModule curModule = (IEnhancedModule) modIt.next();
                    matched = curModule.getDescription().equals(description);
                    if (matched) {
                        target = curModule;
                        break;
                    }
                }

                if (!matched) {
                    EnhancedModule newModule = new EnhancedModule();
                    target = newModule;
                    ((EnhancedModule) target).setDescription(description);
                    modules.add(0, target);
                }

                // Copies each emissions code whose status contains the group's condition, ignoring
                // case, together with its description and status at the same index. For statuses
                // Confirmed on code one and Pending on code two, Pending gets code two and
                // Confirmed gets code one. A status naming both words puts the code in both
                // groups.
                if (rootModule != null) {
                    for (int i = 0; i < rootModule.getCodeList().size(); ++i) {
                        if (((String) rootModule.getStatusList().get(i)).toLowerCase().contains(((String) codeConditions.get(codeDescriptions.indexOf(description))).toLowerCase())) {
                            target.getCodeList().add(rootModule.getCodeList().get(i));
                            target.getDescriptionList().add(rootModule.getDescriptionList().get(i));
                            target.getStatusList().add(rootModule.getStatusList().get(i));
                        }
                    }
                }
            }

            // With the emissions module removed, a second call finds no root and copies nothing,
            // so the groups are not filled twice. Emissions codes whose status matches no group no
            // longer appear in the list.
            if (rootModule != null) {
                modules.remove(rootModule);
            }
        }
    }

    /**
     * Starts the full clear of engine and enhanced codes. With no completed scan in this activity,
     * the worker runs a full scan first, and finishScan brings control back here through
     * resumeClearMode.
     */
    private void clearAllCodesWithVehicleCheck() {
        scanInProgress = true;
        showScanningStatus();
        attachToScanner();

        clearMode = "both";

        scanOrClearInBackground(IScannerInstance.ScanType.FULL);
    }

    /**
     * Without a completed scan in this activity, this scans first. finishScan then calls
     * resumeClearMode, which comes back to the clear with scanComplete true and runs it.
     */
    private void scanOrClearInBackground(final IScannerInstance.ScanType type) {
        // Scanner calls block, so they run on a new thread. A sensor disconnect resets the scan
        // flags and shows the not-connected dialog.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!scanComplete)
                        BDApplication.getScannerInstance().scan(type);
                    else
                        BDApplication.getScannerInstance().clearCodes(type);
                } catch (SensorDisconnectedException e) {
                    onSensorDisconnected();
                }
            }
        });
        thread.start();
    }

    /**
     * Runs on the worker thread from runScanInBackground. When the vehicle is not enhanced
     * capable, this method starts no scan.
     */
    private void startScan(boolean isCommon) {
        attachToScanner();
        if (VehicleManager.getOrCreateInstance().isEnhancedCapable())
            if (isCommon)
                BDApplication.getScannerInstance().scan(IScannerInstance.ScanType.COMMON);
            else
                BDApplication.getScannerInstance().scan(IScannerInstance.ScanType.FULL);
    }

    /**
     * Clears all codes at once with clearCodes(FULL), without the scan-first step used by
     * clearAllCodesWithVehicleCheck.
     */
    private void startScanAll() {
        scanInProgress = true;
        showScanningStatus();
        attachToScanner();
        BDApplication.getScannerInstance().setCallback(this);
        clearMode = "both";

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BDApplication.getScannerInstance().clearCodes(IScannerInstance.ScanType.FULL);
                } catch (SensorDisconnectedException e) {
                    onSensorDisconnected();
                }
            }
        });
        thread.start();
    }

    /**
     * Engine-light scan on the calling thread, which is the worker thread started by
     * runScanInBackground.
     */
    private void rescanEngineCodes() {
        attachToScanner();
        BDApplication.getScannerInstance().scan(IScannerInstance.ScanType.CEL);
    }

    /**
     * This is a callback method that is called on the clicking of a negative interface button.
     */
    @Override
    public void onNegativeClick(DialogFragment dialog) {
        LvmLogger.debugTrace("Called negative dialog callback, tag: " + dialog.getTag());
        // Declining the common dash lights explanation marks it as shown and offers the four-item
        // scan choice, whose last entry refreshes the list. onOptionSelected handles the picks by
        // position.
        if(dialog.getTag().equals("Common Dash Lights")){
            VehicleSettings.getInstance().setCommonShown(true);
            BDDialogFragment bdDialogFragment = BDDialogFragment.createWithStrings(getResources().getString(R.string.menu_clear_modules), getResources().getString(R.string.choose_scan), new String[] {
                    getResources().getString(R.string.cel),
                    getResources().getString(R.string.common),
                    getResources().getString(R.string.all_modules),
                    getResources().getString(R.string.refresh_list),

            });
            bdDialogFragment.show(getSupportFragmentManager(), "SCAN_CHOICE");
        }

         // Cancelling either clear warning drops the module parked for it, so a later positive
         // click cannot clear it.
         if(dialog.getTag().equals("VSA_CLEAR_WARNING") || dialog.getTag().equals("TOYOTA_CLEAR_WARNING")){
             pendingClearModule = null;
        }
    }

    /**
     * Clears engine codes, scanning CEL first when no scan completed in this activity. clearMode
     * cel lets resumeClearMode repeat the clear after that scan.
     */
    private void clearEngineCodes() {
        scanInProgress = true;
        showScanningStatus();
        attachToScanner();
        BDApplication.getScannerInstance().setCallback(this);
        clearMode = "cel";

        scanOrClearInBackground(IScannerInstance.ScanType.CEL);
    }

    /**
     * The enhanced clear runs only for enhanced capable vehicles; otherwise the worker thread ends
     * without starting a scan or a clear.
     */
    private void clearEnhancedCodes() {
        scanInProgress = true;
        showScanningStatus();
        attachToScanner();
        BDApplication.getScannerInstance().setCallback(this);

        clearMode = "enh";
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    if (VehicleManager.getOrCreateInstance().isEnhancedCapable()) {
                        if (!scanComplete)
                            BDApplication.getScannerInstance().scan(IScannerInstance.ScanType.ENHANCED_ONLY);
                        else
                            BDApplication.getScannerInstance().clearCodes(IScannerInstance.ScanType.ENHANCED_ONLY);
                    }
                } catch (SensorDisconnectedException e) {
                    onSensorDisconnected();
                }
            }
        });
        thread.start();
    }

    /**
     * Starts a scan and returns true. It returns false when the sensor is not connected or another
     * scan is already running. scanComplete is reset first, so any later clear scans again.
     */
    private boolean requestScan(boolean includeAftermarketAndSas, boolean isCommon) {
        if (!Utils.isBTConnected()) {
            showNotConnectedDialog();
            return false;
        }

        scanComplete = false;

        if (scanIdle) {
            BDApplication.setScanning(true);
            BDApplication.getScannerInstance().setCallback(this);

            // Emptying and redrawing the list removes the previous results before the new scan
            // reports.
            if (modules != null) {
                modules.clear();
                refreshCodesList();
            }
            scanIdle = false;
            showSpinner(getString(R.string.scanning));
            runScanInBackground(includeAftermarketAndSas, isCommon);

            return true;
        } else {
            LvmLogger.debugTrace("Scan already requested");
            return false;
        }

    }

    /**
     * This clears all the codes within the given module.
     *
     * @param module
     */
    private void clearModuleCodes(IEnhancedModule module) {
        // Any open spinner is dismissed before the module spinner opens, so only one of them
        // shows.
        DialogFragment progressDialog = ActivityWithMenu.progressDialog;
        if (progressDialog != null)
            progressDialog.dismissAllowingStateLoss();

        showSpinner("Clearing " + module.getDescription() + "...");

        attachToScanner();
        // The ed- mode names one module. resumeClearMode has no branch for it, and this clear goes
        // straight to clearModule without a scan-first pass.
        clearMode = "ed-" + module.getAcronym();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BDApplication.getScannerInstance().clearModule(module);
            }
        });
        thread.start();
    }

    /**
     * This is a callback method that is called on the clicking of a positive interface button.
     */
    @Override
    public void onPositiveClick(DialogFragment dialog) {
        LvmLogger.debugTrace("Called positive dialog callback, tag: " + dialog.getTag());
        String tag = dialog.getTag();
        if(tag != null){

           // Both engine clear confirmations set clearEngineRequested, so onClearCompleted runs
           // the MIL recheck.
           if (tag.equals("CLEAR_CODES") || tag.equals("CLEAR_CODES_NO_ABS")) {
                clearEngineRequested = true;
                clearEngineCodes();
            } else if(tag.equals("POST_SCAN_CLEAR_CODES")) {
               // This is the yes/no clear after a finished scan. For vehicles matched by
               // isBmwVehicle the key flick prompt is posted first; then every code is cleared
               // with startScanAll.
               if(isBmwVehicle()){
                   onKeyFlickRequested();
               }
               startScanAll();}
            else if(tag.startsWith("CLEAR_SECTION")){

                if(isBmwVehicle()){
                    onKeyFlickRequested();
                }
                // Tags are built in onClick as CLEAR_SECTION:name:bus, so splitting on colons
                // gives the module description at index 1 and the bus type name at index 2. For
                // example, CLEAR_SECTION:ENGINE_CODE:null routes to clearEngineCodes. A
                // description containing a colon shifts these fields.
                String[] clickedItem = tag.split(":");
                String moduleName = clickedItem[1];
                LvmLogger.debugTrace("Clearing enhanced section : " + moduleName);
                if (moduleName.equals("ENGINE_CODE") || moduleName.equals("ETS_CODE")) {
                    clearEngineCodes();
                } else {
                    String busType = clickedItem[2];
                    boolean found = false;
                    IEnhancedModule module = null;
                    // Looks the module up by both description and bus type name. found guards the
                    // loop variable, which still holds the last module when nothing matched.
                    for (Iterator i = modules.iterator(); i.hasNext(); ) {
                        module = (IEnhancedModule) i.next();
                        if (module.getDescription().equals(moduleName) && module.getBusType().name().equals(busType)) {
                            found = true;
                            break;
                        }
                    }

                    if (found && module != null) {
                        boolean requiresWarning = false;
                        boolean isHonda = false;
                        // An extras entry under either of the two clear-warning keys parks the
                        // module and shows the matching warning, and the clear waits for the
                        // dialog answer. Modules with no such entry are cleared at once.
                        if (module.getExtras() != null) {
                            if (module.getExtras().get("showClearWarningHonda") != null) {
                                requiresWarning = true;
                                isHonda = true;
                            } else if (module.getExtras().get("showClearWarningToyota") != null) {
                                requiresWarning = true;
                                isHonda = false;
                            }
                        }
                        if (requiresWarning) {
                            pendingClearModule = module;
                            if (isHonda) {
                                showVsaClearWarning();
                            } else {
                                showToyotaClearWarning();
                            }
                        } else {
                            clearModuleCodes(module);
                        }
                    }
                }
            } else if (tag.equals("Common Dash Lights")){
               // Accepting the common dash lights explanation records it as seen and starts the
               // com scan with both flags true.
               VehicleSettings.getInstance().setCommonShown(true);
               scanMode = "com";
                requestScan(true, true);
            }

            else if (tag.equals("SequoiaKeyFlick") || tag.equals("GenericKeyFlick")) {
                // Both key flick tags send the acknowledgement to the scanner on a new thread,
                // because the scanner call blocks.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BDApplication.getScannerInstance().acknowledgeKeyFlick();
                            LvmLogger.debugTrace("Keyflick acknowledged!");
                        } catch (SensorDisconnectedException e) {
                            onSensorDisconnected();
                        }
                    }
                });
                t.start();
            } else if (tag.equals("PSD")) {
                // Once the PSD notice is acknowledged, the scan prompt is shown again and now
                // passes its PSD check.
                psdAcknowledged = true;
                promptScan();
            }

            // Runs after the chain above. A positive answer on either clear warning clears the
            // parked module and forgets it.
            if(dialog.getTag().equals("VSA_CLEAR_WARNING") || dialog.getTag().equals("TOYOTA_CLEAR_WARNING")){
                dialog.dismissAllowingStateLoss();
                clearModuleCodes(pendingClearModule);
                pendingClearModule = null;
            }

        }else{
            LvmLogger.debugTrace("THIS DIALOG HAS NO TAG -> FIX THIS PLEASE: " + dialog.toString());
        }
    }

    /**
     * Removes its own observer, so the callback is handled once, and only logs the PID id.
     */
    private void onFreezeFrameUpdated(Observable observable) {
        VehicleManager.removeObserverByName(this, "BDPID0202");
        BDPid pid = (BDPid) observable;
        String pidId = pid.getId();
        LvmLogger.debugTrace("PID: " + pidId);
    }

    /**
     * Only the first reading is kept. The readiness and odometer handlers each set their own flag
     * and call finishScan only when the other flag is already set, so whichever arrives second
     * finishes the scan.
     */
    private void onOdometerUpdated(Observable observable) {
        BDPid pid = (BDPid)observable;
        VehicleManager.removeObserverByName(this, "BDPID01A6");
        if (!odometerReceived) {
            this.odometer = pid.getDValue();
            odometerReceived = true;
            if(smogDataReceived) {
                finishScan();
            }
        }
    }

    /**
     * Removes its observer, then turns the mode 01 entry into a report with complete and
     * incomplete monitor lists. Monitors the entry marks unsupported appear in neither list.
     */
    private void onReadinessUpdated(Observable observable) {
        BDPid pid = (BDPid)observable;
        VehicleManager.removeObserverByName(this, "BDPID0101");
        if(!smogDataReceived) {
            ReadinessDecoder entry = (ReadinessDecoder)pid.getMode0101Entry();
            // The compression ignition flag picks the diesel monitor set below instead of the
            // spark set.
            boolean isDiesel = entry.compressionIgnition;
            // Supported readiness monitors, split into complete and incomplete
            HashMap report = new HashMap();
            // For example, misfire supported and ready plus egr supported but not ready gives
            // complete [misfire] and incomplete [egr].
            report.put("complete", new ArrayList());
            report.put("incomplete", new ArrayList());

            if(entry.misfireSupported) {
                if(!entry.misfireNotReady) {
                    ((ArrayList)report.get("complete")).add("misfire");
                } else {
                    ((ArrayList)report.get("incomplete")).add("misfire");
                }
            }

            if(entry.fuelSystemSupported) {
                if(!entry.fuelSystemNotReady) {
                    ((ArrayList)report.get("complete")).add("fuel");
                } else {
                    ((ArrayList)report.get("incomplete")).add("fuel");
                }
            }

            if(entry.componentsSupported) {
                if(!entry.componentsNotReady) {
                    ((ArrayList)report.get("complete")).add("components");
                } else {
                    ((ArrayList)report.get("incomplete")).add("components");
                }
            }

            if(entry.egrSupported) {
                if(!entry.egrNotReady) {
                    ((ArrayList)report.get("complete")).add("egr");
                } else {
                    ((ArrayList)report.get("incomplete")).add("egr");
                }
            }

            // Diesel branch: the vvt flags are reported as boost pressure and the oxygen sensor
            // flags as exhaust gas sensor, so the same decoder fields get diesel names.
            if(isDiesel) {
                if(entry.nmhcSupported) {
                    if(!entry.nmhcNotReady) {
                        ((ArrayList)report.get("complete")).add("nmhc catalyst");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("nmhc catalyst");
                    }
                }

                if(entry.noxAftertreatmentSupported) {
                    if(!entry.noxNotReady) {
                        ((ArrayList)report.get("complete")).add("nox after treatment");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("nox after treatment");
                    }
                }

                if(entry.vvtSupported) {
                    if(!entry.vvtNotReady) {
                        ((ArrayList)report.get("complete")).add("boost pressure");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("boost pressure");
                    }
                }

                if(entry.oxygenSensorSupported) {
                    if(!entry.oxygenNotReady) {
                        ((ArrayList)report.get("complete")).add("exhaust gas sensor");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("exhaust gas sensor");
                    }
                }

                if(entry.dpfSupported) {
                    if(!entry.dpfNotReady) {
                        ((ArrayList)report.get("complete")).add("pm filter");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("pm filter");
                    }
                }
            } else {
                // Spark branch: catalyst, heated catalyst, evaporative, secondary air, ac
                // refrigerant, oxygen sensor and oxygen sensor heater.
                if(entry.catalystSupported) {
                    if(!entry.catalystNotReady) {
                        ((ArrayList)report.get("complete")).add("catalyst");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("catalyst");
                    }
                }

                if(entry.heatedCatalystSupported) {
                    if(!entry.heatedCatalystNotReady) {
                        ((ArrayList)report.get("complete")).add("heated catalyst");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("heated catalyst");
                    }
                }

                if(entry.evaporativeSupported) {
                    if(!entry.evapNotReady) {
                        ((ArrayList)report.get("complete")).add("evaporative");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("evaporative");
                    }
                }

                if(entry.secondaryAirSupported) {
                    if(!entry.secondaryAirNotReady) {
                        ((ArrayList)report.get("complete")).add("secondary air");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("secondary air");
                    }
                }

                if(entry.acSystemSupported) {
                    if(!entry.acNotReady) {
                        ((ArrayList)report.get("complete")).add("ac refrigerant");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("ac refrigerant");
                    }
                }

                if(entry.oxygenSensorSupported) {
                    if(!entry.oxygenNotReady) {
                        ((ArrayList)report.get("complete")).add("oxygen sensor");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("oxygen sensor");
                    }
                }

                if(entry.oxygenHeaterSupported) {
                    if(!entry.oxygenHeaterNotReady) {
                        ((ArrayList)report.get("complete")).add("oxygen sensor heater");
                    } else {
                        ((ArrayList)report.get("incomplete")).add("oxygen sensor heater");
                    }
                }
            }
            // The MIL state is kept on the activity and stored in the report under milOn, beside
            // the two lists.
            this.milOn = entry.milLightOn;
            report.put("milOn", milOn);
            readinessStatus = report;

            // Marked done before the odometer flag is checked, so a later odometer callback can
            // finish the scan.
            smogDataReceived = true;

            if(odometerReceived) {
                finishScan();
            }
        }

    }

    private boolean milOn = false;
    /**
     * onScanCompleted sets each of these two flags to true when its PID is unsupported, so
     * finishScan waits only for the supported ones.
     */
    private boolean smogDataReceived = false;
    private boolean odometerReceived = false;
    /**
     * Runs after the MIL recheck found the light still on. It stops streaming, and when the RPM
     * value is above zero it queues a MIL message, choosing one text variant when the manufacturer
     * name matches the Manufacturer constant used here.
     */
    private void onEngineRpmUpdated(Observable observable) {
        BDPid pid = (BDPid)observable;
        VehicleManager.removeObserverByName(this, "BDPID010C");
        (new CommandTask()).execute(new String[]{ElmCommands.getX0Command()});
        PidFormatter df = pid.getDataFormatter();
        LvmLogger.debugTrace("Engine RPM: " + df.getValue());
        String vin = VehicleSettings.getInstance().getModel();
        String manufacturer = VinInfoManager.getInstance().getManufacturerName(vin);
        LvmLogger.debugTrace("manufacturer is " + manufacturer);
        dismissProgressDialog();
        if (df.getValue() > 0) {
            if(manufacturer.equals(Manufacturer.BMW.toString())) {
                DialogQueue.enqueue(NoticeDialogFragment.createMessage(getString(R.string.mil_light_bmw), "OK"), "MIL");
                DialogQueue.showPending(getSupportFragmentManager());
            } else {
                DialogQueue.enqueue(NoticeDialogFragment.createMessage(getString(R.string.mil_light_on), "OK"), "MIL");
                DialogQueue.showPending(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observer entry point for connection and PID notifications. An Integer of 6 while
        // scanning aborts the scan, and any other Integer is ignored. Other data is the
        // PidCallback given to addNamedObserverWithCallback, which picks the handler.
        if(data instanceof Integer) {
            if (((Integer) data).intValue() == 6 && BDApplication.isScanning()) {
                abortScanOnBtEvent();
            }
        } else {
            switch ((BDPid.PidCallback)data) {
                case PID_UPDATED_DATA:
                    onEngineRpmUpdated(observable);
                    break;
                case POST_SCAN_SMOG:
                    onReadinessUpdated(observable);
                    break;
                case PID_ODOMETER:
                    onOdometerUpdated(observable);
                    break;
                case FREEZE_FRAME_UPDATED:
                    onFreezeFrameUpdated(observable);
                    break;
                case MIL_RECHECK_COMPLETED:
                    onMilRecheckCompleted(observable);
                    break;
                default:
                    LvmLogger.logError("UNHANDLED UPDATE METHOD");
            }

        }
    }

    /**
     * Prompts for a firmware upgrade if the sensor needs one. If no codes were found and no upgrade
     * is required, asks for the odometer reading.
     */
    private void showNoCodesWarning() {
        // Cleared first so onResume does not replay this prompt.
        pendingCodesUpdate = false;

        NoticeDialogFragment dialog;
        //check to see that the firmware is up-to-date
        if(VehicleManager.getOrCreateInstance().isSensorUpdateRequired() && !pendingFirmwareWarning) {
           // Shown unless promptScan already showed the same warning. The scan is saved here
           // unless a clear is running.
           dialog = NoticeDialogFragment.createMessage(getResources().getString(R.string.update_firmware_message), getResources().getString(R.string.msg_ok));
            dialog.show(getSupportFragmentManager(), "UPGRADE");
            if(!scanInProgress) saveScan(new Date(), null);
        }


        // With no codes and no firmware update needed, the odometer dialog opens with its message.
        // showOdometerDialog resets vin to the model, so the check below sees that value, and a
        // model that is still Unknown also gets the no-codes notice. If a dialog cannot be shown
        // after state was saved, a toast stands in when the screen is visible.
        if (!codesFound && !VehicleManager.getOrCreateInstance().isSensorUpdateRequired()) {
            try {
               showOdometerDialog(getResources().getString(R.string.enter_odometer));

               if (vin == null || vin.equals("Unknown") || vin.equals("UNKNOWN")) {
                   dialog = NoticeDialogFragment.createTitledMessage(getResources().getString(R.string.no_dtcs_found_upper), getResources().getString(R.string.enter_odometer), getResources().getString(R.string.msg_ok));
                   dialog.show(getSupportFragmentManager(), "NoCodes");
               }
            } catch(IllegalStateException e) {
                if(activityVisible) {
                    BDApplication.showToast(R.string.enter_odometer, false);
                }
            }
        } else if(shouldShowOdometer){
            // When codes were found or an update is required, the odometer dialog opens with no
            // message, unless a VIN tip already opened it.
            showOdometerDialog(null);
        }
    }

    /**
     * For an unknown VIN, promptVinEntry runs only when showTip returns false. For a known VIN,
     * promptVinEntry runs when either tip key was already recorded. Otherwise both tip keys are
     * recorded, and the odometer dialog carries the enter-VIN message instead of a separate
     * prompt.
     */
    private void handleUnknownVehicle() {
        if (vin == null || vin.equals("Unknown") || vin.equals("UNKNOWN")) {
            if (!TipsDialog.showTip(TroubleCodesActivity.this, "Set your vehicle under 'Vehicle Info' if no enhanced Codes are listed here.")) {
                promptVinEntry(hasCodes);
                hasCodes = false;
            }
        } else {
            if((VehicleSettings.getInstance().hasTipBeenShown(progressLabel + getResources().getString(R.string.manual_entry)) ||
                    VehicleSettings.getInstance().hasTipBeenShown(progressLabel + getResources().getString(R.string.enter_vin_to_clear_codes)))){
                promptVinEntry(hasCodes);
                hasCodes = false;
            }else {
                VehicleSettings.getInstance().addTipShown(progressLabel + getResources().getString(R.string.enter_vin_message));
                VehicleSettings.getInstance().addTipShown(progressLabel + getResources().getString(R.string.enter_vin_details));
                showOdometerDialog(getResources().getString(R.string.enter_vin_message));
                shouldShowOdometer = false;
            }
        }
    }

    @Override
    public void refreshDisplay() {}

    /**
     * Prompts to enter the vin
     */
    private void promptVinEntry(boolean showCodes) {
        // Acts only when codes were found and tips are enabled, and it resets the static vin to
        // the model first. An unknown model gets the manual entry tip. A known one records both
        // tip keys and gets the odometer dialog with the enter-VIN message, the first time for
        // this progressLabel prefix.
        if(showCodes) {
            hasCodes = false;
            if (VehicleSettings.getInstance().shouldShowTips()) {
                String modelVin = VehicleSettings.getInstance().getModel();
                vin = modelVin;
                if (modelVin == null || modelVin.equals("Unknown") || vin.equals("UNKNOWN")) {
                    TipsDialog.showTipIgnoringFlag(TroubleCodesActivity.this, getResources().getString(R.string.manual_entry), Boolean.TRUE);
                } else {
                    if(!VehicleSettings.getInstance().hasTipBeenShown(progressLabel + getResources().getString(R.string.enter_vin_to_clear_codes))
                            ||!VehicleSettings.getInstance().hasTipBeenShown(progressLabel + getResources().getString(R.string.manual_entry))){
                        VehicleSettings.getInstance().addTipShown(progressLabel + getResources().getString(R.string.enter_vin_to_clear_codes));
                        VehicleSettings.getInstance().addTipShown(progressLabel + getResources().getString(R.string.manual_entry));
                        showOdometerDialog(getResources().getString(R.string.enter_vin_to_clear_codes));
                        shouldShowOdometer = false;
                    }
                }
            }
        }
    }

    /**
     * On a background thread it resets the vehicle manager and turns streaming on for the X1
     * command or off for the X0 command; it then reconnects on the UI thread. Both steps are
     * skipped when Bluetooth is not connected. X1 comes before the PID reads after a scan or
     * clear, and X0 follows them.
     */
    private class CommandTask extends AsyncTask<String, Void, Void> {
        String commandName;

        @Override
        protected Void doInBackground(String... commands) {
            commandName = commands[0];
            if (Utils.isBTConnected()) {
                VehicleManager.getOrCreateInstance().reset();
                if (commandName.equals(ElmCommands.getX1Command()))
                    VehicleManager.getOrCreateInstance().enableStreaming();
                else if (commandName.equals(ElmCommands.getX0Command()))
                    VehicleManager.getOrCreateInstance().disableStreaming();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (Utils.isBTConnected()) {
                VehicleManager.getOrCreateInstance().connect();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * evaluateScanResults may open VIN or tip prompts. The BLE log task is sent only for BLE
     * devices.
     */
    private void sendAnalytics(){
        evaluateScanResults();

        if (ConnectionManager.getInstance().isBleDevice()) {
            new AnalyticsTask().execute(analytics.createBleLogTask());
        }
    }

    @Override
    public String getTitleText() {
        // clearOnly comes from the CLEAR_MODE extra.
        if(clearOnly) {
            return "Clear Codes";
        }
        return "Read Codes";
    }

    @Override
    public void onVinEdited() {}

    /**
     * applyVin rebuilds the descriptions from the completed VIN argument; after that the static
     * vin is updated to it.
     */
    @Override
    public void onVinComplete(String completedVin) {
        applyVin(completedVin);
        vin = completedVin;
    }

    /**
     * Saves the scan and uploads it as a report.
     *
     * @param date the date to be saved
     */
    private void saveScan(Date date, Consumer callBack) {
        // The odometer reading is stored under the vehicle model string, and the ScanData below
        // also uses the model rather than the static vin.
        OdometerReader.saveReading(VehicleSettings.getInstance().getModel(), date, odometer);
        if (modules == null) modules = new ArrayList();

        currentScan = new ScanData(VehicleSettings.getInstance().getModel(), date, modules);

        ScanConverter builder = new ScanConverter();
        String options;
        if(VehicleSettings.getInstance().isSupported()){
            options = VehicleSettings.getInstance().getName();
            options = String.valueOf(VehicleSettings.getInstance().getYear());
        } else {
            options = String.valueOf(VehicleSettings.getInstance().getLastConnectVehicleYear());
            options = VehicleSettings.getInstance().getLastConnectVehicleMake();
            options = VehicleSettings.getInstance().getLastConnectVehicleModel();
            if (currentScan.getVin() != null && !currentScan.getVin().isEmpty()) {
                options = currentScan.getVin();
            }
            else {
                options = VehicleSettings.getInstance().getLastConnectVehicleVin();
            }
        }
        ScanReport report = builder.toScanReport(currentScan, "");

        // The converted report is uploaded. The id handed back is stored on currentScan and passed
        // to the optional callback, which onOdometerEntered uses to send analytics. The lambda
        // returns null to satisfy the Kotlin Unit return type.
        reportRepository.uploadJavaWrapper(report, firebaseId -> {
            currentScan.setFirebaseId(firebaseId);
            if(callBack!=null) callBack.accept(firebaseId);
            return null;
        });
    }

    @Override
    public void onStatusMessage(String message) {
        // The scanner may call this from its worker thread, so the spinner title is set on the UI
        // thread.
        runOnUiThread(() -> updateSpinnerMessage(message));
    }

    @Override
    public void onClearCompleted(ArrayList btnErrorList, ArrayList btcErrorList, ArrayList newModulesList) {
        // Results are evaluated here when no completed scan preceded this clear and the mode is
        // not both.
        if(clearMode != "both" && !scanComplete){
            evaluateScanResults();
        }
        LvmLogger.debugTrace("Clear Completed Message Received!");
        activityHelper.reportPress(clearMode);
        scanInProgress = false;
        // After an engine clear with the readiness PID supported, streaming is turned on and the
        // MIL recheck observer is added, and the spinner stays up until onMilRecheckCompleted.
        // Otherwise the spinner is dismissed now.
        if(clearEngineRequested && VehicleManager.getOrCreateInstance().getPidById("BDPID0101").isSupported()) {
            (new CommandTask()).execute(new String[]{ElmCommands.getX1Command()});
            VehicleManager.addNamedObserverWithCallback(this, "BDPID0101", BDPid.PidCallback.MIL_RECHECK_COMPLETED);
        } else {
            dismissProgressDialog();
        }

        // The list is updated and the adapter rebuilt on the UI thread because this callback can
        // arrive from the scanner's thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Replaces the list contents with the modules returned by the clear, regroups the
                // emissions codes and sets a new adapter. A null result leaves the list empty.
                if (modules != null)
                    modules.clear();
                else
                    modules = new ArrayList();

                if (newModulesList != null)
                    modules.addAll(newModulesList);
                buildStatusGroups();

                codesAdapter = new DtcListAdapter(TroubleCodesActivity.this, TroubleCodesActivity.this, modules, vin, isLiveScanForVehicle());
                codesList.setAdapter(codesAdapter);
                refreshCodesList();
            }
        });
    }

    @Override
    public void onPdfCreated(String filename) {
        // A name starting with ERROR marks a failed PDF. The name is then shown in the failure
        // notice, with a toast in its place if the dialog cannot be shown after state was saved.
        // Otherwise the file is offered through a share chooser.
        dismissProgressDialog();
        if(!filename.startsWith("ERROR")) {
            LvmLogger.debugTrace("PDF Created: " + filename);
            Intent share = resolveIntent(resolveIntentFor(-4, filename), "How would you like to share?");
            startActivity(share);
        } else {
            try {
                NoticeDialogFragment dialog = NoticeDialogFragment.createMessage(getString(R.string.pdf_create_failed) + "\n" + filename, getString(R.string.msg_ok));
                dialog.show(getSupportFragmentManager(), pdfErrorTag);
            } catch (IllegalStateException e) {
                BDApplication.showToast(R.string.pdf_create_failed, true);
            }
        }
    }

    protected void showScanTitle() {
        // Picks the scanning or clearing title from BDApplication's scanning flag. onResume calls
        // it while a scan is active.
        showSpinner(this.getString(BDApplication.isScanning() ? R.string.scanning : R.string.clearing));
    }

    /**
     * Loads the recon data for the scan type and starts the scan on a background thread.
     *
     * @param includeAftermarketAndSas scan the enhanced modules
     * @param cdlOnly                  scan only the common dash light modules
     */
    private void runScanInBackground(boolean includeAftermarketAndSas, boolean cdlOnly) {
        boolean includeAftermarketAndSasLocal = includeAftermarketAndSas;
        boolean common;
        if(cdlOnly){
            common = true;
        }else{
            common = false;
        }

        // The recon type is enh whenever includeAftermarketAndSas is set, cdl when only cdlOnly is
        // set, and cel otherwise. requestScan(true, true) therefore gives enh, because the first
        // test wins.
        String recon_req_type;
        if(includeAftermarketAndSasLocal){
            recon_req_type = "enh";
        }else if(common){
            recon_req_type = "cdl";
        }else{
            recon_req_type = "cel";
        }

        // Recon data loads through a callback, and a runner starts only when the load succeeds
        // with non-null data. The scan thread below starts right after load returns, and
        // finishScan skips the runner while it is still null.
        ReconService.load(new ReconService.ReconCallback() {
            @Override public void onRecon(boolean success, Recon recon) {
                if(success && recon!=null){
                    ReconRunner runner = new ReconRunner().start(recon, recon_req_type);
                    reconRunner = runner;
                }}});

        // With includeAftermarketAndSas set, the worker calls startScan with the common flag;
        // otherwise it runs the engine-light scan.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (includeAftermarketAndSasLocal) {
                        startScan(common);
                    } else {
                        rescanEngineCodes();
                    }
                } catch (SensorDisconnectedException e) {
                    onSensorDisconnected();
                }
            }
        });
        thread.start();
    }

    private void restoreScanData(Bundle savedInstanceState) {
        // SCAN_DATA is read only when the list is empty and a bundle exists, so lists taken from
        // extras are kept.
        if (modules != null) {
            if (modules.isEmpty() && savedInstanceState != null) {
                modules = savedInstanceState
                        .getParcelableArrayList("SCAN_DATA");
            }
        }
    }

    /**
     * Updates UI to show spinner
     */
    private void showScanningStatus() {
        // Always shows the clearing label. It posts to the UI thread because it may be called off
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSpinner(getString(R.string.clearing));
            }
        });
    }

    /**
     * Update the modules list and display changes
     */
    private void refreshCodesList() {
        // The group indicator bounds come from Utils.pxToDp of 15 and 45. The adapter is then
        // notified and every group is expanded on the UI thread, so all codes show without
        // tapping.
        int indicatorGroupLeft = Utils.pxToDp(15);
        int indicatorGroupRight = Utils.pxToDp(45);
        codesList.setIndicatorBoundsRelative(indicatorGroupLeft, indicatorGroupRight);
                runOnUiThread(new Runnable() { public void run() {
                    codesAdapter.notifyDataSetChanged();
                    for (int f = 0; f < codesAdapter.getGroupCount(); f++)
                        codesList.expandGroup(f);
                }});
    }

    public void showVehicleInfoDownload(){
        // Adds a headless fragment under the DownloadFragment tag, with the current static vin as
        // PASSED_VIN. Its results come back through the VehicleInfoDownloadCallbackReceiver
        // methods below.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        VehicleInfoDownloadFragment fragment = new VehicleInfoDownloadFragment();
        Bundle args = new Bundle();
        args.putString("PASSED_VIN", vin);
        fragment.setArguments(args);
        fragment.setCallbackReceiver(this);
        ft.add(fragment, "DownloadFragment");
        ft.commit();
    }

    @Override
    public void onInfoComplete(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus vehicleStatus) {
        // Reloads vehicle info only when the vehicle manager is initialized. The status argument
        // is not read.
        if(VehicleManager.getOrCreateInstance().isInitialized())
        VehicleManager.getOrCreateInstance().loadVehicleInfo();
    }

    @Override
    public void onInfoUpdated() {

    }

    @Override
    public void onInfoFailed(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus vehicleStatus, String vin) {

    }

    @Override
    public void onModuleUpdated(IEnhancedModule module) {

    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 57005 with RESULT_OK are read, and the VIN must be exactly
        // 17 characters; anything else is ignored. An accepted VIN goes to the vehicle manager,
        // the VIN bar and the code descriptions.
        if(requestCode==57005 && resultCode==RESULT_OK){
          String extraVin = data.getExtras().getString("VIN");
          LvmLogger.debugTrace("got VIN: " + extraVin);
          if(extraVin!=null && extraVin.length()==17){
            VehicleManager.getOrCreateInstance().applyVinString(extraVin);
            vinBar.setVinText(extraVin);
            applyVin(extraVin);
          }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the code descriptions for the VIN, replaces the uploaded report, redraws the list
     * and updates the VIN bar's enhanced display, in that order.
     */
    private void applyVin(String completedVin) {
        applyManufacturerDescriptions(completedVin);
        updateSavedScan();
        refreshCodesList();
        vinBar.updateEnhancedDisplay();
    }

    private void updateSavedScan() {
        // Without a saved scan there is nothing to replace. Otherwise the uploaded report is
        // deleted first, and resaveScan uploads it again from the delete callback.
        if(currentScan==null){
            LvmLogger.debugTrace("No scan to update");
        }else{
            LvmLogger.debugTrace("Updating saved scan data.");
            reportRepository.deleteReportJavaWrapper(currentScan.getFirebaseId(), result -> resaveScan(result));
        }
    }

    private Unit resaveScan(Boolean aBoolean) {
        // Saves again with the original scan date; the delete result is not checked. Returns null
        // as the Kotlin Unit value.
        saveScan(currentScan.getScanDate(),null);
        return null;
    }

    private void applyManufacturerDescriptions(String completedVin) {
        // When detection gives UNKNOWN, the name from VinInfoManager is used instead. Each
        // description is replaced in place, by index, with the definitions' signature for the code
        // and that name.
        Manufacturer manufacturer = VehicleManager.getOrCreateInstance().detectManufacturer(completedVin);
        String manufacturerName = manufacturer.name();
        if(manufacturer.equals(Manufacturer.UNKNOWN))
            manufacturerName = VinInfoManager.getInstance().getManufacturerName(completedVin);

        for(IEnhancedModule module : (ArrayList<IEnhancedModule>) modules) {
            for(int i=0; i < module.getCodeList().size(); ++i) {
                String code = (String) module.getCodeList().get(i);
                String description = BDApplication.getScannerInstance().getDefinitions().buildSignature(code, manufacturerName);
                module.getDescriptionList().set(i,description);
            }
        }

    }

    @Override public void onClick(View view) {

        // Views carry tags that pick the action. clickTag holds a pair of view id and trouble
        // code, clearSection holds the module to clear, and the three icon tags open explanations.
        if (view.getTag(R.id.clickTag) != null) {
            Pair<Integer, String> pair = (Pair<Integer, String>) view.getTag(R.id.clickTag);
            if (pair != null) {
                // Only pairs whose first item is the troubleCode id open a report. The module tag,
                // when present, supplies the module acronym; otherwise an empty string is passed.
                if (pair.first.equals(R.id.troubleCode)) {
                    LvmLogger.debugTrace("Trouble code clicked: " + pair.second);
                    String moduleAcronym = (view.getTag(R.id.module) != null) ?
                        (String) view.getTag(R.id.module) : "";
                    openReport(moduleAcronym, pair.second);
                }
                LvmLogger.debugTrace(String.format("RR: Clicked view with Tag: %s , %s", pair.first, pair.second));
            }
        }

        else if (view.getTag(R.id.clearSection) != null) {
            if (!Utils.isBTConnected()) {
                showNotConnectedDialog();
                return;
            }
            EnhancedModule module = (EnhancedModule) view.getTag(R.id.clearSection);


            String moduleName = module.getDescription();
            String msg;
            String tag;
            // Pending and Confirmed groups map to the engine clear, and the Engine/Transmission
            // System module maps to the ETS clear, both with bus type text null. Other modules
            // carry their description and bus type name, which onPositiveClick uses to find them
            // again. For a module named Confirmed Code the dialog tag becomes
            // CLEAR_SECTION:ENGINE_CODE:null.
            if (moduleName.contains("Pending") || moduleName.contains("Confirmed")) {
                msg = getString(R.string.confirm_clear_engine_codes);
                tag = String.format(":%s:%s", "ENGINE_CODE", "null");
            } else if (moduleName.contains("Engine/Transmission System")) {
                msg = getString(R.string.confirm_clear_ets_codes);
                tag = String.format(":%s:%s", "ETS_CODE", "null");
            } else {
                msg = String.format(getString(R.string.confirm_clear_section), module.getDescription());
                tag = String.format(":%s:%s", module.getDescription(), module.getBusType().name());
            }
            NoticeDialogFragment dialog = NoticeDialogFragment.createFullMessage("Confirm Clear", msg, "OK", "Cancel");
            dialog.show(getSupportFragmentManager(), "CLEAR_SECTION" + tag);
        }
        else if (view.getTag(R.id.permIcon) != null) {

            // The three info icons share the PERM_SECTION tag, which onPositiveClick does not act
            // on.
            NoticeDialogFragment dialog = NoticeDialogFragment.createTitledMessage(getString(R.string.permanent_code), getString(R.string.permanent_code_text), "OK");
            dialog.show(getSupportFragmentManager(), "PERM_SECTION");

        }
        else if (view.getTag(R.id.pendIcon) != null) {

            NoticeDialogFragment dialog = NoticeDialogFragment.createTitledMessage("Pending Code", getString(R.string.pend_code_text), "OK");
            dialog.show(getSupportFragmentManager(), "PERM_SECTION");
        }
        else if (view.getTag(R.id.confIcon) != null) {

            NoticeDialogFragment dialog = NoticeDialogFragment.createTitledMessage(getString(R.string.conf_code), getString(R.string.conf_code_text), "OK");
            dialog.show(getSupportFragmentManager(), "PERM_SECTION");
        }

    }

    /**
     * Opens the report for the given trouble code.
     *
     * @param id The trouble code
     */
    private void openReport(String moduleAcronym, String id) {
        // Passes the codes of the three status groups so the report screen can show them, together
        // with the clicked code, module acronym, odometer and VIN.
        Intent i = new Intent(this, ReportActivity.class);

        for (IEnhancedModule module : (ArrayList<IEnhancedModule>) modules) {
            // Codes are joined with a trailing dash, so P0300 and P0171 give P0300-P0171-.
            if (module.getDescription().equals("Confirmed Code")) {
                StringBuilder builder = new StringBuilder();
                for (Object code : module.getCodeList()) builder.append((String) code + "-"); // Dash separated
                i.putExtra("CONF_CODES", builder.toString());
            }
            if (module.getDescription().equals("Pending Code")) {
                StringBuilder builder = new StringBuilder();
                for (Object code : module.getCodeList()) builder.append((String) code + "-"); // Dash separated
                i.putExtra("PEND_CODES", builder.toString());
            }
            if (module.getDescription().equals("Permanent Code")) {
                StringBuilder builder = new StringBuilder();
                for (Object code : module.getCodeList()) builder.append((String) code + "-"); // Dash separated
                i.putExtra("PERM_CODES", builder.toString());
            }
            if (module.getAcronym() != null) {
                i.putExtra("PASSED_MODULE_ACRONYM", module.getAcronym());
            }
        }

        if (moduleAcronym != null) {
            i.putExtra("PASSED_MODULE_ACRONYM", moduleAcronym);
        }

        i.putExtra("PASSED_TROUBLE_CODE", id);
        i.putExtra("PASSED_MODULE_ACRONYM", moduleAcronym);

        // A zero odometer falls back to the latest stored reading for the model.
        if (odometer != 0) {
            i.putExtra("PASSED_ODOMETER", odometer);
        } else {
            i.putExtra("PASSED_ODOMETER", OdometerReader.getLatestReading(VehicleSettings.getInstance().getModel()));
        }

        // A null vin falls back to the vehicle model string.
        if (vin != null) {
            i.putExtra("PASSED_VIN", vin);
        } else {
            i.putExtra("PASSED_VIN", VehicleSettings.getInstance().getModel());
        }

        startActivity(i);
    }

    /**
     * This is a callback method that is called on the selection of an item
     * within the given dialog fragment interface.
     */
    @Override
    public void onItemClick2(DialogFragment dialog, int position) {
       // Only the two clear-warning tags are handled: position 0 clears the parked module and
       // position 1 drops it. Other tags are only logged.
       if(dialog.getTag().equals("VSA_CLEAR_WARNING") || dialog.getTag().equals("TOYOTA_CLEAR_WARNING")){
            if(position == 0){
                dialog.dismissAllowingStateLoss();
                clearModuleCodes(pendingClearModule);
                pendingClearModule = null;
            }
            else if(position == 1){
                pendingClearModule = null;
            }
        } else{
            LvmLogger.debugTrace("FRAGMENT: " + dialog.getTag() + " ITEM SELECTED CALLED WITHOUT RECEIVING FUNCTION");
        }
    }

    public boolean isBmwVehicle(){
        // Compares the settings' getVin value with the literal here, ignoring case.
        // onPositiveClick, resumeClearMode and showBmwClearWarning all branch on the result.
        return  VehicleSettings.getInstance().getVin().equalsIgnoreCase("BMW");
    }

    /**
     * This is a callback method that is called on selecting of the list item of the select menu.
     *
     * @param dialog   This is the fragment dialog that was interacted with
     * @param position This is the position of the clicked item
     */
    @Override
    public void onOptionSelected(DialogFragment dialog, int position) {
        String tag = dialog.getTag();
        // CLEAR_CODES answers come from the four-choice list built from clearOptions, and
        // onClearChoice maps each position.
        if (tag.equals("CLEAR_CODES")) {

            onClearChoice(position);

        } else if (tag.equals("SCAN_CHOICE")){
            // Scan choice positions are 0 engine light, 1 common dash lights, 2 all modules and 3
            // refresh. Position 1 shows the explanation first until it has been seen. Position 3
            // exists only in the list opened from onNegativeClick, because promptScan's list has
            // three items.
            if (position == 0) {
                //CEL selected
                scanMode = "cel";
                requestScan(false,false);
            } else if(position ==1){
                if(VehicleSettings.getInstance().isCommonShown()){
                    scanMode = "com";
                    requestScan(true,true);

                }else {
                    NoticeDialogFragment dialogFragment = NoticeDialogFragment.createFullMessage("Common Dash Lights", getString(R.string.common_dialog), "OK", "CANCEL");
                    dialogFragment.show(getSupportFragmentManager(),"Common Dash Lights");
                }

            }else if(position == 2){
                scanMode = "all";
                requestScan(true,false);

            }else if(position == 3){
                refreshCodesList();
            }
        } else {
            // VIN error dialogs. On VinInvalid, position 0 refocuses the input and any other
            // position hides the keyboard. On VinWrongLength, position 0 clears the VIN and any
            // other position refocuses.
            if(dialog.getTag().equals("VinInvalid")) {
                if (position == 0){
                    vinBar.focusInput();
                    focusVinInputAndRetry();
                } else {
                    hideKeyboard();
                }
            } else if(dialog.getTag().equals("VinWrongLength")){
                if (position == 0) {
                    vinBar.clearVin();
                }
                else {
                    vinBar.focusInput();
                    focusVinInputAndRetry();
                }
            }
        }
    }

    private void hideKeyboard() {
        // Hides the soft keyboard for the VIN input window; skipped when the service is missing.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(vinBar.getVinWindowToken(), 0);
    }

    private void focusVinInputAndRetry() {
        // The timer task runs on the timer's own thread with no delay, so the keyboard toggle and
        // the move of the cursor to the end of the VIN are posted back to the UI thread.
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) TroubleCodesActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    TroubleCodesActivity.this.runOnUiThread(() -> {
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        vinBar.focusAt(vinBar.getVin().length());
                    });
                }
            }
        }, 0);
    }

    public static boolean isScanActive() {
        // A scan counts as active while a clear runs or while the application scanning flag is
        // set.
        return scanInProgress || BDApplication.isScanning();
    }

    private boolean isLiveScanForVehicle() {
        // Live only when the vehicle manager is initialized, the model matches the shown vin
        // exactly, and the list is not a saved scan.
        return VehicleManager.getOrCreateInstance().isInitialized() && VehicleSettings.getInstance().getModel().equals(vin) && !loadedFromSavedScan;
    }

    @Override
    public void onScanCompleted(ArrayList modules, ArrayList moduleStatuses) {
        // Scan results arrive here from the scanner. The field lists are refilled in place, so the
        // adapter keeps its reference.
        LvmLogger.debugTrace("Scan Completed...");
        scanIdle = true;
        scanComplete = true;
        codeCount = 0;
        if (this.modules != null)
            this.modules.clear();
        else
            this.modules = new ArrayList();
        this.modules.addAll(modules);
        if(this.moduleStatuses == null){
            this.moduleStatuses = new ArrayList();
        }
        this.moduleStatuses.clear();
        this.moduleStatuses.addAll(moduleStatuses);

        codesFound = false;
        // Counts codes on the raw modules before regrouping: modules with 2 and 0 codes give
        // codesFound true and codeCount 2.
        for (int i = 0; i < this.modules.size(); i++) {
            if (!codesFound) codesFound = (((IEnhancedModule) this.modules.get(i)).getCodeList().size() > 0);
            codeCount += ((IEnhancedModule) this.modules.get(i)).getCodeList().size();
        }

        buildStatusGroups();
        // Each flag starts true when its PID is unsupported. With readiness supported and odometer
        // not, only onReadinessUpdated is awaited, and it calls finishScan.
        boolean hasSmogData = VehicleManager.getOrCreateInstance().getPidById("BDPID0101").isSupported();
        smogDataReceived = !hasSmogData;
        boolean hasOdometerData = VehicleManager.getOrCreateInstance().getPidById("BDPID01A6").isSupported();
        odometerReceived = !hasOdometerData;
        // During a clear the PID reads are skipped and the scan finishes at once, which resumes
        // the clear. With neither PID supported, the scan also finishes at once.
        if(!scanInProgress && (hasSmogData || hasOdometerData)) {
            (new CommandTask()).execute(new String[]{ElmCommands.getX1Command()});
            if (hasSmogData) {
                VehicleManager.addNamedObserverWithCallback(this, "BDPID0101", BDPid.PidCallback.POST_SCAN_SMOG);
            }
            if (hasOdometerData) {
                VehicleManager.addNamedObserverWithCallback(this, "BDPID01A6", BDPid.PidCallback.PID_ODOMETER);
            }
        } else {
            finishScan();
        }

    }

    /**
     * Stops streaming, finishes any recon run, clears the scanning flag and spinner, sends
     * analytics and tells the view model. Without a clear running, it prompts for odometer entry
     * (or defers the prompt when hidden), saves the scan when the VIN is Unknown, and redraws.
     * With a clear running, it resumes the requested clear.
     */
    private void finishScan() {
        (new CommandTask()).execute(new String[]{ElmCommands.getX0Command()});

        if(reconRunner!=null) {
            reconRunner.finish();
        }

        LvmLogger.debugTrace(String.format("FoundCodes: %s", codesFound));
        BDApplication.setScanning(false);
        scanFinished = true;
        dismissProgressDialog();

        sendAnalytics();

        viewModel.onScanFinished();

        if (!scanInProgress) {
            if (activityVisible) {
                showNoCodesWarning();
            } else {
                pendingCodesUpdate = true;
            }
            if(!scanInProgress && vin.equalsIgnoreCase("Unknown")) {
                this.saveScan(new Date(), null);
            }
            refreshCodesList();
        } else {
            // A clear is in progress: run the requested clear
            resumeClearMode();
            onStatusMessage("Finalizing");
        }

    }

    private void showOdometerDialog(String message) {
        // Resets the static vin to the model. A known model gets the odometer dialog with the code
        // count, VIN, message and current odometer, and commitAllowingStateLoss lets the dialog be
        // added after state was saved. A null or Unknown model gets no dialog, and the modules go
        // straight to analytics.
        String modelVin = VehicleSettings.getInstance().getModel();
        vin = modelVin;
        if(modelVin != null && !modelVin.equalsIgnoreCase("Unknown")) {
            Fragment odometerDialog = new OdometerDialog();
            Bundle args = new Bundle();
            args.putInt("NUM_CODES", codeCount);
            args.putString("VIN", vin);
            args.putString("MESSAGE", message);
            args.putDouble("PASSED_ODOMETER", odometer);
            odometerDialog.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(odometerDialog, "Odometer Dialog");
            ft.commitAllowingStateLoss();
        } else {
            activityHelper.reportModules(modules, moduleStatuses, scanMode);
        }
    }

    @Override
    public void onOdometerEntered(String odometerText) {
        final Date date = new Date();
        scanDate = date;
        // Runs after the upload returns its id. It keeps the id, reports the modules, builds the
        // JSON report with the readiness data and hands both to the view model. A module report
        // failure is logged, and the JSON report is still built.
        Consumer saveCallback = new Consumer<String>() {
            @Override
            public void accept(String uploadedId) {
                setReportIdOnly(uploadedId);
                try{
                    activityHelper.reportModules(modules, moduleStatuses, scanMode);
                }catch(Exception e){
                    FileLogger.error("TroubleCodesActivity","Log scan finished failed: " + e.getMessage());
                }
                JSONObject report = activityHelper.buildReport(scanMode, modules, moduleStatuses, vin, odometer, readinessStatus);
                viewModel.handleOdometerSubmission(report,uploadedId);
            }
        };
        if(!odometerText.isEmpty()) {
            // Non-digits are removed, so 12,345 mi becomes 12345. Text with no digits leaves an
            // empty string; BigDecimal then throws NumberFormatException and the value stays 0.
            String odoEntry = odometerText.replaceAll("\\D", "");
            double odometerDouble = 0;
            try {
                BigDecimal odometerLong = new BigDecimal(odoEntry);
                odometerDouble = odometerLong.doubleValue();
            } catch (NumberFormatException e) {
                LvmLogger.logError("Invalid characters for odometer");
            }
            // When the active units setting is false, the entry is converted from miles to km
            // before it is stored.
            if (!VehicleSettings.getInstance().isActiveUnits()) {
                odometerDouble = UnitConverter.toMetric("mile", "km", odometerDouble);
            }
            // A reading that differs from the latest stored one is saved and then read back into
            // odometer; an equal reading is used as is.
            if (OdometerReader.getLatestReading(vin) != odometerDouble) {
                OdometerReader.saveReading(vin, date, odometerDouble);
                this.odometer = OdometerReader.getLatestReading(vin);
            } else {
                this.odometer = odometerDouble;
            }
            // When text was entered, the scan is saved only if no clear is running. Empty text
            // saves the scan in every case.
            if(!scanInProgress) {
                saveScan(date, saveCallback);
            }
        } else {
            saveScan(date, saveCallback);
        }
    }

    private void evaluateScanResults(){
        boolean carFound = false;
        // carFound is true when any module holds a code. It sets the rating reminder and hasCodes.
        for (IEnhancedModule module : (ArrayList<IEnhancedModule>) modules) {
            if (module.getCodeList().size() > 0) carFound = true;
            if (carFound) break;
        }
        if(carFound) {
            VehicleSettings.getInstance().setRatingReminder(true);
        }
        hasCodes = carFound;
        // Exactly two modules on a live connection, an Unknown model and a protocol other than 3,
        // 4 or 5 lead to the unknown-vehicle prompt; every other case goes to promptVinEntry. When
        // the screen is hidden, either prompt is deferred to onResume.
        if (modules.size() == 2 &&
                ConnectionManager.getInstance().isConnectionAlive() &&
                VehicleSettings.getInstance().getModel().equalsIgnoreCase("Unknown") &&
                VehicleSettings.getInstance().getObd2Protocol() != 3 &&
                VehicleSettings.getInstance().getObd2Protocol() != 5 &&
                VehicleSettings.getInstance().getObd2Protocol() != 4) {
            if (activityVisible) {
                handleUnknownVehicle();
            } else {
                //If the activity is not visible, we can't prompt for VIN
                pendingVinDialog = true;
            }
        } else {
            if (activityVisible) {
                promptVinEntry(hasCodes);
            } else {
                pendingVinPrompt = true;
            }
        }
    }


    private void promptClearConfirm(boolean multipleOptions) {
        // Enhanced capable vehicles get the four clearOptions choices before a finished scan, or a
        // yes/no full clear after one. Other vehicles get a yes/no engine clear tagged
        // CLEAR_CODES_NO_ABS.
        if (VehicleManager.getOrCreateInstance().isEnhancedCapable()) {
            if (multipleOptions) {
                BDDialogFragment dialog = BDDialogFragment.createWithStrings(
                        getResources().getString(R.string.post_scan_options), getResources().getString(R.string.post_scan_options_body), clearOptions);
                dialog.show(getSupportFragmentManager(), "CLEAR_CODES");
            } else {
                    NoticeDialogFragment dialog = NoticeDialogFragment.createFullMessage(
                            getResources().getString(R.string.post_scan_options), getResources().getString(R.string.post_scan_options_body), "YES",
                            "NO");

                    dialog.show(getSupportFragmentManager(), "POST_SCAN_CLEAR_CODES");

            }
        } else {
            NoticeDialogFragment dialog = NoticeDialogFragment.createFullMessage(getResources().getString(R.string.post_scan_options), getResources().getString(R.string.clear_codes_message_no_abs), "YES",
                    "NO");

            dialog.show(getSupportFragmentManager(), "CLEAR_CODES_NO_ABS");
        }
    }

    private void showVsaClearWarning(){
        // Its positive button clears pendingClearModule in onPositiveClick, and its negative
        // button drops it in onNegativeClick.
        NoticeDialogFragment ndf = NoticeDialogFragment.createFullMessage(getResources().getString(R.string.warning), getResources().getString(R.string.vsa_clear_warning), "Clear Codes",
                "Cancel");

        ndf.show(getSupportFragmentManager(), "VSA_CLEAR_WARNING");
    }

    private void showToyotaClearWarning(){
        // This warning has only an OK button, so confirming it clears the parked module.
        NoticeDialogFragment ndf = NoticeDialogFragment.createTitledMessage(getResources().getString(R.string.warning), getResources().getString(R.string.toyota_clear_warning), "OK");

        ndf.show(getSupportFragmentManager(), "TOYOTA_CLEAR_WARNING");
    }


    /**
     * Shows the clear codes options, or the not connected dialog when the sensor is not connected.
     */
    private void promptClearCodes() {
        // When not connected, the notice is shown and nothing else happens.
        if (!Utils.isBTConnected()) {
            showNotConnectedDialog();
            return;
        }
        LvmLogger.debugTrace("Prompt clear");
        if (scanFinished) {
            promptClearConfirm(false);
        } else {
            promptClearConfirm(true);
        }
    }

    private void onClearChoice(int choice) {
        // Positions follow clearOptions: 0 pending and confirmed, 1 enhanced only, 2 all; any
        // other position cancels by dismissing an open spinner. Only the enhanced choice leaves
        // clearEngineRequested false, so it skips the MIL recheck.
        if (choice == 0) {
            LvmLogger.debugTrace("CLEAR: Clear Engine Only");
            clearEngineRequested = true;
            clearEngineCodes();
        } else if (choice == 1) {
            clearEngineRequested = false;
            LvmLogger.debugTrace("CLEAR: Enhanced Only");
            clearEnhancedCodes();
        } else if (choice == 2) {
            LvmLogger.debugTrace("CLEAR: Clear enhanced and ENGINE");
            clearEngineRequested = true;
            clearAllCodesWithVehicleCheck();
        }else {
            DialogFragment progressDialog = ActivityWithMenu.progressDialog;
            if (progressDialog != null) progressDialog.dismissAllowingStateLoss();
        }
    }

    private void resumeClearMode() {
        // Called by finishScan after the scan that preceded a clear. scanComplete is now true, so
        // the chosen clear method calls clearCodes. The key flick prompt is posted first for
        // vehicles matched by isBmwVehicle, and ed- modes have no branch here.
        if(isBmwVehicle()) onKeyFlickRequested();
        if(clearMode == "both"){
            clearAllCodesWithVehicleCheck();
        }
        else if(clearMode == "cel"){
            clearEngineCodes();
        }
        else if(clearMode == "enh"){
            clearEnhancedCodes();
        }
    }
    private void readIntentExtras() {
        // The saved report key takes precedence over the clear and load extras. Afterwards, a
        // missing vin falls back to the model and a zero odometer to the latest stored reading for
        // that vin.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(ExtraKeys.passedFlagKey()))
                loadSavedReport(extras);
            else
                readClearExtras(extras);
        }
        if(vin == null) {
            vin = VehicleSettings.getInstance().getModel();
        }
        if(odometer == 0) {
            odometer = OdometerReader.getLatestReading(vin);
        }
    }

    private void bindViews() {
        // Views are looked up once here; setWarningVisible looks up the status view again itself.
        statusView = findViewById(R.id.status);
        overlayView = findViewById(R.id.overlay_view);
        vinHistoryButton = (ImageView) findViewById(R.id.vinHistoryIcon);
        vinScanButton = (ImageView) findViewById(R.id.vinPhoto);
        codesList = (ExpandableListView) findViewById(R.id.expandable_list_view);
        progressBar = (ProgressBar) findViewById(R.id.trouble_code_progress_bar);
        vinBar = (VinBarFragment) getSupportFragmentManager().findFragmentById(R.id.vin_bar_fragment);
        bannerLayout = (ConstraintLayout) findViewById(R.id.bannerLayout);
        dismissButton = (Button) findViewById(R.id.close_banner_button);
        // The close button hides the banner with INVISIBLE, which keeps its space in the layout.
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bannerLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void readClearExtras(Bundle extras) {
        // CLEAR_MODE sets clearOnly. LOAD_SCAN marks a saved scan and supplies its modules, and
        // LOAD_VIN sets the vin and switches the menu to the variant without a header.
        if (extras.containsKey("CLEAR_MODE")) {
            LvmLogger.debugTrace(String.format("Extras: Clear(%s) Vin (%s)", Boolean.toString(extras.getBoolean("CLEAR_MODE")), extras.getString("PASSED_VIN")));
            clearOnly = extras.getBoolean("CLEAR_MODE");
        }
        loadedFromSavedScan = extras.containsKey("LOAD_SCAN");
        vin = extras.getString("LOAD_VIN");
        if(loadedFromSavedScan) {
            modules = extras.getParcelableArrayList("LOAD_SCAN");
        }
        if (extras.containsKey("LOAD_VIN")) {
            vin = extras.getString("LOAD_VIN");
            setLayoutResId(R.menu.main_expandable_list_no_header);
        }
        if (extras.containsKey("LOAD_DATE")) {
            // LOAD_DATE must match the MMM_dd_yyyy_hh-mm-ss-a pattern in the app locale. A parse
            // failure leaves scanDate unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM_dd_yyyy_hh-mm-ss-a", Utils.getLocale());
            try {
                scanDate = sdf.parse(extras.getString("LOAD_DATE"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (extras.containsKey("LOAD_ODOMETER_READING")) {
            // LOAD_ODOMETER_READING defaults to 0, which readIntentExtras then replaces with the
            // latest stored reading.
            odometer = extras.getDouble("LOAD_ODOMETER_READING", 0);

        }
    }

    private void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Trouble Codes");
        }
    }

    private void loadSavedReport(Bundle extras) {
        // The report id comes from the passed code key. The screen counts as a saved scan even
        // when the repository returns no report, and the list then stays empty.
        reportId = extras.getString(ExtraKeys.passedCodeKey());
        if(reportId != null) {
            ScanReport report = reportRepository.getReport(reportId);
            loadedFromSavedScan = true;
            if(report != null) {
                // Date, VIN and modules come from the stored report, and addSavedModule wraps each
                // saved module.
                scanDate = DateUtils.INSTANCE.toJavaDate(report.getDate());
                vin = report.getVin();
                report.getModules().forEach(module -> addSavedModule(module));
            }
        }
    }

    /**
     * Stores the uploaded id without reloading the list.
     */
    private void setReportIdOnly(String id) {
        reportId = id;
    }

    private void addSavedModule(com.sybedor.miravik.reports.model.saved_scans.firebase.Module module) {
        // Wraps a saved module as an IEnhancedModule. The code, description and status getters
        // each build a new list from the saved codes in the same order, so entries line up by
        // index, and changes made to a returned list are not kept. Acronym, bus type and extras
        // are null, and nothing is written to a Parcel.
        modules.add(new IEnhancedModule(){
            @Override public String getDescription() {
                return module.getModulename();
            }
            @Override public List getDescriptionList() {
                List<String> list = new ArrayList<>();
                module.getCode().forEach(new Consumer<Code>() { @Override public void accept(Code code) {
                    list.add(code.getDescription());
                }});
                return list;
            }
            @Override public String getAcronym() {
                return null;
            }
            @Override public String getCategory() {
                return null;
            }
            @Override public BusType getBusType() {
                return null;
            }
            @Override public String getLight() {
                return null;
            }
            @Override public List getStatusList() {
                List<String> list = new ArrayList<>();
                module.getCode().forEach(new Consumer<Code>() { @Override public void accept(Code code) {
                    list.add(code.getStatus());
                }});
                return list;
            }
            @Override public HashMap getExtras() {
                return null;
            }
            @Override public boolean isCommonModule() {
                return false;
            }
            @Override public List getCodeList() {
                List<String> list = new ArrayList<>();
                module.getCode().forEach(new Consumer<Code>() { @Override public void accept(Code code) {
                    list.add(code.getN());
                }});
                return list;
            }
            @Override public void writeToParcel(Parcel parcel, int i) {
            }
            @Override public RequestType getRequestType() {
                return null;
            }
            @Override public String getRequestId() {
                return null;
            }
            @Override public String getResponseId() {
                return null;
            }
            @Override public ResponseState getResponseState() {
                return null;
            }
            @Override public void setDescriptionList(List list) {
            }
            @Override public int describeContents() {
                return 0;
            }
        });
    }

    /**
     * The scanner may request this from a worker thread, so the prompt is posted to the main
     * looper.
     */
    @Override
    public void onKeyFlickRequested() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override public void run() { triggerKeyFlickPrompt(); }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the screen is hidden, prompts are deferred through the pending flags.
        activityVisible = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Intentionally saves nothing
    }

    @Override
    public void onDestroy() {
        // Detaches this instance from the shared scanner and calls BDApplication.cancel before the
        // screen is destroyed.
        BDApplication.getScannerInstance().setCallback(null);
        BDApplication.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !backPressed && scanFinished) {
            backPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches as the scanner callback on every resume, then replays deferred prompts before
        // it chooses between the scan title and a new prompt.
        attachToScanner();
        activityVisible = true;
        if (pendingCodesUpdate)
            showNoCodesWarning();
        if (pendingVinDialog)
        {
            pendingVinDialog = false;
            handleUnknownVehicle();
        }

        if (pendingVinPrompt)
        {
            pendingVinPrompt = false;
            promptVinEntry(hasCodes);
        }
        if (isScanActive()) {
            showScanTitle();
        } else {
            resumeOrPrompt();
            // Queued dialogs, such as the not-connected and MIL notices, are shown only when no
            // scan is active.
            DialogQueue.showPending(getSupportFragmentManager());
        }
    }

    private void resumeOrPrompt() {
        // A new scan is offered only on a live screen that is not clear-only and has not finished
        // a scan. Clear-only screens prompt to clear, and saved scans only redraw.
        if (!loadedFromSavedScan) {
            if (!clearOnly) {
                if (!scanFinished) {
                    promptScan();
                }
            } else {
                promptClearCodes();
            }
        } else {
            refreshCodesList();
        }
    }

    private void abortScanOnBtEvent() {
        // Acts only when a progress dialog is showing. It dismisses the dialog, drops the active
        // PIDs and resets the scan flags so a new scan can start.
        if (isProgressShowing()) {
            ActivityWithMenu.progressDialog.dismissAllowingStateLoss();
            VehicleManager.getOrCreateInstance().clearActivePids();
            scanIdle = true;
            BDApplication.setScanning(false);
            scanFinished = true;
            scanInProgress = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens to connection events while started; they arrive through update as Integer
        // values.
        if (ConnectionManager.getInstance() != null) ConnectionManager.getInstance().addListener(this);
    }

    @Override
    public void onStop(){
        ConnectionManager.getInstance().removeListener(this);
        if(activeDialog != null){
            activeDialog.dismiss();
            activeDialog = null;
        }
        // Because scanComplete is reset here, a clear started after the screen returns runs a scan
        // first.
        scanComplete = false;
        super.onStop();
    }

    private void attachToScanner() {
        BDApplication.getScannerInstance().setCallback(this);
    }

    @Override public void setWarningVisible(Boolean status) {
        // Enhanced capable vehicles get the connected header whatever status is. Otherwise status
        // true shows the red enhanced-not-available header, and false hides the header.
        statusView = findViewById(R.id.status);
        if(statusView != null){
            TextView statusText = (TextView) statusView.findViewById(R.id.status_header);
            if(VehicleManager.getOrCreateInstance().isEnhancedCapable()) {
                statusText.setText(getResources().getString(R.string.connection_status_connected));
                statusText.setTextColor(getResources().getColor(R.color.bd_blue));
                statusText.setBackgroundColor(getResources().getColor(R.color.headerbg));

                statusView.setVisibility(View.VISIBLE);
            } else if(status) {
                statusText.setText(getResources().getString(R.string.enhanced_not_available));
                statusText.setBackgroundColor(getResources().getColor(R.color.red));
                statusText.setTextColor(getResources().getColor(R.color.white));
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        LvmLogger.debugTrace("Options item selected");
        switch (item.getItemId()) {
            // Handles the clear, scan and share menu items. The scan item resets
            // shouldShowOdometer so the odometer prompt can show again after the next scan.
            case R.id.clear_menu_item: {
                promptClearCodes();
                break;
            }

            case R.id.scan_menu_item: {
                shouldShowOdometer = true;
                promptScan();
                break;
            }

            case R.id.action_share: {
                LvmLogger.debugTrace("Share selected");
                //check if this is a saved scan and if it has a health check attached
                ScanReport scan = null;
                String healthCheckId = null;
                // A saved report with a health check id shares the health check PDF; every other
                // case shares the scan PDF built by shareReportPdf.
                if(reportId != null){
                    scan = this.reportRepository.getReport(reportId);
                    if(scan!=null){
                        healthCheckId = scan.getHealthCheckId();
                    }
                }
                if (healthCheckId != null) {
                    Context context = this.getApplicationContext();
                    String baseName = context.getCacheDir().getAbsolutePath();
                    if (reportId != null) {
                        String dateString;
                        // The file name gets an underscore plus the formatted report date. Any
                        // failure reading the date leaves the suffix empty.
                        try {
                            ScanReport savedScan = this.reportRepository.getReport(this.reportId);
                            long utcDate = savedScan.getDate().toEpochMilliseconds();
                            dateString = "_" + Utils.formatDateStringForFileName(new Date(utcDate));
                        }catch (Exception e){
                            FileLogger.error("TroubleCodesActivity",e.toString());
                            dateString = "";
                        }
                        final File innerFile = new File(baseName, "health_check_report"+dateString+".pdf");
                        progressBar.setVisibility(View.VISIBLE);
                        // The view model answers with an event. A ready health check PDF is shared
                        // through FileProvider with read permission granted, ShareFile falls back
                        // to the scan PDF, and DisplayPendingDialog shows the banner. Every event
                        // hides the progress bar.
                        viewModel.handleShareClick(this.reportId, innerFile, new Consumer<TroubleCodesEvent>() {
                                @Override
                                public void accept(TroubleCodesEvent event) {
                                    if(event instanceof TroubleCodesEvent.ShareHealthCheckPdf) {

                                        // The authority string must match the FileProvider
                                        // authority declared for the app.
                                        Uri contentUri = FileProvider.getUriForFile(context, "com.sybedor.miravik.package", innerFile);
                                        Intent shareFileIntent = new Intent(Intent.ACTION_SEND);
                                        shareFileIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                        shareFileIntent.setDataAndType(contentUri, "application/pdf");
                                        shareFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        shareFileIntent.putExtra(Intent.EXTRA_SUBJECT, "My MiraVik Scan Result Report");
                                        shareFileIntent.putExtra(Intent.EXTRA_TEXT, "My MiraVik Scan Result Report is attached.");
                                        progressBar.setVisibility(View.INVISIBLE);
                                        Intent chooser = Intent.createChooser(shareFileIntent, "Share PDF via");
                                        startActivity(chooser);
                                    } else if (event instanceof TroubleCodesEvent.ShareFile) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        shareReportPdf();
                                    } else if (event instanceof TroubleCodesEvent.DisplayPendingDialog) {
                                        bannerLayout.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.INVISIBLE);
                                    } else {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }

                                }
                            });
                    } else {
                        shareReportPdf();
                    }
                } else {
                    shareReportPdf();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void promptScan() {
        // A scan is offered only when the model is not PSD or that notice was acknowledged, and
        // when no scan or clear runs.
        if ((!Utils.isPSD(VehicleSettings.getInstance().getModel()) || psdAcknowledged) && scanIdle && !scanInProgress) {
            // With a firmware update required, the first prompt starts an engine-light scan at
            // once and shows the warning once. If showing the warning throws
            // IllegalStateException, a toast appears when the screen is visible, and control falls
            // through to the scan choice below.
            if (VehicleManager.getOrCreateInstance().isSensorUpdateRequired() && !firmwareWarningShown) {
                pendingFirmwareWarning = true;
                try {
                    requestScan(false, false);
                    NoticeDialogFragment.createTitledMessage(getResources().getString(R.string.warning), getResources().getString(R.string.update_firmware_message),
                            getResources().getString(R.string.msg_ok)).show(getSupportFragmentManager(), "fw_warning");
                    firmwareWarningShown = true;
                    return;
                } catch (IllegalStateException e) {
                    LvmLogger.logError(e.getMessage());
                    if (activityVisible) {
                        BDApplication.showToast(R.string.update_firmware_short, false);
                    }
                }
            } else {
                pendingFirmwareWarning = false;
            }
            // Enhanced capable vehicles choose among three scan types; other vehicles get the
            // engine-light scan directly.
            if (VehicleManager.getOrCreateInstance().isEnhancedCapable()) {
                BDDialogFragment dialog = BDDialogFragment.createWithStrings(
                        getResources().getString(R.string.menu_clear_modules), getResources().getString(R.string.choose_scan), new String[] {
                        getResources().getString(R.string.cel),
                        getResources().getString(R.string.common),
                        getResources().getString(R.string.all_modules),

                });
                    dialog.show(getSupportFragmentManager(), "SCAN_CHOICE");
            } else {
                requestScan(false, false);
            }
        }
    }

    @Override public void onScanProgress(float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A progress of 0.42 while scanning shows Scanning: 42%. The cast truncates, so
                // 0.999 shows 99%.
                progressLabel = scanInProgress ? "Clearing" : "Scanning";
                updateSpinnerMessage(String.format("%s: %d%%", progressLabel, (int)(progress * 100)));
            }
        });

    }

    private void updateSpinnerMessage(String message) {
        // Ignored when no progress dialog is open.
        SpinnerModal progressDialog = ActivityWithMenu.progressDialog;
        if (progressDialog != null) {
            progressDialog.setTitle(message);
        }
    }

    private void onSensorDisconnected() {
        // Called from worker threads. It resets the scan flags, dismisses the spinner on the UI
        // thread and queues the not-connected notice.
        BDApplication.setScanning(false);
        scanInProgress = false;
        scanIdle = true;
        runOnUiThread(() -> dismissProgressDialog());
        showNotConnectedDialog();
    }

    private void showNotConnectedDialog() {
        // The view model is told first. The notice then goes through DialogQueue, which shows the
        // pending dialogs.
        viewModel.onScanWhileNotConnected();
        Resources resources = getResources();
        DialogQueue.enqueue(NoticeDialogFragment.createTitledMessage(resources.getString(R.string.not_connected_title),
                resources.getString(R.string.not_connected_message), getResources().getString(R.string.msg_ok)), "NotConnected");
        DialogQueue.showPending(getSupportFragmentManager());
    }

    private void triggerKeyFlickPrompt() {
        // One getVin value queues the key flick message under its own key flick tag. Any other
        // value falls through to showBmwClearWarning, which shows a warning tagged GenericKeyFlick
        // only for vehicles matched by isBmwVehicle. A positive answer on either dialog
        // acknowledges the key flick.
        if (VehicleSettings.getInstance().getVin().equalsIgnoreCase("TOYOTA")) {
            DialogQueue.enqueue(NoticeDialogFragment.createMessage(getString(R.string.keyflick_toyota), "OK"), "SequoiaKeyFlick");
            DialogQueue.showPending(getSupportFragmentManager());
            return;
        }
        showBmwClearWarning("GenericKeyFlick");
    }

    private void showBmwClearWarning(String tag) {
        if (isBmwVehicle()) {
            NoticeDialogFragment.createTitledMessage("Warning",
                    String.format(getString(R.string.bmw_clear_warning),
                    VinInfoManager.getInstance().getManufacturerName(VehicleSettings.getInstance().getModel())),
                    "OK").show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * The observer is removed first, and streaming is stopped once no RPM read is pending. A MIL that is off ends the clear. A MIL still
     * on with the RPM PID supported leads to an engine-running check in onEngineRpmUpdated, and
     * the spinner is kept until then.
     */
    private void onMilRecheckCompleted(Observable observable) {
        BDPid pid = (BDPid) observable;
        VehicleManager.removeObserverByName(this, "BDPID0101");
        // A MIL that is off after the clear ends it: streaming stops, and the list is redrawn and
        // the spinner dismissed on the UI thread.
        if (!((ReadinessDecoder) pid.getMode0101Entry()).milLightOn) {
            (new CommandTask()).execute(new String[]{ElmCommands.getX0Command()});
            LvmLogger.debugTrace("PID: " + pid.getId());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAndDismiss();
                }
            });
            return;
        }
        // With the light still on and the RPM PID supported, the RPM observer is added, and
        // streaming stays on until onEngineRpmUpdated.
        if (VehicleManager.getOrCreateInstance().getPidById("BDPID010C").isSupported()) {
            LvmLogger.debugTrace("Checking if engine is on");
            VehicleManager.addNamedObserverWithCallback(this, "BDPID010C", BDPid.PidCallback.PID_UPDATED_DATA);
            return;
        }
        (new CommandTask()).execute(new String[]{ElmCommands.getX0Command()});
        // With the light on and no RPM PID, streaming has just been stopped and the spinner closes
        // here.
        dismissProgressDialog();
    }

    /**
     * Redraws the list and closes the spinner.
     */
    private void refreshAndDismiss() {
        refreshCodesList();
        dismissProgressDialog();
    }
}
