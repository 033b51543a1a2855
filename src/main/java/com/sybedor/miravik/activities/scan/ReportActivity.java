/*
 * Shows a repair report for one trouble code and vehicle: it finds or downloads the report file,
 * parses it, turns it into list rows with a fix-frequency chart, and can export it as a shareable
 * PDF. onCreate copies the intent extras into static fields. startReportFlow then writes a
 * built-in sample report, asks for a VIN, opens a stored file, or puts a download behind the EULA
 * and a vehicle-info lookup; those steps re-enter startReportFlow through continueAfterEula when
 * they finish. Parsers and tasks answer through onResult with negative tags, which lead either to
 * onReportLoaded (list build and optional upload) or to the PDF path that ends in onMessage. The
 * trouble code, VIN, odometer, system acronym, parsed report, chart and progress dialog are
 * static, so they outlive one activity instance and are read by the static helpers.
 */
package com.sybedor.miravik.activities.scan;

import app.miravik.reports.AppContainer;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.DownloadActivity;
import com.sybedor.miravik.R;
import com.sybedor.miravik.TipsDialog;
import com.sybedor.miravik.data.parsers.RepairReportJsonParser;
import com.sybedor.miravik.fragments.VehicleInfoDownloadFragment;
import com.sybedor.miravik.reports.legacy.RepairReport;
import com.sybedor.miravik.reports.model.repair_report.RepairReportRepository;
import com.sybedor.miravik.utils.AmazonSearchUrlBuilder;
import com.sybedor.miravik.utils.AnalyticsReporter;
import com.sybedor.miravik.utils.CrashlyticsLogger;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.utils.PdfReportTask;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.vehicle.VehicleInfoDownloadCallbackReceiver;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.Data;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;

import app.report.items.ChartItem;
import app.report.items.DiagnosticAdapter;
import app.report.items.FixItem;
import app.report.items.HeaderItem;
import app.report.items.ReportItem;
import app.report.items.ReportOwnFixItem;
import app.report.items.VideoItem;

import app.report.converter.RepairConverter;
import app.report.xml.MessageCallback;
import app.report.xml.RepairReport2;
import app.report.xml.RepairReportParser;
import app.report.xml.ResultCallback;
import app.report.xml.XmlTableLoader;

import chartdata.FrequencyCurve;

import di.AppComponent;

