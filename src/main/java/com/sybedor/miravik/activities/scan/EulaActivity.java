/*
 * Shows the EULA page in a WebView with JavaScript and file access turned off. The accept button
 * stays disabled until the page finishes loading and is disabled again on any SSL error. Accepting
 * or declining stores the choice in the VehicleSettings singleton and finishes the activity. The
 * overridden finish derives the activity result from that stored flag.
 */
package com.sybedor.miravik.activities.scan;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleSettings;

/**
 * Display the EULA and allow the user to accept it.  If the user accepts, set a flag and finish. If the user declines, clear the flag and finish.
 */
public class EulaActivity extends ActivityWithMenu {
    private WebView webView;
    TextView acceptButton;
    TextView declineButton;

    @Override
    public String getTitleText(){
        return "EULA";
    }

    /**
     * Whatever path closes the activity, the result reflects the stored flag rather than the
     * button pressed, so leaving after an earlier acceptance still returns RESULT_OK.
     */
    @Override
    public void finish(){
        Intent intent = new Intent();
        if(VehicleSettings.getInstance().isEulaAccepted() == true){
            LvmLogger.debugTrace("EULA RESULT OK");
            setResult(Activity.RESULT_OK, intent);
        }
        else {
            LvmLogger.debugTrace("EULA RESULT CANCELED");
            setResult(Activity.RESULT_CANCELED, intent);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_layout);

        acceptButton = ((TextView)findViewById(R.id.accept_eula));
        // Starts disabled so the EULA cannot be accepted before the page has loaded.
        acceptButton.setEnabled(false);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LvmLogger.debugTrace("EULA: accepted");
                // The flag is stored before finish() runs, because finish reads it to choose the
                // result.
                VehicleSettings.getInstance().setEulaAccepted(true);
                finish();
            }
        });

        declineButton = (TextView)findViewById(R.id.decline_eula);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LvmLogger.debugTrace("EULA: declined");
                // Clearing the flag makes finish report RESULT_CANCELED even if the EULA had been
                // accepted before.
                VehicleSettings.getInstance().setEulaAccepted(false);
                finish();
            }
        });

        webView = (WebView)findViewById(R.id.eula_web_view);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                acceptButton.setEnabled(true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
                // Disabling first keeps a failed secure load from leaving the accept button
                // usable; the load is then cancelled and the CERT notice shown.
                acceptButton.setEnabled(false);
                handler.cancel();
                NoticeDialogFragment.createMessage(getString(R.string.cert_error),"OK").show(EulaActivity.this.getSupportFragmentManager() , "CERT");
            }
        });
        // Passing true also drops cached disk files, so the EULA is fetched fresh each time.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient());

        String eulaURL = "https://eula.vendor.example/EULA";
        webView.loadUrl(eulaURL);
    }
}
