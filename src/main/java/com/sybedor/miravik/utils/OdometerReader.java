/*
 * Keeps odometer readings per VIN in two stores, loaded from odo_store.json and odo_ld_store.json
 * in the app files directory. Each store maps a VIN to a TreeMap from timestamp-key strings to
 * readings. All public methods are static and go through one lazily built instance, whose
 * constructor loads both files once. The save methods add a reading in memory and then rewrite the
 * whole matching file as JSON. getReading looks up an exact second in the main store and falls
 * back to the second store, while getLastDate and getLatestReading read only the main store.
 */
package com.sybedor.miravik.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.sybedor.miravik.BDApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class OdometerReader {

    /**
     * Main store, filled by saveReading and read by every getter; after loading it is never null.
     */
    private OdometerCollection store;
    /**
     * Second store, filled by saveLdReading and read only by getReading as a fallback.
     */
    private OdometerCollection ldStore;
    private static OdometerReader instance = null;

    // Keys are epoch milliseconds truncated to whole seconds
    private static String toTimestampKey(Date date){

        // Integer division drops the milliseconds, e.g. 1700000000123 ms gives key
        // "1700000000000", so readings saved and looked up within the same second share a key.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(date);

        return Long.toString(((utc.getTime().getTime()/1000)*1000));
    }

    /**
     * The first call loads both files from disk; later calls reuse the same instance and its
     * in-memory maps.
     */
    private static OdometerReader getInstance(){
        if(instance == null){
            instance = new OdometerReader();
        }
        return instance;
    }

    public static Date getLastDate(String vin) {
        Date toReturn = null;

        OdometerReader reader = OdometerReader.getInstance();
        HashMap<String, TreeMap<String, Double>> entries = reader.store.entries;
        // Returns null when the VIN has no entries.
        if(entries != null && entries.get(vin) != null && reader.store.entries.get(vin) != null) {
            TreeMap<String, Double> vinLogs = reader.store.entries.get(vin);
            if (vinLogs.keySet().size() > 0) {
                // Keys are strings, so lastKey is the greatest in text order, which matches time
                // order while all keys have the same number of digits.
                String key = vinLogs.lastKey();

                // The key holds epoch milliseconds, so it converts straight back to a Date.
                toReturn = new Date(Long.parseLong(key));
            }
        }

        return toReturn;
    }

    /**
     * Returns the reading saved at the same second as date, or 0.0 when neither store has one; any
     * time within that second matches.
     */
    public static double getReading(String vin, java.util.Date date) {
        double reading = 0.0;

        OdometerReader reader = OdometerReader.getInstance();
        if(reader.store != null && reader.store.entries.get(vin) !=null) {
            if(date != null) {
                TreeMap<String, Double> vinLogs = reader.store.entries.get(vin);
                String key = toTimestampKey(date);
                LvmLogger.debugTrace("Looking for date: " + key);
                if (vinLogs.keySet().size() > 0) {
                    if (vinLogs.containsKey(key)) {
                        reading = vinLogs.get(key);
                    }
                }
            }
        }

        // A stored reading of exactly 0.0 counts as not found, so the second store is also tried
        // then; the main store wins whenever it holds a nonzero value.
        if(reading == 0.0 && reader.ldStore != null && reader.ldStore.entries.get(vin) !=null && date != null){
            TreeMap<String, Double> vinLogs = reader.ldStore.entries.get(vin);
            String key = toTimestampKey(date);
            if (vinLogs.keySet().size() > 0) {
                if (vinLogs.containsKey(key)) {
                    reading = vinLogs.get(key);
                }
            }
        }


        return reading;
    }

    /**
     * Returns the reading under the greatest key of the main store, or 0.0 when the VIN has none.
     */
    public static double getLatestReading(String vin) {
        double reading = 0.0;

        OdometerReader reader = OdometerReader.getInstance();
        HashMap<String, TreeMap<String, Double>> entries = reader.store.entries;
        if(entries != null && entries.get(vin) != null) {
            TreeMap<String, Double> vinLogs = reader.store.entries.get(vin);
            if(vinLogs.keySet().size()>0){
                String key = vinLogs.lastKey();
                reading = vinLogs.get(key);
            }
        }

        return reading;
    }

    /**
     * Both loaders run before the instance is returned, so every getter sees the maps as read from
     * disk.
     */
    private OdometerReader(){
        loadStore();
        loadLdStore();
    }

    private void loadLdStore(){

        String path = BDApplication.getAppContext().getFilesDir().getAbsolutePath() + File.separator + "odo_ld_store.json";
        File file = new File(path);

        try {
            if(file.exists()){
                LvmLogger.debugTrace("LD ODO FILE FOUND");
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    Gson gson = new Gson();
                    ldStore = gson.fromJson(br, OdometerCollection.class);
                }
            }

        } catch (FileNotFoundException e) {


            LvmLogger.logError("File does not exist: odo_store.json");
        } catch (Exception e) {
            LvmLogger.logError("Error loading ODO Store file" + e.getMessage());
            // Kept aside, so the next save doesn't write over the readings it holds.
            file.renameTo(new File(path + ".bad"));
        }
        finally {
            // Runs after a successful load, a missing file, an empty parse or a failure, so
            // ldStore is never left null.
            if(ldStore == null) ldStore = new OdometerCollection();
        }
    }
    /**
     * Same steps as loadLdStore, but for odo_store.json feeding store.
     */
    private void loadStore(){
        String path = BDApplication.getAppContext().getFilesDir().getAbsolutePath() + File.separator + "odo_store.json";
        File file = new File(path);

        try {

            if(file.exists()){
                LvmLogger.debugTrace("ODO FILE FOUND");
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    Gson gson = new Gson();
                    store = gson.fromJson(br, OdometerCollection.class);
                }
            }
        } catch (FileNotFoundException e) {
            LvmLogger.logError("Odo file not found");
        } catch (Exception e) {
            LvmLogger.logError("Error processing ODO Store file " + e.getMessage());
            // Kept aside, so the next save doesn't write over the readings it holds.
            file.renameTo(new File(path + ".bad"));
        }
        finally {
            if(store == null) store = new OdometerCollection();
        }



    }

    /**
     * Adds or replaces this VIN's reading for the second of date in the second store, then
     * rewrites odo_ld_store.json with the whole store; unlike saveReading it accepts any VIN.
     */
    public static void saveLdReading(String vin, Date date, double reading){

        OdometerReader reader = OdometerReader.getInstance();
        if(reader != null){
            if(reader.ldStore == null){
                LvmLogger.debugTrace("STORE IS NULL!!!");
                return;
            }
            if(reader.ldStore.entries.get(vin) != null){

                // An existing key for the same second is overwritten, so the later reading wins.
                reader.ldStore.entries.get(vin).put(toTimestampKey(date), reading);

            }
            else{
                TreeMap<String, Double> map = new TreeMap<>();
                map.put(toTimestampKey(date), reading);
                reader.ldStore.entries.put(vin, map);
            }

            Context context = BDApplication.getAppContext();
            File fileDirectory = context.getFilesDir();


            Gson gson = new Gson();
            String path = fileDirectory.getAbsolutePath() + File.separator + "odo_ld_store.json";
            // FileOutputStream truncates the file, so the JSON written is the full store rather
            // than an append; on a write error the reading stays only in memory until the next
            // successful save.
            try (FileOutputStream opstream = new FileOutputStream(path)) {
                String json = gson.toJson(reader.ldStore);
                LvmLogger.debugTrace("Wring ODO Store: " + json);
                opstream.write(json.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        else{
            LvmLogger.debugTrace("Problem getting the ODO Store!!");
        }


    }
    /**
     * Same as saveLdReading but for the main store, except that a VIN equal to "Unknown" in any
     * letter case is refused before anything is stored.
     */
    public static void saveReading(String vin, Date date, double reading){

        if(vin.equalsIgnoreCase("Unknown")){
            LvmLogger.logError("Attempted to save odo on unknown vin - dont do this");
            return;
        }

        OdometerReader reader = OdometerReader.getInstance();
        if(reader != null){
            if(reader.store == null){
                LvmLogger.debugTrace("STORE IS NULL!!!");
                return;
            }
            if(reader.store.entries.get(vin) != null){

                reader.store.entries.get(vin).put(toTimestampKey(date), reading);

            }
            else{
                TreeMap<String, Double> map = new TreeMap<>();
                map.put(toTimestampKey(date), reading);
                reader.store.entries.put(vin, map);
            }

            Context context = BDApplication.getAppContext();
            File fileDirectory = context.getFilesDir();


            Gson gson = new Gson();
            String path = fileDirectory.getAbsolutePath() + File.separator + "odo_store.json";
            try (FileOutputStream opstream = new FileOutputStream(path)) {
                String json = gson.toJson(reader.store);
                LvmLogger.debugTrace("Wring ODO Store: " + json);
                opstream.write(json.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        else{
            LvmLogger.debugTrace("Problem getting the ODO Store!!");
        }


    }

}
