/*
 * Shows one service report in detail (battery registration, oil reset, TPMS reset or transmission
 * fluid change), as chosen by the caller, and runs the battery registration flow and the pass/fail
 * feedback for it. onCreate reads the shared report from ReportStore and the option and VIN from
 * the intent extras. populateReport then picks the option list, title and description, and for
 * battery it wires a registrar from Factory with this activity as its listener. The register
 * button opens BatteryRegistrationDialog, either directly or after a confirm dialog that stops
 * live-data logging. A "START_RESET" broadcast received while the screen is resumed shows a
 * spinner and runs the registrar's reset on a new thread. The registrar answers through
 * onRegistrationStarted, onRegistrationSuccess and onRegistrationFailure; each posts UI work to
 * the main thread, and the outcome callbacks also upload a log tagged pass or fail.
 */
package com.sybedor.miravik.activities.scan;

import app.adapters.BatteryResetAdapter;
import app.adapters.ServiceOptionAdapter;
import callbacks.BatteryCallback;
import callbacks.BatteryRegistrationListener;
import callbacks.Stoppable;
import factory.Factory;
import app.logging.LiveDataLogger;
import reports.ReportStore;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.analytics.legacy.EndpointAnalytics;
import com.sybedor.miravik.battery.viewmodels.BatteryResetViewModel;
import com.sybedor.miravik.dialog.BatteryRegistrationDialog;
import com.sybedor.miravik.dialog.SpinnerModal;
import com.sybedor.miravik.garage.VehicleRecord;
import com.sybedor.miravik.services.ServiceReport;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.ViewUtils;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;
import com.sybedor.core.battery.BatteryRegistrationReport;
import com.sybedor.core.interfaces.BatteryResetFailState;
import com.sybedor.core.vehicle.Manufacturer;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Acts as the BatteryRegistrationListener for the registrar created in populateReport, so
 * registration callbacks arrive here, possibly on a non-UI thread.
 */
public class ServiceDetailActivity extends ActivityWithMenu implements BatteryRegistrationListener {

    ServiceOptionAdapter optionsAdapter;
    RecyclerView optionsRecycler;
    TextView titleView;
    TextView descriptionView;
    ImageView iconView;
    View headerView;
    ServiceReport report;
    List options;
    ServiceReport.ReportType reportType;
    String reportTitle;
    Button registerButton;
    BatteryCallback batteryRegistrar;
    BatteryRegistrationDialog registrationDialog;
    /**
     * Static, so one spinner reference is shared by all instances; isProgressShowing tests it for
     * null and dismissProgressDialog clears it.
     */
    static SpinnerModal spinnerDialog;
    TextView registrationDateView;
    String vin;
    VehicleRecord vehicleRecord;
    View feedbackView;
    TextView failButton;
    TextView passButton;
    View successView;
    View loadingView;
    View batteryRegistrationView;
    RecyclerView detailRecycler;
    BatteryResetAdapter modelAdapter;
    BatteryResetViewModel viewModel;
    private Stoppable keyFlickHandler;
    /**
     * Created in the field initializer, so it binds to the looper of the thread that constructs
     * the activity, normally the main thread; animateToSuccess posts delayedRunnable on it.
     */
    private final DelayHandler delayHandler = new DelayHandler();
    /**
     * Holds the activity only weakly, so the delayed post cannot keep a destroyed activity alive.
     */
    private DelayedRunnable delayedRunnable = new DelayedRunnable(this);
    /**
     * Static pass/fail flag: populateReport resets it for battery, the registration callbacks set
     * it, and UploadTask reads it to build the log file name.
     */
    static boolean batteryPassed;

