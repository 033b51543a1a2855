/*
 * Callback contract for vehicle-info downloads: progress updates, failures carrying a status and
 * text, and a final completion status.
 */
package com.sybedor.miravik.vehicle;

public interface VehicleInfoDownloadCallbackReceiver {
    enum VehicleInfoStatus {
        COMPLETED_OK,
        COMPLETED_NON_NA,
        FAILED,
        DOWNLOAD_FAILED,
        FAILED_NON_NA,
    }

    void onInfoFailed(VehicleInfoStatus status, String info);

    void onInfoUpdated();

    void onInfoComplete(VehicleInfoStatus status);
}
