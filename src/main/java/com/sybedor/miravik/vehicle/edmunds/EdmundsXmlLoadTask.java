/*
 * Parses a downloaded report file from app storage as XML on a background thread into an
 * EdmundsInfoItem, then hands it to a ResultCallback on the UI thread. The file name's suffix
 * picks the report type. In .vehiclereport files, ITEM elements become CONFIG name/value pairs. In
 * .maint, .recall and .tsb files, holder elements become attribute maps in MAINTENANCE, RECALL or
 * SERVICE. setCallback must be called before the task finishes, since deliverResult calls the
 * callback unchecked.
 */
package com.sybedor.miravik.vehicle.edmunds;

import android.os.AsyncTask;

import app.report.xml.ResultCallback;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.utils.LvmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EdmundsXmlLoadTask extends AsyncTask<String, String, EdmundsInfoItem> {

    private ResultCallback callback;
    private int requestId;

    /**
     * Only the first argument is used, as a file name opened through the app context. Returns null
     * if the file cannot be opened. XML or IO errors are logged, and whatever was added before the
     * error is still returned.
     */
    protected EdmundsInfoItem parseFile(String... fileToLoad) {
        EdmundsInfoItem vehicleData = new EdmundsInfoItem();
        FileInputStream fis = null;
        String filename = fileToLoad[0];
        boolean isVehicleReport = filename.endsWith(".vehiclereport");
        boolean isMaintReport = filename.endsWith(".maint");
        boolean isRecallReport = filename.endsWith(".recall");
        boolean isServiceReport = filename.endsWith(".tsb");
        try {
            fis = BDApplication.getAppContext().openFileInput(filename);
        } catch (Exception e) {
            LvmLogger.logError("Could not open file");
            return null;
        }
        if (fis != null) {
            try {
                XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
                // A null encoding lets the parser detect the encoding from the input.
                pullParser.setInput(fis, null);

                int eventType = pullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Reset on every event, so a value never carries over from one ITEM to the
                    // next.
                    String name = null;
                    String value = null;

                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            name = pullParser.getName();
                            // An ITEM lacking a name or value attribute is still added, with null
                            // in its place.
                            if (isVehicleReport && name.equalsIgnoreCase("ITEM")) {
                                String itemName = null;
                                for (int i = 0; i < pullParser.getAttributeCount(); i++) {
                                    if (pullParser.getAttributeName(i).equals("name")) {
                                        itemName = pullParser.getAttributeValue(i);
                                    } else if (pullParser.getAttributeName(i).equals("value")) {
                                        value = pullParser.getAttributeValue(i);
                                    }
                                }
                                vehicleData.addItem(EdmundsInfoItem.Section.CONFIG, EdmundsInfoItem.Section.CONFIG.name(), itemName, value);
                            }
                            // For Maint, Recall, Service sections each Element in the XML file is indexed
                            //   by hashmap within the returned EdmundsInfoItem
                            if (isMaintReport && name.equalsIgnoreCase("actionHolder")) {
                                addElementItems(pullParser, vehicleData, EdmundsInfoItem.Section.MAINTENANCE);
                            }
                            if (isRecallReport && name.equalsIgnoreCase("recallHolder")) {
                                addElementItems(pullParser, vehicleData, EdmundsInfoItem.Section.RECALL);
                            }
                            if (isServiceReport && name.equalsIgnoreCase("serviceBulletinHolder")) {
                                addElementItems(pullParser, vehicleData, EdmundsInfoItem.Section.SERVICE);
                            }
                            break;
                    }
                    eventType = pullParser.next();
                }
            } catch (XmlPullParserException e) {
                LvmLogger.logError("Error creating XML Pull Parser");
                e.printStackTrace();
            } catch (IOException e) {
                LvmLogger.logErrorWithThrowable("Error parsing xml", e);
            }
        }
        try {
            // fis is not null here, because a failed open has already returned.
            fis.close();
        } catch (IOException e) {
            LvmLogger.logErrorWithThrowable("Error closing XML file: " + fileToLoad[0], e);
        }

        try {
            // Deletion is attempted whether or not parsing succeeded. The boolean from delete is
            // not checked, so the catch only sees thrown exceptions.
            File deleteFile = new File(filename);
            deleteFile.delete();
        } catch (Exception e) {
            LvmLogger.logErrorWithThrowable("Error deleting downloaded XML file: " + fileToLoad[0], e);
        }

        return vehicleData;
    }

    /**
     * Copies every attribute of the current start tag into one map, stored under the id or
     * recallNumber value, whichever attribute comes later. E.g. id="42" stores it under "42".
     * Without either, the key is the section's ordinal as a string, shared by all such elements.
     */
    private void addElementItems(XmlPullParser pullParser, EdmundsInfoItem data, EdmundsInfoItem.Section section) {
        HashMap<String, String> itemData = new HashMap<String, String>();
        String key = Integer.toString(section.ordinal());
        for (int i = 0; i < pullParser.getAttributeCount(); i++) {
            itemData.put(pullParser.getAttributeName(i), pullParser.getAttributeValue(i));
            if (pullParser.getAttributeName(i).equals("id")) {
                key = pullParser.getAttributeValue(i);
            }
            if (pullParser.getAttributeName(i).equals("recallNumber")) {
                key = pullParser.getAttributeValue(i);
            }
        }
        if (key != null) {
            data.addItems(section, key, itemData);
        }
    }

    /**
     * Runs on the UI thread via onPostExecute; a null result from a failed open is passed through
     * as is.
     */
    protected void deliverResult(EdmundsInfoItem result) {
        LvmLogger.debugTrace("Populated table, passing it back to UI thread");
        callback.onResult(result, requestId);
    }

    public void setCallback(ResultCallback callback, int requestId) {
        this.callback = callback;
        this.requestId = requestId;
    }

    /**
     * Runs on a worker thread; its return value reaches onPostExecute.
     */
    @Override
    protected EdmundsInfoItem doInBackground(String[] params) {
        return parseFile(params);

    }

    @Override
    protected void onPostExecute(EdmundsInfoItem result) {
        deliverResult(result);
    }

}
