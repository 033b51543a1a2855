/*
 * Shows the vehicle's malfunction lamp status and five related counters read over the Bluetooth
 * link, and turns them into a shareable report. Reading runs as a cycle: onStart sends the
 * streaming-on command on a background task, and when that task finishes it requests the lamp
 * status pid. When that update arrives, a streaming-off task requests the run-time, distance and
 * time pids. Each update() stores its value in a field and in the responses map, stops observing
 * that pid and redraws the views; once no pids remain, the cycle restarts and the data is marked
 * ready, so refreshViews builds the report once. Sharing uploads the converted report and, on
 * Wi-Fi, asks PdfReportTask for a PDF whose result comes back through onMessage.
 */
package com.sybedor.miravik.activities.scan;

import app.miravik.reports.AppContainer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.report.xml.MessageCallback;
import obd.elm.ElmCommands;
import app.report.converter.MilConverter;
import app.pid.ReadinessDecoder;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.reports.legacy.MILReport;
import com.sybedor.miravik.reports.model.mil.MilReport;
import com.sybedor.miravik.reports.model.mil.MilReportRepository;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.utils.PdfReportTask;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Observer receives pid updates through update(); MessageCallback receives the PDF task's result
 * through onMessage().
 */
public class MilStatusActivity extends ActivityWithMenu implements Observer, MessageCallback {
    /**
     * Static, so it is shared by every instance of this activity; onCreate loads it for the
     * current vehicle and buildReport copies it into the report.
     */
    private static double odometer;
    /**
     * Kept per instance. onCreate clears it and onDestroy sets it, and the
     * request methods and update() check it.
     */
    private boolean destroyed = false;
    private TextView statusText;
    private ImageView milIcon;
    private TextView timeMilOnText;
    private TextView timeMilOnUnsupportedText;
    private TextView timeMilOnLabel;
    private TextView timeClearText;
    private TextView timeClearUnsupportedText;
    private TextView timeClearLabel;
    private TextView runTimeText;
    private TextView runTimeUnsupportedText;
    private TextView runTimeLabel;
    private TextView distanceMilText;
    private TextView distanceMilUnsupportedText;
    private TextView distanceMilLabel;
    private TextView distanceClearText;
    private TextView distanceClearUnsupportedText;
    private TextView distanceClearLabel;
    /**
     * Built by buildReport once the data is ready; shareReport, savePdfReport and uploadReport all
     * read it, and shareReport returns early while dataReady is false.
     */
    private MILReport report;
    /**
     * Makes refreshViews build the report and send the summary only once per instance, even though
     * the refresh runs after every later pid update.
     */
    private boolean reportSaved = false;

    private MilReportRepository reportRepository = AppContainer.INSTANCE.getMilReportRepository();

    /**
     * Last decoded readings written by update(); the refresh and format methods read them, and
     * they stay at zero until the matching pid answers.
     */
    private int engineOnSecs;
    private double distanceMilOnKm;
    private double distanceSinceClearKm;
    private int timeMilOnMins;
    private int timeSinceClearMins;
    /**
     * Support flags are set by the refresh methods from each pid's isSupported(), and the format
     * methods read them, so a format call reports "Not Supported" until its refresh has run.
     */
    private boolean runTimeSupported;
    private boolean distanceClearSupported;
    private boolean timeClearSupported;
    private boolean distanceMilSupported;
    private boolean timeMilSupported;
    private boolean milOn;
    /**
     * Maps each answered pid number, as two hex digits, to its value as text; it is passed whole
     * to reportSummary.
     */
    private HashMap responses;
    private ProgressDialog pdfProgressDialog;
    /**
     * Becomes true only after a full round of display pids has been answered; it gates both
     * building the report and sharing it.
     */
    private boolean dataReady;

    /**
     * Copies the formatted readings into a new legacy report, replacing any earlier one; it relies
     * on the support flags already set by the refresh methods.
     */
    private void buildReport() {
        this.report = new MILReport();

        this.report.VIN = VehicleSettings.getInstance().getModel();
        this.report.distancelighton = formatDistanceMilOn();
        this.report.distancesinceclear = formatDistanceSinceClear();
        this.report.milicon = formatMilIconPath();
        this.report.milstatus = formatMilStatus();
        this.report.runtime = formatRunTime();
        this.report.timelighton = formatTimeMilOn();
        this.report.timesinceclear = formatTimeSinceClear();
        this.report.setOdometer(odometer);
    }

