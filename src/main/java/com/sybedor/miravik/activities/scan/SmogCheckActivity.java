/*
 * Reads OBD readiness monitors and confirmed and pending trouble-code counts into a SmogReport,
 * rebuilds a list of pass/fail/incomplete rows, and lets the user upload and share the result.
 * onStart sends the X1 command through VehicleStateTask; when that finishes with Bluetooth
 * connected, onScanStarted unlocks the menu and, if autoScan is set, startAutoScan requests three
 * PID ids via addPid. update receives each BDPid notification, copies its data into the report and
 * removes that id; when getPidCount reaches zero it marks data ready, rebuilds the list and
 * reports state. The row builders also write report.Status, so the order in which refreshList
 * calls them decides the final status. Sharing starts an upload, asks pdfGenerator for a PDF, and
 * onMessage then opens a share chooser or shows the error.
 */
package com.sybedor.miravik.activities.scan;

import app.miravik.reports.AppContainer;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.TipsDialog;
import com.sybedor.miravik.dialog.SpinnerModal;
import com.sybedor.miravik.items.generic.GenericItem;
import com.sybedor.miravik.items.generic.GenericItemAdapter;
import com.sybedor.miravik.reports.legacy.LegacyReportWriter;
import com.sybedor.miravik.reports.legacy.SmogCheckReport;
import com.sybedor.miravik.reports.legacy.SmogReport;
import com.sybedor.miravik.reports.model.smog.SmogReportRepository;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import app.report.xml.MessageCallback;
import connection.ConnectionManager;
import app.report.converter.SmogConverter;
import obd.elm.ElmCommands;
import app.pid.ReadinessDecoder;

import java.util.ArrayList;
import java.util.Observable;

public class SmogCheckActivity extends ActivityWithMenu implements View.OnClickListener, NoticeDialogFragment.NoticeDialogListener, MessageCallback
{
    LegacyReportWriter pdfGenerator;
    private SmogReportRepository reportRepository;
    /**
     * These three flags are static, so they outlive this activity instance. vehicleDataReady is
     * cleared whenever the screen is created, and autoScan keeps its last toggle.
     */
    private static boolean autoScan = false;
    /**
     * Gates activityHelper.reportState at the end of a scan: a manual New Report sets it true, and
     * turning auto scan on sets it false, so auto-scan results are not reported.
     */
    private static boolean uploadEnabled = true;
    private static boolean vehicleDataReady = false;
    /**
     * onPrepareOptionsMenu returns false until onScanStarted sets this, which keeps the menu
     * hidden until streaming has been switched on.
     */
    private boolean menuReady;
    private SmogReport report;
    private SpinnerModal spinner;
    /**
     * True when no scan is in flight. startAutoScan clears it, and the abort path in update
     * (Integer 6) runs only while it is false, so an abort can only interrupt a running scan.
     */
    private boolean waitingForData;
    /**
     * Filled by splitTestLists only once a scan has finished; both lists are null before that and
     * are passed as they are to reportState.
     */
    ArrayList completedTests;
    ArrayList pendingTests;

    /**
     * The repository is taken from AppContainer.instance at construction time, so that container
     * must already exist before Android instantiates this activity.
     */
    public SmogCheckActivity()
    {
        this.reportRepository = AppContainer.instance.getSmogReportRepository();
    }

    /**
     * Static accessors let the anonymous Runnable and the inner task reach private members of the
     * enclosing activity.
     */
    static SpinnerModal getSpinner(final SmogCheckActivity activity) {
        return activity.spinner;
    }

    /**
     * onVehicleReady has an empty body, so the X0 path in VehicleStateTask ends here with no
     * effect on this screen.
     */
    static void onVehicleDisconnected(SmogCheckActivity activity) {
        activity.onVehicleReady();
    }

    static void onVehicleConnected(final SmogCheckActivity activity) {
        activity.onScanStarted();
    }

    /**
     * The background step switches streaming on for the X1 command and off for any other command.
     * onPostExecute then runs on the UI thread and checks Bluetooth again, because the connection
     * may have dropped while the task ran.
     */
    private class VehicleStateTask extends AsyncTask<String, Void, Void>
    {

        String command;

