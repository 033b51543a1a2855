/*
 * Shows the user manual in a web view, but only after a certificate check of a fixed host on port
 * 443 reports back. A valid result loads the manual page with JavaScript on and the cache cleared;
 * an invalid one shows a failure layout. No content view is set before the listener runs.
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

public class GetStartedActivity extends ActivityWithMenu implements View.OnClickListener {

    @Override
    public String getTitleText() {
        return "User Manual";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new CertificateCheckTask(this, "vendor.example", 443, new CertVerifyListener()).execute();

    }

    private class CertVerifyListener implements CertificateCheckTask.CertCheckListener {

        @Override
        public void onCertificateValid() {
            GetStartedActivity.this.setContentView(R.layout.user_manual_view);
            WebView webView = (WebView) findViewById(R.id.webview);
            // An SSL error during loading cancels the request instead of proceeding, and shows the
            // blocked-connection notice.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                    NoticeDialogFragment.createMessage(GetStartedActivity.this.getString(R.string.BLOCKED_CONNECTION_MESSAGE), "OK").show(getSupportFragmentManager(), "CERT");
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            // Passing true also clears the disk cache, so the page is fetched from the network.
            webView.clearCache(true);
            webView.loadUrl("https://shop.example/UserManual");
        }

        @Override
        public void onCertificateInvalid() {
            GetStartedActivity.this.setContentView(R.layout.user_manual_failed_view);
        }
    }


    @Override
    public void onClick(View v) {

    }


}