    /**
     * Hands every report field to PdfReportTask with this activity as listener, so the outcome
     * arrives in onMessage.
     */
    private void savePdfReport() {
        PdfReportTask pdfTask = new PdfReportTask();
        pdfTask.setListener(this);
        pdfTask.requestMilStatusPdf(report.getDate(), report.getVIN(),
                report.timeStamp, report.Odometer, report.milstatus,
                report.milicon, report.timelighton, report.distancelighton,
                report.timesinceclear, report.distancesinceclear,
                report.runtime, report.pdf);
    }


    @Override
    public String getTitleText() {
        return "MIL Status";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mil_status_layout);
        setLayoutResId(R.menu.mil_status_menu);
        statusText = (TextView) findViewById(R.id.mil_status);
        timeMilOnText = (TextView) findViewById(R.id.time_mil_on);
        timeMilOnUnsupportedText = (TextView) findViewById(R.id.time_mil_on_unsupported);
        timeMilOnLabel = (TextView) findViewById(R.id.time_mil_on_label);
        timeClearText = (TextView) findViewById(R.id.time_since_clear);
        timeClearUnsupportedText = (TextView) findViewById(R.id.time_since_clear_unsupported);
        timeClearLabel = (TextView) findViewById(R.id.time_since_clear_label);
        runTimeText = (TextView) findViewById(R.id.run_time);
        runTimeUnsupportedText = (TextView) findViewById(R.id.run_time_unsupported);
        runTimeLabel = (TextView) findViewById(R.id.run_time_label);
        distanceMilText = (TextView) findViewById(R.id.distance_mil_on);
        distanceMilUnsupportedText = (TextView) findViewById(R.id.distance_mil_on_unsupported);
        distanceMilLabel = (TextView) findViewById(R.id.distance_mil_on_label);
        distanceClearText = (TextView) findViewById(R.id.distance_since_clear);
        distanceClearUnsupportedText = (TextView) findViewById(R.id.distance_since_clear_unsupported);
        distanceClearLabel = (TextView) findViewById(R.id.distance_since_clear_label);
        // Starts each instance with an empty response map and no ready data, so the first
        // refreshViews only draws placeholders and skips report building.
        responses = new HashMap();
        dataReady = false;
        refreshViews();
        destroyed = false;

