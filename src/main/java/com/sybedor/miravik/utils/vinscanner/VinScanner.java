/*
 * Activity that scans a VIN with the camera. It asks for camera permission if needed, shows the
 * scanner limited to four barcode formats, and receives each decoded code in handleResult. A code
 * is accepted when, after trimming and dropping one leading "I", it is 17 characters long; it is
 * then returned to the caller as the "VIN" extra with RESULT_OK and the activity finishes. Two
 * radio buttons choose between following the device sensor and locking the current rotation. The
 * camera starts in onResume and stops in onPause.
 */
package com.sybedor.miravik.utils.vinscanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.utils.LvmLogger;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class VinScanner extends ActivityWithMenu implements ZXingScannerView.ResultHandler, NoticeDialogFragment.NoticeDialogListener {
    private ZXingScannerView scannerView;

    private TextView hintText;

    /**
     * Lets the screen rotate freely again after a lock.
     */
    private void bindSensorOrientation(RadioButton sensor){
        sensor.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
    }
    private void bindRotationOrientation(RadioButton rotation){
        rotation.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Maps the display rotation to the matching fixed orientation: 0 to portrait, 90
                // to landscape, 180 to reverse portrait, and anything else, such as 270, to
                // reverse landscape.
                int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                int finalRot = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                // Lock the orientation to the one currently shown
                switch(rotation){
                    case Surface.ROTATION_0:{
                        finalRot = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    }
                    case Surface.ROTATION_90:{
                        finalRot = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    }
                    case Surface.ROTATION_180:{
                        finalRot = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    }
                    default:{
                        finalRot = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                }


                setRequestedOrientation(finalRot);
            }
        });
    }

    private void setupOrientationButtons(){
        RadioButton sensor = findViewById(R.id.radioButton);
        RadioButton rotation = findViewById(R.id.radioButton2);

        // The sensor option starts checked.
        sensor.setChecked(true);

        bindRotationOrientation(rotation);
        bindSensorOrientation(sensor);
    }
    private void setupScanner(){
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.CODE_39);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.DATA_MATRIX);
        formats.add(BarcodeFormat.QR_CODE);

        // Needs the content view already set, which onCreate does before calling this.
        scannerView = findViewById(R.id.zxscan);
        hintText = findViewById(R.id.hintID);

        scannerView.setAutoFocus(true);
        scannerView.setFormats(formats);
        setupOrientationButtons();

    }

    @Override
    public String getTitleText() {
        return "Scan VIN";
    }


    @Override
    public void handleResult(Result rawResult) {
        LvmLogger.debugTrace(rawResult.getText());

        LvmLogger.debugTrace(rawResult.getBarcodeFormat().toString());
        String toSend = rawResult.getText().trim();


        // A leading "I" is stripped from scanned codes
        if(toSend.startsWith("I")){
            // Only one leading "I" is removed; e.g. an "I" followed by 17 characters leaves 17 and
            // passes.
            toSend = toSend.substring(1);
            // Hidden here, but shown again below if the remaining length is not 17.
            hintText.setVisibility(View.INVISIBLE);
        }
        // Length is the only test; the characters themselves are not checked.
        if(toSend.length() == 17){

            Intent intent = new Intent();
            intent.putExtra("VIN", toSend);
            setResult(RESULT_OK, intent);
            scannerView.stopCamera();
            finish();
        }
        else{
            hintText.setVisibility(View.VISIBLE);
            // Any other length shows the hint and starts the camera again so another code can be
            // scanned.
            scannerView.startCamera();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayoutResId(R.layout.vinscanner_layout_drawer);


        // Permission is only requested here; the setup below runs whether or not it is already
        // granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {


            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // When Android says a rationale should be shown, the explanation dialog appears
                // instead of a direct request.
                NoticeDialogFragment dialogFragement = NoticeDialogFragment.createMessage("We are going to request permission to use your Camera, we need this to allow the scanning of the VIN. We do not store or record anything using your camera." ,"OK");
                dialogFragement.show(this.getSupportFragmentManager(), "REQUEST_CAMERA");
                LvmLogger.debugTrace("We have camera permission: " + androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA));
            }
            else {
                LvmLogger.debugTrace("Request camera permission");
                // Request code 99 identifies this request in the permission result.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        99);
            }
        }


        // Must come before setupScanner, whose findViewById calls look up views in this layout.
        setContentView(R.layout.vinscanner_constraint);

        setupScanner();


    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the activity is not in front; onResume starts it again.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, before the camera starts, so results reach handleResult.
        scannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        scannerView.startCamera();
    }
}
