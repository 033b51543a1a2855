/*
 * Records live vehicle PID values while logging is on and turns them into an uploaded CSV report
 * when logging stops. startLog opens one temp file per graphable PID under tmp_logs and registers
 * this object as an observer. update then adds each new value to a capped in-memory list, notifies
 * listeners and appends an "elapsed-ms; value" line to that PID's file. stopLog closes the streams
 * and calls saveLog, which reads the files back, resamples every PID onto one time grid, builds
 * the CSV, uploads it and deletes the session's temp files. The single shared instance keeps vin,
 * startTime, the logging flag, fileStreams and csvResult across these calls, so startLog must come
 * before any update is recorded.
 */
package app.logging;

import app.miravik.reports.AppContainer;
import app.report.converter.LiveDataConverter;
import export.LogFileNamer;

import android.content.Context;
import android.content.Intent;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.reports.model.livedata.LiveDataReportRepository;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.ChartDataPoint;
import com.sybedor.miravik.utils.LogFileReport;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.utils.SignOutViewModelFactory;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class LiveDataLogger implements Observer {
    /**
     * Created on the first getInstance call and reused for every later one.
     */
    private static LiveDataLogger instance;
    /**
     * Filled from the vehicle settings model by startLog when null and cleared by stopLog after a
     * save attempt; used in temp file names and stamped on the report.
     */
    private String vin;

    private LogFileReport report;

    /**
     * Maps ids to BDPid instances
     */
    private HashMap pids;
    /**
     * Maps a PID id to its in-memory list of ChartDataPoint, trimmed in update so all lists
     * together stay near maxPoints.
     */
    private HashMap points;
    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and
     * notifyListeners.
     */
    private List listeners;

    /**
     * Logging flag
     */
    private boolean logging;
    /**
     * One open temp-file stream per graphable PID id for the current session; update writes only
     * to PIDs that have an entry here.
     */
    private Map<String, FileOutputStream> fileStreams;
    /**
     * Total point budget split evenly over the ids in points, e.g. 4 PIDs get 20000 / 4 = 5000
     * points each.
     */
    public final int maxPoints = 20000;
    private long startTime;
    /**
     * Holds the report file name returned by saveLog, not CSV text; while non-null, stopLog skips
     * saving and returns it again, and startLog resets it when a new session begins.
     */
    String csvResult = null;
    private LiveDataReportRepository reportRepository;

    /**
     * Private, so instances come only from getInstance; also creates the tmp_logs directory under
     * the app files dir that every temp-file helper uses.
     */
    private LiveDataLogger() {
        reportRepository = AppContainer.INSTANCE.getLiveDataReportRepository();
        pids = new HashMap();
        listeners = new ArrayList();
        points = new HashMap();
        logging = false;
        fileStreams = new HashMap<String, FileOutputStream>();
        new File(getContext().getFilesDir(), "tmp_logs").mkdirs();
    }

    /**
     * Graphable PIDs hand the new point to onPidPointAdded; for other PIDs listeners only get
     * onPidUpdated and never see the point.
     */
    private void notifyListeners(BDPid pid, ChartDataPoint pt) {
        synchronized (listeners) {
            for (LoggingListener listener : (List<LoggingListener>) listeners) {
                if (pid.supportsGraphing()) {
                    listener.onPidPointAdded(pid, pt);
                } else {
                    listener.onPidUpdated(pid);
                }
            }
        }
    }

    /**
     * Matches by substring, so every file in tmp_logs whose name contains the given text is
     * deleted; callers pass either a session startTime or a PID id.
     */
    private void deleteLogFiles(String type) {
        File base = new File(getContext().getFilesDir(), "tmp_logs");
        if (base.exists()) {
            for (File f : base.listFiles()) {
                if (f.getName().contains(type)) f.delete();
            }
        }
    }

    /**
     * Also stores the new report in the report field, which is why getReport returns the most
     * recently created one.
     */
    private LogFileReport createReport() {
        long timeNow = new Date().toInstant().toEpochMilli();
        String fileUID = "";
        report = new LogFileReport(fileUID, timeNow, vin);
        report.fileName = LogFileNamer.generateFileName();
        report.setOdometer(OdometerReader.getLatestReading(vin));
        return report;
    }

    /**
     * @return the logging
     */
    public boolean isLogging() {
        return logging;
    }

    /**
     * For example, vin V, PID id P and startTime 1000 give "V_P_1000.tmp"; fileNameFor with date
     * set to the same startTime text builds the identical name, which is how saveLog finds the
     * file.
     */
    private String tempFileName(BDPid pid) {
        return String.format("%s_%s_%d.tmp", vin, pid.getId(), startTime);
    }

    public static LiveDataLogger getInstance() {
        if (instance == null) {
            instance = new LiveDataLogger();
        }
        return instance;
    }

    private String fileNameFor(BDPid pid, String vin, String date) {
        return String.format("%s_%s_%s.tmp", vin, pid.getId(), date);
    }

    /**
     * Creates a new interpolated set of points based on @points, with a new
     * value for points every maxXVal
     *
     * @param maxXVal step between two x-axis values
     * @param points  input points, both axes
     */
    private void interpolatePoints(double maxXVal, List points) {
        ChartDataPoint min = (ChartDataPoint) points.get(0);
        ChartDataPoint max = (ChartDataPoint) points.get(points.size() - 1);

        List ipoints = new ArrayList();

        int i = 0; // holds the current index
        int newPointCount = 0; // holds number of new points
        // The loop stops only once the inner scan has consumed every input point, so the grid runs
        // up to the first step at or past the last sample.
        for (i = 0; i < points.size(); newPointCount++) {
            double currentXval = newPointCount * maxXVal;
            // Grid times before the first sample get y = 0 and stay unhighlighted; saveLog leaves
            // such cells empty.
            if (currentXval < min.getX()) {
                ChartDataPoint point = new ChartDataPoint(currentXval, 0.0);
                point.highlighted = false;
                ipoints.add(point);
                continue;
            }

            ChartDataPoint start = i > 0 ? (ChartDataPoint) points.get(i - 1) : min;
            ChartDataPoint end = null;

            // Advances i to the first input point later than the grid time, leaving start on the
            // last point at or before it.
            for (; i < points.size(); i++) {
                end = (ChartDataPoint) points.get(i);
                // currentXval smaller than next X value
                if (end.getX() > currentXval) {
                    break;
                }
                start = end;
            }

            ChartDataPoint ipoint;
            // When the scan ran off the end, start and end are both the last point, so its value
            // is held; otherwise y is linear, e.g. start (100, 10), end (300, 30) at x = 200 gives
            // 10 + 20 * 100 / 200 = 20.
            if (start == end) {
                ipoint = new ChartDataPoint(currentXval, end.getY());
            } else {
                double interpolatedY = start.getY()
                        + ((end.getY() - start.getY()) * ((currentXval - start
                        .getX()) / (end.getX() - start.getX())));
                ipoint = new ChartDataPoint(currentXval, interpolatedY);
            }

            ipoint.highlighted = true;
            ipoints.add(ipoint);
        }
        // Replaces the caller's list contents in place, so after the call the list holds only the
        // grid points.
        points.clear();
        points.addAll(ipoints);
    }

    private Context getContext() {
        return BDApplication.getAppContext();
    }

    private FileInputStream openLogInput(String name) throws FileNotFoundException {
        File base = new File(getContext().getFilesDir(), "tmp_logs");
        return new FileInputStream(new File(base, name));
    }

    /**
     * FileOutputStream truncates an existing file with the same name instead of appending to it.
     */
    private FileOutputStream openLogOutput(String name) throws FileNotFoundException {
        File base = new File(getContext().getFilesDir(), "tmp_logs");
        return new FileOutputStream(new File(base, name));
    }

    /**
     * Grid step is 100 ms per PID, e.g. 5 PIDs give one CSV row every 500 ms. Every PID is
     * resampled on the same grid, so row i is time i*interval for all columns. It reads the PIDs
     * that startLog opens files for; one whose file could not be opened makes the open throw,
     * which aborts the whole save.
     */
    private String saveLog() throws IOException {
        LvmLogger.debugTrace("DLM: Save log");
        // Counts every PID in the map, including ones that are not graphable or not supported in
        // this session.
        long interval = pids.values().size() * 100;
        // Each graphable PID's resampled list is stored under that PID; getKeys later fixes the
        // column order of the CSV.
        SignOutViewModelFactory allPoints = new SignOutViewModelFactory();
        NumberFormat formatter = NumberFormat.getNumberInstance(Utils.getLocale());
        for (Object o : pids.values()) {
            BDPid pid = (BDPid) o;
            if (pid.isSupportedThisSession() && pid.supportsGraphing()) {
                LvmLogger.debugLog("DLM: Scanning PID: " + pid.getDescription());
                String fileName = fileNameFor(pid, vin, "" + startTime);
                LvmLogger.debugTrace("DLM: filename: " + fileName);
                FileInputStream stream = openLogInput(fileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                ArrayList<ChartDataPoint> points = new ArrayList<ChartDataPoint>();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines have the form "ms; value"; any line that does not split into exactly
                    // two parts is skipped, and a value that fails to parse with the locale number
                    // format is logged and skipped.
                    String[] parts = line.split(";");
                    if (parts.length == 2) {
                        try {
                            double y = formatter.parse(parts[1].trim()).doubleValue();
                            points.add(new ChartDataPoint(Double.valueOf(parts[0]), y));
                        } catch (ParseException e) {
                            LvmLogger.logError("ParsingNumber failed : " + e.getMessage());
                        }

                    }
                }

                // PIDs with two or fewer samples get no column at all.
                if (points.size() > 2) {
                    LvmLogger.debugTrace("DLM: Found " + points.size() + " points");
                    interpolatePoints(interval, points);
                    LvmLogger.debugTrace("DLM: Interpolation done, size: " + points.size());
                    allPoints.addIfAbsent(pid, points);
                }
                stream.close();
            }
        }

        LvmLogger.debugTrace("DLM: Sorted points");

        String result = "";

        // With no qualifying PID the result stays empty: nothing is uploaded, but the odometer
        // reading and the report are still created.
        if (!allPoints.isEmpty()) {
            LvmLogger.debugTrace("DLM: Creating CSV");
            StringBuilder builder = new StringBuilder();
            LvmLogger.debugTrace("DLM: All point size: " + ((List) allPoints
                    .getValue((BDPid) allPoints.getKeys().get(0))).size());
            builder.append("MiraVik Data Log\n");
            builder.append(DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime())
                    + "\n");

            builder.append("Time (s)");

            for (Object o : allPoints.getKeys()) {
                BDPid pid = (BDPid) o;

                builder.append(String.format(",%s (%s)", pid.getDescription(), pid.getActiveUnitsString()));
            }

            builder.append("\n");

            // If there is all data
            int rows = 0;
            // Lists differ in length because each PID's grid ends at its own last sample, so the
            // row count comes from the longest list.
            for (BDPid pid : (List<BDPid>) allPoints.getKeys()) {
                rows = Math.max(rows, ((List) allPoints.getValue(pid)).size());
            }
            for (int i = 0; i < rows; i++) {
                boolean isFirst = true;
                for (BDPid pid : (List<BDPid>) allPoints.getKeys()) {
                    if (((List) allPoints.getValue(pid)).size() > i) {
                        ChartDataPoint pt = ((List<ChartDataPoint>) allPoints.getValue(pid)).get(i);

                        // Time column is written once, before the first PID column.
                        if (isFirst) {
                            // All grids share the same step, so pt.getX() equals i * interval,
                            // e.g. with a 200 ms step row 3 is 600 ms and is written as 0.6.
                            builder.append(formatTimeCell(pt.getX()));
                            isFirst = false;
                        }

                        builder.append(",");

                        // Only grid points at or after the PID's first sample carry a value;
                        // earlier ones give an empty cell after the comma.
                        if (((List<ChartDataPoint>) allPoints.getValue(pid)).get(i).highlighted) {
                            String number = "";
                            // check for imperial
                            if (pid.supportsImperial() && !pid.isMetricInUse()
                                    && !pid.isPsiInUse()) {
                                number = UnitConverter.formatNumber(
                                        UnitConverter.toImperial(pid.getImperialUnits(),
                                                pid.getUnitsString(),
                                                ((List<ChartDataPoint>) allPoints.getValue(pid))
                                                        .get(i).getY()),
                                        pid.getDecimalPlacesImperial());
                            } else if (pid.supportsImperial() && !pid.isMetricInUse()
                                    && pid.isPsiInUse()) {
                                number = UnitConverter.formatNumber(UnitConverter.kpaToPsi(
                                        ((List<ChartDataPoint>) allPoints.getValue(pid)).get(i)
                                                .getY()), pid.getDecimalPlacesPsi());
                            } else {
                                number = UnitConverter.formatNumber(
                                        ((List<ChartDataPoint>) allPoints.getValue(pid)).get(i)
                                                .getY(), pid.getDecimalPlaces());
                            }

                            // A value containing a comma, whether a grouping mark or a decimal
                            // comma, is quoted so it stays one CSV field.
                            if (number.contains(",")) {
                                number = "\"" + number + "\"";
                            }

                            builder.append(number);
                        }
                    } else {
                        // A PID whose list is shorter than this row gets an empty cell; the time
                        // cell is computed from the row index when the first PIDs already lack row
                        // i.
                        if (isFirst) {
                            builder.append(formatTimeCell(i * interval));
                            isFirst = false;
                        }
                        builder.append(",");
                    }
                }
                builder.append("\n");
            }

            result = builder.toString();
            LvmLogger.debugTrace("DLM: result:" + result);
        }

        // The odometer reading is saved against the session start time, not the stop time.
        Date dTime = new Date(startTime);
        OdometerReader.saveLdReading(vin, dTime, OdometerReader.getLatestReading(vin));

        LogFileReport stats = createReport();
        stats.vin = vin;
        stats.setOdometer(OdometerReader.getLatestReading(vin));

        if (!result.isEmpty()) {
            LiveDataConverter converter = new LiveDataConverter();
            stats.setContent(result);
            stats.setOdometer(OdometerReader.getLatestReading(stats.getVIN()));
            // The upload callback only returns null, so the upload outcome is not seen here.
            reportRepository.uploadJavaWrapper(converter.toLiveDataReport(stats, ""), (v) -> null);
        }

        LvmLogger.debugTrace("DLM: Done");
        // Removes every temp file of this session, since each name contains startTime.
        deleteLogFiles(startTime + "");
        return stats.fileName;
    }

    /**
     * With clear set, each tracked PID's in-memory list is replaced by an empty one; startLog then
     * begins a new session only if logging is off, otherwise it just opens missing files and
     * registers observers again.
     */
    public void restartLog(boolean clear) {
        if (clear) {
            for (Map.Entry entry : (Set<Map.Entry>) points.entrySet()) {
                entry.setValue(new ArrayList());
            }
        }
        startLog();
    }

    /**
     * Saves at most once per session because csvResult is cached; observers are removed and the
     * stop broadcast is sent even when logging was already off.
     */
    public String stopLog() {
        if (csvResult == null) {
            if (logging) {
                try {
                    // Streams are closed but left in fileStreams, so hasOpenFiles stays true until
                    // the next startLog clears the map.
                    for (String key : fileStreams.keySet()) {
                        FileOutputStream stream = fileStreams.get(key);
                        stream.close();
                        LvmLogger.debugTrace("DLM: path: " + getContext().getFilesDir().getAbsolutePath());
                    }

                    csvResult = saveLog();
                } catch (IOException ex) {
                    // On a failed save stopLog returns null, and since logging then turns false, a
                    // later call does not try the save again.
                    csvResult = null;
                    ex.printStackTrace();
                }
                vin = null;
            }
        }

        LvmLogger.debugTrace("CHART: Stop log");

        for (String pidId : (Set<String>) pids.keySet()) {
            VehicleManager.removeObserverByName(this, pidId);
        }

        BDApplication.getAppContext().sendBroadcast(new Intent("LIVE_DATA_LOGGING_STOPPED"));

        logging = false;
        return csvResult;
    }

    /**
     * The time column's cell, in seconds rounded to a tenth: 500 ms is written as 0.5. The
     * default locale may use a comma as the decimal mark; quoting keeps it one CSV field.
     */
    private static String formatTimeCell(double millis) {
        String cell = String.format("%.1f", millis / 1000);
        if (cell.contains(",")) cell = "\"" + cell + "\"";
        return cell;
    }

    /**
     * Returns true only when the listener was not registered yet; a listener already present is
     * not added twice.
     */
    public boolean addListener(LoggingListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                return listeners.add(listener);
            }
        }
        return false;
    }

    /**
     * Always returns false; only records the PID object and an empty point list, while opening
     * files and observing is left to startLog.
     */
    public boolean addPid(String id) {
        LvmLogger.debugTrace("CHART: add loggable source" + id);
        // PID is not in list, add it
        if (!pids.containsKey(id)) {
            pids.put(id, VehicleManager.getOrCreateInstance().getPidById(id));
        }

        if (!points.containsKey(id)) {
            points.put(id, new ArrayList());
        }
        return false;
    }

    /**
     * Returns the stored list itself, so callers see points added later; an unknown id gets a new
     * empty list that is not stored.
     */
    public List getPoints(String id) {
        if (points.containsKey(id)) return (List) points.get(id);
        else {
            LvmLogger.debugTrace("CHART: Does NOT contain points for id: " + id);
            return new ArrayList();
        }
    }

    public List getPids() {
        ArrayList result = new ArrayList();

        result.addAll(pids.values());

        return result;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @param id ID of PID
     * @return null if PID is not logged
     */
    public BDPid getPid(String id) {
        return (BDPid) pids.get(id);
    }

    /**
     * Returns list of selected PIDs
     *
     * @return selected PIDs
     */
    public List getSelectedPids() {
        ArrayList result = new ArrayList();

        for (Object o : pids.values()) {
            BDPid pid = (BDPid) o;

            if (pid.isSelected()) {
                result.add(pid);
            }
        }

        return result;
    }

    public List getSupportedSelectedPids() {
        ArrayList result = new ArrayList();

        for (Object o : pids.values()) {
            BDPid pid = (BDPid) o;

            if (pid.isSupported() && pid.isSelected()) {
                result.add(pid);
            }
        }

        return result;
    }

    /**
     * @return the last created report
     */
    public LogFileReport getReport() {
        return report;
    }

    /**
     * Counts map entries, not open streams; see stopLog for when entries are cleared.
     */
    public boolean hasOpenFiles() {
        return fileStreams.size() > 0;
    }

    /**
     * Rebuilds pids from the currently selected PIDs and stops observing those no longer selected;
     * the points map is left as it is, and newly selected PIDs are not observed until startLog
     * runs.
     */
    public void reloadPids() {
        HashMap oldPids = pids;
        pids = new HashMap();
        ArrayList<BDPid> allPids = VehicleManager.getOrCreateInstance().getAllPids();
        Set<String> selectedPids = new HashSet<String>();
        for (BDPid pid : allPids) {
            if (pid.isSelected()) {
                String currentPidId = pid.getId();
                selectedPids.add(currentPidId);
                addPid(currentPidId);
            }
        }

        for (String pidId : (Set<String>) oldPids.keySet()) {
            if (!selectedPids.contains(pidId)) {
                VehicleManager.removeObserverByName(this, pidId);
            }
        }

        VehicleSettings.getInstance().setSelectedPids(selectedPids);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!logging) return;

        if (observable instanceof BDPid) {
            BDPid pid = (BDPid) observable;
            try {
                ChartDataPoint pt = new ChartDataPoint((double) (System.currentTimeMillis()
                        - this.startTime), pid.getDValue());
                notifyListeners(pid, pt);

                if (points.containsKey(pid.getId())) {
                    // Trims the oldest points down to the per-PID share before adding, e.g. with 4
                    // ids and 5001 points one point is dropped, so a list can hold one point over
                    // its share after the add.
                    int maxPointPerPid = maxPoints / points.size();
                    List list = (List) points.get(pid.getId());
                    synchronized (list) {
                        if (list.size() > maxPointPerPid) {
                            list.subList(0, Math.max(0, list.size() - maxPointPerPid)).clear();
                            points.put(pid.getId(), list);
                        }
                    }

                    ((List) points.get(pid.getId())).add(pt);

                    // Writes x with no decimals and y with the PID's metric decimals, e.g. "1234;
                    // 12.5", which is the layout saveLog parses back.
                    String line = String.format("%.0f; %s\n", pt.getX(),
                            UnitConverter.formatNumber(pt.getY(), pid.getDecimalPlaces()));
                    FileOutputStream stream = fileStreams.get(pid.getId());
                    try {
                        if (getContext() != null && stream != null) {
                            if (line.getBytes() != null) {
                                stream.write(line.getBytes());
                            } else LvmLogger.logError("Line bytes empty!");
                        }
                    } catch (IOException e) {
                        // Write failures are only logged, so later updates keep trying to write to
                        // the same stream.
                        LvmLogger.logErrorWithThrowable("IO Exception writing to filestream", e);
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                LvmLogger.logError("Error thrown in update" + e.toString());
            }
        }
    }

    public boolean removeListener(LoggingListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return listeners.remove(listener);
            }
        }
        return false;
    }

    /**
     * Unregisters the observer even for an id that is not tracked; a tracked id also loses its
     * points, its stream and every temp file whose name contains the id.
     */
    public void removePid(String id) {
        LvmLogger.debugTrace("CHART: Remove logged PID: " + id);
        VehicleManager.removeObserverByName(this, id);
        if (pids.containsKey(id)) {
            pids.remove(id);
            points.remove(id);

            if (fileStreams.containsKey(id)) {
                try {
                    fileStreams.get(id).close();
                    fileStreams.remove(id);
                    deleteLogFiles(id);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        boolean hasSupported = false;
        for (Object o : pids.values()) {
            BDPid pid = (BDPid) o;

            // Ends true when any remaining PID is supported; an empty map leaves it false.
            if (hasSupported || pid.isSupported()) {
                hasSupported = true;
            }
        }

        // No more supported PIDs
        if (!hasSupported) {
            // Removing the last supported PID stops the log, which also saves and uploads the
            // session.
            stopLog();
        }
    }

    public void startLog() {
        LvmLogger.debugTrace("CHART: Start log");

        if (vin == null) {
            vin = VehicleSettings.getInstance().getModel();
        }
        // A new session starts only when logging is off: new startTime, cleared csvResult and a
        // cleared stream map, whose old streams are not closed here.
        if (!logging) {
            // Send out a local notification that we're logging live data
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(new Intent("LOGGING"));
            startTime = System.currentTimeMillis();
            csvResult = null;
            fileStreams.clear();
        }
        for (Object o : pids.values()) {
            BDPid pid = (BDPid) o;
            if (pid.supportsGraphing() && pid.isSupportedThisSession()
                    && !fileStreams.containsKey(pid.getId())) {
                try {
                    fileStreams.put(pid.getId(), openLogOutput(tempFileName(pid)));
                } catch (FileNotFoundException e) {
                    // A PID whose file cannot be opened still gets observed and kept in memory,
                    // but nothing is written to disk for it.
                    e.printStackTrace();
                }
            }

            // Logging turns on only if at least one PID is supported in this session; otherwise
            // update keeps ignoring values.
            if (pid.isSupportedThisSession()) {
                logging = true;
                VehicleManager.addPidObserverWithCallback(this, pid,
                        BDPid.PidCallback.PID_UPDATED_DATA);
            }
        }
    }
}
