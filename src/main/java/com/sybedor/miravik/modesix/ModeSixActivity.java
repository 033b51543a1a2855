/*
 * Runs an on-board diagnostics mode 6 scan on the connected vehicle, keeps the parsed test results
 * in a static list, and lets the user filter them, switch between raw and normalized display, and
 * share them as a PDF report. onCreate calls startScan, which checks the connection, battery
 * voltage, protocol and mode 6 support, then calls scanNextPid to register this activity as the
 * observer for one pid at a time. Each reply arrives in update(), goes through ResultParser into
 * allResults, and triggers the request for the following pid until the range runs out. Sharing
 * builds and uploads a report, then asks for a PDF whose outcome comes back through onMessage.
 */
package com.sybedor.miravik.modesix;

import app.adapters.Mode6ResultAdapter;

import app.miravik.reports.AppContainer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import connection.ConnectionManager;
import app.report.converter.ModeSixConverter;
import formatter.Mode06Formatter;
import app.report.xml.MessageCallback;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.TipsDialog;
import com.sybedor.miravik.activities.scan.Mode6TestResult;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.reports.legacy.ModeSixReport;
import com.sybedor.miravik.reports.model.mode_six.ModeSixReportRepository;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.utils.PdfReportTask;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;

public class ModeSixActivity extends ActivityWithMenu implements MessageCallback {
    // Members -- All
    private boolean scanFinished; // true once the last result is parsed
    private boolean scanStarted; // true once startScan reaches the first pid request
    /**
     * Static, so it carries over to later instances; onCreateOptionsMenu forces it to true
     * whenever useCan is false, and share copies it into every result before the report is built.
     */
    private static boolean rawMode = false;
    /**
     * Holds Mode6TestResult objects. It is static, so a recreated activity finds it non-empty and
     * redraws it instead of scanning again; onDestroy clears it only when the activity is
     * finishing.
     */
    private static ArrayList allResults = new ArrayList();
    /**
     * Read from OdometerReader at the end of onCreate and copied into the report by buildReport.
     */
    private static double odometer = 0.0;
    /**
     * Rebuilt by buildReport on every share; uploadReport and the PDF request both read it, so
     * buildReport has to run first.
     */
    private ModeSixReport report;
    /**
     * Filled once in the constructor from AppContainer and used only by uploadReport.
     */
    private ModeSixReportRepository repository;


    // Members -- CAN condition.
    private boolean useCan; // false for pre-CAN protocols
    private boolean extendedScan; // scan pids up to 0xFF instead of only the first 0x20

    /**
     * Assigned in setupSearch; onCreate calls setupSearch before any scan, so showList's item
     * listener can use it.
     */
    EditText searchField;
    /**
     * Set in afterTextChanged to the length of the query, and only while the query is non-empty.
     */
    int searchLength = 0;


    public ModeSixActivity() {
        super();
        repository = AppContainer.instance.getModeSixReportRepository();
    }

    /**
     * @return boolean true if car supports CAN, thus correct protocol to use 6A
     */
    static boolean getUseCan(ModeSixActivity activity) {
        return activity.useCan;
    }

    /**
     * Static helpers that take the activity explicitly; the search listener and ResultParser call
     * them to redraw the list or append to it.
     */
    static void showResults(ModeSixActivity activity, ArrayList results) {
        activity.showList(results);
    }

    static void addResults(ModeSixActivity activity, ArrayList results) {
        activity.appendResults(results);
    }

