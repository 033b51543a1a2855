/*
 * A report entry for a log file that loads its text lazily from the app's files directory and
 * sorts by its own timestamp field. The content field acts as a cache: getContent reads the file
 * named by fileName only while content is null or empty.
 */
package com.sybedor.miravik.utils;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.reports.model.Report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Date;

public class LogFileReport extends Report implements Comparable{

    public String description = "";
    public String content = "";
    public String fileName = "";
    public String source = "";
    public String SessionTitle = "";
    public String vin;
    public Date timestamp;
    public double odometer;
    public File file;

    public LogFileReport(String sourceTxt, long ts, String vin){
        super(sourceTxt, ts);
        this.vin = vin;
        // The timestamp is the construction time, not the ts passed to the superclass, and it
        // alone drives sorting.
        timestamp = new Date();
        odometer = 0.0;
    }

    public int compareByTimestamp(LogFileReport other) {
        return timestamp.compareTo(other.timestamp);
    }

    public String getContent()
    {
        if((content == null || content.isEmpty()) && fileName != null) {
            // An empty file leaves content empty, so every later call reads the file again.
            content = readFileContent();
        }

        return content;
    }

    @Override
    public int compareTo(Object o) {
        // Any object that is not a LogFileReport makes the cast throw ClassCastException.
        return compareByTimestamp((LogFileReport)o);
    }

    public String readFileContent() {
        String text = "";
        File file = new File(BDApplication.getAppContext().getFilesDir() + "/" + fileName);
        if (!file.exists())
            return text;

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                // Every line gets a trailing newline whatever line ending the file had, so CRLF
                // files come back with LF only.
                text += line;
                text += "\n";
            }
            br.close();
        }
        catch (FileNotFoundException ex) {
            LvmLogger.logError("File does not exist: " + file.getName());
        } catch (Exception e) {
            LvmLogger.logError("Error processing file " + e.getMessage());
        }

        return text;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getVIN()
    {
        return vin;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }
}
