package com.sybedor.miravik.utils;

import android.app.Activity;
import android.os.AsyncTask;

import app.download.HostnameVerifiers;

import java.security.cert.Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens a TLS connection to a host before a web page of that host is shown. The handshake checks
 * the host's certificate chain against the device's trusted certificates, then the app's pinned
 * HostnameVerifiers check the host name and the leaf certificate's subject and issuer; the
 * listener is told on the UI thread whether the check passed.
 */
public class CertificateCheckTask extends AsyncTask<Void, Void, Boolean> {

    public interface CertCheckListener {
        void onCertificateValid();

        void onCertificateInvalid();
    }

    private static final int TIMEOUT_MS = 10000;

    private final Activity activity;
    private final String host;
    private final int port;
    private final CertCheckListener listener;

    public CertificateCheckTask(Activity activity, String host, int port, CertCheckListener listener) {
        this.activity = activity;
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        SSLSocket socket = null;
        try {
            socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            socket.connect(new java.net.InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.startHandshake();
            Certificate[] chain = socket.getSession().getPeerCertificates();
            // The app's pinned verifier: allowed host names with their expected certificate
            // subject and issuer, plus the platform host name check.
            boolean hostOk = HostnameVerifiers.createHostnameVerifier().verify(host, socket.getSession());
            return chain != null && chain.length > 0 && hostOk;
        } catch (Exception ex) {
            LvmLogger.logError("Certificate check failed for " + host + ": " + ex.getMessage());
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean valid) {
        if (activity.isFinishing()) {
            return;
        }
        if (Boolean.TRUE.equals(valid)) {
            listener.onCertificateValid();
        } else {
            listener.onCertificateInvalid();
        }
    }
}
