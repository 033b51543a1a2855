/*
 * Wraps VinDecoder as a lazily created singleton bound to the application context and adds VIN
 * helpers. downloadVinXml fetches a decode report into app storage unless a cached file already
 * exists. The cached path, or the default listener when the caller passes none, clears the
 * hide-North-American-features setting unless the report text starts with "BAD". The remaining
 * methods work on the VIN string or on VinDecoder's category lookup: model year, a region slice of
 * manual VINs, and the manufacturer name or enum.
 */
package com.sybedor.miravik.vehicle;

import android.content.Context;
import android.os.AsyncTask;

import app.download.DownloadListener;
import app.download.DownloadRequestImpl;
import app.download.DownloadTask;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.core.vehicle.Manufacturer;
import com.sybedor.core.vehicle.VinDecoder;

import java.io.File;

public class VinInfoManager extends VinDecoder {

    private static VinInfoManager instance;

    private VinInfoManager() {
        super(BDApplication.getAppContext());
        VinDecoder.getInstance(BDApplication.getAppContext());
    }

    public static VinInfoManager getInstance() {
        if (instance == null) {
            instance = new VinInfoManager();
        }
        return instance;
    }

    /**
     * Ignores the VIN and returns VehicleManager's current error count.
     */
    @Override
    public int getPriority(String vin) {
        return VehicleManager.getOrCreateInstance().getErrorCount();
    }

    /**
     * Downloads VIN XML report for given VIN.
     *
     * @param vin vehicle identification number
     */
    public void downloadVinReport(String vin) {
        // Passing a null context and listener makes downloadVinXml use the app context and its own
        // default listener.
        downloadVinXml(vin, null, null);
    }

    /**
     * Downloads VIN Report if doesn't exist already.
     */
    public void downloadVinXml(final String vin, Context context, DownloadListener listener) {

        LvmLogger.debugTrace("Download VIN XML for VIN :" + vin);

        // The report is cached as "<vin>.vehiclereport" in app storage. An existing file skips the
        // download and re-enables North American features unless it starts with "BAD".
        final String filename = vin + ".vehiclereport";

        final File file = BDApplication.getAppContext().getFileStreamPath(filename);

        if (context == null) {
            context = BDApplication.getAppContext();
        }

        if (!file.exists()) {

            LvmLogger.debugTrace("VIN XML does not exist, downloading...");

            // The request targets the decode service with the VIN and Utils.getLocaleValue() as
            // query parameters and saves the response under filename.
            String url = String.format("https://vehicles.example/VehicleInfo?service=decode&vin=%s&country=%s",
                    vin, Utils.getLocaleValue());

            DownloadRequestImpl request = new DownloadRequestImpl(url, filename);

            // Without a caller listener, this default one logs failures. On success it reads the
            // saved file and clears the hide-North-American-features flag unless the text starts
            // with "BAD". A caller-supplied listener replaces all of this, so the flag is then
            // left to it.
            if (listener == null) {
                DownloadTask task = new DownloadTask(context, new DownloadListener() {
                    @Override
                    public void onError(String errorMessage) {

                        LvmLogger.debugTrace("Downloading VIN XML failed");

                    }

                    @Override
                    public void onSuccess(String filePath) {

                        LvmLogger.debugTrace("Downloading VIN XML succeeded");

                        try {

                            String reportText = Utils.getStringFromFile(filePath).trim();

                            if (!reportText.startsWith("BAD")) {
                                LvmLogger.debugTrace("Good vin, enabling NA features");
                                VehicleSettings.getInstance().setHideNorthAmericanFeatures(false);
                            }

                        } catch (Exception e) {

                            LvmLogger.logErrorWithThrowable("Error decoding VIN XML", e);
                        }

                    }
                });
                // Runs on AsyncTask's shared thread pool, so this method returns before the
                // download completes.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {

                DownloadTask task = new DownloadTask(context, listener);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }

        } else {

            LvmLogger.debugTrace("VIN XML exists, enable NA features");
            try {
                if (!Utils.getStringFromFile(file.getAbsolutePath()).trim().startsWith("BAD")) {
                    VehicleSettings.getInstance().setHideNorthAmericanFeatures(false);
                }
            } catch (Exception e) {
                LvmLogger.logErrorWithThrowable("Error decoding VIN XML", e);
            }

        }
    }

    /**
     * Returns characters 2 to 5 of a VIN built with the manual prefix, else an empty string.
     */
    public String getVinRegion(final String vin) {

        String region;

        // For example, "QQABCDEF" has length 8, so its region is "ABCD". A string of 7 or fewer
        // characters, or one without the prefix, gives "".
        if (vin.startsWith(VehicleSettings.MANUAL_VIN_PREFIX) && vin.length() > 7) {
            region = vin.substring(2, 6);
        } else {
            region = "";
        }

        return region;
    }

    /**
     * The parent manufacturer name for the VIN's WMI, or "UNKNOWN".
     */
    public String getManufacturerName(final String vin) {
        return getDescription(getCategory(vin));
    }

    public Manufacturer getManufacturerFromVin(final String vin) {
        // Same lookup as getManufacturerName, converted to the enum by Manufacturer.fromString.
        return Manufacturer.fromString(getDescription(getCategory(vin)));
    }

    /**
     * Returns the model year of a given VIN.
     */
    public int getModelYearFromVin(String vin) {
        // Anything but exactly 17 characters returns 0, as does a tenth character outside
        // uppercase A–Z and 1–9.
        if (vin.length() != 17) {
            return 0;
        }

        int year = 0;
        // Uses char arithmetic on the tenth character: 'A' (65) + 1915 = 1980, 'K' (75) + 1914 =
        // 1989, 'Y' (89) + 1911 = 2000 and '1' (49) + 1952 = 2001. The boundary letters I, O, Q
        // and U take the first branch that matches.
        char c = vin.charAt(9);
        if (c >= 'A' && c <= 'I') {
            year = c + 1915;
        } else if (c >= 'I' && c <= 'O') {
            year = c + 1914;
        } else if (c >= 'O' && c <= 'Q') {
            year = c + 1913;
        } else if (c >= 'Q' && c <= 'U') {
            year = c + 1912;
        } else if (c >= 'U' && c <= 'Z') {
            year = c + 1911;
        } else if (c >= '1' && c <= '9') {
            year = c + 1952;
        }
        // A letter in the seventh character moves the result 30 years later, so 'A' gives 2010
        // instead of 1980.
        if (year != 0 && Character.isLetter(vin.charAt(6))) {
            year += 30;
        }

        return year;
    }
}
