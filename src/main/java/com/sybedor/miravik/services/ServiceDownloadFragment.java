/*
 * Fetches a vehicle's service report in the background and reports the outcome to a host callback.
 * onStart checks the VIN and starts a DownloadTask with this fragment as its DownloadListener; the
 * task answers through onSuccess or onError. Each path then removes the fragment before making one
 * listener call, which is skipped while no listener is set.
 */
package com.sybedor.miravik.services;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;

import app.download.DownloadListener;
import app.download.DownloadRequestImpl;
import app.download.DownloadTask;
import reports.ReportStore;

import java.io.IOException;

/**
 * Headless fragment that downloads the service report for the VIN passed as "PASSED_VIN",
 * stores it in ReportStore and tells the listener: onVehicleChanged once a report is stored,
 * onDownloadSkipped when there is nothing to download or the download or parse failed. It
 * removes itself afterwards.
 */
public class ServiceDownloadFragment extends Fragment implements DownloadListener {

    public interface DownloadCallback {
        void onDownloadSkipped();

        void onVehicleChanged();
    }

    private DownloadCallback listener;
    private String vin = "";
    /**
     * onStart runs again each time the fragment restarts; this flag limits each instance to one
     * download.
     */
    private boolean started = false;

    public void setListener(DownloadCallback callback) {
        listener = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            return;
        }
        started = true;
        Bundle args = getArguments();
        if (args != null && args.getString("PASSED_VIN") != null) {
            vin = args.getString("PASSED_VIN");
        }
        // A VIN that is empty, "Unknown" in any letter case, or starts with "QQ" skips the network
        // entirely; vin stays "" when the argument is absent.
        if (vin.isEmpty() || vin.equalsIgnoreCase("Unknown") || vin.startsWith("QQ")) {
            LvmLogger.debugTrace("No VIN for the service report - skipping download");
            finishSkipped();
            return;
        }
        // For VIN ABC123 the request goes to DEFAULT_BASE_URL plus api/v1/vehicle/service/ABC123
        // and the download is saved as ABC123.service.
        String url = network.ApiClient.DEFAULT_BASE_URL + "api/v1/vehicle/service/" + vin;
        LvmLogger.debugTrace("Fetching URL: " + url);
        DownloadTask downloadTask = new DownloadTask(getActivity(), this);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DownloadRequestImpl(url, vin + ".service"));
    }

    @Override
    public void onSuccess(String fileName) {
        try {
            ReportStore.setReport(vin, ServiceReport.fromJson(Utils.getStringFromFile(fileName)));
        } catch (IOException | RuntimeException e) {
            LvmLogger.logErrorWithThrowable("Service report could not be read", e);
            finishSkipped();
            return;
        }
        removeSelf();
        if (listener != null) {
            listener.onVehicleChanged();
        }
    }

    @Override
    public void onError(String error) {
        LvmLogger.logError("Service report download failed: " + error);
        finishSkipped();
    }

    private void finishSkipped() {
        removeSelf();
        if (listener != null) {
            listener.onDownloadSkipped();
        }
    }

    private void removeSelf() {
        // The isAdded guard keeps the fragment from reaching a fragment manager it has left;
        // commitAllowingStateLoss lets the removal go through after the host has saved its state.
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