import extras.ExtraKeys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportActivity extends DownloadActivity implements NoticeDialogFragment.NoticeDialogListener,
		ResultCallback,
		MessageCallback,
		ShinobiChart.OnInternalLayoutListener, ShinobiChart.OnSeriesAnimationListener,
        DiagnosticAdapter.OnSectionToggleListener,
        DiagnosticAdapter.OnReportActionListener
{
	public static Boolean isVisible = false;

	/**
	 * Used to read a stored report by id in readOdometer and readSystem, and to upload the parsed
	 * report in uploadReport.
	 */
	private RepairReportRepository repairReportRepository = AppContainer.INSTANCE.getRepairReportRepository();
	private AnalyticsReporter reportTracker;
    private boolean isLoading = false;
    /**
     * Guards fetchReportIfNeeded so the vehicle-info download starts at most once per activity
     * instance, even though startReportFlow runs again after that download completes.
     */
    private boolean vehicleInfoRequested = false;

    /**
     * Set by onSuccess when a report was just downloaded, and cleared in the tag -1 branch of
     * onResult after the code is reported, so a report opened from an existing file is not
     * reported. Being static, it carries over into a new instance.
     */
    static private boolean pendingSave = false;

	/**
	 * Static report inputs filled from the extras in onCreate. A value from an earlier launch
	 * remains when the matching extra is absent; for example, odometer keeps its last value if
	 * PASSED_ODOMETER is missing.
	 */
	private static String troubleCode = "Unknown";
	private static String vin = null;
	private static String moduleAcronym = "";
	private static String reportId = null;
	private static boolean isSampleReport = false;
	private static double odometer = 0.0;
    /**
     * Parsed report, set by onReportLoaded or openReportFromInfo. populateItems, uploadReport and
     * the click handlers read it, so a report must be loaded before they run.
     */
    private static RepairReport2 reportInfo;

	/**
	 * Result of VinDecoder.decode, assigned in retrieveReport just before buildReportUrl reads its
	 * Model Year, Make, Model and Engine Type keys.
	 */
	HashMap vehicleInfo;
	/**
	 * Defaults to true; when the upload extra is false, showReportList skips uploadReport.
	 */
	private Boolean autoUpload = true;

	/**
	 * Shared progress dialog created by startReportRefresh or showVehicleInfoDownload, and closed
	 * by the vehicle-info callbacks or by onMessage; it is null until one of those creators has
	 * run.
	 */
	private static ProgressDialog progressDialog5;
	/**
	 * Chart stored by onInternalLayout and chart row built by addFrequencyGraph; positionCallout
	 * needs both to place the callout.
	 */
	private static ShinobiChart chart;
	private static ChartItem frequencyItem;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
		setLayoutResId(R.menu.report);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			troubleCode = bundle.getString("PASSED_TROUBLE_CODE");
			vin = bundle.getString("PASSED_VIN");
			if (bundle.containsKey("PASSED_ODOMETER")) {
				odometer = bundle.getDouble("PASSED_ODOMETER");
			}
			if (bundle.containsKey("PASSED_MODULE_ACRONYM")) {
				// An extra that is present but null becomes an empty acronym, so later string use
				// and URL building get "" rather than null.
				moduleAcronym = bundle.getString("PASSED_MODULE_ACRONYM") == null ? "" : bundle.getString("PASSED_MODULE_ACRONYM");
			}
			// This check runs after the odometer and acronym extras, so a PASSED_ID replaces any
			// passed odometer and module acronym with the values stored for that report.
			if(bundle.containsKey("PASSED_ID")){
				reportId = bundle.getString("PASSED_ID");
				odometer = readOdometer();
				moduleAcronym = readSystem();
			}
			if(bundle.containsKey(ExtraKeys.uploadKey())){
				autoUpload = bundle.getBoolean(ExtraKeys.uploadKey());
			}
		}

		reportTracker = new AnalyticsReporter();

		// ensureVin must come before updateSampleFlag, which calls equals on vin and so needs a
		// VIN from the extras or from the vehicle settings.
		ensureVin();
		updateSampleFlag();
		AmazonSearchUrlBuilder.setReportText(vin);
		showVin();
		showTroubleCode();

        // Runs only after the labels are filled and the sample flag is known, since its first
        // branch depends on that flag.
        startReportFlow();
        TipsDialog.showTip(this, "Tap the Share button in the top right of each view to share or save your data.");
	}
	/**
	 * Queues the notice and then asks DialogQueue to show pending dialogs; onResume makes the same
	 * call, so a dialog still queued gets another chance when the activity resumes.
	 */
	private void showTimeoutDialog() {
        DialogQueue.enqueue(NoticeDialogFragment.newMessage(R.string.wifi_failed, R.string.genericDialogTitle), "timedout");
		DialogQueue.showPending(getSupportFragmentManager());
	}
	/**
	 * Starts EulaActivity with request code 57005; onActivityResult matches that code and resumes
	 * the report flow on RESULT_OK.
	 */
	private void showEula(){
		Intent eulaIntent = new Intent(this, EulaActivity.class);
		this.startActivityForResult(eulaIntent, 57005);
	}
	/**
	 * A VIN counts as decodable when VinDecoder returns a non-empty map; fetchReportIfNeeded uses
	 * this to choose between a direct download and a vehicle-info lookup.
	 */
	private boolean isVinDecodable(){
		HashMap vinInfo = VinDecoder.decode(ReportActivity.vin);
		return !vinInfo.isEmpty();
	}

    /**
     * Static entry point used by the chart callbacks from background threads; positionCallout
     * posts its view work to the UI thread itself.
     */
    static void animateCallout(ReportActivity activity, boolean animate){
        activity.positionCallout(animate);
    }

	/**
	 * Centers the callout image on the point of the frequency curve that matches the report's
	 * percentage, and places the value label beside it, switching sides near the plot edges.
	 */
	private void positionCallout(final boolean animate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView callout = findViewById(R.id.fixfrequency_callout);
                // Before the chart row is laid out there is no callout view, so nothing is done.
                if(callout == null){ return; }
                callout.setImageResource(R.drawable.fixfrequency_callout);
                // The offsets are negative halves of the measured size, computed with integer
                // division: a 41-pixel-wide callout gives 41/2 = 20, so halfWidth is -20.
                float halfWidth = (callout.getMeasuredWidth()/2)*-1;
                float halfHeight = (callout.getMeasuredHeight()/2)*-1;
                // Moves the callout fully off the top-left corner before the data checks, so it
                // stays hidden when there is no percentage or no series.
                callout.setX((float)callout.getMeasuredWidth() * -1);
                callout.setY(callout.getMeasuredHeight() * -1);
                if(getFrequencyItem().getData().get("percentage") == null || getChart().getSeries().size() <= 0){
                    return;
                }
                SimpleDataAdapter<Double, Double> series = (SimpleDataAdapter<Double, Double>) getChart().getSeries().get(0).getDataAdapter();
                List<Data<Double, Double>> data = series.getDataPointsForDisplay();
                Double percentage = Double.parseDouble((String) getFrequencyItem().getData().get("percentage"));
                int index;
                // Finds the first NORMAL_CDF entry greater than the percentage. The loop stops at
                // length - 1, so a percentage not below any earlier entry selects the last index.
                // data.get(index) then needs the displayed series to hold at least index + 1
                // points.
                for(index = 0; index < FrequencyCurve.NORMAL_CDF.length - 1; index++){
                    if(FrequencyCurve.NORMAL_CDF[index] > percentage){
                        break;
                    }
                }
                Data<Double, Double> point =  data.get(index);

                // Converts the data point to pixels through each axis. Adding the negative halves
                // centers the image on the point: with x = 200 and halfWidth -20 the callout's
                // left edge is at 180.
                float x = ((NumberAxis) chart.getXAxis()).getPixelValueForUserValue(point.getX());
                float y = ((NumberAxis) chart.getYAxis()).getPixelValueForUserValue(point.getY());
                x = x + halfWidth;
                y = y + halfHeight;
                callout.setX(x);
                callout.setY(y);
                TextView calloutText = (TextView)findViewById(R.id.fixfrequency_callout_value);
                calloutText.setText((CharSequence)getFrequencyItem().getData().get("frequency"));
                // If the label would run past the plot width, it is centered on x by shifting it
                // left by half its own width. Otherwise x - halfWidth * 2 puts it one callout
                // width to the right, e.g. 180 + 40 = 220.
                if((calloutText.getWidth() + x) > chart.getPlotAreaRect().width()){
                    calloutText.setX(x - (calloutText.getWidth() / 2));
                }else{
                    calloutText.setX(x - (halfWidth * 2));
                }
                // y - halfHeight undoes the centering offset and gives the point's own y. Near the
                // bottom edge the label's bottom sits at that y, so the label is drawn above the
                // point; otherwise the label is centered vertically on it.
                if((calloutText.getMeasuredHeight() + y + calloutText.getMeasuredHeight()) > chart.getPlotAreaRect().height()){
                    calloutText.setY( y - halfHeight - calloutText.getMeasuredHeight());
                }else{
                    calloutText.setY(y - halfHeight - (calloutText.getMeasuredHeight() / 2));
                }
                // One AnimationSet fades both views from transparent to opaque over 1000 ms with
                // deceleration.
                if(animate){
                    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setDuration(1000);

                    AnimationSet animation = new AnimationSet(false);
                    animation.addAnimation(fadeIn);
                    callout.startAnimation(animation);
                    calloutText.startAnimation(animation);
                }
                /** Force the report list to redraw itself */
                findViewById(R.id.fullReportListView).invalidate();
            }
        });
	}
    /**
     * Re-enters startReportFlow after the EULA is accepted or vehicle info arrives, when the flow
     * can go on to loadExistingReport and the download.
     */
    static void continueAfterEula(ReportActivity activity){
	    activity.startReportFlow();
    }

	private void showTroubleCode() {
		TextView troubleCodeText = findViewById(R.id.troubleCodeTextView);
		troubleCodeText.setText(troubleCode);
	}
	private void showVin(){
		TextView vinText =  findViewById(R.id.VINText);
		vinText.setText(vin);
	}
	/**
	 * Parses the stored report file again under tag -2, which onResult sends to openReportFromInfo
	 * to build a PDF instead of the list. This cancelable dialog is closed in onMessage.
	 */
	private void startReportRefresh(){
		progressDialog5 = ProgressDialogs.createProgressDialog(this, String.valueOf(R.string.refreshing_repair_info));
		progressDialog5.setCancelable(true);
		progressDialog5.show();
		progressDialog5.setContentView(R.layout.progressdialog);
		TextView pleaseWaitText = progressDialog5.findViewById(R.id.please_wait_text);
		pleaseWaitText.setText(R.string.refreshing_repair_info);
		// For sample reports vin is set back to the sample value, so reportFileName names the file
		// that writeSampleReport created.
		if(isSampleReport){
			vin = "SampleReport00000";
		}

		String reportFilename = reportFileName();
		RepairReportParser reportParser = new RepairReportParser(odometer, moduleAcronym);
		reportParser.setCallback(this, -2);
		reportParser.loadReport(reportFilename);
	}
	static ProgressDialog getProgressDialog(){
		return progressDialog5;
	}

    /**
     * Static accessors that positionCallout reads from inside its UI-thread runnable.
     */
    static ChartItem getFrequencyItem(){
	    return frequencyItem;
    }
    static ShinobiChart getChart(){
	    return chart;
    }

    /**
     * Either of the two fixed VINs marks the sample report. The sample flag turns off analytics
     * tracking, the rating reminder, the missing-definition record and the review prompt row.
     */
    private void updateSampleFlag(){
	    isSampleReport = vin.equals("SampleReport00000") || vin.equals("1FTPW14544KD00000");
    }
	/**
	 * Writes the built-in sample XML to private storage as tmpreport_SampleReport00000_P0420.xml.
	 * MODE_PRIVATE replaces any earlier copy of that file. The file is then opened the same way as
	 * a downloaded report.
	 */
	private void writeSampleReport(){
		LvmLogger.debugTrace("Retreiving sample XML");
		String myXMLString = "<?xml version=\"1.0\"?><HourGlassRepairReport xmlns=\"miravik-hourglass\"><requests_params><squish_vin>1FTPW1454K</squish_vin><dtc>P0420</dtc></requests_params><DTCAsset/><FixAsset><Fix><Text>REPLACED CATALYTIC CONVERTER</Text><Frequency>1</Frequency></Fix><Fix><Text>REPLACED OXYGEN SENSOR (O2 SENSOR)</Text><Frequency>3</Frequency></Fix></FixAsset><CauseAsset><Cause><Text>We recommend using only high quality (or OEM) replacement catalytic converters, otherwise the lack of sufficient rare earth metals may cause your vehicle to think the converter is not working effectively.After replacement, address any codes that indicate a rich condition, as they can cause a repeat failure of the catalytic converter.</Text></Cause></CauseAsset><HistoricalSources><Source>http://schemas.datacontract.org/2004/07/Srs.Content.WebServices.CodeAssist</Source></HistoricalSources><AmazonAffiliateTag>YOUR_AFFILIATE_TAG</AmazonAffiliateTag><AmazonAffiliateTLD>ca</AmazonAffiliateTLD><AllowAskAQuestion>false</AllowAskAQuestion><CodeStats><code>P0420</code><video_id>9uwSkEl1EZg</video_id></CodeStats></HourGlassRepairReport>";
		String filename =String.format("tmpreport_%s_%s.xml", "SampleReport00000","P0420" );
		try {
			FileOutputStream outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(myXMLString.getBytes());
			outputStream.close();
		} catch (FileNotFoundException e) {
			LvmLogger.logErrorWithThrowable(e.getLocalizedMessage(), e);
			CrashlyticsLogger.recordException(e);
		} catch (IOException e) {
			LvmLogger.logErrorWithThrowable(e.getLocalizedMessage(), e);
			CrashlyticsLogger.recordException(e);
		}
		// Runs even when the write failed; openReportFile catches and logs any read error.
		openReportFile(filename);
	}

	/**
	 * Opens the stored report for this trouble code, or fetches one once the EULA has been accepted.
	 */
    private void loadExistingReport(){
        // Looks in getFilesDir(), the private directory that openFileOutput writes to in
        // writeSampleReport.
        String filename = reportFileName();
        File report = new File(getFilesDir() + "/" + filename);
        if(report.exists()){
            LvmLogger.debugTrace("File found: " + filename);
			openReportFile(filename);
            return;
        }
        LvmLogger.debugTrace("No Report File found");
        // With no stored file, the EULA must be accepted before a download. The dialog tag
        // SHOW_EULA is what onPositiveClick matches to open EulaActivity.
        if(VehicleSettings.getInstance().isEulaAccepted())	{
            fetchReportIfNeeded();
        }else{
            LvmLogger.debugTrace("Has not accepted EULA");
            NoticeDialogFragment.newFullMessage(R.string.EULATitle, R.string.eula, R.string.yes, R.string.EULABtnLater)
                    .show(getSupportFragmentManager(), "SHOW_EULA");
        }
    }

    private void openReportFile(String fileName){
        try{
            // Files named tmpreport_<vin>_<code>.xml go through the report parser, any other name through the table loader
            if(fileName.contains("_")){
                decodeReportFile(fileName);
            }else{
                loadLegacyReportFile(fileName);
            }
        }catch(Exception e){
             LvmLogger.debugException("ERROR: File not found, this shouldnt happen as we already verified it!", e);
        }
    }

    /**
     * Reads the whole file as text and turns away server error bodies by their prefix before
     * parsing.
     */
    private void decodeReportFile(String fileName) throws IOException {
        String data = Utils.getStringFromFile(fileName);
        // The specific BAD VIN DECODE prefix is tested before the plain BAD prefix, which also
        // matches it. Each rejected file is deleted, so the next loadExistingReport downloads
        // again rather than reopening it.
        if(data.trim().startsWith("BAD VIN DECODE")){
            LvmLogger.debugTrace("Bad XML file returned from repair report: " + data);
            NoticeDialogFragment.newMessage(R.string.vin_cannot_be_decoded, R.string.genericDialogTitle).show(getSupportFragmentManager(), "vinMalformed");
            File toDelete = new File(getFilesDir(), fileName);
            toDelete.delete();
            return;
        }
        if(data.trim().startsWith("BAD")){
            LvmLogger.debugTrace("Bad XML file returned from repair report: " + data);
            NoticeDialogFragment.newMessage(R.string.vin_is_malformed, R.string.genericDialogTitle).show(getSupportFragmentManager(), "vinMalformed");
            File toDelete = new File(getFilesDir(), fileName);
            toDelete.delete();
            return;
        }
        if(data.trim().startsWith("BAD VIN CHECK DIGIT")){
            LvmLogger.debugTrace("Bad XML file returned from repair report: " + data);
            NoticeDialogFragment.newMessage(R.string.vin_check_failed, R.string.genericDialogTitle).show(getSupportFragmentManager(), "vinMalformed");
            File toDelete = new File(getFilesDir(), fileName);
            toDelete.delete();
            return;
        }

        // The parser answers under tag -1, which onResult turns into the report list.
        RepairReportParser reportParser = new RepairReportParser(odometer, moduleAcronym);
        reportParser.setCallback(this, -1);
        reportParser.loadReport(fileName);
    }

    /**
     * Turns away a BAD body like decodeReportFile does, but leaves the file in place, then hands
     * the file to XmlTableLoader, whose result comes back under tag -4.
     */
    private void loadLegacyReportFile(String fileName) throws IOException {
        String data = Utils.getStringFromFile(fileName);
        if(data.trim().startsWith("BAD")){
            LvmLogger.logError("Bad XML file returned, vin was likley incorrect");
            NoticeDialogFragment.newMessage(R.string.file_is_not_found_error, R.string.genericDialogTitle).show(getSupportFragmentManager(), "vinMalformed");
            return;
        }
        XmlTableLoader loader = new XmlTableLoader();
        loader.setCallback(this, -4);
        loader.execute(fileName);
    }


    /**
     * When the VIN cannot be decoded locally, vehicle info is requested only once. onInfoComplete
     * then reruns the flow, which reaches this method again and downloads if the VIN now decodes.
     */
    private void fetchReportIfNeeded(){
	    if(isVinDecodable()){
            retrieveReport();
        }else if(!vehicleInfoRequested){
            vehicleInfoRequested = true;
            ensureVehicleInfo();
        }
    }
    /**
     * vehicleInfo must be assigned before buildReportUrl reads it. Semicolons are percent-encoded,
     * so a value a;b becomes a%3Bb. The outcome of the download arrives in onSuccess or onError.
     */
    private void retrieveReport() {
		try {
			vehicleInfo = VinDecoder.decode(vin);
			String urlString = buildReportUrl(VehicleSettings.getInstance().getCustomerId());
			if (urlString.contains(";")) {
				urlString = urlString.replace(";", "%3B");
			}
			LvmLogger.debugTrace(urlString);
			setProgressMessage("Retrieving Report");
			startDownload(urlString, reportFileName(), true);
		} catch (Exception e) {
			progressDialog5.dismiss();
			LvmLogger.logError(e.getMessage());
		}
	}
	/**
	 * Builds tmpreport_<vin>_<code>.xml, for example tmpreport_ABC123_P0420.xml; the underscores
	 * send this name down the report-parser path in openReportFile.
	 */
	private String reportFileName(){
		String filename = String.format("tmpreport_%s_%s.xml",    vin  , troubleCode);
		LvmLogger.debugTrace("RR: filename: " + filename);
		return filename;
	}
	/**
	 * With a usable VIN the vehicle-info download starts; otherwise the user is asked to enter
	 * vehicle data.
	 */
	private void ensureVehicleInfo(){
		if(hasVinValue()){
		    showVehicleInfoDownload();
        }else{
		    showNeedVinDialog();
        }
	}
	/**
	 * Uses the getModel() value from the vehicle settings when no VIN extra was passed.
	 */
	private void ensureVin(){
		if(vin == null){
			LvmLogger.debugTrace("VIN WAS NOT PASSED TO REPORT ACTIVITY - Please stop doing this!!");
			vin = VehicleSettings.getInstance().getModel();
		}
	}
	/**
	 * The text Unknown, in any letter case, counts as no VIN.
	 */
	private boolean hasVinValue(){
		return vin != null && !vin.equalsIgnoreCase("Unknown");
	}
	private void showNeedVinDialog(){
		DialogQueue.enqueue(NoticeDialogFragment.newMessage(R.string.must_enter_car_info, R.string.genericDialogTitle), "NEEDVIN");
		DialogQueue.showPending(getSupportFragmentManager());
	}
	/**
	 * Returns the stored odometer for reportId, or 0 when there is no id, no report or no odometer
	 * value.
	 */
	private double readOdometer(){
		if(this.reportId != null){
			com.sybedor.miravik.reports.model.repair_report.RepairReport report = repairReportRepository.getReport(this.reportId);
			if(report != null && report.getOdometer() != null){
				return report.getOdometer();
			}
		}
		return 0;
	}
	/**
	 * Returns the stored report's system, or an empty string when there is no id or no report.
	 */
	private String readSystem(){
		if(this.reportId != null){
			com.sybedor.miravik.reports.model.repair_report.RepairReport report = repairReportRepository.getReport(this.reportId);
			if(report != null){
				return report.getSystem();
			}
		}
		return "";
	}
	/**
	 * Central dispatch, run again after the EULA and vehicle-info steps. The sample check comes
	 * first, so a sample report needs neither the VIN check nor the EULA.
	 */
	private void startReportFlow(){
		if(isSampleReport){
			writeSampleReport();
		}else if(!hasVinValue()){
			showNeedVinDialog();
		}else{
			loadExistingReport();
		}
	}
    @Override
    public void onNegativeClick(DialogFragment dialog) {
        LvmLogger.debugTrace("Negative Click not implemented");
    }
    @Override
    public void onPositiveClick(DialogFragment dialog) {
        if(dialog.getTag() != null){
            if(dialog.getTag().equals("SHOW_EULA")){
                showEula();
                return;
            }
            if(dialog.getTag().equals("NEEDVIN")){
                LvmLogger.debugTrace("VIN STUFF");
                return;
            }
        }
        // User touched the dialog's OK button
    }
    /**
     * Builds the retrieve query. sensor is 0 when the settings report no sensor and 1 otherwise,
     * country comes from the app locale, and year defaults to 0. Make, model and engine are
     * URL-encoded as UTF-8, while vin, code, customer id, MAC and system are inserted as they
     * stand. An encoding exception reaches the catch in retrieveReport.
     */
    private String buildReportUrl(String customerDefinedId) throws UnsupportedEncodingException {
		String url;
		String upIcon = "1";
		String countryCode;
		Object year = 0;
		String make = "";
		String model = "";
		String engine = "";
		String system = moduleAcronym;
        String customer = customerDefinedId;

		if (VehicleSettings.getInstance().hasNoSensor()) {
			upIcon = "0";
		}
        countryCode = Utils.getLocale().getCountry();
		if (vehicleInfo.get("Model Year") != null) {
			year = vehicleInfo.get("Model Year");
		}
		if (vehicleInfo.get("Make") != null) {
			make = URLEncoder.encode((String) vehicleInfo.get("Make"), "UTF-8");
		}
		if (vehicleInfo.get("Model") != null) {
			model = URLEncoder.encode((String) vehicleInfo.get("Model"), "UTF-8");
		}
		if (vehicleInfo.get("Engine Type") != null) {
			engine = URLEncoder.encode((String) vehicleInfo.get("Engine Type"), "UTF-8");
		}

		url = String.format("https://reports.example/RepairReport?service=retrieve&format=hourglass&vin=%s&dtc=%s&customerDefinedId=%s&sensor=%s&country=%s&year=%s&man=%s&model=%s&engine=%s&mac=%s&system=%s", vin, troubleCode, customer, upIcon, countryCode, year, make, model, engine, VehicleSettings.getInstance().getSensorMacAddress(), system);
		return url;
	}

	/**
	 * Both handled items still fall through to the superclass call, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LvmLogger.debugTrace("Options item selected");
		switch (item.getItemId()) {
			case R.id.show_eula:
				showEula();
			    break;
			case R.id.refresh_report:

				startReportRefresh();
			    break;
		}
		return super.onOptionsItemSelected(item);
	}

    //////////////////////////////////////////////////////////////////////////////////////
    //////////// Data Builder Methods    /////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////

    public void populateItems(){
        // Adds rows in display order: review prompt, code definition, frequency chart, possible
        // causes, ranked fixes, video and the own-fix form. It needs reportInfo already set, and
        // it replaces items with a new list on each call.
        if (vin != null){
            reportInfo.setVin(vin);
        }
        if (troubleCode != null){
            reportInfo.setDtc(troubleCode);
        }
        items = new ArrayList();
	    addReportPrompt();

        addFixItems();
        addFrequencyGraph();
        addPossibleCauses();
        addFixesByRank();
        addSources();
        addReportOwnFix();

    }
	/**
	 * Converts the parsed report through the legacy JSON model into the repository model and
	 * uploads it; the callback returns null and does not use its argument.
	 */
	private void uploadReport(){
        reportInfo.setSourceId(moduleAcronym);
        RepairReport report = RepairReportJsonParser.constructRepairReportFromInfo(reportInfo);
        com.sybedor.miravik.reports.model.repair_report.RepairReport model = (new RepairConverter()).toRepairReport(report, "");
        repairReportRepository.uploadJavaWrapper(model, (x)-> {
            return null;
        });
    }

    /**
     * Rows for the DiagnosticAdapter, rebuilt by populateItems each time a report loads.
     */
    ArrayList items =  new ArrayList();

    //////////////////////////////////////////////////////////////////////////////////////
    //////////// Callback Interfaces     /////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onVideoClick(String vidId, String vidStats) {
        // vidStats is opened as the URI, and vidId goes only to tracking, which is skipped for
        // sample reports.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vidStats));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(!isSampleReport){
            this.reportTracker.reportVehicle(vin, moduleAcronym, reportInfo.getDtc(), vidId);
        }
        startActivity(intent);
    }

    @Override
    public void onInfoUpdated() {
        LvmLogger.debugTrace("Vehicle Info Updated");
    }
    /**
     * Only COMPLETED_OK continues. An odometer still at 0 is replaced by the latest reading for
     * the VIN; then, on the UI thread, the progress dialog closes and the report flow starts
     * again.
     */
    @Override
    public void onInfoComplete(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus readResultCode) {
        LvmLogger.debugTrace("Vehicle Info Complete");
        if(readResultCode.equals(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus.COMPLETED_OK)){
	        if(odometer == 0){
		        odometer = OdometerReader.getLatestReading(vin);
	        }
            this.runOnUiThread(new Runnable(){
                @Override public void run(){
                    if(progressDialog5 != null){
                        progressDialog5.dismiss();
                    }
	                ReportActivity.continueAfterEula(ReportActivity.this);
                }
            });
        }
    }
    /**
     * Closes the progress dialog and queues a message: FAILED_NON_NA shows the malformed-VIN text,
     * and any other code shows the need-VIN text.
     */
    @Override
    public void onInfoFailed(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus fail_code, String failInfo) {
        LvmLogger.debugTrace("Info retreival failed: " + fail_code);
	    if(progressDialog5 != null){
		    progressDialog5.dismiss();
	    }
	    if(fail_code.equals(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus.FAILED_NON_NA)){
            DialogQueue.enqueue(NoticeDialogFragment.createMessage(getString(R.string.vin_is_malformed), "OK"), null);
            DialogQueue.showPending(getSupportFragmentManager());

        }else{
            DialogQueue.enqueue(NoticeDialogFragment.createMessage(getString(R.string.need_vin), "OK"), null);
            DialogQueue.showPending(getSupportFragmentManager());
        }
    }

    // Tags: -1 parsed report, -2 refreshed report for the PDF, -3 created PDF, -4 table loader result
    @Override
    public void onResult(Object result, int tag) {
    	// Tag -1 also clears the hide-North-American-features setting. It reports the code only
    	// when pendingSave was set by a fresh download and the report is not a sample.
    	switch (tag){
		    case -4:
		        LvmLogger.debugTrace("SOMETHING IS WRONG -> This should no longer be called!!");
			    onMessage((String)result);
		    	break;
		    case -3:
			    onMessage((String)result);
		    	break;
		    case -2:
			    openReportFromInfo((RepairReport2) result);
			    break;
		    case -1:
			    VehicleSettings.getInstance().setHideNorthAmericanFeatures(false);
			    onReportLoaded(((RepairReport2) result));
			    if(pendingSave && !isSampleReport){
				    this.reportTracker.reportCode(moduleAcronym, reportInfo);
				    pendingSave = false;
			    }
			    break;
	    }
    }

	/**
	 * Marks the download so the next tag -1 result is reported, then opens the file by the name it
	 * was saved under.
	 */
	@Override
    public void onSuccess(String xmlFile){
        LvmLogger.debugTrace("Download Succeeded: " + xmlFile);
        pendingSave = true;
		openReportFile(xmlFile);
    }
    /**
     * Deletes any partial file so that loadExistingReport does not later open it as a stored
     * report.
     */
    @Override
    public void onError(String xmlFile){
        LvmLogger.debugTrace("Download failed: " + xmlFile);
        showTimeoutDialog();
	    File toDelete = getFileStreamPath(xmlFile);
	    if(toDelete.exists()){
		    toDelete.delete();
	    }
    }


	/**
	 * Only request code 57005 with RESULT_OK resumes the flow; backing out of the EULA leaves the
	 * screen as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LvmLogger.debugTrace("EULA RETURNED");
		if (requestCode == 57005) {
			if (resultCode == RESULT_OK) {
				LvmLogger.debugTrace("EULA OK");
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	ReportActivity.continueAfterEula(ReportActivity.this);
                    }
                });
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onPause() {
        super.onPause();


        isVisible = false;
        // The chart view exists only once a chart row is shown, hence the null check before
        // forwarding the pause.
        ChartView chart = (ChartView) this.findViewById(R.id.fixfrequency_chart);
        if (chart != null) {
            chart.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ChartView chart = (ChartView) this.findViewById(R.id.fixfrequency_chart);
        if (chart != null) {
            chart.onResume();
        }
        // Also calls DialogQueue.showPending, so dialogs still queued from earlier are offered
        // again when the activity resumes.
        DialogQueue.showPending(getSupportFragmentManager());
    }

	@Override
	public void onInternalLayout(ShinobiChart chart) {
        // Keeps the laid-out chart in the static field that positionCallout reads.
        this.chart = chart;
    }
	@Override
	public void onSeriesAnimationFinished(Series series) {
        // After the series animation ends, the callout is placed with a fade-in; onExpand places
        // it without animation. Both start a thread that calls animateCallout, which posts the
        // view work to the UI thread.
        if(chart != null){
            new Thread(){
                public void run(){
                    animateCallout(ReportActivity.this, true);
                }
            }.start();
        }
    }
    @Override
    public String getTitleText() {
        return "Repair Report";
    }

    @Override
    public void onExpand() {
        if(chart != null){
            new Thread(){
                public void run(){
                    animateCallout(ReportActivity.this, false);
                }
            }.start();
        }
    }
    /**
     * Builds a new adapter over items and attaches this activity for actions and section toggles;
     * only setAdapter is posted to the UI thread. The upload follows whenever autoUpload is true,
     * sample reports included.
     */
    public void showReportList() {

        if(!isSampleReport){
            VehicleSettings.getInstance().setRatingReminder(true);
        }
        final ListView listView = (ListView) this.findViewById(R.id.fullReportListView);
        final DiagnosticAdapter adapter = new DiagnosticAdapter(this, items);
        adapter.setActionListener(this);
        adapter.setSectionListener(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
            }
        });
        if(autoUpload) { uploadReport(); }
    }


    @Override
    public void onReplaceClick(String fixName) {

        // Opens a product search for the fix name in a browser. Tracking is skipped for sample
        // reports, and a missing browser only shows a toast.
        String urlStr = AmazonSearchUrlBuilder.buildSearchUrl(fixName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlStr));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!isSampleReport) {
            reportTracker.recordEvent(vin, moduleAcronym, reportInfo.getDtc() , urlStr );
        }
        try {
            startActivity(intent);
        }catch (ActivityNotFoundException e){
            Toast.makeText(getApplicationContext(), "Browser is not available to handle this request", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showVehicleInfoDownload(){
        // Shows a non-cancelable progress dialog and adds a VehicleInfoDownloadFragment without a
        // container view, passing it the VIN. Its results come back to onInfoComplete or
        // onInfoFailed, which close the dialog. commitAllowingStateLoss lets the commit go through
        // even after the state has been saved.
        progressDialog5 = ProgressDialogs.createProgressDialog(this, String.valueOf(R.string.progressdialog_downloading_vehicle_info));
        progressDialog5.setCancelable(false);
        progressDialog5.show();
        progressDialog5.setContentView(R.layout.progressdialog);
        TextView mPleaseWaitText = progressDialog5.findViewById(R.id.please_wait_text);
        mPleaseWaitText.setText(R.string.progressdialog_downloading_vehicle_info);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        VehicleInfoDownloadFragment downloadFrag = new VehicleInfoDownloadFragment();
        Bundle args = new Bundle();
        args.putString("PASSED_VIN", ReportActivity.vin);
        downloadFrag.setArguments(args);
        downloadFrag.setCallbackReceiver(this);

        transaction.add(downloadFrag, "DownloadFragment");
        transaction.commitAllowingStateLoss();
    }

    private void addReportPrompt(){
	    // The review prompt row is added only for non-sample reports that have causes or confirmed
	    // fixes, and whose code is not yet in the saved review set.
	    if(isSampleReport){  return; }
	    if(reportInfo.getPotentialCauses().size() > 0 || reportInfo.getConfirmedFixes().size() > 0) {
		    java.util.Set reviews = VehicleSettings.getInstance().getRepairReportReviews();
		    if(!reviews.contains(reportInfo.getDtc())){
			    items.add(new ReportItem(moduleAcronym, reportInfo));
		    }
	    }
    }
    private void addFixItems() {
        // Definitions equal, ignoring case, to the notFound string are shown as the otherCodes
        // string instead.
        String notFound = getResources().getString(R.string.notFound);
        String otherCodes = getResources().getString(R.string.otherCodes);
        items.add(new HeaderItem("Code Definition"));
        for (String fix : (ArrayList<String>)this.reportInfo.getCodeDefinitions()) {
        	if(fix.equalsIgnoreCase(notFound)){
            	items.add(new FixItem(otherCodes));
            } else {
            	items.add(new FixItem(fix));
            }
        }
    }
    private void addFixesByRank(){

        // Groups each confirmed fix by the level at the same index: 1-2 top, 3-4 frequent, 5-6
        // other, and any other level drops the fix. Levels 1, 3, 1 give a 2 Top Reported Fixes
        // header with two rows, then a 1 Frequently Reported Fix header with one. Empty groups get
        // no header, and getFixLevels needs at least as many entries as there are fixes.
        if(this.reportInfo.getConfirmedFixes().size() > 0){

            ArrayList<FixItem> topFixes = new ArrayList();
            ArrayList<FixItem> frequentFixes = new ArrayList();
            ArrayList<FixItem> occasionalFixes = new ArrayList();

            for(int i = 0; i < this.reportInfo.getConfirmedFixes().size(); i++){
                FixItem fix = new FixItem((String)this.reportInfo.getConfirmedFixes().get(i));
	            fix.vin = vin;
	            fix.moduleAcronym = moduleAcronym;
	            if(this.reportInfo.getFixLevels().get(i).equals("1") || this.reportInfo.getFixLevels().get(i).equals("2")){
                    topFixes.add(fix);
                }else if(this.reportInfo.getFixLevels().get(i).equals("3") || this.reportInfo.getFixLevels().get(i).equals("4")){
                    frequentFixes.add(fix);
                }else if(this.reportInfo.getFixLevels().get(i).equals("5") || this.reportInfo.getFixLevels().get(i).equals("6")){
                    occasionalFixes.add(fix);
                }
            }
            LvmLogger.debugTrace("XML: top fixes: " + topFixes.size());
            if(topFixes.size() == 1){
                items.add(new HeaderItem("Top Reported Fix"   ));
            }else if(topFixes.size() > 1){
                items.add(new HeaderItem(topFixes.size() + " Top Reported Fixes"   ));
            }
            items.addAll(topFixes);

            LvmLogger.debugTrace("XML: frequent fixes: " + frequentFixes.size());
            if(frequentFixes.size() == 1){
                items.add(new HeaderItem("1 Frequently Reported Fix"   ));
            }else if(frequentFixes.size() > 1){
                items.add(new HeaderItem(frequentFixes.size() + " Frequently Reported Fixes"   ));
            }
            items.addAll(frequentFixes);

            LvmLogger.debugTrace("XML: other fixes: " + occasionalFixes.size());
            if(occasionalFixes.size() == 1){
                items.add(new HeaderItem("1 Other Reported Fix"   ));
            }else if(occasionalFixes.size() > 1){
                items.add(new HeaderItem(occasionalFixes.size() + " Other Reported Fixes"   ));
            }
            items.addAll(occasionalFixes);}
    }
    private void addFrequencyGraph(){
        // The chart is skipped when stats are empty, or when frequency is Common and there are
        // neither fixes nor causes; non-empty stats must therefore hold a frequency key.
        if(this.reportInfo.getStats().size() > 0) {
            if(this.reportInfo.getStats().get("frequency").equals("Common") && this.reportInfo.getConfirmedFixes().size() == 0 && this.reportInfo.getPotentialCauses().size() == 0){
                return;
            }
            frequencyItem = createFrequencyItem();

            items.add(new HeaderItem(getString(R.string.frequency_title)));
            items.add(frequencyItem);
        }
    }
    /**
     * Registers this activity as the layout and animation listener, which is how onInternalLayout
     * and onSeriesAnimationFinished receive the chart.
     */
    private ChartItem createFrequencyItem(){
        ChartItem chartItem = new ChartItem(this.reportInfo.getStats());
        chartItem.setLayoutListener(this);
        chartItem.setAnimationListener(this);
        return chartItem;
    }
    private void addPossibleCauses(){
        // The header reads 1 Possible Cause for one entry and shows the count otherwise, e.g. 3
        // Possible Causes, followed by one row per cause.
        if(this.reportInfo.getPotentialCauses().size() > 0){
            String causeLabel = "";
            if(this.reportInfo.getPotentialCauses().size() == 1){
                causeLabel =  "1 Possible Cause" ;
            }else{
                causeLabel = this.reportInfo.getPotentialCauses().size() +" Possible Causes";
            }
            items.add(new HeaderItem(causeLabel));
            for(String fix :(ArrayList<String>)this.reportInfo.getPotentialCauses()){
                items.add(new FixItem(fix));
            }
        }
    }
    private void addReportOwnFix(){
        // Always added last, for sample and empty reports alike.
        items.add(new HeaderItem("Report Your Own Fix"   ));
        items.add(new ReportOwnFixItem(troubleCode, vin, moduleAcronym));
    }

    private void addSources(){
        // Adds a video header and row only when the report has a non-empty video id.
        if(!this.reportInfo.getVideoId().isEmpty()){
            items.add(new HeaderItem(this.getString(R.string.video_title)));
            items.add(new VideoItem(this.reportInfo.getVideoId()));
        }
    }
    /**
     * Tag -2 path: keeps the refreshed report, tags it with the module acronym, and requests a PDF
     * from it rather than rebuilding the list.
     */
    private void openReportFromInfo(RepairReport2 reportInfo){
        this.reportInfo = reportInfo;
	    this.reportInfo.mileage = this.reportInfo.mileage;
        this.reportInfo.setSourceId(ReportActivity.moduleAcronym);
        PdfReportTask pdfTask = new PdfReportTask();
        pdfTask.setListener(this);
        // Tag -3 delivers the PDF path to onMessage.
        RepairReport payload = RepairReportJsonParser.constructRepairReportFromInfo(this.reportInfo);
        pdfTask.requestRepairReportPdf(payload);
    }

	/**
	 * Tag -1 path: a null report is only logged. Otherwise the definition fallback runs before
	 * populateItems, so the code definition section has at least one entry, and then the list is
	 * shown.
	 */
	public void onReportLoaded(RepairReport2 reportInfo) {
		if(reportInfo == null){
			LvmLogger.logError("Something went wrong here, this shouldn't have happened!");
			return;
		}
		this.reportInfo = reportInfo;
		this.populateReportInfo();
		this.populateItems();
		this.showReportList();
	}
	/**
	 * When the report came with no definition, looks one up from the code definition provider
	 * using the trouble code and the vehicle category description for the VIN. For non-sample
	 * reports it also records the VIN.
	 */
	private void populateReportInfo(){
        if(this.reportInfo.getCodeDefinitions().isEmpty()){
            if(!isSampleReport){
                VehicleSettings.getInstance().addMissingDefinitionVin(vin);
            }
            String val = AppComponent.get().getComponents().getCodeDefinitionProvider().getDefinition(troubleCode, VinInfoManager.getInstance().getDescription(VinInfoManager.getInstance().getCategory(vin)));
            this.reportInfo.addCodeDefinition(val);
        }
    }

	/**
	 * Receives the PDF task result: a path starting with ERROR shows a failure dialog, and
	 * anything else is shared through a chooser. In both cases the progress dialog is cancelled
	 * first.
	 */
	@Override
	public void onMessage(String path){
		if(progressDialog5 != null && progressDialog5.isShowing()){
			progressDialog5.cancel();
		}
		if(path.startsWith("ERROR")){
			try{
				NoticeDialogFragment.createMessage(getString(R.string.create_pdf_failed) + "\n" + path, getString(R.string.genericDialogTitle))
						.show(getSupportFragmentManager(), "CREATE_PDF_FAILED");
			}catch(IllegalStateException ex){
				BDApplication.setIntSetting(R.string.create_pdf_failed, false);
			}
		}else{
			LvmLogger.debugTrace("PDF Created: " + path);
			Intent pdfIntent = resolveIntentFor(-3, path);
			Intent chooser = resolveIntent(pdfIntent, "How would you like to share?");
			startActivity(chooser);
		}
	}
}
