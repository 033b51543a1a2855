/*
 * Holds the IV and key strings for log encryption, read with Gson from the Log.json asset on first
 * use. Each getter reloads the asset while the holder is missing or its value is empty, so a
 * failed load is retried on the next call.
 */
package com.sybedor.miravik.utils;

import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.sybedor.miravik.BDApplication;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class LogKeys {
    private static LogCombo logCombo;

    public static String getIv()
    {
        if(logCombo == null || logCombo.iv.isEmpty()) {
            loadLogCombo();
        }
        return logCombo.iv;
    }

    public static String getKey()
    {
        if(logCombo == null || logCombo.key.isEmpty()) {
            loadLogCombo();
        }
        return logCombo.key;
    }

    public static void loadLogCombo()
    {
        // A fresh LogCombo is installed before reading, so a failed read leaves that class's
        // defaults rather than the previous values.
        logCombo = new LogCombo();
        try {
            AssetManager assetManager = BDApplication.getAppContext().getAssets();
            try (InputStream inputStream = assetManager.open("Log.json");
                 Reader reader = new InputStreamReader(inputStream)) {
                Gson gson = new Gson();
                logCombo = gson.fromJson(reader, LogCombo.class);
            }
        } catch (FileNotFoundException ex) {

            // Failures are only logged, and callers then get whatever the fallback object holds.
            LvmLogger.logError("File not found: Log.json");
        } catch (Exception ex) {
            String strException = "Error processing log file " + ex.getMessage();
            LvmLogger.logError(strException);
        }

    }

}