    static ArrayList getAllResults() {
        return allResults;
    }
    /**
     * This method sends out the first request for the task. <br>
     * The results will come over update().
     * @param nextPID first pid to try
     * @return if another request was sent or we are done
     */
    private boolean scanNextPid(int nextPID) {
        boolean sentRequest = false;
        // With extendedScan the range covers pids 0x01 to 0xFF; otherwise the scan stops before
        // 0x20.
        final int maxPid = extendedScan ? 0x100 : 0x20;
        while (nextPID < maxPid) {
            LvmLogger.debugTrace(String.format("Mode6: nextPid: 0x%02X", nextPID));
            // A false result means no request went out for this pid, so the loop moves on. A true
            // result stops the loop; the reply then arrives through update(), which calls back
            // here with the following pid.
            sentRequest = VehicleManager.getOrCreateInstance().addMode6Observer(this, nextPID, extendedScan);
            if (!sentRequest) {
                nextPID++;
                // Example: a request for 0x1F is not sent, so nextPID becomes 0x20, a multiple of
                // 0x20, and is bumped to 0x21. Support pids are never requested.
                if (nextPID % 0x20 == 0) { // 0x20, 0x40 ... 0xE0 are support pids.
                    LvmLogger.debugTrace("Mode6: Skipping support pid");
                    nextPID++;
                }
            } else {
                LvmLogger.debugTrace(String.format("Mode6: OK Send first request: 0x%02X", nextPID));
                break;
            } // end if sent request
        } // end for each expected pid
        if (nextPID == 0x100) {
            LvmLogger.debugTrace("Mode6: We be done");
        }
        // Reaching the end of the range means no request is outstanding, so the scan is marked
        // finished and everything collected is drawn.
        if (nextPID >= maxPid) {
            // The not-supported notice appears only for a short scan that found nothing; an
            // extended scan with no results just shows the empty view.
            if (!extendedScan && allResults.size() == 0) {
                try {
                    NoticeDialogFragment.newMessage(R.string.mode6_a_not_supported,
                            R.string.ok).show(this.getSupportFragmentManager(), "M6_NotSupported");
                } catch (IllegalStateException e) {
                    LvmLogger.debugTrace("Error showing M6 not supported warning");
                }

            }
            scanFinished = true;
            showList(allResults);
        }
        LvmLogger.debugTrace(String.format("Mode6: Found next: %s, pid: 0x%02X", sentRequest, nextPID));
        // This is false both when the range is exhausted and when the loop found nothing to send.
        return sentRequest;
    }

    /**
     * Dismisses the progress dialog and stops pending requests if the dialog is still showing.
     */
    private void finishScanIfVisible() {
        // It acts only while the progress dialog is visible. It clears the active pids so no
        // further replies arrive, and it marks the scan finished so a later notification does
        // nothing.
        if (progressDialog != null && progressDialog.isVisible()) {
            dismissProgressDialog();
            VehicleManager.getOrCreateInstance().clearActivePids();
            scanFinished = true;
        }
    }