        @Override
        protected Void doInBackground(final String... params) {
            // The command is kept in a field so onPostExecute can branch on it; params must hold
            // at least one element, or this line throws.
            this.command = params[0];
            if (Utils.isBTConnected()) {
                if (this.command.equals(ElmCommands.getX1Command())) {
                    VehicleManager.getOrCreateInstance().enableStreaming();
                }
                else {
                    VehicleManager.getOrCreateInstance().disableStreaming();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (Utils.isBTConnected()) {
                if (this.command.equals(ElmCommands.getX1Command())) {
                    SmogCheckActivity.onVehicleConnected(SmogCheckActivity.this);
                }
                else if (this.command.equals(ElmCommands.getX0Command())) {
                    SmogCheckActivity.onVehicleDisconnected(SmogCheckActivity.this);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Does nothing unless a spinner has been created. It clears active PIDs both in VehicleManager
     * and locally, so update never sees the count reach zero for the aborted scan, and it sets
     * waitingForData so repeated abort notifications are ignored.
     */
    private void abortScan() {
        if (spinner != null) {
            spinner.dismissAllowingStateLoss();
            VehicleManager.getOrCreateInstance().clearActivePids();
            removeAllPids();
            waitingForData = true;
        }

    }

    private void initPdfGenerator() {
        pdfGenerator = new LegacyReportWriter();
    }

    /**
     * Builds a section header plus four monitor rows in a fixed order; each buildMonitorItem call
     * may set report.Status to FAILED as a side effect.
     */
    private ArrayList buildEngineMonitorItems() {
        ArrayList items = new ArrayList();
        String title = getResources().getString(R.string.monitors);
        // Section headers use the blueprint_section layout with a single string bound to
        // title_view and no tag keys.
        GenericItem header = new GenericItem(new Object[] { title }, new GenericItem.DataType[] { GenericItem.DataType.STRING }, new int[] { R.id.title_view }, new View.OnClickListener[] { this }, new String[0], R.layout.blueprint_section);
        GenericItem misfire = buildMonitorItem(R.string.misfire_monitor, report.MisfireAvailable, report.MisfireComplete);
        GenericItem fuel = buildMonitorItem(R.string.fuel_system, report.FuelSystemAvailable, report.FuelSystemComplete);
        GenericItem components = buildMonitorItem(R.string.components, report.ComprehensiveComponentAvailable, report.ComprehensiveComponentComplete);
        GenericItem egr = buildMonitorItem(R.string.egr_vvp_monitor, report.EGRorVVTAvailable, report.EGRorVVTComplete);
        items.add(header);
        items.add(misfire);
        items.add(fuel);
        items.add(components);
        items.add(egr);
        return items;
    }

    /**
     * Builds the header plus five rows for the aftertreatment section, which refreshList shows
     * when the vehicle reports compression-ignition monitoring, or before any data exists.
     */
    private ArrayList buildAftertreatmentItems() {
        ArrayList items = new ArrayList();
        String title = getResources().getString(R.string.exhaust_aftertreatment_monitors);
        GenericItem header = new GenericItem(new Object[] { title }, new GenericItem.DataType[] { GenericItem.DataType.STRING }, new int[] { R.id.title_view }, new View.OnClickListener[] { this }, new String[0], R.layout.blueprint_section);
        items.add(header);
        GenericItem nmhc = buildMonitorItem(R.string.nmhc_catalyst, report.NMHCCatalystAvailable, report.NMHCCatalystComplete);
        GenericItem nox = buildMonitorItem(R.string.nox_trap, report.NOXAfterTreatmentAvailable, report.NOXAfterTreatmentComplete);
        GenericItem boost = buildMonitorItem(R.string.boost_pressure, report.BoostPressureSystemAvailable, report.BoostPressureSystemComplete);
        GenericItem exhaust = buildMonitorItem(R.string.exhaust_sensor, report.ExhaustGasSensorAvailable, report.ExhaustGasSensorComplete);
        GenericItem pmFilter = buildMonitorItem(R.string.pm_filter, report.PMFilterAvailable, report.PMFilterComplete);
        items.add(nmhc);
        items.add(nox);
        items.add(boost);
        items.add(exhaust);
        items.add(pmFilter);
        return items;
    }

    /**
     * Returns five rows in this order: overall status, section header, MIL, confirmed codes,
     * pending codes. refreshList puts them at the front of the list, which is why splitTestLists
     * starts at index 6.
     */
    private ArrayList buildSummaryItems() {
        // Stays true for the MIL and code rows, so their icons depend only on the result flag
        // passed beside it; it changes only when the status row is built.
        Boolean available = true;
        ArrayList items = new ArrayList();
        String title = getResources().getString(R.string.title_test_status);
        GenericItem header = new GenericItem(new Object[] { title }, new GenericItem.DataType[] { GenericItem.DataType.STRING }, new int[] { R.id.title_view }, new View.OnClickListener[] { this }, new String[0], R.layout.blueprint_section);
        Boolean milResult;
        String milStatus;
        if (vehicleDataReady) {
            if (report.MILLightOn) {
                milResult = false;
                milStatus = getResources().getString(R.string.mil_failure);
                report.Status = SmogCheckReport.SmogScanStatus.FAILED;
            }
            else {
                milResult = true;
                milStatus = getResources().getString(R.string.success_mil_off);
            }
        }
        else {
            milStatus = getResources().getString(R.string.mil_not_scanned);
            milResult = true;
        }
        GenericItem mil = createItem(milStatus, "", "", available, milResult);
        Boolean confirmedResult;
        GenericItem confirmedCodes;
        if (vehicleDataReady) {
            // A confirmed-code count of zero passes. For example, 3 codes give the title "3 " plus
            // the confirmed_code text, with a warning icon, and mark the report FAILED.
            confirmedResult = (report.NumConfirmedTC <= 0);
            if (!confirmedResult) {
                report.Status = SmogCheckReport.SmogScanStatus.FAILED;
            }
            final String confirmedTitle = report.NumConfirmedTC + " " + getResources().getString(R.string.confirmed_code);
            confirmedCodes = createItem(confirmedTitle, "", "", available, confirmedResult);
        }
        else {
            confirmedResult = true;
            // Before any scan, buildMonitorItem supplies the not_ready subtitle and a
            // question-mark icon.
            confirmedCodes = buildMonitorItem(R.string.confirmed_code, available, confirmedResult);
        }
        Boolean pendingResult;
        GenericItem pendingCodes;
        if (vehicleDataReady) {
            // Pending codes only turn the row's icon to a warning here; they affect the overall
            // status only through the INCOMPLETE branch below.
            pendingResult = (report.NumPendingTC <= 0);
            final String pendingTitle = report.NumPendingTC + " " + getResources().getString(R.string.pending_code);
            pendingCodes = createItem(pendingTitle, "", "", available, pendingResult);
        }
        else {
            pendingCodes = buildMonitorItem(R.string.pending_code, available, available);
        }
        String status;
        String statusTitle = getResources().getString(R.string.title_smog_status);
        LvmLogger.debugTrace("Num incomplete " + report.NumIncomplete);
        // The final status is chosen from the MIL, the code counts and NumIncomplete. Because
        // refreshList calls this method after the monitor builders, this choice replaces any
        // FAILED they set. For example, with the MIL off, 0 confirmed codes, NumIncomplete 2 and 0
        // pending codes, the status becomes INCOMPLETE; with 1 confirmed code it is FAILED
        // whatever else is true.
        if (report.MILLightOn || report.NumConfirmedTC > 0) {
            report.Status = SmogCheckReport.SmogScanStatus.FAILED;
        }
        else if (report.NumIncomplete > 0 || report.NumPendingTC > 0) {
            report.Status = SmogCheckReport.SmogScanStatus.INCOMPLETE;
        }
        else {
            report.Status = SmogCheckReport.SmogScanStatus.PASSED;
        }
        GenericItem testStatus;
        if (vehicleDataReady) {
            // The title keeps the title_smog_status prefix, so createItem gives this row the
            // check_state_item layout and treats it as the status row.
            if (report.Status == SmogCheckReport.SmogScanStatus.PASSED) {
                statusTitle += " Passed";
                status = getResources().getString(R.string.passed);
                available = true;
                testStatus = createItem(statusTitle, status, "NULL", available, available);
            }
            else if (report.Status == SmogCheckReport.SmogScanStatus.FAILED) {
                statusTitle += " Failed";
                status = getResources().getString(R.string.failed);
                testStatus = createItem(statusTitle, status, "NULL", available, false);
            }
            else if (report.Status == SmogCheckReport.SmogScanStatus.INCOMPLETE) {
                // Passing available=false with complete=true sends createItem to its status-row
                // branch, which shows the warning icon for an incomplete result.
                status = getResources().getString(R.string.smog_incomplete);
                available = false;
                testStatus = createItem(statusTitle, status, "NULL", available, true);
            }
            else {
                status = "NOPPPPPPPPPPPE";
                available = false;
                testStatus = createItem(statusTitle, status, "NULL", available, true);
            }
        }
        else {
            // vehicleDataReady is false here, so createItem shows the question-mark icon whatever
            // flags are passed.
            status = getResources().getString(R.string.not_scanned);
            available = true;
            testStatus = createItem(statusTitle, status, "NULL", available, available);
        }
        items.add(testStatus);
        items.add(header);
        items.add(mil);
        items.add(confirmedCodes);
        items.add(pendingCodes);
        return items;
    }

    /**
     * Builds the header plus seven monitor rows, shown when the vehicle does not report
     * compression-ignition monitoring, or before any data exists.
     */
    private ArrayList buildCatalystItems() {
        ArrayList items = new ArrayList();
        String title = getResources().getString(R.string.catalysts_systems_monitors);
        GenericItem header = new GenericItem(new Object[] { title }, new GenericItem.DataType[] { GenericItem.DataType.STRING }, new int[] { R.id.title_view }, new View.OnClickListener[] { this }, new String[0], R.layout.blueprint_section);
        items.add(header);
        GenericItem catalyst = buildMonitorItem(R.string.catalyst, report.CatalystAvailable, report.CatalystComplete);
        GenericItem heated = buildMonitorItem(R.string.heated_catalyst, report.HeatedCatalystAvailable, report.HeatedCatalystComplete);
        GenericItem evap = buildMonitorItem(R.string.evap_system_monitor, report.EVAPSystemAvailable, report.EVAPSystemComplete);
        GenericItem secondaryAir = buildMonitorItem(R.string.secondary_air_system, report.SecondaryAirSystemAvailable, report.SecondaryAirComplete);
        GenericItem acRefrigerant = buildMonitorItem(R.string.ac_system_refrigerant, report.ACRefrigerantAvailable, report.ACRefrigerantComplete);
        GenericItem o2Sensor = buildMonitorItem(R.string.o2_sensor, report.OxygenSensorAvailable, report.OxygenSensorComplete);
        GenericItem o2SensorHeater = buildMonitorItem(R.string.o2_sensor_heater, report.OxygenSensorHeaterAvailable, report.OxygenSensorHeaterComplete);
        items.add(catalyst);
        items.add(heated);
        items.add(evap);
        items.add(secondaryAir);
        items.add(acRefrigerant);
        items.add(o2Sensor);
        items.add(o2SensorHeater);
        return items;
    }

    /**
     * Before a scan, both monitor sections are shown. Before a scan the list has 5 summary + 5
     * engine + 8 catalyst + 6 aftertreatment = 24 rows; after a scan of a vehicle without
     * compression-ignition monitoring it has 5 + 5 + 8 = 18. The rows are built on the caller's
     * thread, and only the ListView work is posted to the UI thread.
     */
    private void refreshList() {
        final ArrayList items = new ArrayList();
        items.addAll(buildEngineMonitorItems());
        if (!vehicleDataReady) {
            items.addAll(buildCatalystItems());
            items.addAll(buildAftertreatmentItems());
        }
        else if (report.CompressionIgnitionMonitoringSupported) {
            items.addAll(buildAftertreatmentItems());
        }
        else {
            items.addAll(buildCatalystItems());
        }
        // The summary rows are built last, so their status calculation runs after the monitor
        // builders, and they are inserted at index 0 so they appear first.
        items.addAll(0, buildSummaryItems());
        final ListView lv = (ListView)findViewById(R.id.smog_check_list);
        final GenericItemAdapter adapter = new GenericItemAdapter(this, items);
        if (vehicleDataReady) {
            // Splitting runs only after a scan, because before that every monitor subtitle is the
            // not_ready text.
            splitTestLists(items);
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter built above is used only on the first call; later calls hand the new
                // rows to the adapter already attached.
                if (lv.getAdapter() == null) {
                    LvmLogger.debugTrace("ADAPTER: Null");
                    lv.setDivider(null);
                    lv.setAdapter(adapter);
                }
                else {
                    LvmLogger.debugTrace("ADAPTER: update");
                    ((GenericItemAdapter)lv.getAdapter()).updateItems(items);
                }
            }
        });
    }

    private String getMilStatus() {
        if (this.report.MILLightOn) {
            return "On";
        }
        return "Off";
    }

    /**
     * Bundle keys are result, cel, con and pen, sent to reportState at the end of a scan.
     */
    private Bundle buildResultBundle() {
        final Bundle extras = new Bundle();
        extras.putString("result", this.getStatusText());
        extras.putString("cel", this.getMilStatus());
        extras.putInt("con", this.report.NumConfirmedTC);
        extras.putInt("pen", this.report.NumPendingTC);
        return extras;
    }

    /**
     * Chooses the subtitle in three ways: not_ready before any scan, not_supported when the
     * monitor is unavailable, and complete or incomplete otherwise. An incomplete monitor sets
     * report.Status to FAILED, which buildSummaryItems later replaces when it runs after this.
     */
    private GenericItem buildMonitorItem(final int id, final Boolean available, final Boolean complete) {
        String status = null;
        if (!vehicleDataReady) {
            status = this.getResources().getString(R.string.not_ready);
        }
        else if (available) {
            if (complete) {
                status = this.getResources().getString(R.string.complete);
            }
            else {
                status = this.getResources().getString(R.string.incomplete);
                this.report.Status = SmogCheckReport.SmogScanStatus.FAILED;
            }
        }
        else {
            status = this.getResources().getString(R.string.not_supported);
        }
        return this.createItem(this.getResources().getString(id), status, "NULL", available, complete);
    }

    /**
     * Tag keys are key plus ":title", ":subtitle" or ":cb". Callers pass "NULL" or "", so onClick
     * sees tags such as "NULL:cb" or ":cb"; the latter splits into two parts, the first empty.
     */
    private GenericItem createItem(final String title, final String subtitle, final String key, final Boolean available, final Boolean complete) {
        int layout = R.layout.test_spec_item;
        boolean successTest = false;
        if (title.startsWith(this.getResources().getString(R.string.title_smog_status))) {
            layout = R.layout.check_state_item;
            successTest = true;
        }
        // Icon rules: question mark before any scan, check for a complete monitor, warning for an
        // incomplete one, and warning for an unavailable status row. Unavailable ordinary rows
        // keep the default check icon.
        Integer icon = R.drawable.ic_check_white_24dp;
        if (!vehicleDataReady) {
            icon = R.drawable.ic_question_mark_24dp;
        }
        else if (available) {
            if (complete) {
                icon = R.drawable.ic_check_white_24dp;
            }
            else {
                icon = R.drawable.ic_warning_24dp;
            }
        }
        else if (successTest) {
            icon = R.drawable.ic_warning_24dp;
        }
        return new GenericItem(new Object[] { title, subtitle, icon }, new GenericItem.DataType[] { GenericItem.DataType.STRING, GenericItem.DataType.STRING, GenericItem.DataType.IMAGE_ID }, new int[] { R.id.text1, R.id.text2, R.id.image_view }, new View.OnClickListener[] { this, this, this }, new String[] { key + ":title", key + ":subtitle", key + ":cb" }, layout);
    }

    /**
     * INCOMPLETE and any other status map to "Warning".
     */
    private String getStatusText() {
        if (this.report.Status == SmogCheckReport.SmogScanStatus.PASSED) {
            return "Pass";
        }
        if (this.report.Status == SmogCheckReport.SmogScanStatus.FAILED) {
            return "Fail";
        }
        return "Warning";
    }

    private void onVehicleReady() {
    }

    /**
     * invalidateOptionsMenu makes Android call onPrepareOptionsMenu again, which now lets the menu
     * show because menuReady is true.
     */
    private void onScanStarted() {
        this.menuReady = true;
        this.invalidateOptionsMenu();
        if (SmogCheckActivity.autoScan) {
            this.startAutoScan();
        }
    }

    private void showNotConnectedDialog() {
        final Resources appResources = this.getResources();
        NoticeDialogFragment.createTitledMessage(appResources.getString(R.string.report_not_connected_title), appResources.getString(R.string.report_not_connected_message), appResources.getString(R.string.dialog_main_menu_button_ok)).show(this.getSupportFragmentManager(), "NotConnected");
    }

    /**
     * The scan finishes when update has removed all three ids: BDPID0101 fills the readiness
     * fields, BDPID0300 the confirmed count and BDPID0700 the pending count.
     */
    private void startAutoScan() {
        this.waitingForData = false;
        this.addPid("BDPID0101");
        this.addPid("BDPID0300");
        this.addPid("BDPID0700");
    }

    /**
     * Subtitles are compared with fixed English text. A row whose subtitle matches neither phrase,
     * such as an incomplete row, goes to pendingTests, and rows with a null second data item are
     * skipped.
     */
    private void splitTestLists(final ArrayList list) {
        this.completedTests = new ArrayList();
        this.pendingTests = new ArrayList();
        // Skip the summary rows and the first section header
        for (int i = 6; i < list.size(); ++i) {
            if (((GenericItem)list.get(i)).getData(1) != null) {
                if (((GenericItem)list.get(i)).getData(1).equals("Test is complete")) {
                    this.completedTests.add((String)((GenericItem)list.get(i)).getData(0));
                }
                else if (!((GenericItem)list.get(i)).getData(1).equals("Test is not applicable")) {
                    this.pendingTests.add((String)((GenericItem)list.get(i)).getData(0));
                }
            }
        }
    }

    /**
     * Sharing needs a finished scan and auto scan switched off. The upload starts before the
     * network check, so it is attempted even when the PDF step is skipped. In that case the
     * spinner stays up until the notice dialog's positive click dismisses it.
     */
    private void onSharePressed() {
        if (SmogCheckActivity.vehicleDataReady && !SmogCheckActivity.autoScan) {
            this.showSpinner2(this.getString(R.string.spinner_creating_report));
            this.uploadReport();
            if (!VehicleSettings.getInstance().isWifiConnected()) {
                NoticeDialogFragment.newMessage(R.string.dialog_network_not_available, R.string.dialog_main_menu_button_ok).show(this.getSupportFragmentManager(), "network");
                return;
            }
            // This activity is passed as the context; onMessage, its MessageCallback method,
            // receives either a path or a text starting with ERROR.
            this.pdfGenerator.saveLegacySmogReport(this, this.report);
        }
        else if (!SmogCheckActivity.vehicleDataReady) {
            NoticeDialogFragment.newMessage(R.string.smog_warning_invalid_data, R.string.dialog_main_menu_button_ok).show(this.getSupportFragmentManager(), "scanfirst");
        }
        else if (SmogCheckActivity.autoScan) {
            NoticeDialogFragment.newMessage(R.string.dialog_autoscan_in_progress, R.string.dialog_main_menu_button_ok).show(this.getSupportFragmentManager(), "scanfirst");
        }
    }

    private void openShareSheet(final String pdfPath) {
        LvmLogger.debugTrace("PDF Created: " + pdfPath);
        this.startActivity(this.resolveIntent(this.resolveIntentFor(-6, pdfPath), "How would you like to share?"));
    }

    private void showPdfError(final String message) {
        NoticeDialogFragment.createMessage(this.getString(R.string.report_create_failed_message) + "\n" + message, this.getString(R.string.dialog_main_menu_button_ok)).show(this.getSupportFragmentManager(), "CREATE_PDF_FAILED");
    }

    /**
     * If a spinner already exists, only its title changes, on the UI thread. The field keeps its
     * reference after dismissAllowingStateLoss, so every call after the first takes this branch.
     * commitAllowingStateLoss lets the fragment be added even after the activity's state has been
     * saved.
     */
    private void showSpinner2(final String message) {
        if (this.spinner != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SmogCheckActivity.getSpinner(SmogCheckActivity.this).setTitle(message);
                }
            });
            return;
        }
        this.spinner = new SpinnerModal();
        final Bundle bundle = new Bundle();
        bundle.putString(SpinnerModal.TITLE_EXTRA_KEY, message);
        this.spinner.setArguments(bundle);
        final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(this.spinner, SpinnerModal.SPINNER_TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * New Report is disabled while auto scan is on, matching the check in onOptionsItemSelected.
     */
    private void updateMenuItems() {
        final Menu overflowMenu = this.getMenu();
        overflowMenu.findItem(R.id.action_auto_state).setTitle(SmogCheckActivity.autoScan ? "Auto On" : "Auto Off");
        overflowMenu.findItem(R.id.action_new_command).setEnabled(!SmogCheckActivity.autoScan);
    }

    @Override
    public void onNegativeClick(final DialogFragment dialog) {
        LvmLogger.debugTrace("Negative Click not implemented");
    }

    @Override
    public void onPositiveClick(final DialogFragment dialog) {
        LvmLogger.debugTrace("Positive Click not implemented");
        if (this.spinner != null) {
            this.spinner.dismissAllowingStateLoss();
        }
    }

    @Override
    public String getTitleText() {
        return "Smog Check";
    }

    /**
     * The returned report id is ignored; the callback only returns null.
     */
    public void uploadReport() {
        final SmogConverter converter = new SmogConverter();
        this.reportRepository.uploadJavaWrapper(converter.toSmogReport(this.report, ""), reportId -> null);
    }

    @Override
    public void onClick(final View view) {
        if (view.getTag() != null) {
            final String[] tag = ((String)view.getTag()).split(":");
            if (tag.length >= 2 && tag[1].equals("cb")) {
                LvmLogger.debugTrace("Check box selected for: " + tag[0]);
            }
        }
        LvmLogger.debugTrace("Clicked");
    }

    /**
     * Clearing vehicleDataReady before the first refreshList makes the list open showing not_ready
     * placeholders instead of a previous scan's state.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.generic_list_activity_layout);
        this.setLayoutResId(R.menu.smog_check_menu);
        this.report = new SmogReport();
        SmogCheckActivity.vehicleDataReady = false;
        this.refreshList();
        this.initPdfGenerator();
        TipsDialog.showTip(this, "Tap the 'Auto On' or 'Auto Off' button at the top to disable or enable continuous Smog Check scanning.");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final boolean ret = super.onCreateOptionsMenu(menu);
        this.getSupportActionBar().setSubtitle(null);
        this.updateMenuItems();
        // VIN and odometer are stamped onto the report each time the options menu is created.
        this.report.setVIN(VehicleSettings.getInstance().getLastConnectVehicleVin());
        this.report.Odometer = OdometerReader.getLatestReading(VehicleSettings.getInstance().getModel());
        return ret;
    }

    @Override
    public void onDestroy() {
        // Runs only when the activity is really finishing, not on a configuration change. It
        // clears PIDs and sends X0 to switch streaming off; that task's completion reaches only
        // the empty onVehicleReady.
        if (this.isFinishing()) {
            LvmLogger.debugTrace("Finishing");
            VehicleManager.getOrCreateInstance().clearActivePids();
            new VehicleStateTask().execute(new String[] { ElmCommands.getX0Command() });
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        LvmLogger.debugTrace("Options item selected");
        switch (item.getItemId()) {
            case R.id.action_share: {
                this.onSharePressed();
                LvmLogger.debugTrace("Share selected");
                break;
            }
            case R.id.action_auto_state: {
                LvmLogger.debugTrace("Auto On/Off selected");
                // The flag flips before the Bluetooth check, so the toggle and its menu title
                // change even when there is no connection. Turning it off starts no work; the
                // running scan simply does not restart in update.
                SmogCheckActivity.autoScan = !SmogCheckActivity.autoScan;
                this.updateMenuItems();
                if (!Utils.isBTConnected()) {
                    this.showNotConnectedDialog();
                    break;
                }
                if (SmogCheckActivity.autoScan) {
                    this.report.resetStatus();
                    this.startAutoScan();
                    uploadEnabled = false;
                    break;
                }
                break;
            }
            case R.id.action_new_command: {
                LvmLogger.debugTrace("New Report selected");
                if (SmogCheckActivity.autoScan) {
                    NoticeDialogFragment.newMessage(R.string.smog_cant_scan_auto, R.string.dialog_main_menu_button_ok).show(this.getSupportFragmentManager(), "Smog_Cant_scan");
                    break;
                }
                if (!Utils.isBTConnected()) {
                    this.showNotConnectedDialog();
                    break;
                }
                // The orientation is released back to SCREEN_ORIENTATION_SENSOR in update once the
                // scan finishes.
                this.updateOrientation();
                this.showSpinner2(this.getString(R.string.spinner_scanning_report));
                this.report.resetStatus();
                this.startAutoScan();
                uploadEnabled = true;
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        LvmLogger.debugTrace(this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Returning false keeps the menu hidden until onScanStarted has run.
        if (!this.menuReady) {
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        LvmLogger.debugTrace(this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Streaming is requested on every start; the listener added here is removed in onStop, so
        // the two calls stay paired over the visible lifetime.
        new VehicleStateTask().execute(new String[] { ElmCommands.getX1Command() });
        ConnectionManager.getInstance().addListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        ConnectionManager.getInstance().removeListener(this);
    }

    /**
     * The spinner is dismissed first in both cases. A message starting with ERROR is shown
     * appended to the failure text; anything else is treated as the PDF path.
     */
    @Override
    public void onMessage(final String message) {
        if (this.spinner != null) {
            this.spinner.dismissAllowingStateLoss();
        }
        if (!message.startsWith("ERROR")) {
            this.openShareSheet(message);
        }
        else {
            this.showPdfError(message);
        }
    }

    /**
     * NumIncomplete is taken from readinessCount, and buildSummaryItems uses it to choose
     * INCOMPLETE.
     */
    public void populateReport(final ReadinessDecoder entry) {
        this.report.MILLightOn = entry.milLightOn;
        this.report.CompressionIgnitionMonitoringSupported = entry.compressionIgnition;
        this.report.MisfireAvailable = entry.misfireSupported;
        this.report.MisfireComplete = entry.misfireNotReady;
        this.report.FuelSystemAvailable = entry.fuelSystemSupported;
        this.report.FuelSystemComplete = entry.fuelSystemNotReady;
        this.report.ComprehensiveComponentAvailable = entry.componentsSupported;
        this.report.ComprehensiveComponentComplete = entry.componentsNotReady;
        this.report.EGRorVVTAvailable = entry.extraMonitorSupported;
        this.report.EGRorVVTComplete = entry.extraNotReady;
        this.report.CatalystAvailable = entry.catalystSupported;
        this.report.CatalystComplete = entry.catalystNotReady;
        this.report.HeatedCatalystAvailable = entry.heatedCatalystSupported;
        this.report.HeatedCatalystComplete = entry.heatedCatalystNotReady;
        this.report.EVAPSystemAvailable = entry.evaporativeSupported;
        this.report.EVAPSystemComplete = entry.evapNotReady;
        this.report.SecondaryAirSystemAvailable = entry.secondaryAirSupported;
        this.report.SecondaryAirComplete = entry.secondaryAirNotReady;
        this.report.ACRefrigerantAvailable = entry.acSystemSupported;
        this.report.ACRefrigerantComplete = entry.acNotReady;
        this.report.OxygenSensorAvailable = entry.oxygenSensorSupported;
        this.report.OxygenSensorComplete = entry.oxygenNotReady;
        this.report.OxygenSensorHeaterAvailable = entry.oxygenHeaterSupported;
        this.report.OxygenSensorHeaterComplete = entry.oxygenHeaterNotReady;
        this.report.NMHCCatalystAvailable = entry.egrSupported;
        this.report.NMHCCatalystComplete = entry.egrNotReady;
        this.report.NOXAfterTreatmentAvailable = entry.vvtSupported;
        this.report.NOXAfterTreatmentComplete = entry.vvtNotReady;
        this.report.BoostPressureSystemAvailable = entry.dpfSupported;
        this.report.BoostPressureSystemComplete = entry.dpfNotReady;
        this.report.ExhaustGasSensorAvailable = entry.nmhcSupported;
        this.report.ExhaustGasSensorComplete = entry.nmhcNotReady;
        this.report.PMFilterAvailable = entry.noxAftertreatmentSupported;
        this.report.PMFilterComplete = entry.noxNotReady;
        this.report.NumIncomplete = entry.readinessCount;
    }

    @Override
    public void update(final Observable o, final Object arg) {
        if (o instanceof BDPid) {
            final BDPid pidref = (BDPid)o;
            LvmLogger.debugTrace("SC: Updated " + pidref.getId());
            if (pidref.getId().equals("BDPID0101")) {
                this.populateReport((ReadinessDecoder)pidref.getMode0101Entry());
            }
            else if (pidref.getId().equals("BDPID0300")) {
                // A null code array counts as zero codes, the same as an empty one.
                if (pidref.getCodeArray() != null) {
                    this.report.NumConfirmedTC = pidref.getCodeArray().size();
                }
                else {
                    this.report.NumConfirmedTC = 0;
                }
                LvmLogger.debugTrace("SC: Num Confirmed codes: " + this.report.NumConfirmedTC);
            }
            else if (pidref.getId().equals("BDPID0700")) {
                if (pidref.getCodeArray() != null) {
                    this.report.NumPendingTC = pidref.getCodeArray().size();
                }
                else {
                    this.report.NumPendingTC = 0;
                }
                LvmLogger.debugTrace("SC: Num Pending codes: " + this.report.NumPendingTC);
            }
            // Each handled id is removed, so getPidCount falls by one per response; the block
            // below runs once, when the last requested id arrives.
            this.removePid(pidref.getId());
            if (this.getPidCount() == 0) {
                this.waitingForData = true;
                SmogCheckActivity.vehicleDataReady = true;
                if (this.spinner != null) {
                    this.spinner.dismissAllowingStateLoss();
                }
                this.refreshList();
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                // With auto scan on, the next round starts at once whenever isReady() returns
                // false, so scans repeat until autoScan is turned off.
                if (SmogCheckActivity.autoScan && !this.isReady()) {
                    this.startAutoScan();
                }
                final Bundle newPidData = this.buildResultBundle();
                if (uploadEnabled) {
                    this.activityHelper.reportState(newPidData, this.completedTests, this.pendingTests);
                }
            }
        }
        else if (arg instanceof Integer && (int)arg == 6 && !this.waitingForData) {
            this.abortScan();
        }
    }
}
