/*
 * Shows report data for one vehicle, identified either by a VIN or by a make and year picked in
 * two spinners. A VIN from the intent, the VIN bar or a scan result starts a headless download
 * fragment. Downloaded report files are parsed by an async load task, and its onResult callback
 * merges each section into the shared info item, which is saved as JSON named after the VIN. The
 * config section decides whether the info panel shows; the maintenance, recall and service buttons
 * fetch their sections on demand and then open a list screen. The vin field, the info item and the
 * two panels' visibility are state that many methods read and change.
 */
package com.sybedor.miravik.activities.scan;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.report.xml.MessageCallback;
import app.report.xml.ResultCallback;

import com.google.gson.Gson;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.DownloadActivity;
import com.sybedor.miravik.R;
import com.sybedor.miravik.fragments.VehicleInfoDownloadFragment;
import com.sybedor.miravik.fragments.VinBarFragment;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.PdfReportTask;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.VehicleInfoDownloadCallbackReceiver;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;
import com.sybedor.miravik.vehicle.edmunds.EdmundsInfoItem;
import com.sybedor.miravik.vehicle.edmunds.EdmundsListActivity;
import com.sybedor.miravik.vehicle.edmunds.EdmundsXmlLoadTask;
import com.sybedor.core.vehicle.VinDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Async results come back through several callbacks: onResult for parsed reports with target codes
 * -1, 1, 2 and 3, onSuccess and onError for finished downloads, onMessage for PDF creation, and
 * onInfoUpdated or onInfoComplete from the download fragment.
 */