    /**
     * Render results to the user
     */
    private void showList(final ArrayList results) {
        // A null list is ignored. An empty list swaps in the unsupported message instead of the
        // list.
        if (results == null) return;

        LvmLogger.debugTrace("Mode6: results size: " + results.size());
        final ListView listView = findViewById(R.id.result_list);

        if (results.isEmpty()) {
            toggleEmptyView(true);
        } else {
            toggleEmptyView(false);
            LvmLogger.debugTrace("Mode6: Added adapter view");
            // Tapping a row takes focus away from the search field, and the field's focus listener
            // then hides the keyboard.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    searchField.clearFocus();
                    searchField.setSelected(false);
                }
            });

            // A fresh adapter is built on each call with the current rawMode, so every redraw
            // reflects the raw or normalized choice.
            final Mode6ResultAdapter adapter = new Mode6ResultAdapter(this, results);
            adapter.setRaw(rawMode);
            // The adapter is attached through runOnUiThread, so showList works whichever thread
            // calls it.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setDivider(null);
                    listView.setAdapter(adapter);
                }
            });

        }
    }

    private void showNotConnected() {
        Resources res = getResources();
        NoticeDialogFragment.createTitledMessage(res.getString(R.string.not_connected),
                res.getString(R.string.connect_to_get_data),
                res.getString(R.string.ok)).show(this.getSupportFragmentManager(), "NotConnected");
    }

    private void uploadReport() {
        // Converts the current report with an empty owner string. The callback ignores the
        // returned report id.
        ModeSixConverter converter = new ModeSixConverter();
        String owner = "";
        repository.uploadJavaWrapper(converter.toModeSixReport(report, owner), reportId -> null);
    }

    private void startScan() {
        LvmLogger.debugTrace("Mode6: Starting scan");
        // Without a Bluetooth connection the scan never starts, so scanStarted stays false and
        // onCreate shows no tip.
        if (!Utils.isBTConnected()) {
            showNotConnected();
            return;
        }

        // The scan starts out assuming CAN with the extended range; the protocol and support
        // checks below can narrow it.
        extendedScan = true;
        useCan = true;
        // Below this voltage the scan is aborted with a low-battery message before any pid is
        // requested.
        if (VehicleSettings.getInstance().getVoltage() < 2.19) {
            NoticeDialogFragment.newTitledMessage(R.string.general_error,
                    R.string.battery_low_cannot_read_6a,
                    R.string.ok).show(this.getSupportFragmentManager(), "M6_NotSupported");
            return;
        }

        // Protocols numbered 5 or lower are treated as non-CAN. The X1 command is sent, useCan is
        // cleared, and the menu is rebuilt so onCreateOptionsMenu forces raw mode and disables the
        // toggle.
        if (VehicleSettings.getInstance().getObd2Protocol() <= 5) {
            LvmLogger.logError("Mode6: NOT CAN!");
            // send X1 command.
            VehicleManager.getOrCreateInstance().sendCommand(ElmCommands.getX1Command());
            useCan = false;
            invalidateOptionsMenu();
        }

        boolean supported6a =
                VehicleManager.getOrCreateInstance().isMode6Supported();
        // Without mode 6 support, a CAN vehicle gets an error and the scan stops. A non-CAN
        // vehicle still scans, but only the pids below 0x20.
        if (!supported6a) {
            if (useCan) {
                LvmLogger.debugTrace("Mode 6 supported");
                dismissProgressDialog();
                NoticeDialogFragment.newTitledMessage(R.string.general_error,
                        R.string.mode6_a_not_supported, R.string.ok).show
                        (this.getSupportFragmentManager(), "M6_NotSupported");
                return;
            } else {
                LvmLogger.debugTrace("Mode 6 NOT supported -- non can");
                extendedScan = false;
            }
        } else {
            LvmLogger.debugTrace("Mode 6 IS supported");
        }
        // Set before the first request so that onCreate, which checks it right after startScan
        // returns, knows the scan really began.
        scanStarted = true;
        scanNextPid(0x01);
    }

    /**
     * Shows the unsupported message instead of the result list, or the other way round.
     *
     * @param viewIt true to show the unsupported message.
     */
    private void toggleEmptyView(final boolean viewIt) {
        // Visibility changes are posted to the UI thread, matching the way showList attaches its
        // adapter.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewIt) {
                    findViewById(R.id.txt_unsupported).setVisibility(View.VISIBLE);
                    findViewById(R.id.result_list).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.txt_unsupported).setVisibility(View.GONE);
                    findViewById(R.id.result_list).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public String getTitleText() {
        return "Mode 6";
    }

    private void setupSearch() {
        searchField = findViewById(R.id.search_field);
        // Plain text with suggestions turned off, so the keyboard does not alter search terms.
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // leave blank
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // leave blank
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Example: the query "o2 b1" is split into ["o2", "b1"], and a result is kept only
                // if its searchable string contains both terms. Only the query is lowercased here.
                // A query made of spaces alone splits into an empty array, so every result
                // matches.
                if (searchField.getText().length() != 0) {
                    searchLength = searchField.getText().length();
                    ArrayList<Mode6TestResult> newResults = new ArrayList<Mode6TestResult>();

                    String[] termList = searchField.getText().toString().toLowerCase().split(" ");

                    // each search term has to be in the result's searchable string
                    for (int i = 0; i < getAllResults().size(); i++) {
                        if (containsAll(termList, ((Mode6TestResult) getAllResults().get(i)).getSearchableString())) {
                            newResults.add((Mode6TestResult) getAllResults().get(i));
                        }
                    }
                    LvmLogger.debugTrace("SEARCH: setting results adapter");
                    // The filtered list gets its own adapter through showList; allResults itself
                    // is left unchanged.
                    showResults(ModeSixActivity.this, newResults);
                } else {
                    LvmLogger.debugTrace("SEARCH: setting normal adapter");
                    // Clearing the query redraws the full result list.
                    showResults(ModeSixActivity.this, getAllResults());
                }
            }

            // This returns true for an empty term array. Any term that fails contains() rejects
            // the item at once.
            private boolean containsAll(String[] termList, String itemInList) {
                for (int i = 0; i < termList.length; i++) {
                    if (!itemInList.contains(termList[i])) return false;
                }
                return true;
            }
        });


        // We don't have onEditorAction to listen to so let's do it here
        searchField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the keyboard. Returning false lets the field still process the key
                // itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }

        });
        // The keyboard is hidden on every focus change, whether the field gains focus or loses it.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    /**
     * These dialog callbacks, declared by a supertype, take no action in this activity.
     */
    @Override
    public void onPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onItemClick2(DialogFragment dialog, int choice) {
    }

    private void share() {
        // Sharing is allowed only once scanNextPid or finishScanIfVisible has marked the scan
        // finished; until then a wait notice is shown instead.
        if (scanFinished) {
            // Each result is given the current display mode so that the report matches what the
            // list shows.
            for (Mode6TestResult item : (ArrayList<Mode6TestResult>) allResults) {
                item.useRaw(rawMode);
            }
            buildReport();
            // The upload runs before the Wi-Fi check, so it happens even when the PDF step is
            // skipped.
            uploadReport();
            if (!VehicleSettings.getInstance().isWifiConnected()) {
                NoticeDialogFragment.newMessage(R.string.connect_to_wifi,
                        R.string.ok).show(this.getSupportFragmentManager(), "network");
                return;
            }
            // The spinner shown here is dismissed in onMessage once the PDF task reports back.
            showSpinner("Creating Report...");
            PdfReportTask task = new PdfReportTask();
            task.setListener(this);
            task.requestModeSixPdf(report);
        } else {
            NoticeDialogFragment.newMessage(R.string.wait_for_scan_to_finish,
                    R.string.ok).show(this.getSupportFragmentManager(), "wait_finish");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before super.onCreate and setContentView add any
        // content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_six);

        setLayoutResId(R.menu.modesix);
        setupSearch();

        // X0 is sent on every create while connected; startScan may then send X1 for a non-CAN
        // protocol.
        if (Utils.isBTConnected()) {
            VehicleManager.getOrCreateInstance().sendCommand(ElmCommands.getX0Command());
        }

        // A new scan starts only when no results are kept. Otherwise the kept results are redrawn
        // and useCan is restored from the saved state.
        if (allResults == null || allResults.isEmpty()) {
            scanFinished = false;
            startScan();
            // The tip appears only when the scan actually began on a CAN vehicle.
            if (useCan && scanStarted) {
                TipsDialog.showTip(this, getString(R.string.mode6_supported_yes_tip));
            }
        } else {
            if (savedInstanceState != null) {
                useCan = savedInstanceState.getBoolean("useCan", useCan);
            }
            showList(allResults);
        }

        odometer = OdometerReader.getLatestReading(VehicleSettings.getInstance().getModel());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // For a non-CAN vehicle, raw mode is forced on, and because the flag is static it stays
        // on.
        if (!useCan) {
            rawMode = true;
        }

        if (rawMode) {


            // set the rawMenuItem's title to "Normalize"
            MenuItem rawMenuItem = menu.getItem(0);
            rawMenuItem.setTitle(getResources().getString(R.string.normalize));
            if (useCan) {
                rawMenuItem.setEnabled(true);
            } else {
                rawMenuItem.setEnabled(false);
            }

        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Results are cleared only when the activity is really finishing, so recreation keeps them
        // and skips a rescan.
        if (isFinishing()) {
            if (allResults != null) {
                allResults.clear();
            }
        }
        // The observer is always removed, so VehicleManager stops calling update() on a destroyed
        // activity.
        VehicleManager.getOrCreateInstance().removeMode6Observer(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // useCan is read back in onCreate, but only on the path that redraws kept results.
        outState.putBoolean("useCan", useCan);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LvmLogger.debugTrace("Options item selected");

        switch (item.getItemId()) {
            case R.id.save:
                share();
                LvmLogger.debugTrace("Share selected");
                break;
            case R.id.raw:
                LvmLogger.debugTrace("RAW: title: " + item.getTitle());
                // The current title decides the direction: the "raw" title switches to raw mode
                // and relabels the item "normalize", and any other title switches back.
                if (item.getTitle().equals(getResources().getString(R.string.raw))) {
                    LvmLogger.debugTrace("RAW: Changing");
                    item.setTitle(R.string.normalize);
                    rawMode = true;

                } else {
                    LvmLogger.debugTrace("RAW: Changing back");
                    item.setTitle(R.string.raw);
                    rawMode = false;
                }

                // reset the adapter
                ListView listView = (ListView) findViewById(R.id.result_list);
                if (listView != null) {
                    // The existing adapter is reused, and notifyDataSetInvalidated makes the list
                    // redraw its rows in the new mode.
                    final Mode6ResultAdapter adapter = (Mode6ResultAdapter) listView.getAdapter();
                    if (adapter != null) {
                        adapter.setRaw(rawMode);
                        adapter.notifyDataSetInvalidated();
                    }
                }

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connection events reach this activity only between onStart and onStop.
        ConnectionManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConnectionManager.getInstance().removeListener(this);
    }


    private void appendResults(ArrayList newResults) {
        // The new results are appended and the whole list is redrawn with a new adapter, so any
        // active search filter is replaced by the full list.
        allResults.addAll(newResults);
        showList(allResults);
    }

    private void buildReport() {

        report = new ModeSixReport();
        // The report refers to the shared allResults list rather than a separate copy of it.
        report.setItems(allResults);
        report.setUseCan(useCan);
        report.setOdometer(odometer);
        // The VIN field is filled from VehicleSettings.getModel().
        report.setVIN(VehicleSettings.getInstance().getModel());
    }

    @Override
    public void onMessage(String msg) {
        dismissProgressDialog();
        // A message that starts with "ERROR" means the PDF task failed. Any other message is
        // handed to resolveIntentFor to open a share chooser.
        if (!msg.startsWith("ERROR")) {
            LvmLogger.debugTrace("PDF Created: " + msg);
            startActivity(resolveIntent(resolveIntentFor(-9, msg), "How would you like to share?"));
        } else {
            NoticeDialogFragment.createMessage(
                    this.getString(R.string.check_wifi_and_retry) + "\n" + msg,
                    this.getString(R.string.ok)).show(this.getSupportFragmentManager(),
                    "CREATE_PDF_FAILED");
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        LvmLogger.debugTrace("Mode6: 06XX update");
        // A BDPid reply means one pid has finished. The observer is removed, valid data is parsed,
        // and the next pid is requested.
        if (observable instanceof BDPid) {
            BDPid changed = (BDPid) observable;
            // This has to happen before scanNextPid, which registers the activity again for the
            // following pid.
            VehicleManager.getOrCreateInstance().removeMode6Observer(this);
            LvmLogger.debugTrace(String.format("Mode6: 06XX update removing 0x%02X", changed.getPid()));
            if (!isProgressShowing()) {
                showSpinner(getString(R.string.requesting_values));
            }
            // An invalid response adds nothing, but the scan still moves on to the next pid.
            if (!changed.isResponseInvalid()) {
                new ResultParser().parseResponse(changed);
            }

            scanNextPid(changed.getPid() + 1);
            // scanNextPid sets scanFinished once the range is exhausted, so this is the last reply
            // and the spinner can be dismissed.
            if (scanFinished) {
                // This is the last update, safe to dismiss progress dialog.
                dismissProgressDialog();
            }
        } else if (data instanceof Integer) {
            Integer pid = (Integer) data;
            // Now check the pid and see if we are done.
            if (pid == 0x6) {
                if (!scanFinished) {
                    finishScanIfVisible();
                }
            }
        } else {
            LvmLogger.logError("Mode6: Observable is not a PID");
        }
    }


    /**
     * Turns one BDPid reply into Mode6TestResult entries and appends them to the shared list
     * through addResults.
     */
    private class ResultParser {
        void parseResponse(BDPid pid) {
            LvmLogger.debugTrace(String.format("Mode6: Updated id: %s, mode: %s, pid: %s",
                    pid.getId(), pid.getMode(), pid.getPid()));

            // A null entry means the reply carries no mode 06 data, so nothing is added.
            final Mode06Formatter data = (Mode06Formatter) pid.getMode06XXEntry();
            if (data == null) {
                LvmLogger.logError("Mode6: Should be of type 06XX");
                return;
            }
            ArrayList<Short> bytelist = data.getData();
            // This hex string, for example " 01 0A FF", is built only for the log.
            String taskdata = "";
            for (int bytecount = 0; bytecount < bytelist.size(); bytecount++) {
                taskdata += (String.format(" %02X", bytelist.get(bytecount)));
            }
            LvmLogger.debugTrace("NONCAN: PID: " + pid.getPid());
            LvmLogger.debugTrace("NONCAN: Task Data: " + taskdata);

            // For CAN, each test result takes 9 bytes and any leftover bytes are dropped. Example:
            // 20 bytes give 2 results and the last 2 bytes are ignored.
            if (getUseCan(ModeSixActivity.this)) {
                // CAN: 9 bytes per test result
                ArrayList<Mode6TestResult> newResults = new ArrayList<Mode6TestResult>();
                for (int i = 0; i < bytelist.size() / 9; i++) {
                    Short[] items = new Short[9];
                    for (int j = 0; j < 9; j++) {
                        items[j] = bytelist.get(i * 9 + j);
                    }
                    newResults.add(new Mode6TestResult(items));
                }
                addResults(ModeSixActivity.this, newResults);
            } else {
                // non-CAN: 5 bytes per test result
                ArrayList<Mode6TestResult> newResults = new ArrayList<Mode6TestResult>();
                // For non-CAN, at least 5 bytes are needed and each 5-byte chunk becomes one
                // result. Example: 12 bytes give 2 results.
                if (bytelist.size() > 4) {
                    for (int i = 0; i < bytelist.size() / 5; i++) {
                        Short[] items = new Short[5];
                        for (int j = 0; j < 5; j++) {
                            items[j] = bytelist.get(i * 5 + j);
                        }
                        Mode6TestResult mode6 = new Mode6TestResult(items, getUseCan(ModeSixActivity.this), pid.getPid(), false);

                        // Check for duplicates
                        boolean duplicate = false;

                        // A result counts as a duplicate if its getUniqueNonCan value matches an
                        // entry from this reply or one already stored. Duplicates are logged and
                        // skipped.
                        for (Mode6TestResult item : newResults) {
                            if (item.getUniqueNonCan() == mode6.getUniqueNonCan()) {
                                duplicate = true;
                                break;
                            }
                        }

                        if (!duplicate && getAllResults() != null) {
                            for (Mode6TestResult item : (ArrayList<Mode6TestResult>) getAllResults()) {
                                if (item.getUniqueNonCan() == mode6.getUniqueNonCan()) {
                                    duplicate = true;
                                    break;
                                }
                            }
                        }

                        if (!duplicate) {
                            LvmLogger.debugTrace("NONCAN: Added " + mode6.getFormattedId() + " ID: " + mode6.getUniqueNonCan());

                            newResults.add(mode6);
                        } else {
                            LvmLogger.debugTrace("NONCAN: Added (NOT ADDING)" + mode6.getFormattedId() + " ID: " + mode6.getUniqueNonCan());

                        }
                    }
                    // This is called even when nothing new was added, which still redraws the full
                    // list.
                    addResults(ModeSixActivity.this, newResults);
                }
            }
        }

    }
}
