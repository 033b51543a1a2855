/*
 * Shows a web page in a WebView. The page loads only after the CertificateCheckTask listener
 * reports the certificate as valid. If that check fails, or the intent has no URL, a network-issue
 * notice is shown instead. The page's scripts get a bridge object that opens the camera. The
 * captured photo comes back through onActivityResult as Base64 text, passed to a JavaScript
 * function the page named. When the PII_ROLE extra is true, camera permission is requested right
 * after the page starts loading. A rationale dialog is shown first when the platform asks for one,
 * and its OK click is routed back through onPositiveClick.
 */
package com.sybedor.miravik.activities.more;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.utils.BitmapEncoder;
import com.sybedor.miravik.utils.CertificateCheckTask;
import com.sybedor.miravik.utils.LvmLogger;

public class WebViewActivity extends com.sybedor.miravik.ActivityWithMenu implements View.OnClickListener, NoticeDialogFragment.NoticeDialogListener {
    private WebView webView;
    /**
     * Set from the page by openCameraJS and read in onActivityResult to build the javascript: URL;
     * it is null until the page has called the bridge.
     */
    private String callbackName;
    /**
     * Comes from the TITLE intent extra and is returned by getTitleText, so it is null when the
     * extra is absent.
     */
    private String title;

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("TITLE");
        final String urlString = getIntent().getStringExtra("URL");
        boolean piiRole = getIntent().getBooleanExtra("PII_ROLE", false);
        // Without a URL no layout is inflated and webView stays null; only the error notice
        // appears.
        if(urlString != null) {
            // The layout and webView are set up only inside onCertificateValid, so nothing
            // page-related exists until the task reports back.
            new CertificateCheckTask(this, "vendor.example", 443, new CertificateCheckTask.CertCheckListener() {
                @Override
                public void onCertificateValid() {
                    setContentView(R.layout.web_view_layout);
                    webView = (WebView) findViewById(R.id.web_view);

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                            // Every SSL error aborts the load instead of proceeding, and the user
                            // gets the CERT notice.
                            handler.cancel();
                            NoticeDialogFragment.createMessage(getString(R.string.cert_error), "OK").show(WebViewActivity.this.getSupportFragmentManager(), "CERT");
                        }
                    });

                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebChromeClient(new WebChromeClient());
                    // Passing true also drops cached disk files, so each visit fetches the page
                    // again.
                    webView.clearCache(true);
                    // Page scripts reach JsObject as window.injectedObject; only its
                    // @JavascriptInterface methods are callable from JavaScript.
                    webView.addJavascriptInterface(new JsObject(), "injectedObject");
                    webView.loadUrl(urlString);
                    // The camera permission prompt follows loadUrl, so it is asked only once the
                    // certificate check passed and only for the PII role.
                    if(piiRole == true) {
                        requestCameraPermissionIfNeeded();
                    }
                }

                @Override
                public void onCertificateInvalid() {
                    // Showing a fragment can throw IllegalStateException when the activity state
                    // has already been saved; here it is logged rather than crashing.
                    try {
                        NoticeDialogFragment.newMessage(R.string.bd_lite_network_issues_title, R.string.bd_lite_network_issues_pricing_subtitle).show(WebViewActivity.this.getSupportFragmentManager(), "ERROR");
                    }
                    catch(IllegalStateException iliseE){
                        LvmLogger.logError("Unable to show network issue warning");
                    }
                }
            }).execute();
        }
        else {
            NoticeDialogFragment.newMessage(R.string.bd_lite_network_issues_title, R.string.bd_lite_network_issues_pricing_subtitle).show(WebViewActivity.this.getSupportFragmentManager(), "ERROR");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getTitleText(){
        return title;
    }

    /**
     * Bridge exposed to page scripts; the page passes the name of its own function, which later
     * receives the photo.
     */
    class JsObject {
        @JavascriptInterface
        public void openCameraJS(String callbackName) {
            WebViewActivity.this.callbackName = callbackName;
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Request code 53261 is the value onActivityResult matches to recognise this camera
            // result.
            startActivityForResult(cameraIntent,53261);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int responseCode,Intent data){
        super.onActivityResult(requestCode, responseCode, data );
        // Results for other request codes, and cancelled captures, are ignored.
        if (requestCode == 53261 && responseCode == Activity.RESULT_OK) {
            if(data.getExtras() != null) {
                // Without an output URI, ACTION_IMAGE_CAPTURE returns a small thumbnail Bitmap
                // under the "data" extra.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                final String imageData = BitmapEncoder.encodeToBase64(bitmap);
                // Builds a script URL that calls the page function. With callbackName "onPhoto" it
                // runs javascript:onPhoto('<base64>') in the same WebView.
                webView.loadUrl("javascript:"+callbackName+"('"+imageData+"')");
            }
            else {
                final String noData = "Unable to save the image. Please Browse again.";
                Toast.makeText(this, noData, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * If permission to access the camera is not currently granted, check to see if
     * we need to display a rationale for granting the permission. If the rationale is required
     * a dialog with the rationale is displayed, and its OK requests the permission.
     *
     * If the rationale to use Camera is not required we just request permission.
     */
    private void requestCameraPermissionIfNeeded(){
        // Zero is PackageManager.PERMISSION_GRANTED, so this branch runs only while the camera is
        // not granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != 0){
            if(ActivityCompat.shouldShowRequestPermissionRationale(WebViewActivity.this, Manifest.permission.CAMERA) == true){
                // The dialog is tagged REQUEST_CAMERA; the actual permission request happens
                // later, in onPositiveClick, when its OK is pressed.
                NoticeDialogFragment noticeDialogFragment = NoticeDialogFragment.createMessage("We are going to request permission to use your Camera, we need this to allow you to take a photo. We do not store or record anything using your camera.", "OK");
                noticeDialogFragment.show(getSupportFragmentManager(), "REQUEST_CAMERA");
                LvmLogger.debugTrace("We have camera permission: " + ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA));
            }
            else{
                LvmLogger.debugTrace("Request camera permission");
                // Request code 99 is reused in onPositiveClick, so both paths issue the same
                // request.
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CAMERA}, 99);
            }
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        // Only the rationale dialog triggers the request; CERT and ERROR notices fall through to
        // the superclass handling.
        if ("REQUEST_CAMERA".equals(dialog.getTag())) {
            ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CAMERA}, 99);
        }
        super.onPositiveClick(dialog);
    }
}
