/*
 * Fetches decoded vehicle data for a VIN, parses it, and merges it section by section into one
 * stored JSON item. onStart picks the VIN from the fragment arguments or the stored settings, and
 * fetchVehicleInfo either reuses a stored item that has a configuration section or starts a
 * download. The download task reports back through onSuccess or onError, and onSuccess hands
 * report, maintenance, recall or service files to a background parser. onResult saves each parsed
 * section through saveSection, which writes the merged item with Gson and publishes it as the
 * shared EdmundsInfoItem instance.
 */
package com.sybedor.miravik.fragments;

import app.download.DownloadListener;
import app.download.DownloadRequestImpl;
import app.download.DownloadTask;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.vehicle.VehicleInfoDownloadCallbackReceiver;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.edmunds.EdmundsInfoItem;
import com.sybedor.miravik.vehicle.edmunds.EdmundsXmlLoadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import app.report.xml.ResultCallback;

//Downloads, parses and stores the vehicle information for a VIN and reports progress to a callback receiver.
//The downloaded file content is only stored locally on the device.
public class VehicleInfoDownloadFragment extends Fragment implements DownloadListener, ResultCallback {
	
	/**
	 * Starts empty so that shouldDownload returns false when neither the arguments nor the
	 * settings supply a VIN.
	 */
	private String vin = "";
	
	/**
	 * The item built up across parses; saveSection replaces it with either the stored item or the
	 * freshly parsed one before writing.
	 */
	EdmundsInfoItem vehicleInfo;
	
	/**
	 * Set through setCallbackReceiver; every notification is null-checked, so results that arrive
	 * while it is unset are dropped, not queued.
	 */
	VehicleInfoDownloadCallbackReceiver callbackReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public void onStart() {
		super.onStart();
		
		// The VIN must be resolved before shouldDownload checks it, and this runs on every start,
		// so returning to the fragment repeats the lookup.
		loadPassedVin();
		
		if(shouldDownload()) {
			fetchVehicleInfo(vin);
		}
	}
	
	private void loadPassedVin() {
		Bundle args = getArguments();
		// An argument value takes priority over the stored model; an empty or "Unknown" stored
		// model leaves vin at its previous value.
		if(args != null && args.getString("PASSED_VIN") != null) {
			vin = args.getString("PASSED_VIN");
		} else if(hasStoredVin()) {
			vin = VehicleSettings.getInstance().getModel();
		}
	}
	
	private boolean shouldDownload() {
		// All three must hold: a non-empty VIN, a VIN that is not "Unknown" in any letter case,
		// and a country for which Utils.isLoggableCountry returns true.
		return vin.equals("") == false && vin.equalsIgnoreCase("Unknown") == false && Utils.isLoggableCountry();
	}
	
	private boolean hasStoredVin() {
		return VehicleSettings.getInstance().getModel().equals("") == false && VehicleSettings.getInstance().getModel().equalsIgnoreCase("Unknown") == false;
	}
	
	private void fetchVehicleInfo(String vin) {
		//Placeholder or unknown VINs are not looked up
		if(vin.startsWith("QQ") || vin.equalsIgnoreCase("Unknown")) {
			LvmLogger.debugTrace("Bad or unknown vin - skipping download");
			return;
		}
		
		final String fileName = VinDecoder.getInfoFileName(vin);
		
		final File storedFileCheck;
		// Without an application context there is no file location to check, so the lookup stops
		// without notifying the receiver.
		if(BDApplication.getAppContext() != null) {
			storedFileCheck = BDApplication.getAppContext().getFileStreamPath(fileName);
		} else {
			LvmLogger.logError("Application context was null!! Couldn't get file to write.");
			return;
		}

		if(vehicleInfo != null) {
			vehicleInfo.clear();
		}
		
		//Use the stored file if it already holds the vehicle configuration
		if(storedFileCheck.exists()) {
			vehicleInfo = VinDecoder.loadInfoItem(fileName);

			if(vehicleInfo != null) {
				// A stored item counts as complete only when it has a CONFIG section; receivers
				// then get onInfoUpdated followed by onInfoComplete(COMPLETED_OK) and no download
				// starts, while a loaded item without that section falls through to a fresh
				// download.
				if(vehicleInfo.getSection(EdmundsInfoItem.Section.CONFIG) != null) {
					if(this.callbackReceiver != null) {
						this.callbackReceiver.onInfoUpdated();
					}

					LvmLogger.debugTrace("Vehicle information exists!");

					if(this.callbackReceiver != null) {
						this.callbackReceiver.onInfoComplete(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus.COMPLETED_OK);
					}

					return;
				}
				
				LvmLogger.debugTrace("GSON File Found but empty!! Attempting DL");
			}
			
		}
		
		LvmLogger.debugTrace("Downloading vehicle information...");
		
		final String url = String.format("https://vehicle-info.example/VehicleInfo?service=decode&vin=%s&country=%s", vin, Utils.getLocaleValue());
		
		// The ".vehiclereport" suffix given here is what onSuccess and parseResultFile later use
		// to recognise the vehicle report.
		startDownload(url, vin + ".vehiclereport", false);
	}
	
