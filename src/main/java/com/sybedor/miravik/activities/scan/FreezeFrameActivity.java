/*
 * Lists the freeze-frame values the vehicle reports, lets the user filter them by text, and can
 * share them as an uploaded report and a PDF. On create, the PIDs that support freeze frame go
 * into a static list, with the PID of mode 2 and number 2 (id BDPID0202) kept first. On old
 * sensors or with no Bluetooth link, the list is shown at once with a warning dialog. Otherwise a
 * FreezeFrameTask with the X1 command enables streaming and subscribes to BDPID0202; its update
 * sends X0, whose completion either subscribes every other PID or shows the list. Static flags
 * hold back dialogs and tips while the activity is paused, and onResume shows them.
 */
package com.sybedor.miravik.activities.scan;

import app.miravik.reports.AppContainer;
import app.report.items.DiagnosticAdapter;
import app.report.items.RepairReportItem;
import app.report.converter.FreezeFrameConverter;
import obd.elm.ElmCommands;
import connection.ConnectionManager;
import pdf.ScanCallback;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.TipsDialog;
import com.sybedor.miravik.reports.legacy.FreezeFrameReport;
import com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReportRepository;
import com.sybedor.miravik.utils.AnalyticsReporter;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.utils.PdfReportTask;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.VehicleQueryBuilder;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class FreezeFrameActivity extends ActivityWithMenu implements Observer, NoticeDialogFragment.NoticeDialogListener, ScanCallback {
    /**
     * These flags and the PID list are static, so all instances share them; onCreate resets
     * pidsRequested, resumed and dataLoaded for each new instance.
     */
    private static boolean dataLoaded;
    private static boolean resumed;
    /**
     * Filled by initFreezeFrameData and read by the search watcher, populateList callers and
     * buildReport; BDPID0202, when present, sits at index 0.
     */
    private static ArrayList freezeFramePids;
    /**
     * Set once the other PIDs are subscribed after a non-P0000 BDPID0202 reply; it picks which tip
     * text showTips displays.
     */
    private static boolean pidsRequested;
    private static boolean pendingTips;
    private static boolean pendingUpgrade;
    private static boolean pendingNotCompatible;
    /**
     * Read in onCreate for the current model and copied into the report by buildReport.
     */
    private static double odometer;
    private FreezeFrameReport report;
    private EditText searchField;
    private ProgressDialog loadingDialog;
    private FreezeFrameReportRepository reportRepository;

    public FreezeFrameActivity() {
        reportRepository = AppContainer.INSTANCE.getFreezeFrameReportRepository();
    }

    static EditText getSearchField(FreezeFrameActivity activity) {
        return activity.searchField;
    }

    static ArrayList getFreezeFramePids() {
        return freezeFramePids;
    }

    static boolean isActivityResumed() {
        return resumed;
    }

    static void onPid0202Response(FreezeFrameActivity activity) {
        activity.onPid0202Fetched();
    }

    static void requestPid0202Again(FreezeFrameActivity activity) {
        activity.resendPid0202();
    }

    static void setPendingTips(boolean pending) {
        pendingTips = pending;
    }

    static void showPidList(FreezeFrameActivity activity, ArrayList pids) {
        activity.populateList(pids);
    }

    static void showTipsIfNeeded(FreezeFrameActivity activity) {
        activity.showTips();
    }

    /**
     * Versions below 2.0 get the not-compatible dialog, from 2.0 up to below 2.06 the upgrade
     * dialog, and 2.06 or above neither; for example 2.05 shows the upgrade dialog, or sets
     * pendingUpgrade for onResume if paused.
     */
    private void checkSensorVersion(double sensorVersion) {
        if (sensorVersion < 2.0) {
            // 1.x.x
            if (resumed) {
                showNotCompatibleDialog();
            } else {
                pendingNotCompatible = true;
            }
        } else if (sensorVersion < 2.06) {
            // 2.x.x
            if (resumed) {
                showUpgradeDialog();
            } else {
                pendingUpgrade = true;
            }
        }
    }

    /**
     * Rebuilds freezeFramePids from every PID the VehicleManager holds and then either renders at
     * once or starts the streaming chain that fetches live freeze-frame values.
     */
    private void initFreezeFrameData() {
        LvmLogger.debugTrace("FF: Setting up freezeframe");

        freezeFramePids = new ArrayList();

        // The value from getVoltage is used here as the sensor version that chooses the branch.
        final double sensorVersion = VehicleSettings.getInstance().getVoltage();
        LvmLogger.debugTrace("FF: Sensor version : " + sensorVersion);
        // Taken when the sensor is below 2.06 or Bluetooth is down; no values are requested from
        // the vehicle on this path.
        if (sensorVersion < 2.06d || !Utils.isBTConnected()) {
            LvmLogger.debugTrace("FF: BT Connected, and sensor version is > 206");
            String pidList = "";
            for (BDPid pid : (ArrayList<BDPid>)VehicleManager.getOrCreateInstance().getAllPids()) {
                // Keeps a PID only when its mode is not 1 and it reports freeze-frame support;
                // availability is cleared so rows render as dashes.
                if (!(pid.getMode() == 1 || !pid.isfreezeFrameSupported())) {
                    pid.setFreezeFrameAvailable(false);

                    LvmLogger.debugLog("FF: SUPPORTED: Freeze frame supported : " + pid.getDescription());

                    if (pid.getMode() != 2 || pid.getPid() != 2) {
                        // pidList is only used for the log line; PID number 12 appends "0C ", and
                        // the mode 2, number 2 PID is put at the front of both the string and the
                        // list.
                        pidList += String.format("%02X ", Integer.valueOf(pid.getPid()));

                        freezeFramePids.add(pid);
                    } else {
                        pidList = String.format("%02X ", Integer.valueOf(pid.getPid())) + pidList;

                        freezeFramePids.add(0, pid);
                    }
                }
            }
            LvmLogger.debugTrace("FF: finished loop, added all FF pids: " + pidList);

            // Not connected gets the not-connected dialog, whose OK button then shows tips through
            // onPositiveClick; connected means an old sensor, so the version dialogs follow.
            if (!Utils.isBTConnected()) {
                showNotConnectedDialog();
            } else {
                checkSensorVersion(sensorVersion);
            }
        } else if (sensorVersion >= 2.06d && Utils.isBTConnected()) {
            LvmLogger.debugTrace("FF: sensor >= 206 and connected");
            BDPid pid0202 = null;

            for (BDPid pid : (ArrayList<BDPid>)VehicleManager.getOrCreateInstance().getAllPids()) {
                // PID numbers 0, 32, 64, 96 and 128 are skipped and never added to the list.
                if (!(pid.getPid() == 0 ||
                        pid.getPid() == 32 ||
                        pid.getPid() == 64 ||
                        pid.getPid() == 96 ||
                        pid.getPid() == 128)) {

                    // On this path, support is judged by what the current session reports, not by
                    // the static flag used in the first branch.
                    if (pid.isFreezeFrameSupportedThisSession()) {
                        pid.setFreezeFrameAvailable(false);

                        LvmLogger.debugTrace(String.format("FF: SUPPORTED: Freeze Frame supported. pid: %s desc %s", pid.getId(), pid.getDescription()));
                        if (pid.getMode() == 2 && pid.getPid() == 2) {
                            LvmLogger.debugTrace("FF: Adding PID0202");

                            pid0202 = pid;
                            // BDPID0202 goes first so it heads the displayed list and the report.
                            freezeFramePids.add(0, pid);
                        } else {
                            LvmLogger.debugTrace("FF: Returned " + pid.getId());

                            freezeFramePids.add(pid);
                        }
                    } else {
                        LvmLogger.debugTrace("FF: Freeze Frame Not Supported on " + pid.getId());
                    }
                }
            }
            LvmLogger.debugTrace("FF: Done loop");
            // Without BDPID0202 there is nothing to start the fetch chain, so the list is shown
            // with every value unavailable.
            if (pid0202 != null) {
                loadingDialog = ProgressDialogs.createProgressDialog(this, String.valueOf(R.string.loading_freeze_frame));
                // Not cancelable, so only code closes it: onFreezeFrameUpdated, onPid0202Fetched
                // or onLoadingDismissed.
                loadingDialog.setCancelable(false);
                loadingDialog.show();
                loadingDialog.setContentView(R.layout.progress_dialog);
                ((TextView)loadingDialog.findViewById(R.id.progressText)).setText(R.string.loading_freeze_frame);

                // Tips wait until the loading dialog closes; if the activity is paused by then,
                // pendingTips lets onResume show them.
                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (isActivityResumed()) {
                            showTipsIfNeeded(FreezeFrameActivity.this);
                        } else {
                            FreezeFrameActivity.setPendingTips(true);
                        }
                    }
                });

                // Starts the chain: X1 enables streaming, and the task's onPostExecute then
                // subscribes to BDPID0202 through requestPid0202Again.
                new FreezeFrameTask().execute(new String[]{ElmCommands.getX1Command()});
            } else {
                populateList(freezeFramePids);
                if (resumed) {
                    showTips();
                } else {
                    pendingTips = true;
                }
                LvmLogger.debugTrace("FF: No PID0202 was found!");
            }
        }
    }

    /**
     * Handles each FREEZE_FRAME_UPDATED callback from a subscribed PID.
     */
    private void onFreezeFrameUpdated(final Observable observable) {
        BDPid pid = (BDPid) observable;
        LvmLogger.debugTrace("FF: FreezeFrame Updated via pid: " + pid.getId());

        VehicleManager.addPidObserver(this, pid);

        // Marks the value as real, so populateList prints it instead of dashes.
        pid.setFreezeFrameAvailable(true);
        // A PID numbered 2 is the BDPID0202 reply; it sends X0 to turn streaming off, and that
        // task's completion calls onPid0202Fetched.
        if (pid.getPid() == 2) {
            new FreezeFrameTask().execute(new String[]{ElmCommands.getX0Command()});
        } else {
            // Any other PID waits until the VehicleManager has no active PIDs left, so the list is
            // drawn once, after the last reply.
            if (VehicleManager.getOrCreateInstance().getActivePidCount() == 0) {
                LvmLogger.debugTrace("FF: All PIDS processed");
                populateList(freezeFramePids);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (resumed) {
                    showTips();
                } else {
                    pendingTips = true;
                }
            } else {
                LvmLogger.debugTrace("FF: Still more pids...");
            }
        }
    }

    /**
     * Triggered by the Integer 6 update; it acts only while the loading dialog is still showing,
     * then clears the active PIDs so no further callbacks feed this screen.
     */
    private void onLoadingDismissed() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();

            // Reset State
            VehicleManager.getOrCreateInstance().clearActivePids();
            removeAllPids();
        }
    }

    /**
     * Runs after X0 has finished; onDestroy also sends X0, and the isFinishing check stops this
     * from running on a closing activity.
     */
    private void onPid0202Fetched() {
        if (isFinishing()) {
            LvmLogger.debugTrace("Leaving FF, turn of ATX");
            return;
        }
        BDPid pid = VehicleManager.getOrCreateInstance().getPidById("BDPID0202");
        LvmLogger.debugTrace("PID0202: " + pid.getId());
        // P0000 is treated as no stored freeze frame, and populateList shows it as "No Freeze
        // Frame Data Found".
        if (!pid.printFormattedData().equalsIgnoreCase("P0000")) {
            LvmLogger.debugTrace("FF: 02 not P0000");
            if (freezeFramePids.isEmpty()) {
                this.loadingDialog.dismiss();
                return;
            }
            // Every PID except BDPID0202 is subscribed, and each one's reply comes back through
            // onFreezeFrameUpdated until the active count reaches zero.
            Iterator it = this.freezeFramePids.iterator();
            while (it.hasNext()) {
                BDPid bdPid = (BDPid) it.next();
                LvmLogger.debugTrace("FF: Freeze Frame sent: " + bdPid.getDescription());
                bdPid.setFreezeFrameAvailable(false);

                if (pid != bdPid) {
                    pidsRequested = true;

                    VehicleManager.addPidObserverWithCallback(this, bdPid, BDPid.PidCallback.FREEZE_FRAME_UPDATED);
                }
            }
            return;
        }
        // P0000 means the other PIDs are never requested, so their rows keep the dash
        // placeholders.
        populateList(this.freezeFramePids);
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * Builds one list row per PID in the order given, sends a map of metric strings to the
     * analytics helper, swaps in a new adapter, and marks the data as loaded.
     */
    private void populateList(ArrayList pids) {
        ArrayList items = new ArrayList();
        final ListView listView = (ListView) findViewById(R.id.codes_diagnostic_list);
        HashMap hashMapData = new HashMap();
        Iterator it = pids.iterator();
        while (it.hasNext()) {
            BDPid pid = (BDPid) it.next();
            String imperial = "";
            String metric = "";
            if (pid.getId().equals("BDPID0202")) {
                // BDPID0202 shows its code text as is, with P0000 swapped for a readable message;
                // metric and imperial are the same.
                imperial = pid.printFormattedData().equals("P0000") ? "No Freeze Frame Data Found" : pid.printFormattedData();
                metric = imperial;
            } else if (pid.getId().equals("BDPID0103") || pid.getId().equals("BDPID011E")) {
                // These two ids print their formatted text without units, or "-" when no
                // freeze-frame value has arrived.
                imperial = pid.isFreezeFrameAvailable() ? pid.printFormattedData() : "-";
                metric = imperial;
            } else {
                // A value is printed only if it arrived and the response is valid; otherwise the
                // unit labels are shown after dashes.
                if (pid.isFreezeFrameAvailable() && !pid.isResponseInvalid()) {
                    LvmLogger.debugTrace("FFISSUE: 1");
                    if (pid.supportsImperial()) {
                        double convertedValue = UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), pid.getDValue());
                        // With 1 decimal place, a value of 88.46 and units "km/h", the first part
                        // is "88.5 km/h"; the converted value follows after a comma with its own
                        // decimal places and imperial unit label.
                        imperial = String.format("%." + pid.getDecimalPlaces() + "f %s", new Object[]{Double.valueOf(pid.getDValue()), pid.getUnitsString()}) + String.format(", %." + pid.getDecimalPlacesImperial() + "f %s", new Object[]{Double.valueOf(convertedValue), pid.getImperialUnits()});
                    } else {
                        imperial = String.format("%." + pid.getDecimalPlaces() + "f %s", new Object[]{Double.valueOf(pid.getDValue()), pid.getUnitsString()});
                    }
                    // The metric string has no unit label; it is the value sent in the analytics
                    // map.
                    metric = String.format("%." + pid.getDecimalPlaces() + "f", new Object[]{Double.valueOf(pid.getDValue())});
                } else {
                    LvmLogger.debugTrace("FFISSUE: 2");
                    if (pid.supportsImperial()) {
                        imperial = String.format("%s", new Object[]{"- " + pid.getUnitsString() + ", - " + pid.getImperialUnits()});
                    } else {
                        imperial = String.format("%s", new Object[]{"- " + pid.getUnitsString()});
                    }
                    metric = String.format("%s", new Object[]{"- " + pid.getUnitsString()});
                }
            }

            // The key is the PID number as two hex digits, for example 5 becomes "05"; PIDs of
            // different modes with the same number share a key, and a later one replaces an
            // earlier one in the map.
            String key = String.format("%02X", new Object[]{Integer.valueOf(pid.getPid())});

            RepairReportItem item = new RepairReportItem(key, pid.getDescription(), imperial);
            items.add(item);
            hashMapData.put(key, metric);
        }
        VehicleQueryBuilder.logPidCount(pids.size());
        final DiagnosticAdapter adapter = new DiagnosticAdapter(this, items);
        activityHelper.reportData(hashMapData);

        // The adapter is set on the UI thread whichever thread calls populateList.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setDivider(null);

                listView.setAdapter(adapter);
            }
        });
        // dataLoaded allows shareReport to build a report.
        dataLoaded = true;
        showTips();
    }

    /**
     * Converts the current report and uploads it; the result callback ignores the outcome.
     */
    private void uploadReport() {
        FreezeFrameConverter converter = new FreezeFrameConverter();
        reportRepository.uploadJavaWrapper(converter.toFreezeFrameReport(report, ""), result -> null);
    }

    private void setupSearch() {
        this.searchField = (EditText) findViewById(R.id.searchField);
        this.searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.searchField.addTextChangedListener(new TextWatcher() {
            // Every term must be a substring of the tested text; with terms ["cool", "temp"],
            // "coolant temp" matches and "coolant" does not.
            private boolean matchesAllTerms(String[] terms, String test) {
                int i = 0;
                while (i < terms.length) {
                    if (test.contains(terms[i])) {
                        i++;
                    } else {
                        return false;
                    }
                }
                LvmLogger.debugTrace("FREEZE FRAME: Match: " + test);
                return true;
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int lengthAfter) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field brings back the full PID list.
                if (FreezeFrameActivity.this.searchField.getText().length() == 0) {
                    LvmLogger.debugTrace("SEARCH: setting normal adapter");
                    showPidList(FreezeFrameActivity.this, FreezeFrameActivity.getFreezeFramePids());
                    return;
                }
                ArrayList results = new ArrayList();
                // Terms are the lowercased input split on single spaces; a double space gives an
                // empty term, which matches any text.
                String[] terms = FreezeFrameActivity.this.searchField.getText().toString().toLowerCase().split(" ");
                int i = 0;
                // Filters the shared static list, not what is on screen, so each keystroke
                // searches every PID again.
                while (i < FreezeFrameActivity.getFreezeFramePids().size()) {
                    if (matchesAllTerms(terms, ((BDPid) FreezeFrameActivity.getFreezeFramePids().get(i)).getSearchableString())) {
                        results.add((BDPid) FreezeFrameActivity.getFreezeFramePids().get(i));
                    }

                    i++;
                }
                LvmLogger.debugTrace("SEARCH: setting results adapter");
                showPidList(FreezeFrameActivity.this, results);
            }
        });
        this.searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The enter key hides the soft keyboard; returning false lets the event
                    // continue to other handlers.
                    InputMethodManager imm = (InputMethodManager) getSystemService("input_method");

                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
        this.searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change, gain or loss, hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService("input_method");

                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    private void showNotConnectedDialog() {
        Resources res = getResources();
        NoticeDialogFragment.createTitledMessage(res.getString(R.string.pid_popup_not_connected_title), res.getString(R.string.pid_popup_not_connected_message), res.getString(R.string.ok)).show(getSupportFragmentManager(), "NotConnected");
    }

    private void showNotCompatibleDialog() {
        NoticeDialogFragment.createMessage(getResources().getString(R.string.freeze_frame_not_compatible), getResources().getString(R.string.ok)).show(getSupportFragmentManager(), "FF_not_compatible");
    }

    /**
     * When paused, the tip is deferred to onResume; otherwise the text depends on whether the
     * other PIDs were requested.
     */
    private void showTips() {
        if (!resumed) {
            pendingTips = true;
        } else if (pidsRequested) {
            TipsDialog.showTip(this, "Freeze frame shows the sensor values at the time the last Trouble Code was triggered");
        } else {
            TipsDialog.showTip(this, "Freeze frame data is only available if your Check Engine Light is ON");
        }
    }

    private void showUpgradeDialog() {
        NoticeDialogFragment.createMessage(getResources().getString(R.string.freeze_frame_needs_upgrade), getResources().getString(R.string.ok)).show(getSupportFragmentManager(), "FF_need_upgrade");
    }

    /**
     * Needs the list to be loaded first; the report is built and uploaded whatever the network
     * state, but the PDF is requested only when Wi-Fi is connected.
     */
    private void shareReport() {
        if (this.dataLoaded) {
            PdfReportTask pdfTask = new PdfReportTask();
            // This activity gets the result through onPdfCreated, which closes the progress dialog
            // shown below.
            pdfTask.setListenerWithRequestId(this, -1);

            buildReport();
            // The JSON text is stored on the report before the upload, so the converted upload
            // includes it.
            JsonObject freezeFrameJson = Utils.getFreezeFrameJsonDocument(report);
            report.jsonDataString = freezeFrameJson.toString();

            this.uploadReport();

            if (VehicleSettings.getInstance().isWifiConnected()) {
                this.loadingDialog = ProgressDialogs.createProgressDialog(this, String.valueOf(R.string.loading_pdf));
                this.loadingDialog.show();
                this.loadingDialog.setContentView(R.layout.progress_dialog);
                ((TextView) this.loadingDialog.findViewById(R.id.progressText)).setText(R.string.loading_pdf);

                pdfTask.requestFreezeFramePdf(this.report, freezeFrameJson);
            } else {
                NoticeDialogFragment.newMessage(R.string.no_network_error, R.string.ok).show(getSupportFragmentManager(), "network");
            }
        } else {
            NoticeDialogFragment.createMessage(getString(R.string.scan_results_not_available_message), getString(R.string.ok)).show(getSupportFragmentManager(), "scan_first");
        }
    }

    @Override
    public String getTitleText() {
        return "Freeze Frame";
    }

    @Override
    public void onItemClick2(DialogFragment dialog, int index) {
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    /**
     * Only the not-connected dialog leads to tips; the version dialogs close without further
     * action.
     */
    @Override
    public void onPositiveClick(final DialogFragment dialog) {
        LvmLogger.debugTrace("TIP: dismissed");

        if (dialog.getTag().equals("NotConnected")) {
            showTips();
        }
    }

    /**
     * Shows every dialog and tip that was deferred while paused, and clears each flag first so it
     * is shown once.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        if (pendingUpgrade) {
            pendingUpgrade = false;
            showUpgradeDialog();
        }

        if (pendingNotCompatible) {
            pendingNotCompatible = false;
            showNotCompatibleDialog();
        }

        if (pendingTips) {
            pendingTips = false;
            showTips();
        }
    }

    /**
     * The ConnectionManager listener is added in onStart and removed in onStop, so it is
     * registered only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ConnectionManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        ConnectionManager.getInstance().removeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityHelper = new AnalyticsReporter();

        // Static flags left from an earlier instance are reset before the data setup reads them.
        pidsRequested = false;
        resumed = true;

        setContentView(R.layout.diagnostic_list_view);
        setLayoutResId(R.menu.menu_empty);

        TextView title = ((TextView) findViewById(R.id.diagnosticNameText));
        TextView subTitle = (TextView) findViewById(R.id.diagnosticSubTitle);
        TextView note = (TextView) findViewById(R.id.diagnosticSubNote);
        title.setText(R.string.freeze_frame_title);
        subTitle.setText(R.string.freeze_frame_summary);
        note.setText(R.string.freeze_note);

        odometer = OdometerReader.getLatestReading(VehicleSettings.getInstance().getModel());

        dataLoaded = false;
        // The pass marker is set before initFreezeFrameData, and onDestroy sets the other marker.
        if (Utils.isBTConnected()) {
            VehicleManager.getOrCreateInstance().markSecondPassDone();
        }

        // Data setup runs before setupSearch, so the list exists when the first search runs.
        initFreezeFrameData();
        setupSearch();
    }

    @Override
    public void onDestroy() {
        LvmLogger.debugTrace("FF Destroy");

        // Sends X0 so streaming is turned off when connected; the task's completion reaches
        // onPid0202Fetched, which then returns because the activity is finishing.
        new FreezeFrameTask().execute(new String[]{ElmCommands.getX0Command()});

        VehicleManager.getOrCreateInstance().markFirstPassDone();
        this.dataLoaded = false;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LvmLogger.debugTrace("Options item selected");

        if (item.getItemId() == R.id.action_share_report) {
            LvmLogger.debugTrace("Share selected");
            shareReport();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subscribes to BDPID0202 after X1 completes; its reply arrives through update as
     * FREEZE_FRAME_UPDATED.
     */
    private void resendPid0202() {
        VehicleManager.addPidObserverWithCallback(this, VehicleManager.getOrCreateInstance().getPidById("BDPID0202"), BDPid.PidCallback.FREEZE_FRAME_UPDATED);
    }

    /**
     * The report holds the shared PID list itself, with the odometer reading, and uses the vehicle
     * model as its VIN.
     */
    public void buildReport() {
        this.report = new FreezeFrameReport();
        this.report.pids = freezeFramePids;
        this.report.Odometer = odometer;
        this.report.VIN = VehicleSettings.getInstance().getModel();
    }

    /**
     * A result starting with "ERROR" is shown with the failure message; any other result is passed
     * to a share chooser.
     */
    @Override
    public void onPdfCreated(String report) {
        this.loadingDialog.cancel();

        if (!report.startsWith("ERROR")) {
            LvmLogger.debugTrace("PDF Created: " + report);

            startActivity(resolveIntent(resolveIntentFor(-5, report), "How would you like to share?"));
        } else {
            NoticeDialogFragment.createMessage(getString(R.string.create_pdf_failed) + "\n" + report, getString(R.string.ok)).show(getSupportFragmentManager(), "CREATE_PDF_FAILED");
        }
    }

    @Override
    public void update(Observable observable, Object object) {
        if (object instanceof Integer) {
            if (6 == ((Integer) object).intValue()) {

                onLoadingDismissed();
            }
            return;
        }
        switch (((BDPid.PidCallback) object)) {
            case FREEZE_FRAME_UPDATED:
                onFreezeFrameUpdated(observable);
                return;
            default:
                LvmLogger.logError("UNHANDLED UPDATE METHOD");
                return;
        }
    }

    /**
     * Switches streaming on or off in the background, then continues the fetch chain on the UI
     * thread.
     */
    private class FreezeFrameTask extends AsyncTask<String, Void, Void> {
        String command;

        private FreezeFrameTask() {
        }

        @Override
        protected Void doInBackground(String... commands) {
            this.command = commands[0];
            // With no Bluetooth link, neither step does anything and the chain stops.
            if (Utils.isBTConnected()) {
                if (this.command.equals(ElmCommands.getX1Command())) {
                    VehicleManager.getOrCreateInstance().enableStreaming();
                } else {
                    VehicleManager.getOrCreateInstance().disableStreaming();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Connection is checked again after the background step; X1 leads to the BDPID0202
            // subscription and X0 to onPid0202Fetched.
            if (Utils.isBTConnected()) {
                if (this.command.equals(ElmCommands.getX1Command())) {
                    FreezeFrameActivity.requestPid0202Again(FreezeFrameActivity.this);
                } else if (this.command.equals(ElmCommands.getX0Command())) {
                    FreezeFrameActivity.onPid0202Response(FreezeFrameActivity.this);
                }
            }
            super.onPostExecute(result);
        }
    }
}
