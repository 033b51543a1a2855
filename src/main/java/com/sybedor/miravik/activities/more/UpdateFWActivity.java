/*
 * Drives a sensor firmware update screen: a version query to an update server, a firmware download
 * into app storage, file validation, and then streaming the file over the sensor connection on a
 * background task. When the sensor has been paired before, the start button runs checkForUpdate. A
 * newer server version makes it call downloadFirmware, and a valid download reveals the flash
 * button, whose tap sends the file through sendFirmwareDirect or sendFirmwareWithTrailer. Those
 * start NewHardwareUpdateTask or LegacyUpdateTask, which report progress to showProgress and end
 * in onUpdateFinished on the UI thread. Shared state includes currentVersion, the static
 * newHardware flag, the firmware file name and the stored update-pending flag, which onCreate
 * reads to report an update that did not complete.
 */
package com.sybedor.miravik.activities.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import connection.ConnectionManager;
import app.download.DownloadListener;
import app.download.DownloadRequestImpl;
import app.download.DownloadTask;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.activities.scan.ProgressDialogs;
import com.sybedor.miravik.bt.DeviceListActivity;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance handles both button taps and dialog button choices, and it also overrides update to
 * receive connection messages once onStart registers it as a listener.
 */
public class UpdateFWActivity extends ActivityWithMenu implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Static, so its value carries over to later instances of this screen. It is set from
     * currentVersion in detectSensorVersion and from the device name in onActivityResult, and it
     * picks both the flashing path and the download validation rule.
     */
    private static boolean newHardware = true;
	/**
	 * Name of the downloaded image inside the app's files directory; the download, the size check,
	 * the checksum and both send methods all open this same name.
	 */
	public static String firmwareFileName = "fw.tmp";
    /**
     * Byte limit that isFileSizeOk compares the downloaded file length against.
     */
    private static int maxFirmwareSize = 30000;
    /**
     * Number of consecutive 100 ms waits NewHardwareUpdateTask tolerates while the link is down or
     * uninitialized; each packet it sends resets the count.
     */
    private static final int MAX_MESSAGE_RETRIES = 10;
    private static final int MESSAGE_DELAY_MS_BEFORE_RETRY = 100;

    /**
     * Any dialog button choice starts the direct send; the choice value is not checked.
     */
    @Override
    public void onClick(DialogInterface dialog, int choice) {
        sendFirmwareDirect();
    }

    Button startButton;
    
    Button downloadButton;
	ProgressBar spinner;
	TextView statusView;
	TextView versionView;
	TextView infoView;

    /**
     * Polling timer created in update for message 6; it is kept in a field so a later message or
     * onDestroy can cancel it.
     */
    Timer reconnectTimer;

	Button progressButton;
	Button connectButton;
	Button flashButton;
    TextView statusText;
    TextView messageView;
	EditText versionInput;
	/**
	 * checkForUpdate only runs while this is empty; it starts empty and nothing here changes it.
	 */
	String pendingCheck = "";
	/**
	 * Created by the send methods before their task starts; showProgress reads its maximum for the
	 * percentage, so it must exist before any progress is published.
	 */
	ProgressDialog progressDialog4;
	/**
	 * Counts taps on the hidden link image; see the imgChangeLink branch.
	 */
	int clickCount;
	/**
	 * Sensor firmware version, with 0 meaning unknown. It is loaded from settings in onCreate and
	 * filled in by detectSensorVersion or checkForUpdate while it is still 0.
	 */
	private double currentVersion;
	/**
	 * Version reported by the server, rounded to two decimals before it is compared with
	 * currentVersion.
	 */
	private double latestVersion;
	private ActionBar actionBar = null;
	/**
	 * Text typed into the version field; an empty value makes downloadFirmware ask for the most
	 * recent image.
	 */
	private String requestedVersion;

	/**
	 * True from the start of a send until onUpdateFinished; while it is set, back and home
	 * navigation are ignored.
	 */
	private boolean updateInProgress = false;

		
	/**
	 * Request code for the device picker launched by forceConnectionRequest; onActivityResult only
	 * connects to a picked device for this code.
	 */
	private static int deviceRequestCode = 2;
	/**
	 * Intent extra key under which the device picker returns the chosen address.
	 */
	public static String deviceAddressExtra = "device_address";
	
	@Override
	public void onClick(View v) {
		// A user who has never paired a sensor gets a notice here and no server request is made.
		if(v.getId() == R.id.startUpdateButton){
			if(VehicleSettings.getInstance().isNeverPaired()){
                NoticeDialogFragment.createMessage("You must connect to a sensor before you can update it's firmware.", "OK").show(getSupportFragmentManager(), "NO SENSOR EVER");
			}else{
				checkForUpdate();
			}
			
		} else if(v.getId() == R.id.downloadButton) {
			// Hides the keyboard the version input may have left open before the download starts.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(versionView.getWindowToken(), 0);
				
			downloadFirmware();
					
        }else if (v.getId() == R.id.flashButton){
			   // Hiding the flash button first stops a second tap from starting a parallel send.
			   v.setVisibility(View.GONE);
			   // New hardware gets the file unchanged; older hardware gets it with a fixed trailer
			   // written over its last bytes.
			   if(newHardware){
				   sendFirmwareDirect();
			   }else{
				   sendFirmwareWithTrailer();
			   }

			
        }else if (v.getId() == R.id.connectButton){
            forceConnectionRequest();
            
        }else if (v.getId() == R.id.imgChangeLink){
            // the version input is revealed after repeated taps
        	if(clickCount < 15){
        		clickCount++;
	            return;
	        }else{
	        	
	        	showVersionInput();
	            clickCount = 0;
	        }

        }
	}

	/**
	 * Fills currentVersion only while it is still 0. It first passes the connected device address
	 * to the name parser, and when that address is empty it uses a nonzero voltage stored in
	 * settings. newHardware is then recomputed from currentVersion on every call: 4.06 gives true,
	 * while 2.39 or an unknown 0 gives false.
	 */
	private void detectSensorVersion() {
		LvmLogger.debugTrace("Attempting to determine sensor version by name");

			if (currentVersion == 0) {

				String sensorAddress = ConnectionManager.getInstance().getDeviceAddress();
				if(!sensorAddress.equals("")){
					currentVersion = Utils.getSensorBaseVersionFromSensorName(sensorAddress);
				}else{
					if(VehicleSettings.getInstance().getVoltage() != 0){
						currentVersion = VehicleSettings.getInstance().getVoltage();
					}
				}
			}

			newHardware = currentVersion >= 4.0;

	}

	/**
	 * Downloads the image into firmwareFileName and, on success, validates it and shows the flash
	 * button or the connect button depending on the connection. The spinner stays visible until a
	 * listener callback hides it.
	 */
	private void downloadFirmware(){

		spinner.setVisibility(View.VISIBLE);
        
	 	String urlString = "https://updates.example/FW?";
	 	requestedVersion = versionInput.getText().toString();

	 	String versionStr;
		// An empty input asks the server for the most recent image; otherwise the typed text is
		// sent as it is.
		if(requestedVersion.length() > 0){
			versionStr = requestedVersion;
		}else{
			versionStr = "recent";
		}
		LvmLogger.debugTrace("Downloading Firmware for : "+versionStr);

		String appendKey = "YOUR_API_KEY";
	    String currentVRstr = "";
	    
		// Locale.US forces a dot separator, so 4.06 is sent as 4.06 rather than 4,06 on devices
		// set to a comma locale; the result is then URL-encoded.
		String versionToCheck = String.format(Locale.US,"%.2f",currentVersion);
		currentVRstr = URLEncoder.encode(versionToCheck);
						
		urlString += String.format("cmd=download&version=%s&key=%s&currentVersion=%s&appversion=%s", versionStr, appendKey, currentVRstr, VehicleSettings.getInstance().getAppVersion(true));

		// The key is replaced with asterisks in the logged URL.
		LvmLogger.debugTrace(String.format("URL for FW download: %s", urlString.replace(appendKey, "****")));

		final String fileName = firmwareFileName;
		DownloadRequestImpl request = new DownloadRequestImpl(urlString, fileName);
		request.setCredentials("YOUR_USERNAME", "YOUR_PASSWORD");
		DownloadTask task = new DownloadTask(UpdateFWActivity.this, new DownloadListener() {
			// Runs when the transfer finishes; a body starting with "File Not Found" is rejected
			// before any validation.
			@Override public void onSuccess(String path) {

				spinner.setVisibility(View.GONE);
				progressButton.setVisibility(View.GONE);

				LvmLogger.debugTrace("Firmware Download. Completed with result: "+path);

				// A failed read of the downloaded file is only printed, and the flow continues to
				// the checksum step.
				try {

					String fileString = Utils.getStringFromFile(path);
					if(fileString.startsWith("File Not Found")){
						spinner.setVisibility(View.GONE);
						LvmLogger.debugTrace("FW Download FW failed -> Not Found");
						NoticeDialogFragment.createMessage("Invalid Firmware File", "OK").show(getSupportFragmentManager(),"INVALID FILE");
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					LvmLogger.debugTrace("FW downloaded!");
					//check the checksum
					boolean isFileValid = verifyFileChecksumByName(fileName);

                    // The checksum result can be replaced below: for new hardware the outcome of
                    // isFileSizeOk decides, and for older hardware a BLE connection sets it to
                    // valid.
                    if(newHardware){
                        if(isFileSizeOk()){
                            isFileValid = false;
                        }else{
                            isFileValid = true;
                        }
					}else{
						if (ConnectionManager.getInstance().isBleDevice()) {
							isFileValid = true;
						}
					}

					if (isFileValid) {

						// With a live connection the flash button is offered; otherwise only the
						// connect button is shown.
						if (ConnectionManager.getInstance().isConnectionAlive()){
                            flashButton.setVisibility(View.VISIBLE);
                           
                            startButton.setVisibility(View.GONE);
                            connectButton.setVisibility(View.GONE);
                            downloadButton.setVisibility(View.GONE);
							
						}else{
                            flashButton.setVisibility(View.GONE);
							startButton.setVisibility(View.GONE);
							connectButton.setVisibility(View.VISIBLE);
                            downloadButton.setVisibility(View.GONE);
						}
						
					}else{
						spinner.setVisibility(View.GONE);
						progressButton.setVisibility(View.GONE);

						LvmLogger.debugTrace("FW Download FW failed -> Invalid File");

						NoticeDialogFragment.newMessage(R.string.invalid_image, R.string.invalidImageTryAgain).show(getSupportFragmentManager(), "BAD_FW_ACTIVITY");
					}
				}catch(Exception e) {
					LvmLogger.debugTrace("ERROR DOWNLOADING FW RESPONSE");
				}
				
			}

			// Only an SSL handshake failure gets a dialog; any other error just hides the spinner
			// and is logged.
			@Override public void onError(String error) {

				spinner.setVisibility(View.GONE);

                LvmLogger.debugTrace("FW Download FW failed -> download failed");
                
                if(error.equals("SSL_HANDSHAKE_ISSUE")){
                	NoticeDialogFragment.createMessage(getString(R.string.SERVER_SSL_MISSING), "OK").show(getSupportFragmentManager(), "CERT");
                }
			}
		}, null);
		
		// Runs on the shared thread pool rather than the default serial executor, so it does not
		// queue behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);	
	}
	
	/**
	 * Does nothing when the connection is alive. Otherwise it turns on auto connect and opens the
	 * device picker, whose result comes back in onActivityResult under deviceRequestCode.
	 */
	private void forceConnectionRequest(){
		LvmLogger.debugTrace("Attempting to force connection.");
		
		if (!ConnectionManager.getInstance().isConnectionAlive()) {
			ConnectionManager.getInstance().setAutoConnect(true);
			startActivityForResult(new Intent(this, DeviceListActivity.class), deviceRequestCode);
		}
	}

    /**
     * Returns true when the downloaded file is at most maxFirmwareSize bytes; a missing file has
     * length 0 and also returns true.
     */
    private boolean isFileSizeOk(){
        Context context = BDApplication.getAppContext();
        File file = new File(context.getFilesDir(), firmwareFileName);
        int size = (int) file.length();
        String validLength = "false";
        if(size < maxFirmwareSize){
            validLength =  "true";
        }
        LvmLogger.debugTrace(String.format("File size: %d is valid LSB2 length: %s", size, validLength));
        return size <= maxFirmwareSize;
    }
	
	/**
	 * Called from both tasks' onProgressUpdate on the UI thread with a step index. The percentage
	 * is the step divided by the dialog maximum: step 1 of a maximum of 2 shows 50%.
	 */
	private void showProgress(int current){
		progressDialog4.setProgress(current);
        TextView textPercent = (TextView)findViewById(R.id.percentLabel);
        textPercent.setVisibility(View.VISIBLE);
        int percentage = (int)((float)current / (float)progressDialog4.getMax() * 100.0f);
        textPercent.setText(String.format("Update Sensor: %d%%", percentage));
    }
	
	/**
	 * Swaps the start button for the version input and the download button so a chosen version can
	 * be fetched.
	 */
	private void showVersionInput(){
        versionInput.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        
	}
	
    /**
     * Reads the whole image into memory and, when the connection is alive, sets up the progress
     * UI, marks an update as pending and starts NewHardwareUpdateTask with the bytes. Without a
     * live connection only the connect button is left visible.
     */
    private void sendFirmwareDirect() {
        VehicleManager.getOrCreateInstance().reset();
        ConnectionManager.getInstance().setMonitoring(true);

        if (ConnectionManager.getInstance().isConnectionAlive()) {
            // Get the file
            Context context = BDApplication.getAppContext();
            File file = new File(context.getFilesDir(), firmwareFileName);
            // The buffer is sized from the file length and filled by a single read call; read
            // failures are only printed.
            int length = (int) file.length();
            byte[] bytes = new byte[length];

            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            final byte[] firmwareBytesCopy = Arrays.copyOf(bytes,length);
            // One progress step per 450-byte packet after the first, matching what the task
            // publishes: a 1000-byte file gives (1000-1)/450 = 2, and the task publishes 0, 1 and
            // 2.
            final int steps = (firmwareBytesCopy.length - 1) / 450;

            progressDialog4 = ProgressDialogs.createProgressDialog(UpdateFWActivity.this, getString(R.string.sensor_updating_title));
            progressDialog4.setCancelable(false);
            progressDialog4.setIndeterminate(false);
            progressDialog4.setMax(steps);

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
            ProgressBar spinner = (ProgressBar)findViewById(R.id.updateProgressBar);

            progressBar.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);

            progressButton.setVisibility(View.VISIBLE);
            progressButton.setText(R.string.sensor_updating_title);

            statusText.setText(R.string.updating_do_not_disconnect);
            //in process now
            setUpdateInProgress(true);
            
    		// Uses the action bar stored in onCreate; the red indicator stays until
    		// onUpdateFinished puts the normal one back.
    		actionBar.setHomeAsUpIndicator(R.drawable.red_bar); 
    		
    		// A non-empty title is set again as a SpannableString colored white over its full
    		// length.
    		if(actionBar.getTitle() != null && actionBar.getTitle().length() > 0){
                SpannableString spanString = new SpannableString(actionBar.getTitle());
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            	actionBar.setTitle(spanString);
    		}  
    		
    		// Stored before the transfer begins, so if the process ends mid-update the flag stays
    		// set and onCreate reports the failed update next time. Success clears it.
    		VehicleSettings.getInstance().setFirmwareUpdatePending(true);
    		
    		NewHardwareUpdateTask task = new NewHardwareUpdateTask();
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firmwareBytesCopy);

        } else {

			startButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			flashButton.setVisibility(View.GONE);

			connectButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same setup as sendFirmwareDirect, except that the end of the file is overwritten by a fixed
     * trailer, progress counts 22-byte packets, and the task is chosen from currentVersion.
     */
    private void sendFirmwareWithTrailer(){

        VehicleManager.getOrCreateInstance().reset();

        if (ConnectionManager.getInstance().isConnectionAlive()) {

            // Get the file
            Context context = BDApplication.getAppContext();
            File file = new File(context.getFilesDir(), firmwareFileName);
            int length = (int) file.length();
            byte[] bytes = new byte[length];

            // Twenty-two bytes that the loop below writes over the end of the image.
            byte trailer[] = {(byte)0xF6,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0x45};

            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //paste trailer over old trailer
            for(int i = 0; i<22;i++){
                // For i from 0 to 21 this writes indices length-23 through length-2, so the last
                // byte is kept; a 100-byte file gets the trailer at indices 77 to 98. The file
                // must be at least 23 bytes long for these indices to exist.
                bytes[(bytes.length-1)-22+i] = trailer[i];
            }

            final byte[] firmwareBytesCopy = Arrays.copyOf(bytes,length);
            // One step per 22-byte packet, matching LegacyUpdateTask: a 50-byte file gives
            // (50-1)/22 = 2.
            final int steps = (firmwareBytesCopy.length - 1) / 22;

            progressDialog4 = ProgressDialogs.createProgressDialog(UpdateFWActivity.this, getString(R.string.sensor_updating_title));
            progressDialog4.setCancelable(false);
            progressDialog4.setIndeterminate(false);
            progressDialog4.setMax(steps);

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
            ProgressBar spinner = (ProgressBar)findViewById(R.id.updateProgressBar);

            progressBar.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);

            progressButton.setVisibility(View.VISIBLE);
            progressButton.setText(R.string.sensor_updating_title);

            statusText.setText(R.string.updating_do_not_disconnect);

            //in process now
            setUpdateInProgress(true);

    		// Reads the action bar when the field is still null.
    		if(actionBar == null){
    			actionBar = this.getSupportActionBar();
    		}
    		
    		actionBar.setHomeAsUpIndicator(R.drawable.red_bar); 
 		
    		if(actionBar.getTitle() != null){
                SpannableString spanString = new SpannableString(actionBar.getTitle());
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            	actionBar.setTitle(spanString);
    		}  
    		
    		VehicleSettings.getInstance().setFirmwareUpdatePending(true);


    		// Versions of 4 or more use the 450-byte packet task even on this path; lower versions
    		// use the 22-byte handshake task.
    		if(currentVersion >= 4){
	    		NewHardwareUpdateTask task = new NewHardwareUpdateTask();
	    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firmwareBytesCopy);
    		}else{
	    		LegacyUpdateTask task = new LegacyUpdateTask();
	    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firmwareBytesCopy);
    		}

        } else {

			startButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			flashButton.setVisibility(View.GONE);

			connectButton.setVisibility(View.VISIBLE);
        }

    }
    
    /**
     * Returns true only when the file is longer than 40 bytes and the 8-bit sum of every byte
     * except the last 19 equals the byte 18 positions from the end. For a 100-byte file, indices 0
     * to 80 are summed and compared with index 82. A missing file has length 0 and yields false.
     */
    private boolean verifyFileChecksumByName(String fileName) {
    	LvmLogger.debugTrace("Filename: "+fileName);
    	boolean isValid = false;
        // Get the file
        Context context = BDApplication.getAppContext();
        File file = new File(context.getFilesDir(), fileName);
        int length = (int) file.length();
        // Create the byte array to hold the data
        byte[] bytes = new byte[length];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        LvmLogger.debugTrace(String.format("File is %d bytes", bytes.length));

        if (bytes.length > 40) {   // Minimum file size

            byte checksum = 0x00;  // use byte instead of int because wrap-around at 255 is required.

            // Add up all the bytes to create the checksum
            for (int i = 0; i < bytes.length - 19; i++) {
                checksum += bytes[i];
            }

            // the recorded checksum sits 18 bytes before the end of the file
            LvmLogger.debugTrace(String.format("Calc checksum: 0x%02X, recorded 0x%02X", checksum, bytes[bytes.length - 18]));
            // Both sides are signed bytes, so the 8-bit values are compared directly; the sum
            // wraps, so 0x7F plus 0x02 gives 0x81.
            if (checksum == bytes[bytes.length - 18]) {
                LvmLogger.debugTrace("Passed checksum");
                isValid = true;
            } else {
                LvmLogger.debugTrace("Failed checksum");
            }
        }
        return isValid;
    }
    
    @Override
    public String getTitleText()
    {
        return "Update Sensor";
    }
    
    /**
     * Asks the server for the latest version and calls downloadFirmware when it is higher than
     * currentVersion. An unknown version is first resolved and saved as the last connected
     * version. Without an active network only a notice is shown.
     */
    void checkForUpdate(){
		if(pendingCheck.length() <= 0){

            if(currentVersion==0) {
				LvmLogger.debugTrace("Current firmware version is: UNKNOWN");
				detectSensorVersion();

				// The detected value only chooses the hardware class; currentVersion is then
				// replaced by that class's default, so a detected 4.2 becomes 4.06 and an
				// undetected 0 becomes 2.39.
				if(newHardware){
                    currentVersion = 4.06;
                }else{
                    currentVersion = 2.39;
                }
            }
			VehicleSettings.getInstance().setLastConnectFirmwareVersion(currentVersion);

			LvmLogger.debugTrace("Current version is: "+currentVersion);
                        
            String urlString = "https://updates.example/FW?";
    		String appendKey = "YOUR_API_KEY";
            String currentVRstr = "";
    		try {
    			// Encoded with an explicit UTF-8 charset; if encoding fails, the version parameter
    			// is sent empty.
    			currentVRstr = URLEncoder.encode(String.format(Locale.US, "%.2f", currentVersion), "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			LvmLogger.debugTrace("ERROR ENCODING VERSION NUMBER: "+e.getMessage());
			}

            // The ble parameter is the text true or false.
            urlString += String.format("cmd=version&key=%s&currentVersion=%s&appversion=%s&ble=%s", appendKey,currentVRstr, VehicleSettings.getInstance().getAppVersion(true), ConnectionManager.getInstance().isBleDevice());
			LvmLogger.debugTrace(String.format("URL for FW check: %s",urlString.replace(appendKey, "****")));

            // The version reply is written to its own file, separate from firmwareFileName.
            final String fileName = "fwver.tmp";
            DownloadRequestImpl request = new DownloadRequestImpl(urlString, fileName);
            request.setCredentials("YOUR_USERNAME", "YOUR_PASSWORD");
            
    		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
     
    		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
    		
                // Disabled and hidden until a callback restores it, so the check cannot be started
                // again while it runs.
                startButton.setEnabled(false);
                startButton.setVisibility(View.GONE);
                progressButton.setVisibility(View.VISIBLE);

	            DownloadTask task = new DownloadTask(UpdateFWActivity.this, new DownloadListener() {
		            @Override public void onSuccess(String path) {

						LvmLogger.debugTrace("FW Download check done");
                        
                        String fileString;
						try {
							fileString = Utils.getStringFromFile(path);
							LvmLogger.debugTrace("Response: "+ fileString +":" + fileString.length());
		                      
		                    // The body is parsed as a float and rounded through a US-formatted
		                    // string, so 4.123 becomes 4.12 before the comparison; a non-numeric
		                    // body throws NumberFormatException and restores the start button.
		                    latestVersion = Double.parseDouble(String.format(Locale.US,"%.2f",Float.parseFloat(fileString)));

		                    if (latestVersion > currentVersion) {
		                        statusText.setText("An update is available!");
		                        // A newer version starts the download right away, with no further
		                        // tap.
		                        downloadFirmware();
		                    } else {
		                        statusText.setText("Your Sensor is up to date!");

								startButton.setVisibility(View.VISIBLE);
		                        startButton.setEnabled(true);
		                        progressButton.setVisibility(View.GONE);
		                    }
						} catch (NumberFormatException e) {
							LvmLogger.debugTrace("FW Download Failed: " + e.getMessage());
							startButton.setVisibility(View.VISIBLE);
							startButton.setEnabled(true);
							progressButton.setVisibility(View.GONE);
						} catch (Exception e) {
		                    LvmLogger.debugTrace("FW Download check failed");
		                    e.printStackTrace();
		                }
		            }

                    // The dialog call is guarded because showing a fragment after the activity
                    // state is saved throws IllegalStateException; the start button is re-enabled
                    // so the user can retry.
                    @Override public void onError(String error) {

                        if(error.equals("SSL_HANDSHAKE_ISSUE")){
                           try {
                                NoticeDialogFragment.createMessage(getString(R.string.SERVER_SSL_MISSING), "OK").show(getSupportFragmentManager(), "CERT");
                            } catch(IllegalStateException e) {
                               LvmLogger.logError("Unable to show CERT warning");
                            }
                        }

                        spinner.setVisibility(View.GONE);
                        progressButton.setVisibility(View.GONE);

                        startButton.setEnabled(true);
                        LvmLogger.debugTrace("FW Download check failed");

                    }
                }, null);
	            
	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

            }else{
            	NoticeDialogFragment.createMessage("No internet connection was found, please check your connection settings and try again.", "OK").show(getSupportFragmentManager(), "NONET");
                
            }      

		}
    }

    public void setUpdateInProgress(Boolean val){
    	this.updateInProgress = val;
    }

	/*
	 * Handle the result of the update
	 */
	void onUpdateFinished(boolean success) {

		// Runs on the UI thread from either task's onPostExecute. It hides the progress widgets,
		// shows the outcome in the message view and restores the action bar. Only success turns
		// auto connect off and clears the pending flag; after a failure the flag can remain, and
		// onCreate will report it on the next launch.
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		ProgressBar spinner = (ProgressBar)findViewById(R.id.updateProgressBar);
		TextView textPercent = (TextView)findViewById(R.id.percentLabel);

		// percentLabel is the same view that onCreate stored as progressButton.
		textPercent.setVisibility(View.GONE);

		spinner.setVisibility(View.GONE);
		progressButton.setVisibility(View.GONE);
		flashButton.setVisibility(View.GONE);

		startButton.setVisibility(View.VISIBLE);
		connectButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		findViewById(R.id.textView1).setVisibility(View.GONE);
		findViewById(R.id.textView2).setVisibility(View.GONE);
		versionInput.setVisibility(View.GONE);

		progressBar.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.VISIBLE);

        if(success){
        	ConnectionManager.getInstance().setAutoConnect(false);
        	VehicleSettings.getInstance().setFirmwareUpdatePending(false);
        	messageView.setText(R.string.update_firmware_complete);
        } else {
            messageView.setText("Update failed, please try the update again.");
            // The start button was made visible above; enabling it lets the user start over.
            startButton.setEnabled(true);
        }

		//not in process anymore.
        setUpdateInProgress(false);

		// Puts back the normal indicator in place of the red one set at the start of the update.
		actionBar.setHomeAsUpIndicator(R.drawable.action_bar_bg);

		if(actionBar.getTitle() != null){
                SpannableString spanString = new SpannableString(actionBar.getTitle());
                spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(spanString);
		}
		
		
    }
    
	/**
	 * Handles the device picker result by connecting to the picked address. Whatever the request
	 * code or result, it then shows the status view and spinner, and after 3 seconds swaps them
	 * for the flash button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            
        String resultString = "";
            
        if (resultCode == Activity.RESULT_OK)
        	resultString = "RESULT_OK";
        else if (resultCode == Activity.RESULT_CANCELED)
        	resultString = "RESULT_CANCELED";
        else 
        	resultString = "RESULT_UNKNOWN";

		LvmLogger.debugTrace("FORCED CONNECTION :requestCode: "+requestCode+"resultCode: "+resultString);

		if(requestCode == deviceRequestCode){
			if (data != null ) {
				if(data.hasExtra(deviceAddressExtra)){

					String sensorAddress = data.getStringExtra(deviceAddressExtra).toString();

	                // An empty address skips the connection attempt.
	                if (!sensorAddress.isEmpty()) {
	                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
	                            .getDefaultAdapter();
	                    BluetoothDevice device = mBluetoothAdapter
	                            .getRemoteDevice(sensorAddress);
	                    if (device != null) {
							// Only an unknown version is derived from the device name. The
							// hardware class and monitoring mode follow from it, so a parsed 4.06
							// sets newHardware and monitoring on, and the parsed value is saved
							// while currentVersion stays 0.
							if (currentVersion == 0) {
								String deviceName = device.getName();
								double version = Utils.getSensorBaseVersionFromSensorName(deviceName);
								newHardware = version >= 4;
                                ConnectionManager.getInstance().setMonitoring(newHardware);
								VehicleSettings.getInstance().setLastConnectFirmwareVersion(version);
							}
	                        // Attempt to connect to the device
	                        ConnectionManager.getInstance().connectDevice(device, false);
	                    }
	                }
				}
			}
		}

		statusView.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		
		// Created on the main thread, so the delayed Runnable changes views on the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

		  @Override
		  public void run() {
			  
			  flashButton.setVisibility(View.VISIBLE);
			  connectButton.setVisibility(View.GONE);
			  
			  statusView.setVisibility(View.GONE);
			  spinner.setVisibility(View.GONE);
		  }
		}, 3000);
	}
    
	/**
	 * Wires the views, loads the last known version and, with Bluetooth on, shows it or "Unknown".
	 * A pending flag left from an earlier run means that update never completed, so the version is
	 * reset to 0; detectSensorVersion at the end then recomputes the hardware class.
	 */
	@Override
	protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

		// Read before setContentView and kept in a field for the action bar changes made during
		// and after an update.
		actionBar = getSupportActionBar();
        
        setContentView(R.layout.view_fw_update);
        
        startButton = (Button) findViewById(R.id.startUpdateButton);
        startButton.setOnClickListener(this);
        
        downloadButton = (Button) findViewById(R.id.downloadButton);
        downloadButton.setOnClickListener(this);
        
        downloadButton.setVisibility(View.GONE);

        flashButton = (Button) findViewById(R.id.flashButton);
        flashButton.setOnClickListener(this);
        flashButton.setVisibility(View.GONE);

        connectButton = (Button) findViewById(R.id.connectButton);
        connectButton.setOnClickListener(this);
        connectButton.setVisibility(View.GONE);
        
        spinner = (ProgressBar)findViewById(R.id.progress_bar);
        statusView = (TextView)findViewById(R.id.statusMessageUpdater);
        statusView.setVisibility(View.GONE);
        
        spinner.setVisibility(View.GONE);
        
        // The percent label is held as a button; INVISIBLE keeps its layout space, unlike the GONE
        // widgets.
        progressButton = (Button) findViewById(R.id.percentLabel);
        progressButton.setVisibility(View.INVISIBLE);

        statusText = (TextView) findViewById(R.id.textView3);

        versionView = (TextView)findViewById(R.id.textView2);
        infoView = (TextView)findViewById(R.id.textView1);

        messageView = (TextView) findViewById(R.id.messageView);
        messageView.setVisibility(View.GONE);
       
        versionInput = (EditText) findViewById(R.id.editVersionNumber);

        ImageView tap_for_update = (ImageView) findViewById(R.id.imgChangeLink);
        tap_for_update.setOnClickListener(this);
        	
        clickCount = 0;
        requestedVersion = "";
        
		// A stored 0 is treated as unknown throughout this screen.
		currentVersion  = VehicleSettings.getInstance().getLastConnectFirmwareVersion();

		if(ConnectionManager.getInstance().isBluetoothEnabled()){

			//if it was a failed update
			if(VehicleSettings.getInstance().isFirmwareUpdatePending()){
				NoticeDialogFragment.createTitledMessage( "Update Error", "Sorry, your last Sensor update failed. Please try again.", "OK").show(getSupportFragmentManager(), "FAILED");
				currentVersion = 0;
			}

			if(currentVersion == 0){
				versionView.setText("Unknown");
			}else {
				versionView.setText(String.format(Locale.US, "%.2f", currentVersion));
			}
			startButton.setEnabled(true);
		}else{
			// With Bluetooth off, the start button is disabled and a message asks the user to
			// connect first.
			startButton.setEnabled(false);

			messageView = (TextView) findViewById(R.id.messageView);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(R.string.connect_before_update);
		}

		detectSensorVersion();
	}
	
	/**
	 * Cancels the reconnect timer so it cannot relaunch the activity after it is destroyed.
	 */
	@Override
    public void onDestroy() {
		if(reconnectTimer != null){
			reconnectTimer.cancel();
		}
        super.onDestroy();
	}
	
    /**
     * During an update, home returns false, so the press is not consumed as navigation.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	if(!updateInProgress){
        		this.onBackPressed();
        		return true;
        	}else{
        		return false;
        	}
        	
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Back presses during an update are dropped, keeping the user on this screen while the
	 * transfer runs.
	 */
	@Override
	public void onBackPressed(){
    	if(!updateInProgress){
    		super.onBackPressed();
    	}
	}

	/**
	 * Registers for connection messages only when a connection object exists; onStop removes the
	 * listener.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// If Bluetooth is enabled, ask for data
		if (ConnectionManager.getInstance().getConnection() != null) {
			ConnectionManager.getInstance().addListener(this);
			detectSensorVersion();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		if((ConnectionManager.getInstance() != null)){
			ConnectionManager.getInstance().removeListener(this);
		}
	}
	
	/**
	 * Integer messages are handled here and anything else goes to the base class. Message 6 with
	 * no update pending starts a timer that first checks after 10 seconds and then every second;
	 * once the vehicle manager is initialized, the timer cancels itself and relaunches this
	 * activity with its original intent.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof Integer){
			// Process
			int message = (Integer) data;
			switch (message) {
			case 6:
				if(!VehicleSettings.getInstance().isFirmwareUpdatePending()){
					if(reconnectTimer != null){
						reconnectTimer.cancel();
					}
					// The previous timer is cancelled just above, so at most one polling timer
					// runs; the daemon flag keeps it from holding the process alive.
					reconnectTimer = new Timer(true);
					reconnectTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							if(VehicleManager.getOrCreateInstance().isInitialized()){

								reconnectTimer.cancel();

								LvmLogger.debugTrace("RECONNECT: relaunch activity...");

								finish();
								startActivity(getIntent());

							}
						}
					}, 10000, 1000);
				}

				break;
			}
		}else{
			super.update(observable, data);
		}
	}

	/*
	 * Newer hardware
	 */
    private class NewHardwareUpdateTask extends AsyncTask<byte[], Integer, Boolean> {

		/**
		 * Sends a knock-out command, waits for the sensor to return, then streams the image in
		 * 450-byte packets. It returns false when Bluetooth is down at the start, the sensor does
		 * not come back, or the retry limit is passed. On success it refreshes the connection and
		 * clears the pending flag.
		 */
		@Override
		protected Boolean doInBackground(byte[]... data) {

			LvmLogger.debugTrace("Upgrading new hardware...");

			byte[] bytes = data[0];

			if (!Utils.isBTConnected()) {
				return false;
			}

			LvmLogger.debugTrace("Performing Sensor Knock-Out!");
            ConnectionManager.getInstance().setAutoConnect(true);
			// After this command the task sleeps 5 seconds, then waits for the connection, calling
			// waitForConnection a second time if Bluetooth is still down.
			ConnectionManager.getInstance().sendMessage("jk [\r".getBytes());

			sleepMillis(5 * 1000);
			waitForConnection();

			if(!Utils.isBTConnected()){
                LvmLogger.debugTrace("Sensor not connected - reattempting to connect again!");
				waitForConnection();
			}

            if(!Utils.isBTConnected()){
                BDApplication.setBooleanSetting("Unable to communicate with sensor, please try again", true);
                return false;
            }

			// Send the firmware in packets of at most 450 bytes
			int messageRetries = 0;
			int stepSize = 450;

            int i = 0;
            int remainingBytes = 0;
			// Sends full packets while more than 450 bytes remain; the last 1 to 450 bytes go
			// after the loop. For 1000 bytes the loop sends 0-449 and 450-899, and the final
			// packet carries 900-999.
			while (i < bytes.length - stepSize) {

                // The first packet goes out without waiting for initialization; later packets need
                // both a Bluetooth link and an initialized connection.
                if (!Utils.isBTConnected() || (!ConnectionManager.getInstance().isInitialized() && i != 0)) {
                    sleepMillis(MESSAGE_DELAY_MS_BEFORE_RETRY);
                    // The counter climbs from 0 to 10, and the eleventh consecutive failed check
                    // returns false, after about 1.1 seconds of waiting.
                    if(messageRetries < MAX_MESSAGE_RETRIES){
                        messageRetries++;
                    }else{
                        LvmLogger.debugTrace("Message timeout after " + messageRetries + " attempts");
                        BDApplication.setBooleanSetting("No response from sensor.", true);
                        return false;
                    }
                }else{

                    // Progress is the packet index, i/450, which reaches the dialog maximum with
                    // the final packet.
                    publishProgress(i/stepSize);
                    
		    		remainingBytes = bytes.length - i;
                    byte[] packet = Arrays.copyOfRange(bytes, i, i + Math.min(stepSize,remainingBytes));
                    LvmLogger.debugTrace(String.format("Step %d of %d", i / stepSize, bytes.length / stepSize) + "; " + (remainingBytes - packet.length) + " bytes remaining");

                    ConnectionManager.getInstance().sendMessage(packet);
            		messageRetries = 0;
            		i += Math.min(stepSize,remainingBytes);
                }

				
			}

            sleepMillis(300);

			if (!Utils.isBTConnected()) {
				return false;
			} else {
                publishProgress(i/stepSize);
                remainingBytes = bytes.length - i;
                byte[] finalPacket = Arrays.copyOfRange(bytes, i, i + Math.min(stepSize,remainingBytes));
                LvmLogger.debugTrace(String.format("Step %d of %d", i / stepSize, bytes.length / stepSize) + "; " + (remainingBytes - finalPacket.length) + " bytes remaining");

				//write the rest of the data
				ConnectionManager.getInstance().sendMessage(finalPacket);
				sleepMillis(300);

			}
			
			LvmLogger.debugTrace("Firmware update complete!");
			ConnectionManager.getInstance().refresh();
			VehicleSettings.getInstance().setFirmwareUpdatePending(false);			
			return true;
		}

		@Override protected void onProgressUpdate(Integer... progress) {
			showProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onUpdateFinished(result);
		}

		 /**
		  * Starts the device picker when Bluetooth is down, then polls isInitialized every 3
		  * seconds, at most six times or about 18 seconds, and returns early once the connection
		  * is initialized.
		  */
		 private void waitForConnection() {
			 if(!Utils.isBTConnected()){
				 forceConnectionRequest();
			 }

	            int waterMark = 0;
	            while (waterMark <= 5 && !ConnectionManager.getInstance().isInitialized()) {
	            	LvmLogger.debugTrace("Waiting for connection..."+ waterMark);
	                sleepMillis(3 * 1000);//sleep for 3 seconds at a time
	                waterMark += 1;
	            }
	        }

        /**
         * An interruption is printed and ends the sleep early; the caller goes on as if the full
         * time had passed.
         */
        private void sleepMillis(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    
    /*
     *   Older style
     */
    private class LegacyUpdateTask extends AsyncTask<byte[], Integer, Boolean> {
        
    	// do in background runs flashing the FW
        @Override
        protected Boolean doInBackground(byte[]... data) {
        	// Resyncs the older sensor with a command chosen by usesJkCommands, then streams the
        	// image in 22-byte packets at 300 ms intervals, resending the previous packet when
        	// acknowledgements stop. The result stays false unless the final packet is sent on a
        	// live, initialized connection.
        	boolean result = false;

            LvmLogger.debugTrace("Updating old firmware...");

            byte[] bytes = data[0];
            if (Utils.isBTConnected()) {

            	//try to resync
                int retries = 0;
                // Up to six attempts, for retries 0 through 5, each waiting 2.2 seconds for the
                // connection to report initialization.
                int maxRetries = 5;
                // Try a few times...
                while (retries <= maxRetries) {
                	if(VehicleSettings.getInstance().usesJkCommands()){
                		ConnectionManager.getInstance().sendMessage("jk^\r".getBytes());
                	}else{
                		ConnectionManager.getInstance().sendMessage("AT^\r".getBytes());
                	}

                    // Wait until the OBD2 is initialized after sending the AT^ command
                    try {
                        Thread.sleep(2200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (ConnectionManager.getInstance().isInitialized()) { // We got an Ack
                    	
                        LvmLogger.debugTrace("Got Ack");
                        break;      // get out of the while loop
                    }

                    // On the last attempt a message is posted on the UI thread. The task aborts
                    // only when auto connect is off; otherwise retries becomes 6, the loop ends
                    // and sending starts anyway.
                    if(retries == maxRetries) {
                        //post on the main thread
                        try {
                        	UpdateFWActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BDApplication.setBooleanSetting("Unable to communicate, please try again",true);
                                }
                            });
                        }catch (Exception e){
                            LvmLogger.logError(e.getMessage());
                        }

                        //didn't work out of tries
                        if(!ConnectionManager.getInstance().isAutoConnect()){
                            return false;
                        }

                    }



                    retries++;
                }

                // Wait until the OBD2 is initialized after sending the FW update Ack
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The OBD2 is now in FW update mode and can receive the update
                // Send the bytes to the OBD2, step by step (22 bytes max each step)
                retries = 0;    // Reset the retries number
                int i = 0;      // initialize counter
                int remainingBytes = 0;
                // Same split into full packets and a remainder as the new-hardware task, using 22
                // bytes: for 50 bytes the loop sends 0-21 and 22-43, and 44-49 go after it.
                while (i < bytes.length - 22) {
                    // The first packet is always sent; after that, a missing link or a lack of
                    // initialization counts as a missing acknowledgement.
                    if ((!Utils.isBTConnected() || !ConnectionManager.getInstance().isInitialized()) && i != 0) {
                    	LvmLogger.debugTrace(String.format("No ACK, sleeping 300 ms try (%d)",++retries));
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Thirteen consecutive misses, about 3.9 seconds, abort the update. The
                        // fourth miss resends the packet starting at i-22, which is the one sent
                        // last.
                        if (retries > 12){
                            return false;  // ERROR: Didn't update
                        }

                        if (retries == 4){
                            LvmLogger.debugTrace(String.format("No ACK, resending last line",retries));

							// Counts from the previous packet's start, so the resent slice stays
							// within the array.
							remainingBytes = bytes.length - (i - 22);

                            ConnectionManager.getInstance().sendMessage(Arrays.copyOfRange(bytes, i - 22, i - 22 + Math.min(22,remainingBytes)));
                        }
                    }else{

                        int step = i / 22;
                        publishProgress(step);
                        LvmLogger.debugTrace(String.format("step %d of %d", step, bytes.length/22));
                        retries = 0;    // Reset the retries number since we just received an Ack
                        
                        remainingBytes = bytes.length - i;
                        ConnectionManager.getInstance().sendMessage(Arrays.copyOfRange(bytes, i, i + Math.min(22,remainingBytes)));

                        // Sleep so the OBD2 can handle the incoming command
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // i advances by a full 22 here; the loop condition leaves the remainder
                        // for the final send.
                        i += 22;    // increment counter
                    }

                }

                if (Utils.isBTConnected() && ConnectionManager.getInstance().isInitialized()) { 

                    // Reports the dialog maximum, so the label reaches 100% before the last packet
                    // is sent.
                    publishProgress((bytes.length - 1) / 22);
                    result = true;

                    remainingBytes = bytes.length - i;

                    ConnectionManager.getInstance().sendMessage(Arrays.copyOfRange(bytes, i, i + Math.min(22,remainingBytes)));

                    // Sleep so the OBD2 can handle the incoming command
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                // The refresh runs whether or not the final packet was sent, provided Bluetooth
                // was connected at the start.
                ConnectionManager.getInstance().refresh();                
            }
            return result;
        }

        @Override protected void onProgressUpdate(Integer... progress) {
        	showProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	onUpdateFinished(result);
        }
    }
}