	public void setCallbackReceiver(VehicleInfoDownloadCallbackReceiver receiver) {
		this.callbackReceiver = receiver;
	}
	
	@Override
	public void onError(String error) {
		if(this.callbackReceiver != null) {
			this.callbackReceiver.onInfoFailed(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus.DOWNLOAD_FAILED, error);
		}
		
		LvmLogger.debugTrace("ERROR DOWNLOADING VEHICLE INFORMATION");
	}

	@Override
	public void onSuccess(String fileName) {
		LvmLogger.debugTrace("DOWNLOAD SUCCEEDED");
		
	    //A vehicle report starting with "BAD" means the VIN could not be decoded
	    String fileString;
		try {
			fileString = Utils.getStringFromFile(fileName);
			// Files are dispatched by extension: a vehicle report is checked for the "BAD" marker,
			// .recall, .maint and .tsb files go straight to the parser with no notification here,
			// and any other name is ignored.
			if(fileName.endsWith(".vehiclereport")) {
				if(fileString.trim().startsWith("BAD")) {
					LvmLogger.logError("Bad XML file returned, vin was likely incorrect");

					String locale = Utils.getLocaleValue();
					
					// The hide flag is set only for locales other than US and CA; for those two a
					// BAD report leaves the flag unchanged, but the failure is still reported as
					// FAILED_NON_NA.
					if(locale.equalsIgnoreCase("US") == false && locale.equalsIgnoreCase("CA") == false) {
						VehicleSettings.getInstance().setHideNorthAmericanFeatures(true);
					}

					if(this.callbackReceiver != null){
						this.callbackReceiver.onInfoFailed(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus.FAILED_NON_NA, "");
					}
				} else {
					//parse the file
					parseResultFile(fileName);
					// This flag and the COMPLETED_OK below are set before parsing ends, since
					// parseResultFile only starts the task.
					VehicleSettings.getInstance().setHideNorthAmericanFeatures(false);

					if(this.callbackReceiver != null){
						this.callbackReceiver.onInfoComplete(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus.COMPLETED_OK); //Technically not complete until the parse happens
					}
				}
			} else if(fileName.endsWith(".recall")|| fileName.endsWith(".maint") || fileName.endsWith(".tsb")) {
				parseResultFile(fileName);
			}
		} catch (IOException e) {
				LvmLogger.debugException("ERROR: File not found, this shouldn't happen as we already verified it!", e);
		}
	}
	
	
	protected void startDownload(String url, String fileName, boolean append) {	
        LvmLogger.debugTrace("Fetching URL: " + url);
        DownloadRequestImpl request = new DownloadRequestImpl(url, fileName);
        DownloadTask downloadTask = new DownloadTask(getActivity(), this);
        // Run the download on the thread pool; this fragment receives the callbacks
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        
	}

	private void parseResultFile(String fileName) {
		LvmLogger.debugTrace("Attempting to Parse result file: " + fileName);

		//Parsing runs in a background task; onResult is called once it completes.
		//The result code tells onResult which section the file belongs to.
		EdmundsXmlLoadTask loader = new EdmundsXmlLoadTask();

		// The codes are -1 for the report (CONFIG), 1 for maintenance, 2 for recall and 3 for .tsb
		// files, which onResult stores as the SERVICE section.
		if(fileName.endsWith(".vehiclereport")) {
			loader.setCallback(this, -1);
		} else if(fileName.endsWith(".maint")) {
			loader.setCallback(this, 1);
		} else if(fileName.endsWith(".recall")) {
			loader.setCallback(this, 2);
		} else if(fileName.endsWith(".tsb")) {
			loader.setCallback(this, 3);
		}
		
		loader.execute(fileName);
	}
	
