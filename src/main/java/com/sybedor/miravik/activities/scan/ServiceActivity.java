/*
 * Shows a vehicle's service report list and drives the report download, the detail screens and an
 * instructions web page. onCreate resolves the VIN into a ServiceReportManager and calls
 * refreshUi, which either adds a ServiceDownloadFragment without a view to fetch the report or,
 * once the download has been started or skipped, builds a ServiceReportAdapter over the manager.
 * The flags downloadStarted, downloadSkipped, vehicleInfoRequested and loading decide which branch
 * refreshUi takes, whether back is allowed, and whether onRestart reloads for a different vehicle.
 * Row taps open ServiceDetailActivity with a per-type request code, and successful results are
 * turned into local broadcasts named by report type.
 */
package com.sybedor.miravik.activities.scan;

import app.adapters.ServiceReportAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.TipsDialog;
import com.sybedor.miravik.activities.more.WebViewActivity;
import com.sybedor.miravik.services.ServiceDownloadFragment;
import com.sybedor.miravik.services.ServiceReport;
import com.sybedor.miravik.utils.AnalyticsReporter;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import reports.ServiceReportManager;

public class ServiceActivity extends ActivityWithMenu implements ServiceDownloadFragment.DownloadCallback, ServiceReportAdapter.ReportListener {

    ServiceReportAdapter adapter;
    RecyclerView recyclerView;
    /**
     * These request codes tie each detail screen to its branch in onActivityResult, so they must
     * stay distinct.
     */
    public int tpmsRequestCode = 1;
    public int oilRequestCode = 2;
    public int batteryRequestCode = 3;
    public int transRequestCode = 4;
    View progressView;
    View footerView;
    Button vehicleInfoButton;
    ServiceReportManager reportManager;
    /**
     * downloadStarted and downloadSkipped together gate startDownload through shouldDownload.
     * vehicleInfoRequested records that the user left for VehicleInfoActivity, which lets
     * onRestart reload on return.
     */
    boolean downloadStarted, downloadSkipped, vehicleInfoRequested;
    private AnalyticsReporter piiHelper;
    /**
     * True while the progress overlay is up; onBackPressed ignores back while it is set.
     */
    boolean loading = false;

