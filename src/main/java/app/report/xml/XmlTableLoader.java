/*
 * doInBackground copies its arguments into a String array and runs parseItems off the UI thread;
 * onPostExecute then passes the map to deliverResult, which calls the callback with requestCode.
 * parseItems reads only the first path, opens it from app-private storage and pull-parses it,
 * putting each ITEM's name and value attributes into a HashMap. setCallback must be called before
 * the task finishes, because deliverResult calls the callback unconditionally.
 */
package app.report.xml;

import android.os.AsyncTask;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.utils.LvmLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

//loads the name/value ITEM entries of an XML data file into a hashmap on an async task
//and passes the result back to the UI thread
public class XmlTableLoader extends AsyncTask{
    private ResultCallback callback;
    private int requestCode;

    //generate a hashmap from the contents of the file
    protected HashMap parseItems(String... paths){

        // Stays null until the START_DOCUMENT event, so a file that cannot be opened yields null.
        HashMap retVal = null;
        FileInputStream is;

        try {
            is = BDApplication.getAppContext().openFileInput(paths[0]);

        }catch(Exception e){
           LvmLogger.logError("Could not open file");
            return null;
        }

        if(is != null) {

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                LvmLogger.debugTrace("XML: 1");
                XmlPullParser xmlPullParser = factory.newPullParser();
                LvmLogger.debugTrace("XML: 2");
                // A null encoding lets the parser detect the encoding from the input.
                xmlPullParser.setInput(is, null);
                LvmLogger.debugTrace("XML: 3");
                int event = xmlPullParser.getEventType();
                LvmLogger.debugTrace("XML: 4");

                String currText = null;
                String currKey = null;
                String currValue = null;
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_DOCUMENT) {
                        LvmLogger.debugTrace("XML: START_DOC");
                        retVal = new HashMap();
                    } else if (event == XmlPullParser.START_TAG) {
                        LvmLogger.debugTrace("XML: START_TAG1: " + currText);
                        currText = xmlPullParser.getName();
                        LvmLogger.debugTrace("XML: START_TAG2: " + currText);

                        if (currText.equalsIgnoreCase("ITEM")) {
                            // Reset for each ITEM so a name or value from an earlier ITEM cannot
                            // pair with this one.
                            currKey = null;
                            currValue = null;
                            for(int r=0; r < xmlPullParser.getAttributeCount(); r++){

                                if(xmlPullParser.getAttributeName(r).equals("name")){
                                    currKey = xmlPullParser.getAttributeValue(r);
                                }
                                else if(xmlPullParser.getAttributeName(r).equals("value")){
                                    currValue = xmlPullParser.getAttributeValue(r);
                                }
                                // The pair is stored once both attributes have been seen; an ITEM
                                // missing either one is skipped, and a repeated name in a later
                                // ITEM replaces the earlier value.
                                if(currKey != null && currValue != null){
                                    retVal.put(currKey, currValue);
                                }
                            }

                        }


                    }

                    event = xmlPullParser.next();
                }

            } catch (XmlPullParserException e1) {
                // Errors are logged, and the entries collected so far are still returned.
                LvmLogger.logError("Error creating XML Pull Parser: " + e1.getMessage());
                e1.printStackTrace();
            } catch (IOException e) {
                LvmLogger.logErrorWithThrowable("Error parsing xml", e);
            }


        }

        try{
            is.close();
        }catch (IOException e){
            LvmLogger.logErrorWithThrowable("Error closing XML file: " + paths[0], e);
        }

        return retVal;
    }

    protected void deliverResult(HashMap result){
        LvmLogger.debugTrace("Populated table, passing it back to UI thread");
        callback.onResult(result, requestCode);
    }

    public void setCallback(ResultCallback callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
    }


    @Override
    protected Object doInBackground(Object[] objects) {
        // Arrays.copyOf into a String[] throws ArrayStoreException if any argument is not a
        // String; with no arguments, paths[0] fails inside the first try and parseItems returns
        // null.
        return this.parseItems(Arrays.copyOf(objects, objects.length, String[].class));
    }



    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread; result may be null.
        this.deliverResult((HashMap)result);
    }
}