	@Override
	public void onResult(Object result, int resultCode) {
		EdmundsInfoItem item = (EdmundsInfoItem)result;
		
		LvmLogger.debugTrace("Parsing Complete!");
		
		if(resultCode == -1) {
			saveSection(EdmundsInfoItem.Section.CONFIG, item);

			//An empty configuration is treated as a vehicle outside North America
			if(hasConfigItems() == false) {
				String locale = Utils.getLocaleValue();

				if(locale.equalsIgnoreCase("US") == false && locale.equalsIgnoreCase("CA") == false) {
					VehicleSettings.getInstance().setHideNorthAmericanFeatures(true);
				}

				if(this.callbackReceiver != null){
					this.callbackReceiver.onInfoComplete(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus.COMPLETED_NON_NA);
				}
			} else {
				// Reached only when hasConfigItems is true, so vehicleInfo is non-null here.
				LvmLogger.debugTrace(vehicleInfo.toString());
			}
		} else if(resultCode == 1) {
			saveSection(EdmundsInfoItem.Section.MAINTENANCE, item);
		} else if(resultCode == 2) {
			saveSection(EdmundsInfoItem.Section.RECALL, item);
		} else if(resultCode == 3) {
			saveSection(EdmundsInfoItem.Section.SERVICE, item);
		}
		
		//Issue the callback notifying that processing is complete.
		if(this.callbackReceiver != null){
			this.callbackReceiver.onInfoComplete(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus.COMPLETED_OK);
		}
	}
	
	private boolean hasConfigItems() {
		// True only when an item is loaded and its CONFIG section holds at least one item.
		if(vehicleInfo == null) {
			return false;
		}
		
		return vehicleInfo.getNumberOfItemsInSection(EdmundsInfoItem.Section.CONFIG) > 0;
	}
	
	private void saveSection(EdmundsInfoItem.Section section, EdmundsInfoItem item) {
		//Merges the section of the new item into the stored item and persists it
		final String fileName = getVin() + ".gsonveheport";
		
		LvmLogger.debugTrace("Attempting to save section to " + fileName);
		
		if(BDApplication.getAppContext() != null) {
			final File storedFileCheck = BDApplication.getAppContext().getFileStreamPath(fileName);
			
			//Load section from new item
			final Map<String, Map<String, String>> sectionValues = item.getSection(section);
			
			// A stored file, if present, is reloaded so the sections written earlier survive;
			// otherwise the new item becomes the base only if its section is non-empty. When the
			// parsed item lacks the section entirely, vehicleInfo keeps its earlier value and
			// setSection below stores null.
			if(sectionValues != null) {
				//if a stored item exists, its section gets overwritten
				if(storedFileCheck.exists()) {
					vehicleInfo = VinDecoder.loadInfoItem(fileName);
				} else if(sectionValues.size() > 0) {
					vehicleInfo = item;
				}
			}
			
			if(vehicleInfo != null) {
				vehicleInfo.setSection(section, sectionValues);

				// The item is published as the shared instance even when saveGsonFile declines to
				// write it.
				saveGsonFile(vehicleInfo);
				
				EdmundsInfoItem.setInstance(vehicleInfo);
			}
		} else {
			LvmLogger.logError("Application context was null!! Unable to append section to stored item.");
		}
	}

	public void saveGsonFile(EdmundsInfoItem item) {
		// Writing requires a CONFIG section, so a maintenance, recall or service section cannot
		// create the file unless the item already carries a configuration.
		if(item == null || item.getSection(EdmundsInfoItem.Section.CONFIG) == null) {
			LvmLogger.debugTrace("Attempted save of null edmunds info item");
			
			return;
		}
		
		File directory = BDApplication.getAppContext().getFilesDir();
		String vin = getVin();

		Gson gson = new Gson();
		
		try {
			String fileName = vin + ".gsonveheport";
			String path = directory.getAbsolutePath();
			String fullPath = path + File.separator + fileName;
			
			// FileOutputStream truncates any existing file, so each save replaces the whole JSON
			// rather than appending; getBytes uses the platform default charset.
			FileOutputStream testFileName = new FileOutputStream(fullPath);
			String blahblah = gson.toJson(item).toString();
			LvmLogger.debugTrace("Wring GSON file: " + fileName);
			testFileName.write(blahblah.getBytes());
			testFileName.close();
			
			LvmLogger.debugTrace("GSON Written");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getVin() {
		Bundle args = getArguments();
		
		String passedVin = args.getString("PASSED_VIN");
		// Unlike loadPassedVin, this does not filter empty or "Unknown" values, so the file name
		// follows whatever the settings hold.
		if(passedVin == null) {
			passedVin = VehicleSettings.getInstance().getModel();
		}
		
		return passedVin;
	}
}