public class VehicleInfoActivity extends DownloadActivity
		implements ResultCallback, MessageCallback,
		NoticeDialogFragment.NoticeDialogListener,
		BDDialogFragment.BDDialogListener, VinBarFragment.VinBarListener,
		VehicleInfoDownloadCallbackReceiver {

	private View vinWarningView;
	private Spinner makeSpinner;
	private Spinner yearSpinner;
	/**
	 * Current merged report, null until it is loaded from the JSON file or adopted from a parse
	 * result; the section button handlers call methods on it directly.
	 */
	EdmundsInfoItem edmundsInfo;
	/**
	 * The spinner listeners check this flag and skip their work while it is true.
	 */
	private boolean updatingSpinners;
	private VinBarFragment vinBarFragment;
	private ConstraintLayout infoLayout;
	private ConstraintLayout downloadLayout;
	/**
	 * VIN in use; it becomes "Unknown" after a manual make or year choice, and it also names the
	 * cached report files.
	 */
	private String vin;
	/**
	 * Odometer from the intent extras, 0 when absent; it is passed formatted into the shared PDF.
	 */
	private int odometer;
	private AdapterView.OnItemSelectedListener makeListener;
	private AdapterView.OnItemSelectedListener yearListener;
	/**
	 * Set by a touch on either spinner and cleared by the next handled selection, so only
	 * selections that follow a touch reset the vehicle.
	 */
	private boolean spinnerTouched;
	/**
	 * Shown while the PDF is built; onMessage dismisses it.
	 */
	private ProgressDialog progressDialog7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_info);
		setLayoutResId(R.layout.vin_action_bar);
		ActionBar myActionBar = getActionBar();
		View customView = null;
		if (myActionBar != null) {
			customView = myActionBar.getCustomView();
		}
		if (customView != null) {
			TextView titleView = customView
					.findViewById(R.id.action_bar_header_textview);
			titleView.setText("Vehicle Info");
		}
		// Extras may supply the VIN and odometer; without a VIN the stored model value from
		// VehicleSettings is used instead.
		Bundle fromBundle = getIntent().getExtras();
		if (fromBundle != null) {
			if (fromBundle.containsKey("PASSED_VIN")) {
				vin = fromBundle.getString("PASSED_VIN");
			}
			if (fromBundle.containsKey("PASSED_ODOMETER")) {
				odometer = fromBundle.getInt("PASSED_ODOMETER");
			}
		}
		if (vin == null) {
			vin = VehicleSettings.getInstance().getModel();
		}
		makeSpinner = findViewById(R.id.model_spinner);
		yearSpinner = findViewById(R.id.year_spinner);
		infoLayout = findViewById(R.id.vehicle_selection_panel);
		downloadLayout = findViewById(R.id.download_panel);
		// Both panels start hidden and are revealed later by updateInfoVisibility and the download
		// callbacks; the info panel uses GONE and takes no space, while the download panel uses
		// INVISIBLE and keeps its place.
		infoLayout.setVisibility(View.GONE);
		downloadLayout.setVisibility(View.INVISIBLE);
		// The fragment must be found and wired before initVehicleView, which writes the VIN into
		// it.
		vinBarFragment = (VinBarFragment) this.getSupportFragmentManager()
                                              .findFragmentById(R.id.vin_fragment);
		vinBarFragment.setListener(this);

		vinWarningView = findViewById(R.id.vin_warning_banner);

		initVehicleView();
		fitTitleText();
	}

	@Override
	public String getTitleText() {
		return "Vehicle Info";
	}

	/**
	 * Applies the given section of the given EdmundsInfoItem to the existing
	 * one or - if there isn't one yet - just apply it.
	 */
	private void applySection(EdmundsInfoItem.Section section,
			EdmundsInfoItem item) {
		// There are three cases. If the item lacks this section, nothing is merged. If a JSON
		// report already exists on disk, it is reloaded and only this section is replaced.
		// Otherwise the whole item is adopted, but only when the section has entries. Whatever
		// edmundsInfo then holds, merged or not, is saved back and published as the shared
		// instance.
		String reportFileName = getGsonReportFileName();
		File retrievedFile = getFileStreamPath(reportFileName);

		Map<String, Map<String, String>> sectionCopy = item.getSection(section);
		if (sectionCopy == null) {
			// Do nothing
		} else {
			if (retrievedFile.exists()) {
				edmundsInfo = com.sybedor.miravik.utils.VinDecoder.loadInfoItem(reportFileName);
				edmundsInfo.setSection(section, sectionCopy);
			} else {
				if (sectionCopy.size() > 0) {
					edmundsInfo = item;
				}
			}
		}
		if (edmundsInfo != null) {
			// Save the updated item!
			saveReport(edmundsInfo);
			EdmundsInfoItem.setInstance(edmundsInfo);
		}
	}


	/**
	 * Shrinks the title font one step at a time from 16 until the measured text fits within
	 * (int)(200 * 0.85) = 170 units. For example, a title measuring 190 at size 16 drops to 15,
	 * then 14, and so on until it measures at most 170; that final size is applied to the view.
	 */
	private void fitTitleText() {
		TextView titleView = findViewById(R.id.vehicle_title);
		Paint paint = new Paint();
		int defaultSize = 16;
		paint.setTextSize(defaultSize);
		float width = paint.measureText((String) titleView.getText());
		int screenWidth = 200;
		float desiredWidth = (int) (screenWidth * .85f);
		if (width > desiredWidth) {
			while(width > desiredWidth) {
				defaultSize--;
				paint.setTextSize(defaultSize);
				width = paint.measureText((String) titleView.getText());
			}
		}
		titleView.setTextSize(defaultSize);
	}

	/**
	 * Matching drops spaces and ignores case, so "Ab Cd" selects an entry "ABCD". The loop does
	 * not stop at a match, so with duplicates the last one wins, and with no match the selection
	 * is left unchanged. Both listeners are restored from the makeListener and yearListener
	 * fields, so a spinner ends up with no listener if those fields are still null.
	 */
	private void selectSpinnerItem(Spinner spinner, String value) {
		makeSpinner.setOnItemSelectedListener(null);
		yearSpinner.setOnItemSelectedListener(null);
		Adapter adapter = spinner.getAdapter();
		String checkVal = value.replace(" ", "");
		for (int i = 0; i < adapter.getCount(); i++) {
			String item = adapter.getItem(i).toString().replace(" ", "");
			if (item.equalsIgnoreCase(checkVal)) {
				spinner.setSelection(i, false);
			}
		}
		makeSpinner.setOnItemSelectedListener(makeListener);
		yearSpinner.setOnItemSelectedListener(yearListener);
	}

	/**
	 * Config opens its list straight away. Each of the other three buttons opens its list only
	 * when the section already has items and the stored timestamp is under 31 days old; otherwise
	 * it hides the info panel, shows the download panel and fetches the section. edmundsInfo is
	 * read at click time, and updateInfoVisibility shows the panel only while it is non-null.
	 */
	private void setupClickListeners() {
		findViewById(R.id.config_button)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startSectionList(EdmundsInfoItem.Section.CONFIG);
					}
				});

		findViewById(R.id.maint_button)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int numItems = edmundsInfo
								.getNumberOfItemsInSection(EdmundsInfoItem.Section.MAINTENANCE);
						// The 31L makes the product a long: 31 * 86,400,000 ms = 2,678,400,000,
						// which is above the int maximum of 2,147,483,647. Like the recall button,
						// this compares against RecallsLastModified.
						if (numItems == 0
								|| (System.currentTimeMillis() - EdmundsInfoItem.RecallsLastModified) >= 31L * (1000 * 60 * 60 * 24)) {
							setInfoVisible(false);
							setDownloadLayoutVisible(true);
							fetchSectionData(EdmundsInfoItem.Section.MAINTENANCE,
									false);
							return;
						}
						startSectionList(EdmundsInfoItem.Section.MAINTENANCE);
					}
				});
		findViewById(R.id.recall_button)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						int numItems = edmundsInfo
								.getNumberOfItemsInSection(EdmundsInfoItem.Section.RECALL);
						if (numItems == 0
								|| (System.currentTimeMillis() - EdmundsInfoItem.RecallsLastModified) >= 31L * (1000 * 60 * 60 * 24)) {
							setInfoVisible(false);
							setDownloadLayoutVisible(true);
							fetchSectionData(EdmundsInfoItem.Section.RECALL, false);
							return;
						}

						startSectionList(EdmundsInfoItem.Section.RECALL);
					}
				});
		findViewById(R.id.tsb_button)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int numItems = edmundsInfo
								.getNumberOfItemsInSection(EdmundsInfoItem.Section.SERVICE);
						// The service check uses TSBLastModified, and its fetch passes
						// forceRefresh true, so it always downloads instead of reusing a cached
						// .tsb file.
						if (numItems == 0
								|| (System.currentTimeMillis() - EdmundsInfoItem.TSBLastModified) >= 31L * (1000 * 60 * 60 * 24)) {
							setInfoVisible(false);
							setDownloadLayoutVisible(true);
							fetchSectionData(EdmundsInfoItem.Section.SERVICE, true);
							return;
						}
						startSectionList(EdmundsInfoItem.Section.SERVICE);
					}
				});
	}

	/**
	 * A touch only sets spinnerTouched and returns false, so the spinner still handles the touch
	 * itself. The next selection, if updatingSpinners is false, clears the VIN bar, sets vin to
	 * "Unknown", stores the year and make as a custom vehicle and rebuilds the display.
	 * refreshDisplay calls this method again, so both listeners are recreated after every change.
	 */
	private void setupSpinnerListeners() {
		makeListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (!updatingSpinners && spinnerTouched) {
					vinBarFragment.clearVin();
					vinBarFragment.setHintResource(R.string.no_vin_set);
					spinnerTouched = false;
					vin = "Unknown";
					String val = ((TextView) view).getText().toString();
					selectMakeInSpinner(val);
					// The year spinner's entries are built from integers in populateYearSpinner,
					// so once spaces are removed parseInt receives plain digits.
					String currentYearString = yearSpinner.getSelectedItem()
							.toString().replace(" ", "").trim();
					int currentYear = Integer.parseInt(currentYearString);
					VehicleManager vehicleManager = VehicleManager
							.getOrCreateInstance();
					vehicleManager.setCustomVehicle(currentYear, val);
					refreshAfterVinChange();
					fitTitleText();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do Nothing
			}
		};
		makeSpinner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				spinnerTouched = true;
				return false;
			}
		});
		makeSpinner.setOnItemSelectedListener(makeListener);
		yearListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (!updatingSpinners && spinnerTouched) {
					vinBarFragment.clearVin();
					vinBarFragment.setHintResource(R.string.no_vin_set);
					spinnerTouched = false;
					vin = "Unknown";
					String val = ((TextView) view).getText().toString()
							.replace(" ", "").trim();
					int currentYear = Integer.parseInt(val);
					selectYearInSpinner(currentYear);
					VehicleManager vehicleManager = VehicleManager
							.getOrCreateInstance();
					// The make is the make spinner's current entry exactly as shown, not
					// normalized.
					vehicleManager.setCustomVehicle(currentYear, makeSpinner.getSelectedItem().toString());
					refreshAfterVinChange();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do Nothing
			}
		};
		yearSpinner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				spinnerTouched = true;
				return false;
			}
		});
		yearSpinner.setOnItemSelectedListener(yearListener);
	}

	/**
	 * With an info item, this shows an indeterminate, cancelable spinner dialog and asks
	 * PdfReportTask for a PDF of all sections with the formatted odometer; the result arrives in
	 * onMessage because this activity is the task's listener. Without an item, a notice is queued
	 * under the tag "no_share" and pending dialogs are shown.
	 */
	private void shareInfo() {
		if (edmundsInfo != null) {
			progressDialog7 = ProgressDialogs.createProgressDialog(
					this,
					String.valueOf(R.string.creating_pdf));
			progressDialog7.setIndeterminate(true);
			progressDialog7.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog7.setCancelable(true);
			progressDialog7.show();
			// The custom layout is set after show(), and its title view is then filled with the
			// PDF message.
			progressDialog7.setContentView(R.layout.dialog_progress);
			TextView progressTitle = (TextView) progressDialog7
					.findViewById(R.id.progress_dialog_title);
			progressTitle.setText(R.string.creating_pdf);
			LvmLogger.logInfo(edmundsInfo.getShareString(EdmundsInfoItem.Section.ALL));
			PdfReportTask reportTask = new PdfReportTask();
			reportTask.setListener(this);
			reportTask.requestSectionPdf(
					edmundsInfo.getShareString(EdmundsInfoItem.Section.ALL), EdmundsInfoItem.Section.ALL,
					Utils.getFormattedOdometerForDisplay((double) odometer));
		} else {
			DialogQueue.enqueue(
					NoticeDialogFragment.newMessage(
					R.string.no_reports_to_share,
					R.string.ok_label),
					"no_share");
			DialogQueue.showPending(getSupportFragmentManager());
		}
	}

	/**
	 * Make and year default to "Unknown" and 1996, the first year in the year spinner. A supported
	 * vehicle takes both from VehicleSettings. Otherwise a real VIN gives the year from
	 * VinInfoManager, and the make from the decoder's "Make" entry or, when that is missing, from
	 * manufacturerFromWmi. Both spinners are rebuilt and selected before the listeners are
	 * installed.
	 */
	@Override
	public void refreshDisplay() {
		int year = 1996;
		String vinItem = vin;
		String make = "Unknown";
		if (VehicleSettings.getInstance().isSupported()) {
			make = VehicleSettings.getInstance().getName();
			year = VehicleSettings.getInstance().getYear();
		} else {
			if (vinItem != null && !vinItem.equalsIgnoreCase("Unknown")) {
				year = VinInfoManager.getInstance().getModelYearFromVin(vinItem);
				if (com.sybedor.miravik.utils.VinDecoder.decode(vinItem) != null
						&& com.sybedor.miravik.utils.VinDecoder.decode(vinItem).get("Make") != null) {
					make = com.sybedor.miravik.utils.VinDecoder.decode(vinItem).get(
							"Make");
				} else {
					make = VinInfoManager.getInstance().manufacturerFromWmi(
							vinItem);
				}
			}
		}
		populateMakeSpinner(make);
		populateYearSpinner();
		selectYearInSpinner(year);
		selectMakeInSpinner(make);
		setupSpinnerListeners();
	}

	/**
	 * Posted to the UI thread; it toggles the soft keyboard and places the cursor after the last
	 * VIN character.
	 */
	private void showVinKeyboard() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (keyboard != null) {
						keyboard.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
						vinBarFragment.focusAt(vinBarFragment.getVin().length());
					}
				}
			});
	}

	private void setInfoVisible(Boolean visible) {
		if (visible) {
			infoLayout.setVisibility(View.VISIBLE);
		} else {
			infoLayout.setVisibility(View.GONE);
		}
	}

	private void selectMakeInSpinner(String makeString) {
		selectSpinnerItem(makeSpinner, makeString);
	}

	private void selectYearInSpinner(int currentYear) {
		selectSpinnerItem(yearSpinner, Integer.toString(currentYear));
	}

	/**
	 * Spinners are refreshed first, then the warning banner, then the info panel, which may load
	 * the saved report for the current vin.
	 */
	private void refreshAfterVinChange() {
		refreshDisplay();
		refreshNoticeBanner();
		updateInfoVisibility();
	}

	/**
	 * The info panel shows only when all of these hold: a loggable country, a JSON report on disk
	 * for the current vin, an info item in memory or loadable for a valid VIN, and at least one
	 * config entry. Every other path hides it. When an item is available, it also becomes the
	 * shared instance and the download panel is hidden.
	 */
	private void updateInfoVisibility() {
		if (!Utils.isLoggableCountry()) {
			setInfoVisible(false);
			return;
		}
		File retrievedFile = getFileStreamPath(getGsonReportFileName());
		if (retrievedFile.exists()) {
			if (edmundsInfo == null) {
				VinInfoManager.getInstance();
				if (VinDecoder.isValidVin(vin)) {
					edmundsInfo = loadEdmundsInfo();
				}
			}
			if (edmundsInfo != null) {
				EdmundsInfoItem.setInstance(edmundsInfo);
				setDownloadLayoutVisible(false);
				int numItems = edmundsInfo
						.getNumberOfItemsInSection(EdmundsInfoItem.Section.CONFIG);
				if (numItems != 0) {
					setInfoVisible(true);
					return;
				}
			} else {
				setInfoVisible(false);
				return;
			}
		}
		setInfoVisible(false);
	}

    /**
     * A make missing from the resource list, compared ignoring case, is added first so the spinner
     * can still select it; for example, "Unknown" becomes entry 0 unless the list already holds
     * it.
     */
    private void populateMakeSpinner(String make) {
        // Make spinner
        ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(this, R.layout.spinner_item);
        String[] makes = getResources().getStringArray(R.array.make_array);
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(makes));
        if (!containsIgnoreCase(makes, make)) {
            modelAdapter.add(make);
        }
        modelAdapter.addAll(list);
        modelAdapter.setDropDownViewResource(R.layout.spinner_item);
        makeSpinner.setAdapter(modelAdapter);
    }

    /**
     * Years run from 1996 to the current year, or to next year from July on; Calendar.MONTH is
     * zero-based, so 6 is July. In July of year Y the last entry is Y+1.
     */
    private void populateYearSpinner() {
        // Year spinner
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int maxYear = cal.get(Calendar.MONTH) < 6 ? cal.get(Calendar.YEAR) : cal.get(Calendar.YEAR) + 1;
        int minYear = 1996;

        ArrayList<String> yearList = new ArrayList<String>();
        for (int i = minYear; i <= maxYear; i++) {
            yearList.add(Integer.toString(i));
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item_textonly, yearList);
        yearAdapter.setDropDownViewResource(R.layout.spinner_item_textonly);
        yearSpinner.setAdapter(yearAdapter);
    }

	/**
	 * Stops at the first case-insensitive match; an empty array gives false.
	 */
	private boolean containsIgnoreCase(String[] makes, String make) {
		boolean containsItem = false;
		for (String str : makes) {
			if (str.equalsIgnoreCase(make)) {
				containsItem = true;
				break;
			}
		}
		return containsItem;
	}

	/**
	 * Shows or hides the layout that indicates to the user that a download is
	 * in progress.
	 */
	public void setDownloadLayoutVisible(Boolean visibility) {
		// Hiding uses INVISIBLE rather than GONE, so the panel keeps its space in the layout.
		if (visibility) {
			downloadLayout.setVisibility(View.VISIBLE);
		} else {
			downloadLayout.setVisibility(View.INVISIBLE);
		}
	}

	// ---- Retrieving - used to retrieve the current reports -----

	private EdmundsInfoItem loadEdmundsInfo() {
		// The two sources have different timing. When the downloaded .vehiclereport exists and no
		// item is held, an async parse starts whose result arrives later in onResult with code -1.
		// The returned value, however, is read from the JSON report right away.
		EdmundsInfoItem returnVal = null;

		String reportFileName = getVehicleReportFileName();
		File retrievedFile = BDApplication.getAppContext().getFileStreamPath(reportFileName);

		if (retrievedFile.exists()) {
			if ((edmundsInfo == null)) {
				runReportTask(reportFileName);
			}
		}
		returnVal = com.sybedor.miravik.utils.VinDecoder
				.loadInfoItem(getGsonReportFileName());
		return returnVal;
	}


	/**
	 * Builds a request path from the current item's config section and downloads the section file
	 * unless a cached copy exists. Without config entries nothing is fetched and the info panel is
	 * hidden.
	 */
	private void fetchSectionData(EdmundsInfoItem.Section section, boolean forceRefresh) {
		if (!hasConfigItems()) {
			setInfoVisible(false);
			return;
		}
		downloadLayout.setVisibility(View.VISIBLE);
		String localeValue = Utils.getLocaleValue();
		String vehicleModel = VehicleSettings.getInstance().getModel();
		String modelYear = edmundsInfo.getItem(EdmundsInfoItem.Section.CONFIG,
                                               EdmundsInfoItem.Section.CONFIG
															.toString(),
                                               "Model Year");
		String vehMake = edmundsInfo.getItem(EdmundsInfoItem.Section.CONFIG,
	                                         EdmundsInfoItem.Section.CONFIG
														.toString(), "Make");
		String vehModel = edmundsInfo
                .getItem(EdmundsInfoItem.Section.CONFIG,
                         EdmundsInfoItem.Section.CONFIG
										.toString(), "Model");
		String engineType = edmundsInfo.getItem(
				EdmundsInfoItem.Section.CONFIG,
				EdmundsInfoItem.Section.CONFIG
						.toString(), "Engine Type");
		String series = edmundsInfo.getItem(EdmundsInfoItem.Section.CONFIG,
				EdmundsInfoItem.Section.CONFIG
						.toString(), "Series");
		try {
			String reportType = "";
			String fileName = "";

			// Each section picks a six-slot path template and a cache file named after the stored
			// model plus a section suffix; runReportTask and onSuccess later use that suffix to
			// pick the target code. The slots are locale, model, model year, make, model name and
			// engine type, and only make, model name and engine type are URL-encoded.
			if (section == EdmundsInfoItem.Section.MAINTENANCE) {
				reportType = "vehicle/maintenance/%s/%s/%s/%s/%s/%s";
				fileName = vehicleModel + ".maint";
			} else if (section == EdmundsInfoItem.Section.RECALL) {
				reportType = "vehicle/recall/%s/%s/%s/%s/%s/%s";
				fileName = vehicleModel + ".recall";
			}  else if (section == EdmundsInfoItem.Section.SERVICE) {
				reportType = "vehicle/tsb/%s/%s/%s/%s/%s/%s";
				fileName = vehicleModel + ".tsb";
			}

			vehMake = URLEncoder.encode(vehMake, "UTF-8");
			vehModel = URLEncoder.encode(vehModel, "UTF-8");
			engineType = URLEncoder.encode(engineType, "UTF-8");
			String path = String.format(reportType, localeValue, vehicleModel, modelYear, vehMake, vehModel, engineType);

			if (!"N/A".equals(series)) {
				// Replace / with a vertical pipe so the series doesn't add
				// another directory level to the request path
				String addtlPath = URLEncoder.encode(series.replace("/",
						"|"), "UTF-8");
				// For example, a series "A/B" becomes "A|B" and is then encoded as the segment
				// A%7CB.
				path += ("/" + addtlPath);
			}
			String fullReportUrl = "https://api.vehicle-info.example/api/v1/" + path;
			LvmLogger.debugTrace(fullReportUrl);

			File retrievedFile = getFileStreamPath(fileName);
			// A missing cache file or forceRefresh starts a download that ends in onSuccess;
			// otherwise the cached file is parsed directly and its result reaches onResult.
			if ((!(retrievedFile.exists())) || forceRefresh) {
				startDownload(fullReportUrl, fileName, false);
			} else {
				runReportTask(fileName);
			}

		} catch (Exception e) {
			// Any exception while building the request hides the download panel and recomputes the
			// info panel.
			LvmLogger.logError(e.getMessage());
			setDownloadLayoutVisible(false);
			updateInfoVisibility();
		}
	}

	private boolean hasConfigItems() {
		if (edmundsInfo != null) {
			return edmundsInfo
					.getNumberOfItemsInSection(EdmundsInfoItem.Section.CONFIG) > 0;
		}
		return false;
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(
					vinBarFragment.getVinWindowToken(),
					0);
		}
	}

	/**
	 * The VIN is set while updatingSpinners is raised, so spinner listeners ignore the resulting
	 * changes. A download then starts if allowed, before the click handlers are set and the first
	 * refresh runs.
	 */
	private void initVehicleView() {
		updatingSpinners = true;
		vinBarFragment.setVinSilently(vin);
		updatingSpinners = false;
		startInfoDownloadIfLoggable();
		setupClickListeners();
		refreshAfterVinChange();
	}

	/**
	 * The list screen receives the section under "CAT" and the JSON report file name under
	 * "FILENAME", so it reads the report from disk; onResult calls applySection, which saves,
	 * before opening it.
	 */
	private void startSectionList(EdmundsInfoItem.Section section) {
		Intent intent = new Intent(this, EdmundsListActivity.class);
		intent.putExtra("CAT", section);
		intent.putExtra("FILENAME", getGsonReportFileName());
		startActivity(intent);
	}

	/**
	 * The file suffix picks the target code that onResult dispatches on: .vehiclereport gives -1
	 * for config, .maint gives 1, .recall gives 2 and .tsb gives 3.
	 */
	private void runReportTask(String fileName) {
		EdmundsXmlLoadTask task = new EdmundsXmlLoadTask();
		if (fileName.endsWith(".vehiclereport")) {
			task.setCallback(this, -1);
		} else if (fileName.endsWith(".maint")) {
			task.setCallback(this, 1);
		} else if (fileName.endsWith(".recall")) {
			task.setCallback(this, 2);
         }  else if (fileName.endsWith(".tsb")) {
                 task.setCallback(this, 3);
		}
		task.execute(fileName);
	}

	/**
	 * Adds a fragment without a container, tagged "DownloadFragment", that receives the VIN as
	 * "PASSED_VIN" and reports back through onInfoUpdated and onInfoComplete.
	 * commitAllowingStateLoss lets the commit proceed even after the activity state was saved.
	 */
	private void startVehicleDownload(String vin) {
		setDownloadLayoutVisible(true);
		setInfoVisible(false);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		VehicleInfoDownloadFragment frag = new VehicleInfoDownloadFragment();
		Bundle bdl = new Bundle();
		bdl.putString("PASSED_VIN", vin);
		frag.setArguments(bdl);
		frag.setCallbackReceiver(this);
		ft.add(frag, "DownloadFragment");
		ft.commitAllowingStateLoss();
	}

	/**
	 * Saves a vehicle report to disk
	 * 
	 * @param item
	 *            - The item to save.
	 */
	public void saveReport(EdmundsInfoItem item) {
		// Only items with a config section are written. Gson's JSON goes to the app files
		// directory under getGsonReportFileName, replacing any earlier file, and the stream is
		// closed in finally; write errors are only printed.
		if (item != null
				&& item.getSection(EdmundsInfoItem.Section.CONFIG) != null) {
			File appDirectory = BDApplication.getAppContext().getFilesDir();
			Gson gson = new Gson();

			try {
				String fileName = getGsonReportFileName();
				String path = appDirectory.getAbsolutePath() + File.separator
						+ fileName;
				FileOutputStream fos = new FileOutputStream(
						path);
				try {
					String toWrite = gson.toJson(item);
					LvmLogger.debugTrace("Wring GSON: " + toWrite);
					fos.write(toWrite.getBytes());
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			LvmLogger.debugTrace("Attempted save of null edmunds info item");
		}
	}

	/**
	 * The JSON cache is keyed by vin, falling back to the stored model when vin is null; after a
	 * manual spinner choice vin is "Unknown", so the name becomes "Unknown.gsonveheport".
	 */
	public String getGsonReportFileName() {
		if (vin != null) {
			return vin + ".gsonveheport";
		}
		return VehicleSettings.getInstance().getModel() + ".gsonveheport";
	}
	
	/**
	 * Same naming for the downloaded report, which onSuccess and runReportTask recognize by its
	 * suffix.
	 */
	public String getVehicleReportFileName() {
		if (vin != null) {
			return vin + ".vehiclereport";
		}
		return VehicleSettings.getInstance().getModel() + ".vehiclereport";
	}

	// ---- VinBarListener ----

	@Override
	public void onVinComplete(String vin) {
		// Replaces the current VIN and starts a download only if startInfoDownloadIfLoggable
		// allows it; display updates then arrive through the download and parse callbacks.
		this.vin = vin;
		startInfoDownloadIfLoggable();
	}

	@Override
	public void onVinEdited() {
		// The info panel is hidden as soon as the VIN is edited and returns only through
		// updateInfoVisibility.
		infoLayout.setVisibility(View.GONE);
	}

	// ------ NoticeDialogFragment.NoticeDialogListener Methods
	// -------------------------
	@Override
	public void onPositiveClick(DialogFragment dialog) {

	}

	@Override
	public void onNegativeClick(DialogFragment dialog) {

	}

	/**
	 * Passing false leaves the banner to the capability and region checks in setWarningVisible.
	 */
	public void refreshNoticeBanner() {
		setWarningVisible(false);
	}

	@Override
	public void onOptionSelected(DialogFragment dlg, int optionCode) {
		// For "VinInvalid", option 0 refocuses the VIN bar with the keyboard and any other option
		// hides the keyboard. For "VinWrongLength", option 0 clears the VIN and any other option
		// refocuses it. Other tags do nothing.
		if (dlg.getTag().equals("VinInvalid")) {
			if (optionCode == 0) {
				vinBarFragment.focusInput();
				showVinKeyboard();
			} else {
				hideKeyboard();
			}
			return;
		}
		if (dlg.getTag().equals("VinWrongLength")) {
			if (optionCode == 0) {
				vinBarFragment.clearVin();
			} else {
				vinBarFragment.focusInput();
				showVinKeyboard();
			}
		}
	}

	/**
	 * Output a message to the screen when an error occurs downloading info
	 * files
	 */
	@Override
	public void onError(final String errorMessage) {
		// UI work is posted with runOnUiThread so this callback can arrive on any thread. The
		// exact message "Unable to resolve host." maps to a localized notice, and any other
		// message is shown as given, both under "error_downloading". An IllegalStateException
		// while posting is only logged.
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					infoLayout.setVisibility(View.GONE);
					updateInfoVisibility();
					if (errorMessage.equals("Unable to resolve host.")) {
						DialogQueue.enqueue(
								NoticeDialogFragment.newMessage(
										R.string.vin_info_unavailable,
										R.string.ok_label),
								"error_downloading");
					} else {
						DialogQueue.enqueue(NoticeDialogFragment.createMessage(
								errorMessage,
								getString(R.string.ok_label)),
								"error_downloading");
					}
					DialogQueue.showPending(getSupportFragmentManager());
				}
			});
		} catch (IllegalStateException e) {
			LvmLogger.debugTrace("Issue notifying user of failed download. "
					+ e.getMessage());
		}

	}

	// --- ResultCallback Methods ---
	@Override
	public void onResult(Object inData, int targetCode) {
		// The data is cast to EdmundsInfoItem, so callers must pass one. Code -1 merges the config
		// section. With config entries it enables the rating reminder, hides the download panel
		// and refreshes the spinners; without them, it hides North American features outside US
		// and CA locales. Codes 1 to 3 merge their section and open its list. Every code ends with
		// updateInfoVisibility.
		EdmundsInfoItem receivedItem = (EdmundsInfoItem) inData;
		if (targetCode == -1) {
			applySection(EdmundsInfoItem.Section.CONFIG, receivedItem);
			LvmLogger.debugTrace("TIPS: Vehicle performScan done");
			if (hasConfigItems()) {
				LvmLogger.debugTrace(edmundsInfo.toString());
				VehicleSettings.getInstance().setRatingReminder(true);
				setDownloadLayoutVisible(false);
				refreshDisplay();
			} else {
				String localeValue = Utils.getLocaleValue();
				if (!localeValue.equalsIgnoreCase("US")
						&& !localeValue
								.equalsIgnoreCase("CA")) {
					VehicleSettings.getInstance().setHideNorthAmericanFeatures(
							true);
				}
			}
		} else if (targetCode == 1) {
			applySection(EdmundsInfoItem.Section.MAINTENANCE, receivedItem);
			setDownloadLayoutVisible(false);
			startSectionList(EdmundsInfoItem.Section.MAINTENANCE);
		} else if (targetCode == 2) {
			applySection(EdmundsInfoItem.Section.RECALL, receivedItem);
			setDownloadLayoutVisible(false);
			startSectionList(EdmundsInfoItem.Section.RECALL);
		}  else if (targetCode == 3) {
			applySection(EdmundsInfoItem.Section.SERVICE, receivedItem);
			setDownloadLayoutVisible(false);
			startSectionList(EdmundsInfoItem.Section.SERVICE);
		}
		updateInfoVisibility();
	}


	/**
	 * An enhanced-capable vehicle always gets the blue notice, whatever the argument. Otherwise
	 * the orange warning shows when visible is true or, when it is false, when the Utils check
	 * says so; in all other cases the banner is removed. Nothing happens without the banner view.
	 */
	@Override
	public void setWarningVisible(final Boolean visible) {
		if (vinWarningView != null) {
			TextView explainText = (TextView) vinWarningView
					.findViewById(R.id.vin_warning_text);
			boolean showWarning = visible;
			if (visible == false) {
				showWarning = Utils.shouldDisplayBMWOrMercedesVINWarning();
			}
			boolean enhancedCapable = VehicleManager.getOrCreateInstance()
					.isEnhancedCapable();
			if (enhancedCapable) {
				explainText.setText(getResources().getString(
						R.string.us_vin_warning));
				explainText.setTextColor(getResources().getColor(R.color.blue_text));
				explainText.setBackgroundColor(getResources().getColor(R.color.light_blue));
				vinWarningView.setVisibility(View.VISIBLE);
			} else {
				if (showWarning) {
					explainText.setText(getResources().getString(
							R.string.not_us_car_warning));
					explainText.setBackgroundColor(getResources().getColor(
                            R.color.yellow_orange_box));
					explainText.setTextColor(getResources().getColor(R.color.black_text));
					vinWarningView.setVisibility(View.VISIBLE);
				} else {
					vinWarningView.setVisibility(View.GONE);
				}
			}
		}
	}

	// --- VehicleInfoDownloadCallbackReceiver methods ---

	@Override
	public void onInfoUpdated() {
		// Progress from the download fragment only recomputes the info panel.
		updateInfoVisibility();
	}

	@Override
	public void onInfoFailed(VehicleInfoStatus status, String message) {
	}

	@Override
	public void onInfoComplete(VehicleInfoStatus status) {
			// Hides the download panel when the view exists and then recomputes the info panel.
			if (downloadLayout != null) {
				setDownloadLayoutVisible(false);
			}
			updateInfoVisibility();
	}

	/**
	 * Downloads only in a loggable country, for a vin other than "Unknown" that VinDecoder
	 * accepts; vin must be non-null here because it is compared directly.
	 */
	public void startInfoDownloadIfLoggable() {
		if (Utils.isLoggableCountry()
				&& !vin.equalsIgnoreCase("Unknown")) {
			VinInfoManager.getInstance();
			if (VinDecoder.isValidVin(vin)) {
				startVehicleDownload(vin);
			} else {
				LvmLogger.debugTrace("Did not attempt info - not loggable country or unknown vin");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 57005 with RESULT_OK is handled. The scanned VIN from the "VIN" extra,
		// empty when there are no extras, clears the custom year/model flag, is applied to the
		// vehicle manager and the VIN bar, and refreshes the screen. The superclass still sees
		// every result.
		if (requestCode == 57005 && resultCode == RESULT_OK) {
			String vinFromScan = "";
			if (data.getExtras() != null) {
				vinFromScan = data.getExtras().getString("VIN");
			}
			LvmLogger.debugTrace("got VIN: " + vinFromScan);
			VehicleSettings.getInstance().setCustomYearModelSet(
					false);
			vin = vinFromScan;
			VehicleManager.getOrCreateInstance().applyVinString(vin);
			vinBarFragment.applyVin(vin);
			vinBarFragment.setHintResource(R.string.vin_set);
			refreshAfterVinChange();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the share action is handled here, and every item still goes to the superclass.
		if (item.getItemId() == R.id.share_vehicle_info_action) {
			shareInfo();
			LvmLogger.debugTrace("Share selected");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dialogs queued while the activity was not in front are shown when it resumes.
		DialogQueue.showPending(getSupportFragmentManager());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Receives the PDF file name from the report task and dismisses the progress dialog first. A
	 * name starting with "ERROR" counts as a failure and is shown after the failure text;
	 * otherwise a share chooser is started for the file via resolveIntentFor with code -7.
	 */
	@Override
	public void onMessage(String pdfFileName) {
		if (progressDialog7 != null
				&& progressDialog7.isShowing()) {
			progressDialog7.dismiss();
		}
		if (!pdfFileName.startsWith("ERROR")) {
			LvmLogger.debugTrace("VIN: PDF Created: " + pdfFileName);
			startActivity(resolveIntent(resolveIntentFor(-7, pdfFileName), "How would you like to share?"));
		} else {
			DialogQueue.enqueue(NoticeDialogFragment.createMessage(
					getString(R.string.create_pdf_failure) + "\n"
							+ pdfFileName,
					getString(R.string.ok_label)),
					"CREATE_PDF_FAILED");
			DialogQueue.showPending(getSupportFragmentManager());
		}
	}

	/**
	 * Called with the name of a finished download, and the download panel is hidden first. A
	 * .vehiclereport whose trimmed contents begin with "BAD" counts as a failed lookup and hides
	 * North American features outside US and CA locales, while a usable report is parsed and
	 * re-enables them. Section files are parsed without a content check, and a read failure is
	 * only logged.
	 */
	@Override
	public void onSuccess(String fileName) {
		try {
			downloadLayout.setVisibility(View.INVISIBLE);
			String fileContents = Utils
					.getStringFromFile(fileName);
			if (fileName.endsWith(".vehiclereport")) {
				if (!fileContents.trim().startsWith("BAD")) {
					runReportTask(fileName);
					VehicleSettings.getInstance().setHideNorthAmericanFeatures(
							false);
				} else {
					LvmLogger.logError("Bad XML file returned, vin was likley incorrect");
					String localeValue = Utils.getLocaleValue();
					if (!localeValue.equalsIgnoreCase("US")
							&& !localeValue
									.equalsIgnoreCase("CA")) {
						VehicleSettings.getInstance()
								.setHideNorthAmericanFeatures(true);
					}
				}
			} else if (fileName.endsWith(".recall") || fileName.endsWith(".maint") || fileName.endsWith(".tsb")) {
				runReportTask(fileName);
			}
		} catch (IOException e) {
			LvmLogger.debugException(
					"ERROR: File not found, this shouldn't happen as we already verified it!",
					e);
		}
	}

}