        // Load the odometer for this vehicle.
        odometer = OdometerReader.getLatestReading(
                VehicleSettings.getInstance().getModel());
    }

    /**
     * Redraws all six readings on the UI thread, then builds and summarises the report if a full
     * round of data has arrived and it has not been saved yet.
     */
    private void refreshViews() {
        runOnUiThread(new Runnable() {

            public void run() {
                refreshMilIcon();
                refreshTimeMilOn();
                refreshTimeClear();
                refreshRunTime();
                refreshDistanceMilOn();
                refreshDistanceSinceClear();
            }
        });

        // The report is built on the calling thread right after the UI work is posted, using
        // whatever support flags were set by earlier refreshes.
        if (!reportSaved && dataReady) {
            buildReport();
            activityHelper.reportSummary(responses);
            reportSaved = true;
        }
    }

    /**
     * The two checks run in order: an invalid response shows dashes, and a pid that is not
     * supported then hides the value, shows the unsupported text and turns the label red, whatever
     * the first check did.
     */
    private void refreshDistanceMilOn() {
        BDPid p = VehicleManager.getOrCreateInstance().getPidById("BDPID0121");
        distanceMilSupported = p.isSupported();
        LvmLogger.debugTrace("MIL: Distance light on supported? :" + distanceMilSupported);
        double distanceMiles = UnitConverter.kmToMiles(distanceMilOnKm);
        if (p.isResponseInvalid()) {
            distanceMilText.setText("- miles, - km");
        } else {
            distanceMilText.setText(String.format(getStringById(R.string.miles_and_metric_min), distanceMiles, distanceMilOnKm));
            distanceMilText.setVisibility(View.VISIBLE);
            distanceMilLabel.setTextColor(Color.WHITE);
        }
        if (!distanceMilSupported) {
            distanceMilUnsupportedText.setVisibility(View.VISIBLE);
            distanceMilText.setVisibility(View.INVISIBLE);
            distanceMilLabel.setTextColor(getResources().getColor(R.color.red));
        }

    }

    /**
     * Gives the report text with two decimals, kilometres first; for example 12.5 km starts as
     * "12.50 km".
     */
    private String formatDistanceMilOn() {
        if (distanceMilSupported) {
            return String.format("%.2f km, %.2f mile(s)", distanceMilOnKm,
                    UnitConverter.kmToMiles(distanceMilOnKm));
        } else {
            return "Not Supported";
        }
    }

    private String formatDistanceSinceClear() {
        if (distanceClearSupported) {
            return String.format("%.2f km, %.2f mile(s)", distanceSinceClearKm,
                    UnitConverter.kmToMiles(distanceSinceClearKm));
        } else {
            return "Not Supported";
        }
    }

    /**
     * Same steps as the distance with lamp on, for the distance since codes were cleared; the
     * notSupported string is read but not used.
     */
    private void refreshDistanceSinceClear() {
        BDPid p = VehicleManager.getOrCreateInstance().getPidById("BDPID0131");
        distanceClearSupported = p.isSupported();
        LvmLogger.debugTrace("MIL: Distance since codes cleared supported? :" + distanceClearSupported);
        double distanceMiles = UnitConverter.kmToMiles(distanceSinceClearKm);
        if (p.isResponseInvalid()) {
            distanceClearText.setText("- miles, - km");
        } else {
            distanceClearText.setText(String.format(getStringById(R.string.miles_and_metric_min),
                    distanceMiles, distanceSinceClearKm));
            distanceClearText.setVisibility(View.VISIBLE);
            distanceClearLabel.setTextColor(Color.WHITE);
        }
        String notSupported = getStringById(R.string.distance_clear_not_supported);
        if (!distanceClearSupported) {
            distanceClearUnsupportedText.setVisibility(View.VISIBLE);
            distanceClearText.setVisibility(View.INVISIBLE);
            distanceClearLabel.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Turns the engine-on seconds into text through UnitConverter, then shortens "seconds" to
     * "sec" and swaps each ", " separator for " - ".
     */
    private String formatRunTime() {
        if (runTimeSupported) {
            String seconds = UnitConverter.formatSeconds(engineOnSecs);
            seconds = seconds.replace("seconds", "sec").replace(", ", " - ");
            return seconds;
        } else {
            return "Not Supported";
        }
    }

    /**
     * Returns an image tag for the report, choosing the lit or unlit lamp icon from milOn.
     */
    private String formatMilIconPath() {
        if (milOn) {
            return "[userImage:Icons/CEL_on.png]";
        } else {
            return "[userImage:Icons/CEL_off.png]";
        }
    }

    /**
     * Fills the footer string with the on or off word, then sets the matching lamp drawable; the
     * icon view is looked up again on each call.
     */
    private void refreshMilIcon() {
        String status = String.format(getStringById(R.string.mil_status_none_footer),
                getStringById(milOn ? R.string.mil_status_on : R.string.mil_status_off));

        milIcon = (ImageView) findViewById(R.id.mil_icon);
        if (milOn) {
            milIcon.setImageDrawable(getResources().getDrawable(R.drawable.check_engine_light_on));
        } else {
            milIcon.setImageDrawable(getResources().getDrawable(R.drawable.check_engine_light_off));
        }
        statusText.setText(status);
    }

    private String formatMilStatus() {
        if (milOn) {
            return "ON";
        } else {
            return "OFF";
        }
    }

    /**
     * Splits engineOnSecs into hours, minutes and seconds; 3725 gives 1 h 2 m 5 s.
     */
    private void refreshRunTime() {

        BDPid p = VehicleManager.getOrCreateInstance().getPidById("BDPID011F");
        runTimeSupported = p.isSupported();
        LvmLogger.debugTrace("MIL: Run time supported? :" + runTimeSupported);
        int totalSecs = engineOnSecs;
        int seconds = totalSecs % 60;
        int totalMins = totalSecs / 60;
        int minutes = totalMins % 60;
        int totalHours = totalMins / 60;
        // Hours are taken modulo 24 and no days are kept, so 90000 seconds shows as 1 h 0 m 0 s.
        int hours = totalHours % 24;
        if (p.isResponseInvalid()) {
            runTimeText.setText(String.format(getStringById(R.string.run_time),
                    "-", "-", "-"));

        } else {
            runTimeText.setText(String.format(getStringById(R.string.run_time),
                    hours, minutes, seconds));
            runTimeText.setVisibility(View.VISIBLE);
            runTimeLabel.setTextColor(Color.WHITE);
        }
        if (!runTimeSupported) {
            runTimeUnsupportedText.setVisibility(View.VISIBLE);
            runTimeText.setVisibility(View.INVISIBLE);
            runTimeLabel.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Splits the minutes with the lamp on into days, hours and minutes; 1530 minutes gives 1 day 1
     * h 30 m.
     */
    private void refreshTimeMilOn() {
        BDPid p = VehicleManager.getOrCreateInstance().getPidById("BDPID014D");
        timeMilSupported = p.isSupported();
        LvmLogger.debugTrace("MIL: Time light on supported? :" + timeMilSupported);
        int totalMins = timeMilOnMins;
        int minutes = totalMins % 60;
        int totalHours = totalMins / 60;
        int hours = totalHours % 24;
        int days = totalHours / 24;
        if (p.isResponseInvalid()) {
            timeMilOnText.setText(String.format(getStringById(R.string.time_clear),
                    "-", "-", "-"));

        } else {
            timeMilOnText.setText(String.format(getStringById(R.string.time_clear), days, hours, minutes));
            timeMilOnText.setVisibility(View.VISIBLE);
            timeMilOnLabel.setTextColor(Color.WHITE);
        }
        if (!timeMilSupported) {
            timeMilOnUnsupportedText.setVisibility(View.VISIBLE);
            timeMilOnText.setVisibility(View.INVISIBLE);
            timeMilOnLabel.setTextColor(getResources().getColor(R.color.red));
        }
    }

    private String formatTimeMilOn() {
        if (timeMilSupported) {
            // The count is in minutes, so it is multiplied by 60 before UnitConverter formats it
            // as seconds; the text is then shortened the same way as the run time.
            String timeWithMilOnSeconds = UnitConverter.formatSeconds(timeMilOnMins * 60);
            timeWithMilOnSeconds =
                    timeWithMilOnSeconds.replace("seconds", "sec").replace(", ", " - ");
            return timeWithMilOnSeconds;
        } else {
            return "Not Supported";
        }
    }

    private String formatTimeSinceClear() {
        if (timeClearSupported) {
            String timeSinceClearSeconds = UnitConverter.formatSeconds(timeSinceClearMins * 60);
            timeSinceClearSeconds =
                    timeSinceClearSeconds.replace("seconds", "sec").replace(", ", " - ");
            return timeSinceClearSeconds;
        } else {
            return "Not Supported";
        }
    }

    /**
     * Same days, hours and minutes split and display rules as refreshTimeMilOn, applied to the
     * time since codes were cleared.
     */
    private void refreshTimeClear() {
        BDPid p = VehicleManager.getOrCreateInstance().getPidById("BDPID014E");
        timeClearSupported = p.isSupported();
        LvmLogger.debugTrace("MIL: Time since codes cleared supported? :" + timeClearSupported);
        int totalMins = timeSinceClearMins;
        int minutes = totalMins % 60;
        int totalHours = totalMins / 60;
        int hours = totalHours % 24;
        int days = totalHours / 24;
        if (p.isResponseInvalid()) {
            timeClearText.setText(String.format(getStringById(R.string.time_clear),
                    "-", "-", "-"));
        } else {
            timeClearText.setText(String.format(getStringById(R.string.time_clear),
                    days, hours, minutes));
            timeClearText.setVisibility(View.VISIBLE);
            timeClearLabel.setTextColor(Color.WHITE);
        }
        if (!timeClearSupported) {
            timeClearUnsupportedText.setVisibility(View.VISIBLE);
            timeClearText.setVisibility(View.INVISIBLE);
            timeClearLabel.setTextColor(getResources().getColor(R.color.red));
        }
    }

    private String getStringById(int id) {
        return getResources().getString(id);
    }

    /**
     * Adds the five display pids that make up the second half of a cycle; after onDestroy it adds
     * nothing, even if a streaming task finishes late.
     */
    private void requestDisplayPids() {
        if (!this.destroyed) {

            addPid("BDPID011F");
            addPid("BDPID0121");
            addPid("BDPID0131");
            addPid("BDPID014D");
            addPid("BDPID014E");
        }
    }

    /**
     * First half of a cycle: only the lamp status pid, added unless the activity has been
     * destroyed.
     */
    private void requestMilStatusOnly() {
        if (!this.destroyed) {
            addPid("BDPID0101");
        }
    }

    /**
     * Queues the notice under a fixed tag and shows pending dialogs right away; onResume shows the
     * queue again if the fragment manager could not show it yet.
     */
    private void showNotConnectedDialog() {
        Resources res = getResources();
        String title = res.getString(R.string.not_connected);
        String info = res.getString(R.string.connect_info);
        NoticeDialogFragment dialog = NoticeDialogFragment.createTitledMessage(title, info, getResources().getString(R.string.ok));

        DialogQueue.enqueue(dialog, "NotConnected");
        DialogQueue.showPending(getSupportFragmentManager());
    }

    @Override
    public void onDestroy() {

        LvmLogger.debugTrace("REMOVE: destoyed");
        // Set before pids are removed, so late updates and finishing query tasks see the flag and
        // request nothing more.
        this.destroyed = true;

        removeAllPids();
        // Sends the streaming-off command when still connected; because destroyed is already set,
        // that task's completion adds no display pids.
        if (Utils.isBTConnected()) {
            PidQueryTask task = new PidQueryTask();
            task.execute(ElmCommands.getX0Command());
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LvmLogger.debugTrace("Options item selected");
        if (item.getItemId() == R.id.mil_share) {
            LvmLogger.debugTrace("Share selected");
            shareReport();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // Shows dialogs queued while the activity was not in front, such as the not-connected
        // notice raised from onStart.
        DialogQueue.showPending(getSupportFragmentManager());
        prepareOnResume();

        super.onResume();
    }

    @Override
    protected void onStart() {


        // Starts a new cycle each time the activity becomes visible; without a connection it only
        // shows the notice.
        startPidQuery();
        super.onStart();
    }

    /**
     * Shows the latest readings again when the screen comes back; the cycle itself is restarted
     * from onStart.
     */
    private void prepareOnResume() {
        refreshViews();
    }

    private void startPidQuery() {
        if (!Utils.isBTConnected()) {
            showNotConnectedDialog();
        } else {
            PidQueryTask task = new PidQueryTask();
            task.execute(ElmCommands.getX1Command());
        }
    }

    /**
     * Refuses to share until a full round of data is in; otherwise it always uploads the report
     * first, and makes the PDF only on Wi-Fi.
     */
    private void shareReport() {
        if (!dataReady) {
            NoticeDialogFragment.newMessage(R.string.please_wait_for_data_completion,
                    R.string.ok).show(getSupportFragmentManager(), "wait_finish");
            return;
        }
        uploadReport();

        if (!VehicleSettings.getInstance().isWifiConnected()) {
            NoticeDialogFragment.newMessage(R.string.wifi_not_connected,
                    R.string.ok).show(getSupportFragmentManager(), "network");
        } else {
            showSpinner("Creating Report...");
            // This task object is not used; savePdfReport creates its own.
            PdfReportTask pdfTask = new PdfReportTask();
            pdfTask.setListener(this);
            savePdfReport();
        }
    }

    /**
     * Result of the PDF task: text starting with "ERROR" shows a failure dialog with that text,
     * and anything else is treated as the created file and offered through a share chooser.
     */
    @Override
    public void onMessage(String s) {
        if (pdfProgressDialog != null) {
            pdfProgressDialog.cancel();
        }
        if (!s.startsWith("ERROR")) {
            LvmLogger.debugTrace("PDF Created: " + s);
            Intent share = resolveIntentFor(-8, s);
            share = resolveIntent(share, "How would you like to share?");
            startActivity(share);
        } else {
            NoticeDialogFragment errorDialog = NoticeDialogFragment.createMessage(getString(R.string.create_pdf_failed) + "\n" + s, getString(R.string.ok));
            errorDialog.show(getSupportFragmentManager(), "CREATE_PDF_FAILED");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Updates that are not from BDPid are ignored; after destroy, pids are still removed from
        // observation but no values are stored.
        if (o instanceof BDPid) {
            BDPid p = (BDPid) o;
            if (!this.destroyed) {

                LvmLogger.debugTrace("MIL: Received update from: " + p.getId());
                LvmLogger.debugTrace("MIL: VALUE: " + p.getDValue());
                // Each pid is observed for one answer only, so getPidCount() falls to zero when
                // the current request set has all answered.
                removePid(p.getId());

                String value = "";

                boolean pidCollectionRequestSent = false;

                if (p.getId().equals("BDPID011F")) {
                    engineOnSecs = p.getValue();
                    value = Integer.toString(engineOnSecs);
                    LvmLogger.debugTrace("MIL: mTimeEngineOnSecs: " + engineOnSecs);
                } else if (p.getId().equals("BDPID0121")) {
                    // Distances are kept as doubles but logged in responses as whole numbers, so
                    // 12.9 km is stored as "12".
                    distanceMilOnKm = p.getDValue();
                    value = Integer.toString((int)distanceMilOnKm);
                    LvmLogger.debugTrace("MIL: mDistanceTraveledMILOnKM: " + distanceMilOnKm);
                } else if (p.getId().equals("BDPID0131")) {
                    distanceSinceClearKm = p.getDValue();
                    value = Integer.toString((int)distanceSinceClearKm);
                    LvmLogger.debugTrace("MIL: mDistanceSinceClearKM: " + distanceSinceClearKm);
                } else if (p.getId().equals("BDPID014D")) {
                    timeMilOnMins = p.getValue();
                    value = Integer.toString(timeMilOnMins);
                    LvmLogger.debugTrace("MIL: mTimeWithMILOnMins: " + timeMilOnMins);
                } else if (p.getId().equals("BDPID014E")) {
                    timeSinceClearMins = p.getValue();
                    value = Integer.toString(timeSinceClearMins);
                    LvmLogger.debugTrace("MIL: mTimeSinceTCClearedMins: " + timeSinceClearMins);
                } else if (p.getId().equals("BDPID0101")) {
                    // The lamp status answer ends the first half of the cycle: it records milOn
                    // and starts the streaming-off task, whose completion requests the five
                    // display pids.
                    ReadinessDecoder entry = (ReadinessDecoder) p.getMode0101Entry();
                    milOn = entry.milLightOn;
                    value = Boolean.toString(milOn);

                    PidQueryTask task = new PidQueryTask();
                    task.execute(ElmCommands.getX0Command());
                    pidCollectionRequestSent = true;
                }

                // The key is the pid number as two uppercase hex digits, so 5 becomes "05"; a
                // repeat of the same pid overwrites its entry.
                responses.put(String.format("%02X", p.getPid()), value);
                LvmLogger.debugTrace("MIL: Removing from observer list: " + p.getId());
                // When the last display pid has answered, a new cycle is started and the data is
                // marked ready; after the lamp status answer the count is also zero, so the flag
                // keeps that case from restarting early.
                if (getPidCount() == 0 && !pidCollectionRequestSent) {
                    startPidQuery();
                    dataReady = true;
                }
                // Runs after dataReady may have become true, so the update that completes the
                // first full round also builds and summarises the report.
                refreshViews();
            } else {
                removePid(p.getId());
            }
        }
    }

    /**
     * Switches streaming on or off in the background according to the command, then on the UI
     * thread requests the next pid set; if the link dropped meanwhile, nothing is requested.
     */
    private class PidQueryTask extends AsyncTask<String, Void, Void> {
        String command;

        @Override
        protected Void doInBackground(String... params) {
            command = params[0];
            if (Utils.isBTConnected()) {
                if (command.equals(ElmCommands.getX1Command())) {
                    VehicleManager.getOrCreateInstance().enableStreaming();

                } else {
                    VehicleManager.getOrCreateInstance().disableStreaming();

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (Utils.isBTConnected()) {
                if (command.equals(ElmCommands.getX1Command())) {
                    requestMilStatusOnly();

                } else if (command.equals(ElmCommands.getX0Command())){
                    requestDisplayPids();
                }
            }
            super.onPostExecute(aVoid);
        }

    }

    /**
     * Converts the legacy report into the repository model with an empty second argument and
     * uploads it; the callback ignores the id it receives.
     */
    public void uploadReport() {
        var converter = new MilConverter();
        MilReport report = converter.toMilReport(this.report, "");
        reportRepository.uploadJavaWrapper(report, uuid -> null);
    }

}
