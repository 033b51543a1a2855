/*
 * Shows the privacy statement in a WebView only after CertificateCheckTask reports on
 * devicemaker.example port 443, and the listener picks which screen appears. A valid result
 * inflates the WebView layout and loads the statement page. An invalid result shows the offline
 * layout with its no-certificate notice. No content view is set until one of the two callbacks
 * runs.
 */
package com.sybedor.miravik.activities.more;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybedor.miravik.ActivityWithMenu;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.utils.CertificateCheckTask;

public class PrivacyStatementActivity extends ActivityWithMenu implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        new CertificateCheckTask(
                this,
                "devicemaker.example",
                443,
                new CertificateCheckTask.CertCheckListener() {
                    @Override
                    public void onCertificateValid() {
                        // The layout is inflated here rather than in onCreate, so the WebView
                        // exists only on the valid-certificate path.
                        setContentView(R.layout.activity_privacy_statement);
                        WebView web = findViewById(R.id.webView);
                        web.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                // Cancelling the handler aborts the load instead of proceeding
                                // past the TLS error; the dialog then tells the user why the page
                                // stayed blank.
                                handler.cancel();
                                NoticeDialogFragment
                                        .createMessage(getString(R.string.ssl_error_message), "OK")
                                        .show(getSupportFragmentManager(), "CERT");
                            }
                        });
                        web.getSettings().setJavaScriptEnabled(true);
                        web.setWebChromeClient(new WebChromeClient());
                        // Clearing the cache, disk files included, makes the page come from the
                        // network each time rather than from a stored copy.
                        web.clearCache(true);
                        web.loadUrl("https://www.scanapp.example/privacy-app");
                    }

                    @Override
                    public void onCertificateInvalid() {
                        setContentView(R.layout.activity_offline);
                        View ref = findViewById(R.id.no_certificate);
                        ref.setVisibility(View.VISIBLE);
                    }
                }).execute();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View view) {

    }

    @Override
    public String getTitleText() {
        return null;
    }
}