    /**
     * Sets downloadStarted first so the next refreshUi builds the list instead of starting a
     * second download. The fragment is added without a container and tagged so onRestart can find
     * it. commitAllowingStateLoss lets the commit go through even after state is saved, at the
     * cost of the transaction being lost if the activity is recreated.
     */
    private void startDownload() {
        downloadStarted = true;
        progressView.setVisibility(View.VISIBLE);
        loading = true;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ServiceDownloadFragment dl = new ServiceDownloadFragment();
        Bundle args = new Bundle();
        args.putString("PASSED_VIN", reportManager.getVin());
        dl.setArguments(args);
        dl.setListener(this);
        transaction.add(dl, "ServiceDownloadFragment");
        transaction.commitAllowingStateLoss();
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.singleColListView);
        footerView = findViewById(R.id.bottom_button_layout_inc);
        progressView = findViewById(R.id.progress_frame_inc);
    }

    /**
     * Creates the manager once and reuses it on later calls from onVehicleChanged. Whenever any
     * extras bundle is present, the PASSED_VIN extra is used; otherwise the value of
     * VehicleSettings getModel becomes the VIN.
     */
    private void loadVin() {
        if (reportManager == null) {
            reportManager = new ServiceReportManager();
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            reportManager.setVin(extras.getString("PASSED_VIN"));
        } else {
            reportManager.setVin(VehicleSettings.getInstance().getModel());
        }
    }

    /**
     * Turns the fields under Parent.PII in the session JSON into query pairs, so
     * {"Parent":{"PII":{"a":"x y"}}} gives "&a=x%20y". Entries holding JSON null are skipped, and
     * input without Parent or PII yields an empty string.
     */
    private String buildPiiParams(final String sessionVin) {
        final StringBuilder sb = new StringBuilder();

        JsonObject sessionJsonTree = null;

        // Only an object root is used; any other parsed root leaves the tree null and the result
        // empty.
        final JsonElement jsonElement = new JsonParser().parse(sessionVin);
        if (jsonElement != null && jsonElement.isJsonObject()) {
            sessionJsonTree = jsonElement.getAsJsonObject();
        }

        JsonObject parent = null;

        if (sessionJsonTree != null && sessionJsonTree.has("Parent")) {
            parent = sessionJsonTree.get("Parent").getAsJsonObject();
        }

        if (parent != null && parent.has("PII")) {
            final JsonObject pii = parent.get("PII").getAsJsonObject();

            for (String PiiEntry : pii.keySet()) {
                StringBuilder valueString = new StringBuilder();
                if (pii.get(PiiEntry) != null && !pii.get(PiiEntry).toString().equals("null"))
                    sb.append(String.format("&%s=%s", Uri.encode(PiiEntry), valueString.append(Uri.encode(pii.get(PiiEntry).getAsString()))));
            }
        }

        return sb.toString();
    }

    /**
     * Builds the instructions page address from the signed-in user id, the VIN, and the year, make
     * and model decoded from that VIN, each URI-encoded, then appends the PII pairs. When the VIN
     * does not decode, the three vehicle fields stay as empty strings.
     */
    private String buildInstructionsUrl() {
        final String piiParams = buildPiiParams(VehicleSettings.getInstance().getSessionVin());
        String userUid = FirebaseAuth.getInstance().getUid();
        String vin = reportManager.getVin();
        HashMap data = VinDecoder.decode(vin);
        String year = "", make = "", model = "";
        if (data != null) {
            year = (String) data.get("Model Year");
            make = (String) data.get("Make");
            model = (String) data.get("Model");
        }

        String params = String.format("https://instructionsv2.piiauto.com/DashboardV3?cid=%s&tk=PII_SERVICE_TOKEN&vin=%s&yr=%s&mk=%s&md=%s&devicetype=1", Uri.encode(userUid), Uri.encode(vin), Uri.encode(year), Uri.encode(make), Uri.encode(model));
        if (piiParams.length() > 0) {
            params += piiParams;
        }
        return params;
    }


    /**
     * True when the report VIN no longer matches VehicleSettings getModel (ignoring case), or when
     * the user went to vehicle info and the vehicle is now supported. Because && binds tighter
     * than ||, the last two conditions are tested as one pair.
     */
    private boolean vinChanged() {
        return !reportManager.getVin().equalsIgnoreCase(VehicleSettings.getInstance().getModel()) || vehicleInfoRequested && VehicleSettings.getInstance().isSupported();
    }

    private boolean hasReport() {
        return reportManager != null && reportManager.getReport() != null;
    }

    /**
     * Hides the list and footer first so that only the branch taken decides what is shown. Each
     * rebuild unregisters the previous adapter's receivers before replacing that adapter, so the
     * old one stops handling broadcasts.
     */
    private void refreshUi() {
        footerView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        if (!hasReport() && shouldDownload()) {
            startDownload();
        } else {
            progressView.setVisibility(View.GONE);
            loading = false;
            recyclerView.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.unregisterReceivers();
            }
            adapter = new ServiceReportAdapter(reportManager, this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            if (needsVehicleInfo()) {
                showVehicleInfoButton();
            }
        }
    }

    /**
     * Allows at most one download attempt per VIN. onRestart clears downloadStarted when the
     * vehicle changes, while downloadSkipped is cleared only in onCreate.
     */
    private boolean shouldDownload() {
        return !downloadSkipped && !downloadStarted;
    }

    /**
     * Applies only after a download attempt: it asks for vehicle info when a supported vehicle's
     * name is "Unknown", or when an unsupported one has the VIN "Unknown".
     */
    private boolean needsVehicleInfo() {
        return downloadStarted &&
                (VehicleSettings.getInstance().isSupported()
                        && VehicleSettings.getInstance().getName().equalsIgnoreCase("Unknown") ||
                        !VehicleSettings.getInstance().isSupported() && reportManager.getVin().equalsIgnoreCase("Unknown")
                        );
    }

    private void showVehicleInfoButton() {
        footerView.setVisibility(View.VISIBLE);
        vehicleInfoButton = (Button) findViewById(R.id.primary_dark_button);
        vehicleInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving so that vinChanged in onRestart treats the return as a
                // possible vehicle change.
                vehicleInfoRequested = true;
                recyclerView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                Intent intent = new Intent(getApplicationContext(), VehicleInfoActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onOilClicked() {
        // Each detail launch passes the report type and the current VIN, and its request code
        // routes the result back to onActivityResult.
        Intent intent = new Intent(ServiceActivity.this, ServiceDetailActivity.class);
        intent.putExtra("SELECTED_REPORT_OPTION", ServiceReport.ReportType.OIL);
        intent.putExtra("PASSED_VIN", reportManager.getVin());
        startActivityForResult(intent, oilRequestCode);
    }

    @Override
    public void onTpmsClicked(
    ) {
        Intent intent = new Intent(ServiceActivity.this, ServiceDetailActivity.class);
        intent.putExtra("SELECTED_REPORT_OPTION", ServiceReport.ReportType.TPMS);
        intent.putExtra("PASSED_VIN", reportManager.getVin());
        startActivityForResult(intent, tpmsRequestCode);
    }

    @Override
    public String getTitleText() {
        return "Service";
    }

    /**
     * Download callback: it reloads the VIN and rebuilds. Because downloadStarted is already true,
     * refreshUi shows the list instead of downloading again.
     */
    @Override
    public void onVehicleChanged() {
        progressView.setVisibility(View.GONE);
        loading = false;
        loadVin();
        refreshUi();
    }

    @Override
    public void onBatteryClicked() {
        Intent intent = new Intent(ServiceActivity.this, ServiceDetailActivity.class);
        intent.putExtra("SELECTED_REPORT_OPTION", ServiceReport.ReportType.BATTERY);
        intent.putExtra("PASSED_VIN", reportManager.getVin());
        startActivityForResult(intent, batteryRequestCode);
    }

    @Override
    public void onPiiClicked() {
        // Reports the VIN to the analytics helper before opening the web view, which is why
        // piiHelper must exist before any row can be tapped.
        piiHelper.reportError(reportManager.getVin());
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("URL", buildInstructionsUrl());
        intent.putExtra("TITLE", "PII Removal Instructions");
        intent.putExtra("PII_ROLE", true);
        this.startActivity(intent);
    }

    @Override
    public void onDownloadSkipped() {
        // Marking the skip makes shouldDownload return false, so refreshUi goes straight to
        // building the list.
        progressView.setVisibility(View.GONE);
        loading = false;
        downloadSkipped = true;
        refreshUi();
    }

    @Override
    public void onTransClicked() {
        Intent intent = new Intent(ServiceActivity.this, ServiceDetailActivity.class);
        intent.putExtra("SELECTED_REPORT_OPTION", ServiceReport.ReportType.TRANS);
        intent.putExtra("PASSED_VIN", reportManager.getVin());
        startActivityForResult(intent, transRequestCode);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checks which detail screen returned its result
        if (requestCode == tpmsRequestCode && resultCode == ServiceDetailActivity.RESULT_OK) {
            // Each of the four checks below is independent: only a RESULT_OK from the matching
            // detail screen sends its no_data_* broadcast through the app-wide local manager.
            Intent localIntent = new Intent("no_data_tpms");

            LocalBroadcastManager.getInstance(BDApplication.getAppContext())
                    .sendBroadcast(localIntent);
        }

        if (requestCode == oilRequestCode && resultCode == ServiceDetailActivity.RESULT_OK) {
            Intent localIntent = new Intent("no_data_oil");

            LocalBroadcastManager.getInstance(BDApplication.getAppContext())
                    .sendBroadcast(localIntent);
        }

        if (requestCode == batteryRequestCode && resultCode == ServiceDetailActivity.RESULT_OK) {
            Intent localIntent = new Intent("no_data_battery");

            LocalBroadcastManager.getInstance(BDApplication.getAppContext())
                    .sendBroadcast(localIntent);
        }

        if (requestCode == transRequestCode && resultCode == ServiceDetailActivity.RESULT_OK) {
            Intent localIntent = new Intent("no_data_trans");

            LocalBroadcastManager.getInstance(BDApplication.getAppContext())
                    .sendBroadcast(localIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a download is in progress; otherwise the adapter's receivers are
        // unregistered before the activity finishes.
        if (!loading) {
            adapter.unregisterReceivers();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_activity_layout);
        bindViews();
        loadVin();
        TipsDialog.showTipIgnoringFlag(this, getString(R.string.tip_service_inspect_vehicle), false);
        // Clears the flags before the first refreshUi so it starts a download unless the manager
        // already holds a report.
        downloadStarted = false;
        downloadSkipped = false;
        vehicleInfoRequested = false;
        refreshUi();
        piiHelper = new AnalyticsReporter();
    }

    @Override
    public void onDestroy() {
        // The adapter is not created yet while the report is still downloading
        if (adapter != null) {
            adapter.unregisterReceivers();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A download fragment still attached at restart is only logged, and the restart goes on.
        if (getSupportFragmentManager().findFragmentByTag("ServiceDownloadFragment") != null) {
            LvmLogger.logError("Fragment is still here!! Stop This!!");
        }

        // On a vehicle change, this adopts the settings VIN and clears downloadStarted and
        // vehicleInfoRequested. refreshUi then starts a new download unless downloadSkipped is set
        // or a report already exists.
        if (vinChanged()) {
            progressView.setVisibility(View.VISIBLE);
            loading = true;
            reportManager.setVin(VehicleSettings.getInstance().getModel());
            downloadStarted = false;
            vehicleInfoRequested = false;
            refreshUi();
        }
    }
}
