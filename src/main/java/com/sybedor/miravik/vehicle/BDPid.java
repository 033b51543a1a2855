/*
 * Models one vehicle diagnostic PID: its fixed metadata from the constructor, session support
 * flags, the user's display settings and the latest response. Display settings are kept as one
 * comma-separated key:value string in VehicleSettings under the PID's id. The constructor reads
 * that string back through decodePrefrences after assigning defaults, and each layout setter
 * rewrites it through encodePrefrences. Incoming responses pass through updateData, which turns
 * the raw bytes into shorts and hands them to a formatter chosen by FormatterFactory; value,
 * history and support queries are then answered by that formatter. Observers are notified through
 * the overridden notifyObservers, which sends every observer the single stored PidCallback.
 */
package com.sybedor.miravik.vehicle;

import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.sybedor.miravik.bdwidget.BDWidgetSize;
import com.sybedor.miravik.utils.LvmLogger;

import formatter.FormatterFactory;
import formatter.PidFormatter;
import formatter.Mode06Formatter;
import app.pid.ReadinessDecoder;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class BDPid extends Observable {
    private String m_id;
    int m_mode;
    int m_pid;
    String m_description;
    String m_shortDescription;
    double m_minValue;
    double m_maxValue;
    String m_unitsString;
    int m_numBytesInResponse;
    boolean m_supported;
    boolean m_supportedThisSession;
    boolean m_freezeFrameSupported;
    boolean m_freezeFrameSupportedThisSession;
    String m_valueStr;
    /**
     * transient keeps this list out of serialization; the constructor creates it empty.
     */
    transient ArrayList<Short>    m_valueData;
    /**
     * The last non-empty response passed to updateData, kept exactly as received, before any hex
     * parsing.
     */
    public byte[] rawResponseBytes;
    private String asciiResponse;
    private transient Short[] byteResponse;
    private int    byteLength;
    private    int formatBitA;
    private    int formatBitB;
    /**
     * Set to 1 or 2 by setFormatBits only when the format string has one or three characters;
     * otherwise it stays 0.
     */
    private int responseSize = 0;

    /**
     * Created once in the constructor. Most value, history and support queries delegate to it, so
     * those calls depend on the factory having returned a formatter.
     */
    private transient PidFormatter dataFormatter;

    private int m_multiPartIndex;
    private int m_supportBit;
    short A;
    short B;
    short C;
    short D;

    boolean m_supportsDigitalDisplay;
    boolean m_supportsRoundGauge;
    boolean m_supportsGraphing;
    @Expose
    private int m_displayType;   //0 = graph, 1=Gauge, 2=alphaNum, 3=longText, 4= Error
    boolean m_supportsImperial;
    String m_imperialUnitsString;
    boolean m_supportsPsi;
    String m_psiUnitsString;
    int  m_decimalPlaces;
    int  m_decimalPlacesImperial;
    int  m_decimalPlacesPsi;
    boolean m_invalidResponse;
    boolean m_selected;

    /**
     * Only one callback is held. Each addObserverWithCallback call replaces it, and
     * notifyObservers sends it to every registered observer.
     */
    private transient PidCallback observerCallback;


    public enum PidCallback {PID_UPDATED_SUPPORTED, PID_UPDATED_FF, PID_UPDATED_MODE6, PID_UPDATED_VIN, PID_UPDATED_DATA,
                             PENDING_CODES_UPDATED, CONFIRMED_CODES_UPDATED, PERM_CODES_UPDATED, FREEZE_FRAME_UPDATED,
                             CLEAR_CODES_COMPLETED, MODE_SIX, ADVANCED_SUPPORT, SCALING, MIL_RECHECK_COMPLETED, POST_SCAN_SMOG, PID_ODOMETER}


    //Pref
    private static final transient String className = "BDPid";
    /**
     * This order is the stored format. decodePrefrences matches stored key i against entry i and
     * its switch uses the same indexes, and encodePrefrences writes the keys in this order, so
     * adding or moving a key means changing all three together.
     */
    private static final transient String[] PREF_KEYS = new String[] {"supported","defaultsSaved", "customMinVal", "customMaxVal", "m_activeImperial", "m_color", "m_displayType",
            "m_portraitSize","m_portraitPosition","m_landscapeSize","m_landscapePosition","m_activePsi"};
    private static final transient String KEY_SUPPORTED = "supported";
    private static final transient String KEY_DEFAULTS_SAVED = "defaultsSaved";
    private static final transient String KEY_CUSTOM_MIN_VAL = "customMinVal";
    private static final transient String KEY_CUSTOM_MAX_VAL = "customMaxVal";
    private static final transient String KEY_ACTIVE_IMPERIAL = "m_activeImperial";
    private static final transient String KEY_ACTIVE_PSI = "m_activePsi";
    private static final transient String KEY_COLOR = "m_color";
    private static final transient String KEY_DISPLAY_TYPE = "m_displayType";
    private static final transient String KEY_PORTRAIT_SIZE = "m_portraitSize";
    private static final transient String KEY_PORTRAIT_POSITION = "m_portraitPosition";
    private static final transient String KEY_LANDSCAPE_SIZE = "m_landscapeSize";
    private static final transient String KEY_LANDSCAPE_POSITION = "m_landscapePosition";
    /**
     * Older stored strings hold only the first five pairs, supported through m_activeImperial;
     * decodePrefrences accepts that length as well as the full twelve.
     */
    private final transient int LEGACY_PREF_PAIR_COUNT = 5;

    /**
     * The per-PID user settings below are the ones written by encodePrefrences.
     */
    boolean m_activeImperial;
    boolean m_activePsi;
    boolean m_defaultsSaved;
    double  m_customMinVal;
    double  m_customMaxVal;
    int m_color;
    int m_portraitSize;
    int m_landscapeSize;
    int m_portraitPosition;
    int m_landscapePosition;
    boolean m_freezeFrameAvailable;
    boolean m_textOnlyDisplay;





    /**
     * setFormatBits runs before any other field is assigned. Defaults for the persisted settings
     * are set before decodePrefrences, so stored values override them and any key missing from a
     * legacy string keeps its default.
     */
    public BDPid(String id, int mode, int pid, String description, String shortDescription, double minValue, double maxValue, String unitsString,
                 int numBytesInResponse, boolean supported, boolean supportedThisSession, boolean freezeSupported, boolean supportsDigitalDisplay, boolean supportsRoundGauge, boolean supportsGraphing, boolean supportsImperial, String imperialUnitsString, int decimalPlaces, int decimalPlacesImperial, int multiPartIndex, int supportBit, String byteFormatBits, boolean supportsPsi, String psiUnitsString, int decimalPlacesPsi)
    {
        m_multiPartIndex    = multiPartIndex;
        m_supportBit        = supportBit;
        setFormatBits(byteFormatBits);

        m_id            = id;
        m_mode          = mode;
        m_pid           = pid;
        m_description   = description;
        m_shortDescription = shortDescription;
        m_minValue      = minValue;
        m_maxValue      = maxValue;
        m_unitsString   = unitsString;
        m_numBytesInResponse = numBytesInResponse;
        m_supported     = supported;
        m_supportedThisSession  = supportedThisSession;
        m_freezeFrameSupported  = freezeSupported;
        m_freezeFrameSupportedThisSession = false;
        m_valueStr      = "N/A";
        m_valueData = new ArrayList<>();

        m_supportsDigitalDisplay = supportsDigitalDisplay;
        m_supportsRoundGauge     = supportsRoundGauge;
        m_supportsGraphing       = supportsGraphing;
        m_supportsImperial       = supportsImperial;
        m_imperialUnitsString    = imperialUnitsString;
        m_supportsPsi = supportsPsi;
        m_psiUnitsString = psiUnitsString;

        m_decimalPlaces          = decimalPlaces;
        m_decimalPlacesImperial  = decimalPlacesImperial;
        m_decimalPlacesPsi       = decimalPlacesPsi;
        m_invalidResponse        = false;
        m_selected               = false;

        // Created only after every metadata field above is assigned, because the factory is given
        // this object.
        dataFormatter = FormatterFactory.createFormatter(this);

        // Selection comes from the vehicle-wide list of selected ids, not from this PID's own
        // preference string.
        if( VehicleSettings.getInstance().getSelectedPids().contains(id) )
        {
            m_selected = true;
        }

         // These defaults stand unless the stored string replaces them. With a five-pair legacy
         // string, color, display type, sizes and positions all keep these values.
         m_customMinVal = minValue;
         m_customMaxVal = maxValue;
         m_color = Color.BLACK;
         m_portraitSize = BDWidgetSize.UNSPECIFIED.ordinal();
         m_landscapeSize = BDWidgetSize.UNSPECIFIED.ordinal();
         m_portraitPosition  = -1;
         m_landscapePosition = -1;

        // Computed from the support flags before decoding, so a stored m_displayType replaces it.
        setDisplayTypeDefault();
          decodePrefrences(id);
    }
    /**
     * Each layout setter persists at once by rewriting the whole preference string, not only the
     * changed key.
     */
    public void setPosition(int pos, boolean portrait) {
         if(portrait)
             m_portraitPosition = pos;
        else
             m_landscapePosition = pos;
        encodePrefrences();
    }
    /**
     * Sets one position for both orientations and persists it.
     */
    public void setPosition(int pos) {
        m_portraitPosition = pos;
        m_landscapePosition = pos;
        encodePrefrences();
    }




    /**
     * Chains to the main constructor, which runs setDisplayTypeDefault and decodePrefrences while
     * m_textOnlyDisplay is still false.
     */
    public BDPid(String id, int mode, int pid, String description, String shortDescription, double minValue, double maxValue, String unitsString, int numBytesInResponse,
                 boolean supported, boolean supportedThisSession, boolean freezeSupported, boolean supportsDigitalDisplay, boolean supportsRoundGauge,
                 boolean supportsGraphing, boolean textOnlyDisplay, boolean supportsImperial, String imperialUnitsString, int decimalPlaces,
                 int decimalPlacesImperial, int multiPartIndex, int supportBit, String byteFormatBits, boolean supportsPsi, String psiUnitsString, int decimalPlacesPsi )
    {
        this(id, mode, pid, description, shortDescription, minValue, maxValue, unitsString,
                numBytesInResponse, supported, supportedThisSession, freezeSupported, supportsDigitalDisplay, supportsRoundGauge, supportsGraphing, supportsImperial,
                imperialUnitsString, decimalPlaces, decimalPlacesImperial, multiPartIndex, supportBit, byteFormatBits, supportsPsi,
                psiUnitsString, decimalPlacesPsi );
        m_textOnlyDisplay = textOnlyDisplay;
        // Re-running the default here gives a text-only PID display type 3. This replaces whatever
        // the main constructor chose, including a value read from preferences.
        if( m_textOnlyDisplay )     setDisplayTypeDefault();

    }


    /**
     * Expects the form key:value,key:value,... as written by encodePrefrences. A string with any
     * field count other than 12 or 5 is ignored entirely. A field whose key is not at its expected
     * index is skipped, and a value that fails to parse is logged and leaves that field's default
     * in place.
     */
    private void decodePrefrences(String id)
    {
        String prefs = VehicleSettings.getInstance().getStringValue(id); //Get pref as string
        if( !prefs.equals(""))       //empty if no string was found
        {
            String[] fields = prefs.split(","); //Split into key/value
            // Example: the legacy string
            // supported:true,defaultsSaved:true,customMinVal:0.0,customMaxVal:8000.0,m_activeImperial:false
            // has 5 fields. It sets defaultsSaved, the custom range and the imperial flag.
            if((fields.length == PREF_KEYS.length) || (fields.length == LEGACY_PREF_PAIR_COUNT)) {//verify correct length, current or legacy

                for (int i = 0; i < fields.length; i++) { //for each pref
                    String[] pair = fields[i].split(":");

                    // Keys are matched by position, so a valid key stored at another index is
                    // skipped.
                    if (pair[0].equals(PREF_KEYS[i]))  //verify correct key
                    {
                        try {
                            switch (i) {
                                // The stored supported flag is not read back; m_supported keeps
                                // the value given to the constructor.
                                case 0:
                                    break;
                                case 1://KEY_DEFAULTS_SAVED
                                    m_defaultsSaved = Boolean.parseBoolean(pair[1]);
                                    break;
                                case 2://KEY_CUSTOM_MIN_VAL
                                    m_customMinVal = Double.parseDouble(pair[1]);
                                    break;
                                case 3://KEY_CUSTOM_MAX_VAL
                                    m_customMaxVal = Double.parseDouble(pair[1]);
                                    break;
                                case 4://KEY_ACTIVE_IMPERIAL
                                    m_activeImperial = Boolean.parseBoolean(pair[1]);
                                    break;
                                // Index 11 is the last key, so only full-length strings reach this
                                // case.
                                case 11://KEY_ACTIVE_PSI
                                    m_activePsi = Boolean.parseBoolean(pair[1]);
                                    break;
                                case 5://KEY_COLOR
                                    m_color = Integer.parseInt(pair[1]);
                                    break;
                                case 6://KEY_DISPLAY_TYPE
                                    m_displayType = Integer.parseInt(pair[1]);
                                    break;
                                case 7://KEY_PORTRAIT_SIZE
                                    m_portraitSize = Integer.parseInt(pair[1]);
                                    break;
                                case 8://KEY_PORTRAIT_POSITION
                                    m_portraitPosition = Integer.parseInt(pair[1]);
                                    break;
                                case 9://KEY_LANDSCAPE_SIZE
                                    m_landscapeSize = Integer.parseInt(pair[1]);
                                    break;
                                case 10://KEY_LANDSCAPE_POSITION
                                    m_landscapePosition = Integer.parseInt(pair[1]);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            LvmLogger.logError("Error parsing " + PREF_KEYS[i] + "Value: " + pair[1]);
                        }
                    }
                }
            }

        } //end valid string found
    } //end decode


    /**
     * Writes all twelve pairs in PREF_KEYS order, so after any save decodePrefrences sees the
     * full-length form. %s renders doubles and booleans with their toString form, for example
     * customMaxVal:8000.0 and m_activeImperial:false.
     */
    private void encodePrefrences()
    {
            String pref = String.format("%s:%s,%s:%s,%s:%s,%s:%s,%s:%s,%s:%s,%s:%s,%s:%s,%s:%s,%s:%s,%s:%s,%s:%s",
                    KEY_SUPPORTED,
                    m_supported,
                    KEY_DEFAULTS_SAVED,
                    m_defaultsSaved,
                    KEY_CUSTOM_MIN_VAL,
                    m_customMinVal,
                    KEY_CUSTOM_MAX_VAL,
                    m_customMaxVal,
                    KEY_ACTIVE_IMPERIAL,
                    m_activeImperial,
                    KEY_COLOR,
                    m_color,
                    KEY_DISPLAY_TYPE,
                    m_displayType,
                    KEY_PORTRAIT_SIZE,
                    m_portraitSize,
                    KEY_PORTRAIT_POSITION,
                    m_portraitPosition,
                    KEY_LANDSCAPE_SIZE,
                    m_landscapeSize,
                    KEY_LANDSCAPE_POSITION,
                    m_landscapePosition,
                    KEY_ACTIVE_PSI,
                    m_activePsi
            );
          VehicleSettings.getInstance().putStringPref(m_id, pref ); //Save string
    }

    /**
     * Picks the first match in this priority order: text-only (3), graph (0), gauge (1), digital
     * (2). With none of them set the type is 4. For example, a PID that supports both gauge and
     * graph gets 0.
     */
    private void setDisplayTypeDefault()
    {  int displaypref = 4;
        if( m_textOnlyDisplay )
        {
            displaypref  = 3;
        }
        else if( m_supportsGraphing )
        {
            displaypref  = 0;
        }
        else if( m_supportsRoundGauge )
        {
            displaypref  =  1;
        }
        else if( m_supportsDigitalDisplay)
        {
            displaypref  = 2;
        }
        m_displayType = displaypref;
    }


    /**
     * Replaces the stored callback for all observers, not only for ob, so the order of calls
     * decides which callback every observer receives.
     */
    public void addObserverWithCallback(Observer ob, PidCallback callback){
        observerCallback = callback;
        super.addObserver(ob);
    }

    public void clearData()
    {
        dataFormatter.clearData();
    }
    /**
     * Imperial wins over psi if both flags are set; with neither set, the metric decimal places
     * are used.
     */
    public int getActiveDecimalPlaces() {
        if( m_activeImperial ) return getDecimalPlacesImperial();
        else if( m_activePsi ) return getDecimalPlacesPsi();
        else                   return getDecimalPlaces();
    }

    /**
     * Uses the same precedence as getActiveDecimalPlaces. An alternate units string that is null
     * or empty falls back to the metric units string.
     */
    public String getActiveUnitsString()
    {
        if( m_activeImperial && m_imperialUnitsString != null && !m_imperialUnitsString.isEmpty() )
        {
            return m_imperialUnitsString;
        }
        else if( m_activePsi && m_psiUnitsString != null && !m_psiUnitsString.isEmpty() )
        {
            return m_psiUnitsString;
        }
        else
        {
            return m_unitsString;
        }

    }

    public String getAsciiResponse() {return  asciiResponse;}
    public int getByteLength(){return byteLength;}
    public Short[] getByteResponse(){return byteResponse;}

    /**
     * Never returns null: a null history from the formatter becomes a new empty list.
     */
    public ArrayList<String> getCodeArray(){
        ArrayList<String> mDiagnosticCodeArrayList;
        LvmLogger.debugTrace("Getting Code Array on " + m_id);
        mDiagnosticCodeArrayList = dataFormatter.getHistory();
        if(mDiagnosticCodeArrayList == null){
            mDiagnosticCodeArrayList = new ArrayList<>();
        }
        return mDiagnosticCodeArrayList;
    }

    public int getColor() {
        return m_color;
    }

    public double getCustomMaxValue() {
        return m_customMaxVal;
    }

    public double getCustomMinValue() {
        return m_customMinVal;
    }

    public double getDValue() {
        return dataFormatter.getDoubleValue();
    }
    public PidFormatter getDataFormatter() {
        return dataFormatter;
    }
    public int getDecimalPlaces() {return m_decimalPlaces;}
    public int getDecimalPlacesImperial() {  return m_decimalPlacesImperial;}
    public int getDecimalPlacesPsi(){ return m_decimalPlacesPsi;}
    public String getDescription() {return m_description;}
    public int getDisplaySize(boolean portrait) {
        if(portrait) return m_portraitSize;
        else return m_landscapeSize;
    }
    public int getDisplayType(){return m_displayType;}

    public int getFormatBitA(){return  formatBitA;}
    public int getFormatBitB(){return  formatBitB;}
    public String getId() {return m_id;}
    public String getImperialUnits() {return m_imperialUnitsString;}
    public double getMaxValue() {return m_maxValue;}
    public double getMinValue() {return m_minValue;}
    public int getMode() {return m_mode;}

    /**
     * Returns the formatter only when it is a ReadinessDecoder and null otherwise, so callers must
     * check for null before use.
     */
    public PidFormatter getMode0101Entry(){
        if((dataFormatter instanceof ReadinessDecoder))
        {
            return dataFormatter;
        } else{
            return null;
        }
    }

    /**
     * Same as getMode0101Entry, but for a Mode06Formatter.
     */
    public PidFormatter getMode06XXEntry(){
        if((dataFormatter instanceof Mode06Formatter))
        {
           return dataFormatter;
        } else{
            return null;
        }
    }
    public int getMultiByteNumber(){return m_multiPartIndex;}
    public int getNumBytesInResponse() {return m_numBytesInResponse;}
    public int getPid() {
        return m_pid;
    }
    public int getPosition(boolean portrait) { if(portrait) return m_portraitPosition;
                                               else         return m_landscapePosition;
    }
    public String getPsiUnits() {return m_psiUnitsString;}
    public int getResponseSize(){return responseSize; }
    /**
     * Example: mode 1, pid 0x0C and description Engine RPM give "01 0c engine rpm".
     */
    public String getSearchableString(){return String.format("%02X %02X %s", getMode(),getPid(),getDescription()).toLowerCase();}

    public String getShortDescription() {return m_shortDescription;}
    public int getSupportBit(){return m_supportBit;}
    public String getUnitsString(){return m_unitsString;}
    public int getValue(){
        return dataFormatter.getValue();
    }

    public String getValueStr() {
        return m_valueStr;
    }
    public boolean hasObserver(){return countObservers()>0;}

    /**
     * With no formatter the PID counts as supported; otherwise the formatter's updateSupport
     * result decides.
     */
    public boolean isAdvancedPidSupported() {
        if(dataFormatter != null)   return dataFormatter.updateSupport();
        else                        return true;
    }

    /**
     * True when the PID offers any of the four display forms.
     */
    public boolean isDisplayable()
    {
        return supportsDigitalDisplay() || supportsRoundGauge() || supportsGraphing() || isTextOnly();
    }

    public boolean isFreezeFrameAvailable() {return m_freezeFrameAvailable;}
    public boolean isFreezeFrameSupportedThisSession() {
        return m_freezeFrameSupportedThisSession;
    }
    public boolean isImperialInUse() {
        return m_activeImperial;
    }

    /**
     * With psi support, metric means neither imperial nor psi is active. Without psi support, the
     * psi flag is ignored and metric is reported unless imperial is both supported and active. For
     * example, m_activeImperial true on a PID with no imperial support still counts as metric.
     */
    public boolean isMetricInUse() {
        if(supportsPsi())
        {
            return (!m_activeImperial) && (!m_activePsi);
        }
        else
        {
            return !(m_supportsImperial && m_activeImperial);
        }

    }

    /**
     * Modes 01, 02 and 06 each ask the formatter a different question (isSet, isAvailable,
     * isEnabled) about the given pid number.
     */
    public boolean isMode01PIDSupported(int pid) {
        return dataFormatter.isSet(pid);
    }
    public boolean isMode02PIDSupported(int pid) {
        return dataFormatter.isAvailable(pid);

    }
    public boolean isMode06PIDSupported(int pid) {
        return dataFormatter.isEnabled(pid);
    }

    public boolean isPsiInUse() {
        return m_activePsi;
    }
    public boolean isResponseInvalid() {
        return m_invalidResponse;
    }
    public boolean isSelected() {return m_selected;}
    public boolean isSupported() {return m_supported;}
    public boolean isSupportedThisSession() {
        return m_supportedThisSession;
    }
    public boolean isTextOnly(){return m_textOnlyDisplay;}
    public boolean isfreezeFrameSupported() {
        return m_freezeFrameSupported;
    }
    /**
     * setChanged is needed because Observable only notifies while its changed flag is set. The
     * stored callback is passed as the update argument, so observers receive it with each
     * notification.
     */
    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers(observerCallback);
    }
    int parseColor(String color){
         return Color.parseColor(color);
    }


    public String printFormattedData()
    {
       return dataFormatter.getFormattedValue();

    }
    /**
     * Runs only once per PID: once m_defaultsSaved is set and persisted, later calls do nothing.
     * It clears the supported flag and both alternate units, resets the custom range to the base
     * range, recomputes the display type and stores the result.
     */
    public void saveDefaults(){
         if(!m_defaultsSaved){
             m_supported        = false;
             m_defaultsSaved    = true;
             m_activeImperial   = false;
             m_activePsi        = false;

            m_customMinVal = m_minValue;
            m_customMaxVal = m_maxValue;
            // Only a color of 0 is replaced by the default orange; any nonzero color, including
            // one read from preferences, is kept.
            m_color     =  (m_color == 0) ? Color.parseColor("#FF6F00") : m_color;  //Set Default color
            setDisplayTypeDefault();
            encodePrefrences();
         }
    }
    /**
     * Persists the current settings. It is needed after setters that do not save on their own,
     * such as setMetricInUse and setPsiInUse.
     */
    public void savePidPrefrence(){
        encodePrefrences();
    }

    public void setAsciiResponse(String ascii){asciiResponse = ascii;}
    public void setByteLength(int len){byteLength = len;}
    public void setByteResponse(Short[] data){byteResponse=data;}

    public void setColor(int color) {
         m_color = color;
         encodePrefrences();
    }
    public void setCustomMaxValue(double maxVal) {
        m_customMaxVal = maxVal;
        encodePrefrences();
    }
    public void setCustomMinValue(double minVal) {
        m_customMinVal = minVal;
        encodePrefrences();
    }
    public void setDescription(String description){ this.m_description = description;}
    public void setDisplaySize(int size, boolean portrait) {
        if(portrait) m_portraitSize = size;
        else m_landscapeSize = size;
        encodePrefrences();
    }
    public void setDisplayType(int displayType) {
        m_displayType = displayType;
        encodePrefrences();
    }




    /**
     * Letters map to indexes counted from A after uppercasing, so A is 0 and B is 1. One letter,
     * e.g. "C", gives formatBitA 2 and responseSize 1, and formatBitB keeps its previous value.
     * Three characters, e.g. "A,B", are read at positions 0 and 2, giving 0 and 1 with
     * responseSize 2; the middle character is not checked. Null sets 0 and 1 without touching
     * responseSize, and any other length changes nothing.
     */
    public void setFormatBits(String byteFormatBits) {
        if(byteFormatBits == null){
            formatBitA = 0;
            formatBitB = 1;
        }
        else {
            byteFormatBits = byteFormatBits.toUpperCase();

            if (byteFormatBits.length() == 1) {
                char[] chars = byteFormatBits.toCharArray();
                formatBitA = chars[0] - 65;
                responseSize = 1;
            } else if (byteFormatBits.length() == 3) {
                char[] chars = byteFormatBits.toCharArray();
                formatBitA = chars[0] - 65;
                formatBitB = chars[2] - 65;
                responseSize = 2;
            }
        }
    }

    public void setFreezeFrameAvailable(boolean freezeFrameAvailable) {m_freezeFrameAvailable = freezeFrameAvailable;}


    public void setFreezeFrameSupportedThisSession(boolean freezeFrameSupportedThisSession) {
        m_freezeFrameSupportedThisSession = freezeFrameSupportedThisSession;
    }

    /**
     * Observers are notified only when the flag is set to true; clearing it sends no notification.
     */
    public void setInvalidResponse(boolean invalidResponse) {
        m_invalidResponse = invalidResponse;
        if(m_invalidResponse){
            LvmLogger.debugTrace("notifyObservers of the invalid response");
            notifyObservers();
        }
    }
    /**
     * Also overwrites the custom maximum with the new base value and persists it through
     * setCustomMaxValue, so any user-set maximum is discarded.
     */
    public void setMaxValue(double maxValue) {
        m_maxValue = maxValue;
        setCustomMaxValue(maxValue);
    }

    /**
     * Passing false selects imperial, and either way psi is turned off. Nothing is saved here;
     * savePidPrefrence persists the change.
     */
    public void setMetricInUse(boolean metric) {
        m_activeImperial = !metric;
        m_activePsi = false;
    }
    /**
     * Same as setMaxValue, for the minimum.
     */
    public void setMinValue(double minValue) {
        m_minValue = minValue;
        setCustomMinValue(minValue);
    }

    public void setNumBytesInResponse(int numBytes) { m_numBytesInResponse = numBytes;}

    /**
     * Only the PID with id BDPID06XX may change its pid number; any other id logs an error and
     * keeps m_pid.
     */
    public void setPid(int pid) {
        if(getId().equals("BDPID06XX")) {
            LvmLogger.debugTrace("Setting Mode6 Pid");
            m_pid = pid;
        }
        else {
            LvmLogger.logError("Can only set pid in mode 6");
        }
    }

    public void setPid13Support(boolean atSupport, boolean oxySupport) {
        dataFormatter.applyFlags(atSupport, oxySupport);
    }

    /**
     * Keeps psi and imperial mutually exclusive. Like setMetricInUse, it does not persist the
     * change.
     */
    public void setPsiInUse() {
        m_activePsi = true;
        m_activeImperial  = false;
    }

    public void setSelected(boolean state) {m_selected = state;}

    public void setShortDescription(String shortDescription) {m_shortDescription = shortDescription;}
    public void setSupported(boolean supported) {

        m_supported = supported;
     }

    public void setSupportedThisSession(boolean supportedNow) {
        m_supportedThisSession = supportedNow;
    }

    public void setUnitsString(String unitsString) {
        this.m_unitsString = unitsString;
    }

    public void setValueStr(String valueStr) {
        m_valueStr = valueStr;
    }
    public void setfreezeFrameSupported(boolean freezeFrameSupported) {
            m_freezeFrameSupported = freezeFrameSupported;
    }
    public boolean supportsDigitalDisplay() {
        return m_supportsDigitalDisplay;
    }
    public boolean supportsGraphing() {
        return m_supportsGraphing;
    }

    public boolean supportsImperial() {
        return m_supportsImperial;
    }
    public boolean supportsPsi() {
        return m_supportsPsi;
    }
    public boolean supportsRoundGauge() {
        return m_supportsRoundGauge;
    }

    public boolean toggleSelected() {m_selected = !m_selected; return m_selected; }


    /**
     * Has three paths. An empty response sends null to the formatter. When the formatter reports
     * isValid, each byte is copied into a short. Otherwise the bytes are read as pairs of hex
     * characters. Every path ends with exactly one formatter update carrying m_numBytesInResponse.
     */
    public void updateData(byte[] response)
    {
        short[] shortData;
        if(  response.length > 0 )
        {
            // Kept only for non-empty responses, so an empty response leaves the previous raw
            // bytes in place.
            rawResponseBytes = response;

            if(m_id.equals("BDPID0202")){
                LvmLogger.debugTrace("Updating 0202");
            }

            if(dataFormatter.isValid()){  //ASCII
                if(m_id.equals("BDPID0202")){
                    LvmLogger.debugTrace("Updating 0202: uses ascii");
                }
                shortData = new short[response.length];
                for(int i=0; i< response.length; i++ )
                {
                    // Java widens the byte with sign extension, so byte values above 0x7F arrive
                    // as negative shorts.
                    shortData[i] = response[i];   //Used for some formatters such as ascii
                }
            }
            else  //normal parsing
            {

                // Each value uses two hex characters. An odd trailing character is dropped,
                // because the array holds length/2 values and the loop stops before the last
                // index. Example: the characters 410C1AF8 give 0x41, 0x0C, 0x1A and 0xF8, that is
                // 65, 12, 26 and 248.
                int responseBytes = response.length/2;
                shortData = new short[responseBytes]; //create array to store parsed shorts

                for(int i=0; i<response.length-1; i=i+2)
                {
                    byte [] byteTemp= new byte[2];
                    byteTemp[0] = response[i];
                    byteTemp[1] = response[i+1];
                    String stringTemp = new String(byteTemp); //convert 2 bytes into string;
                    try{
                        shortData[i/2] =  Short.parseShort(stringTemp, 16); //Parse short from hex chars
                    }
                    catch(NumberFormatException ex)
                    {
                        // Any pair that is not hex, such as one containing a space, zeroes the
                        // whole array. The formatter then receives an all-zero reading of the same
                        // length instead of partial data.
                        shortData[i/2] = 0;
                        LvmLogger.logErrorWithThrowable(String.format("Error formatting byte data to short PID: %02X", getPid()), ex);
                        for(int j=0 ; j<responseBytes; j++)shortData[j] =0; //clear response because of format error
                        dataFormatter.update(shortData, m_numBytesInResponse);
                        return; //leave early
                    }
                }
            }

            dataFormatter.update(shortData, m_numBytesInResponse);


        }
        else
        {
             // An empty response still updates the formatter, with null data.
             dataFormatter.update(null, m_numBytesInResponse);
        }

    }

}