    /**
     * Registered only between onResume and onPause, so a START_RESET broadcast sent while the
     * screen is paused is not received.
     */
    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // onReceive runs on the main thread for this registration, so the Handler binds to
                // the main looper; after 2000 ms it shows the spinner and then starts the reset
                // thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showProcessingSpinner();
                        runInBackground();
                    }
                }, 2000);
            } catch (Exception e) {
                LvmLogger.logError(e.getMessage());
            }
        }
    };

    /**
     * Fades out the loading view and both feedback buttons over 400 ms while the success view
     * fades in over 600 ms. When the fade-in ends, the faded views are set GONE and the feedback
     * area is hidden 2000 ms later, about 2.6 s after the tap.
     */
    private void animateToSuccess(){
        loadingView.animate().alpha(0).setDuration(400);
        failButton.animate().alpha(0).setDuration(400);
        passButton.animate().alpha(0).setDuration(400);

        successView.animate().alpha(1).setDuration(600).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                successView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                loadingView.setVisibility(View.GONE);
                failButton.setVisibility(View.GONE);
                passButton.setVisibility(View.GONE);
                successView.setVisibility(View.VISIBLE);
                delayHandler.postDelayed(delayedRunnable, 2000);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });



    }

    /**
     * Maps the current report type to its analytics feedback type; TRANS and any other type yield
     * null.
     */
    private EndpointAnalytics.RepairReportFeedbackType getFeedbackType(){
        switch (reportType){
            case TPMS:
                return EndpointAnalytics.RepairReportFeedbackType.TPMS;
            case BATTERY:
                return EndpointAnalytics.RepairReportFeedbackType.Battery;
            case OIL:
                return EndpointAnalytics.RepairReportFeedbackType.Oil;
        }
        return null;
    }

    /**
     * For a supported vehicle, the manufacturer name comes from the VIN info lookup of the
     * settings name; otherwise it is the enum name of the vehicle manager's manufacturer.
     * UploadTask uppercases it for the file name.
     */
    private String getVehicleName(){
        if (VehicleSettings.getInstance().isSupported()){
            return VinInfoManager.getInstance().getManufacturerName(VehicleSettings.getInstance().getName());
        }else{
            return VehicleManager.getOrCreateInstance().getManufacturer().name();
        }
    }

    /**
     * Compares enum names ignoring case, so the result depends only on the vehicle manager's
     * current manufacturer.
     */
    private boolean isVolkswagen(){
        return VehicleManager.getOrCreateInstance().getManufacturer().name().equalsIgnoreCase(Manufacturer.VOLKSWAGEN.name());
    }

    /**
     * Sets the per-type flag that setupFeedbackView reads on later visits and persists the record;
     * for other types it only re-saves the record. vehicleRecord must be non-null here.
     */
    private void markFeedbackSubmitted(){
        switch (reportType){
            case TPMS:
                vehicleRecord.tpmsResetFeedbackSubmitted = true;
                break;
            case BATTERY:
                vehicleRecord.batteryResetFeedbackSubmitted = true;
                break;
            case OIL:
                vehicleRecord.oilResetFeedbackSubmitted = true;
                break;
        }
        vehicleRecord.save();
    }

    /**
     * Must run before setupOptionsList, because it fills options. It also sets reportTitle, which
     * getTitleText returns.
     */
    private void populateReport(ServiceReport.ReportType type){

        titleView.setText("Service Description");
        reportType = type;
        getSupportActionBar();

        switch (type){


            case BATTERY:
                options = report.batteryOptions;
                reportTitle = "Battery Registration";
                descriptionView.setText(report.batteryDescription);
                // The registrar is fetched afresh and this activity registers as its listener, so
                // later callbacks reach this instance.
                batteryRegistrar = Factory.getInstance().getBatteryRegistration();
                batteryRegistrar.setRegistrationListener(this);
                batteryPassed = false;
                // Battery registration controls are only set up when the report carries a
                // non-empty battery warning; otherwise registerButton stays null.
                if (!report.batteryWarning.isEmpty())
                setupBatteryRegistration();
                break;

            case OIL:
                options = report.oilOptions;
                reportTitle = "Oil Reset";
                descriptionView.setText(report.oilDescription);
                break;
            case TPMS:
                options = report.tpmsOptions;
                reportTitle = "TPMS Reset";
                descriptionView.setText(report.tpmsDescription);
                break;
            case TRANS:
                options = report.transOptions;
                reportTitle = "Transmission Fluid Change";
                descriptionView.setText(report.transDescription);
                // falls through
            default:
                LvmLogger.logError("INVALID TYPE PASSED TO DETAIL ACTIVITY");
                break;
        }

    }

    /**
     * Every early exit from onCreate reports RESULT_OK with an empty intent.
     */
    private void finishWithOk(){
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Needs at least one logged PID and logging still active; in that case the register button
     * asks for confirmation, because confirming stops the live-data log.
     */
    private boolean isRegistrationReady(){
        return LiveDataLogger.getInstance().getPids().size() > 0 && LiveDataLogger.getInstance().isLogging();
    }

    /**
     * The message names the fields the view model reports as invalid and is queued under the
     * REGISTRATION_ERROR tag before pending dialogs are shown.
     */
    private void showInvalidValueError(){
        String message = "Please enter a correct value(s) for " + viewModel.getInvalidFields();
        DialogQueue.enqueue(NoticeDialogFragment.createTitledMessage("Invalid Value Provided", message, "OK" ), "REGISTRATION_ERROR");
        DialogQueue.showPending(getSupportFragmentManager());
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, and otherwise posts, so the
     * spinner fragment is always shown on the main thread.
     */
    private void showProcessingSpinner(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSpinner(getString(2131952711));
            }
        });
    }

    /**
     * reset runs on a fresh thread so the registrar's work stays off the main thread; its outcome
     * comes back through the listener callbacks.
     */
    private void runInBackground(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                batteryRegistrar.reset();
            }
        }).start();
    }

    private void hideFeedbackView(){
        ViewUtils.hide(feedbackView);
    }

    /**
     * Enabled only when the vehicle manager reports it is initialized; this is evaluated once, at
     * setup.
     */
    private void updateRegisterButton(){
        registerButton.setEnabled(VehicleManager.getOrCreateInstance().isInitialized());
    }

    /**
     * Paired with registerResetReceiver in onResume; onPause calls this every time, so every pause
     * needs a matching prior resume.
     */
    private void unregisterResetReceiver(){
        this.unregisterReceiver(resetReceiver);
    }

    private void initHeader(){
        if (headerView != null){
            ViewUtils.showHeader(headerView, iconView, descriptionView, true);
        }
    }

    /**
     * Both buttons send the VIN, the pass or fail verdict and the mapped feedback type, then mark
     * the feedback submitted and run the success animation.
     */
    private void bindFeedbackButtons(){
        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityHelper.reportFeedback(vin, true, getFeedbackType());
                markFeedbackSubmitted();
                animateToSuccess();
            }
        });

        failButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityHelper.reportFeedback(vin, false, getFeedbackType());
                markFeedbackSubmitted();
                animateToSuccess();

            }
        });
    }

    /**
     * Loads the Volkswagen view model from the adapter and copies its battery fields into the
     * registrar. If load throws, nothing is copied and the caller shows the invalid-value dialog
     * instead of the registration dialog.
     */
    private void bindViewModel() throws BatteryResetViewModel.BatteryResetViewModelException {
        viewModel = modelAdapter.getViewModel();
        viewModel.load();
        batteryRegistrar.setManufacturer(viewModel.getManufacturer());
        batteryRegistrar.setTechnology(viewModel.getTechnology());
        batteryRegistrar.setName(viewModel.getName());
        batteryRegistrar.setSerialNumber(viewModel.getSerialNumber());
        batteryRegistrar.setCapacity(viewModel.getCapacity());
    }

    private void registerResetReceiver(){
        // RECEIVER_NOT_EXPORTED keeps the receiver from taking broadcasts sent by other apps.
        this.registerReceiver(resetReceiver, new IntentFilter("START_RESET"), RECEIVER_NOT_EXPORTED);
    }

    /**
     * registerButton is not bound here; setupBatteryRegistration looks it up inside the battery
     * registration stub.
     */
    private void bindViews(){
        optionsRecycler = findViewById(R.id.detail_options_recycler_view);
        headerView = findViewById(R.id.header);
        titleView = headerView.findViewById(R.id.title);
        iconView = headerView.findViewById(R.id.icon);
        descriptionView = findViewById(R.id.description);
        feedbackView = findViewById(R.id.detail_feedback);
        successView = findViewById(R.id.detail_success);
        loadingView = findViewById(R.id.detail_loading);
        failButton = findViewById(R.id.detail_failed_button);
        passButton = findViewById(R.id.detail_passed_button);
        batteryRegistrationView = findViewById(R.id.battery_registration_stub);
        registrationDateView = findViewById(R.id.battery_registration_date);
        detailRecycler = findViewById(R.id.detail_recycler_view);
    }

    /**
     * Lists the options chosen by populateReport in a vertical, non-reversed linear layout.
     */
    private void setupOptionsList(){
        optionsAdapter = new ServiceOptionAdapter(this, options);
        optionsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        optionsRecycler.setAdapter(optionsAdapter);
    }

    private void setupRegisterButton(){
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View view) {

                // With logging active, the user must first confirm stopping the live-data log;
                // otherwise the registration dialog opens directly.
                if (isRegistrationReady()){
                    showConfirmDialog();
                }else{
                    showRegistrationDialog();
                }
            }
        });
    }

    /**
     * If feedback for this report type was already submitted, the feedback area is hidden and the
     * buttons stay unbound. For TRANS, or when there is no vehicle record, the buttons are always
     * bound.
     */
    private void setupFeedbackView(){
        boolean complete = false;

        switch (reportType){
            case TPMS:
                if (vehicleRecord != null && vehicleRecord.tpmsResetFeedbackSubmitted){
                    feedbackView.setVisibility(View.GONE);
                    complete = true;
                }
                break;
            case OIL:
                if (vehicleRecord != null && vehicleRecord.oilResetFeedbackSubmitted){
                    feedbackView.setVisibility(View.GONE);
                    complete = true;
                }
                break;
            case BATTERY:
                if (vehicleRecord != null && vehicleRecord.batteryResetFeedbackSubmitted) {
                    feedbackView.setVisibility(View.GONE);
                    complete = true;
                }
                break;
        }

        if (!complete){
            bindFeedbackButtons();
        }

    }

    /**
     * Only a non-empty VIN other than "Unknown" (case-insensitive) loads a record. The stored
     * registration date is shown with the full month name, a two-digit day and a four-digit year.
     */
    private void showRegistrationDate(){
        Date date;

        if(vin != null){

        if (!vin.isEmpty() && !vin.equalsIgnoreCase("Unknown")){

            vehicleRecord = VehicleRecord.getVehicle(vin);
            if (vehicleRecord.batteryRegistrationEntry != null){
                date = vehicleRecord.batteryRegistrationEntry.date;
                SimpleDateFormat fmt = new SimpleDateFormat("MMMM dd, yyyy");
                registrationDateView.setText(String.format( getResources().getString(2131952710), fmt.format(date)));
            }
            }

        }
    }

    /**
     * Builds the view model for the current manufacturer and wraps it in the adapter;
     * bindViewModel later reads the view model back from this adapter.
     */
    private void setupDetailList(){
        detailRecycler.setLayoutManager(new LinearLayoutManager(this));
        viewModel = BatteryResetViewModel.create(VehicleManager.getOrCreateInstance().getManufacturer());
        modelAdapter = new BatteryResetAdapter(viewModel);
        detailRecycler.setAdapter(modelAdapter);
        detailRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Only Volkswagen vehicles get the extra battery detail list; showRegistrationDialog checks
     * the same way before calling bindViewModel.
     */
    private void setupModelIfVolkswagen(){
        if (isVolkswagen()){
            setupDetailList();
        }
    }

    /**
     * RPM_INVALID gets its own message; any other fail state gets the generic failure message.
     */
    private void showFailureState(BatteryResetFailState state){

        if (state.equals(BatteryResetFailState.RPM_INVALID)){
            showRegistrationFailure(getString(2131952718));
        }else{
            showRegistrationFailure(getString(2131952715));
        }


    }

    private void dismissRegistrationDialog(){
        if (registrationDialog != null){
            // Allows state loss, so this also works when it is called after the activity state has
            // been saved.
            registrationDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Closes both the registration dialog and the progress spinner, as both registration outcome
     * callbacks need.
     */
    private void closeRegistrationDialog(){
        dismissRegistrationDialog();
        dismissProgressDialog();
    }

    private void showFirmwareWarning(){
        // Queued under the FIRMWARE_WARNING tag, then all pending dialogs are shown.
        DialogQueue.enqueue(NoticeDialogFragment.newTitledMessage(2131951776, 2131951777, 2131952560), "FIRMWARE_WARNING");
        DialogQueue.showPending(getSupportFragmentManager());
    }

    private void showRegistrationDialog(){

        try{
            // Volkswagen registration values must be loaded and copied to the registrar before the
            // dialog opens; a load failure skips the dialog.
            if (isVolkswagen()){
                bindViewModel();
            }

            registrationDialog = new BatteryRegistrationDialog();
            Bundle bundle = new Bundle();
            // Passes the report's battery warning text to the dialog as an argument.
            bundle.putString(BatteryRegistrationDialog.WARNING_EXTRA, report.batteryWarning);
            registrationDialog.setArguments(bundle);
            registrationDialog.show(getSupportFragmentManager(), BatteryRegistrationDialog.BATTERY_REGISTRATION_ENTRY);
        }catch (BatteryResetViewModel.BatteryResetViewModelException e){
            showInvalidValueError();
        }

    }

    private void setupBatteryRegistration(){
        registerButton = batteryRegistrationView.findViewById(R.id.battery_registration_button);

        // At 2.58 or above, the button is wired and enabled according to the vehicle manager's
        // state. Below that, the registration view is still shown, but the button is disabled and
        // the firmware warning is queued.
        if (VehicleSettings.getInstance().getVoltage() >= 2.58){
            batteryRegistrationView.setVisibility(View.VISIBLE);
            setupRegisterButton();
            updateRegisterButton();
        }else{
            batteryRegistrationView.setVisibility(View.VISIBLE);
            registerButton.setEnabled(false);
            showFirmwareWarning();
        }
    }

    /**
     * Runs on the UI thread and clears the static reference, so isProgressShowing returns false
     * afterwards.
     */
    @Override
    protected void dismissProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (spinnerDialog != null){
                    spinnerDialog.dismissAllowingStateLoss();
                    spinnerDialog = null;
                }

                }

        });


    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {

            // Only the key-flick notice queued by onRegistrationStarted stops the registrar's
            // stoppable, and it does so on a separate thread, off the UI thread.
            if (dialog.getTag().equals("KEY_FLICK_TAG")){

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                       keyFlickHandler.stop();
                    }
                }).start();

            }

    }

    @Override
    public String getTitleText() {
        return reportTitle;
    }

    /**
     * Runs on the registrar's thread; all UI and record work is posted to the main thread.
     */
    @Override
    public void onRegistrationSuccess(BatteryRegistrationReport report) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeRegistrationDialog();
                registerButton.setEnabled(false);
                registerButton.setTextColor(getApplicationContext().getResources().getColor(2131099664));
                Date date;
                DialogQueue.enqueue(NoticeDialogFragment.newTitledMessage(2131952712, 2131952713, 2131952560), "REGISTRATION_COMPLETE");
                DialogQueue.showPending(getSupportFragmentManager());

                // Today's date is stored on the record for this VIN and shown with the same format
                // as showRegistrationDate.
                date = new Date();
                vehicleRecord = VehicleRecord.getVehicle(vin);
                vehicleRecord.setBatteryRegistrationDate(date);
                vehicleRecord.save();
                SimpleDateFormat fmt = new SimpleDateFormat("MMMM dd, yyyy");
                registrationDateView.setText(String.format( getResources().getString(2131952710), fmt.format(date)));
                // Set before the upload task starts, so the uploaded file name ends in PASS.
                batteryPassed = true;
                new UploadTask().execute("PASS");
            }
        });

    }

    /**
     * The positive button stops the live-data log and then opens the registration dialog; the
     * negative button only closes the dialog.
     */
    protected void showConfirmDialog() {
        new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017154))
                .setMessage(2131953076)
                .setPositiveButton(2131952560, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LiveDataLogger.getInstance().stopLog();
                        showRegistrationDialog();
                    }
                })
                .setNegativeButton(2131951829, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRegistrationFailure(final BatteryRegistrationReport report) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets batteryPassed to false before the upload, so the uploaded log name ends in
                // FAIL.
                closeRegistrationDialog();
                showFailureState(report.getFailState());
                batteryPassed = false;
                new UploadTask().execute("FAILED");
            }
        });
    }

    /**
     * Queued under the REGISTRATION_FAILED tag, with a fixed title and button text and the given
     * message.
     */
    public void showRegistrationFailure(String message){
        DialogQueue.enqueue(NoticeDialogFragment.createTitledMessage(getString(2131952714), message, getString(2131952560)), "REGISTRATION_FAILED");
        DialogQueue.showPending(getSupportFragmentManager());
    }

    @Override
    protected boolean isProgressShowing() {
        return spinnerDialog != null;
    }

    /**
     * Each call creates a new modal and replaces the shared static reference with it.
     */
    @Override
    protected void showSpinner(String message) {
        spinnerDialog = new SpinnerModal();
        Bundle bundle = new Bundle();
        bundle.putString(SpinnerModal.TITLE_EXTRA_KEY, message);
        spinnerDialog.setArguments(bundle);
        spinnerDialog.show(getSupportFragmentManager(), SpinnerModal.SPINNER_TAG);
    }

    @Override
    public void onRegistrationStarted(Stoppable stoppable) {
        // Stored before the dialog is posted, so onPositiveClick can stop it once the key-flick
        // notice is confirmed.
        keyFlickHandler = stoppable;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogQueue.enqueue(NoticeDialogFragment.createMessage(getString(2131952238), "OK"), "KEY_FLICK_TAG");
                DialogQueue.showPending(getSupportFragmentManager());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Bundle extras;
        super.onCreate(savedInstanceState);
        // bindViews runs before the validity checks, so the views are bound even on the early exit
        // paths.
        setContentView(2131558465);

        report = ReportStore.getReport();
        bindViews();

        // A missing report ends the screen with RESULT_OK; the later report check keeps the setup
        // steps from running.
        if (report == null){
            LvmLogger.logError("NO LOADED REPORT!! ");
            finishWithOk();
        }

        extras = getIntent().getExtras();
        if (extras == null){
            LvmLogger.logError("No bundle passed to detail activity!");
            finishWithOk();
            return;
        }

        if (extras.getSerializable("SELECTED_REPORT_OPTION") == null){
            LvmLogger.logError("No service option passed to activity!");
            finishWithOk();
            return;
        }

        // The VIN is optional here: without it, only an error is logged and vin stays null.
        if (extras.getSerializable("PASSED_VIN") != null){
            vin = (String)extras.getSerializable("PASSED_VIN");
        }else{
            LvmLogger.logError("NOT PASSED VIN!!");
        }

        if (report != null) {
            // Order matters: vehicleRecord and reportType must be set before setupFeedbackView
            // reads them, and options must exist before setupOptionsList. showRegistrationDate may
            // replace vehicleRecord with the record for a valid VIN.
            vehicleRecord = VehicleRecord.getVehicle(vin);
            populateReport((ServiceReport.ReportType) extras.getSerializable("SELECTED_REPORT_OPTION"));
            setupOptionsList();
            initHeader();
            setupFeedbackView();
            showRegistrationDate();
            setupModelIfVolkswagen();

        }
    }

    @Override
    protected void onDestroy() {
        // Drops the dialog reference so the fragment is not held after destruction.
        if (registrationDialog != null) registrationDialog = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregistering first stops START_RESET broadcasts while the activity is not in the
        // foreground.
        unregisterResetReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-registers the reset receiver on every resume, matching the unregister in onPause.
        super.onResume();
        registerResetReceiver();
    }


    /**
     * The string argument passed to execute is not read; the pass/fail part of the file name comes
     * from the static batteryPassed flag.
     */
    private class UploadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... resultValue) {
            uploadLog();


            return null;
        }

        protected void uploadLog(){
            try{
                // The file name is built from the customer id, the model, the uppercased vehicle
                // name and PASS or FAIL; any exception during upload is logged, not rethrown.
                Utils.sendBetaLogToGreg(String.format("BATTERY-%s-%s-%s-%s.log",
                        VehicleSettings.getInstance().getCustomerId(),
                        VehicleSettings.getInstance().getModel(), getVehicleName().toUpperCase(),
                        batteryPassed ? "PASS" : "FAIL"));
            }catch(Exception e){
                LvmLogger.logErrorWithThrowable("Status: Error uploading file: ", e);
            }

        }
    }
    /**
     * Static, so it holds no implicit reference to the activity; if the activity has already been
     * collected when the post fires, it does nothing.
     */
    public static class DelayedRunnable implements Runnable{

        private final WeakReference activityRef;
        public DelayedRunnable(Activity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            ServiceDetailActivity ref = (ServiceDetailActivity)activityRef.get();

            if (ref != null){
                ref.hideFeedbackView();
            }
        }

    }
    /**
     * Empty subclass used only to post delayedRunnable; it gets its looper from the thread that
     * constructs the activity.
     */
    private static class DelayHandler extends Handler {}

}
