/*
 * Runs diagnostic-code scans and clears over a vehicle connection, keeping its results in static
 * lists that clears later modify. The constructor stores the connection, vehicle info, context and
 * settings in static fields, which VehicleScanBase also reads, and it must run before scanning.
 * scan leads to startScan, which detects the manufacturer and then runs runScan. runScan fills
 * modules from emission readers and from the VehicleScanner2 manager, then rewrites the
 * descriptions. The listener then receives the results. clearCodes and clearModule act on the
 * modules from the latest scan: they move cleared ones into clearedModules and report through
 * onResultsUpdated.
 */
package com.sybedor.core.vehicle;

import android.content.Context;

import callbacks.ModuleCallback;
import callbacks.ModuleStrings;
import callbacks.ResponseChecker;
import callbacks.ResponseFormatter;
import callbacks.Logger2;
import callbacks.VehicleInfo;
import callbacks.VehicleModule;
import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.interfaces.IScannerInstance;
import com.sybedor.core.scan.EmissionsScanner;
import com.sybedor.core.scan.OBD2ParseException;
import com.sybedor.core.utilities.communication.ResponseState;
import obd.elm.ElmCommands;
import logging.AppLog;
import obd.ObdUtils;
import obd.VinManufacturerLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VehicleScanner implements IScannerInstance {

    /**
     * Modules holding codes from the latest scan. runScan replaces this list, and clears remove
     * entries from it.
     */
    static ArrayList modules;
    /**
     * Modules already cleared since the latest scan. runScan resets it, and consolidateOBD2Codes
     * uses it to tell whether the OBD2 codes were already split.
     */
    static ArrayList clearedModules;
    private static VehicleScanner instance;
    private static VehicleInfo vehicleInfo;
    private static Context context;
    private static Manufacturer manufacturer;
    private static VehicleModule connection;
    private static ModuleCallback listener;
    private static ResponseChecker settings;
    private static ModuleStrings definitions;
    private static boolean enabled;
    /**
     * Created lazily through initManager and then reused by later scans and clears.
     */
    VehicleScanner2 manager;
    /**
     * Holds the failed modules reported by the manager at the end of runScan.
     */
    static ArrayList extraInfo;
    private ScanType scanType = ScanType.CEL;
    /**
     * Set by scan for BMW connections, so that the next continueScan starts the scan instead of
     * unpausing the manager.
     */
    private boolean awaitingContinue = false;

    /**
     * Only chooses between the "Clearing" and "Scanning" status messages in runScan. startScan
     * resets it to false, and clearAllModules sets it to true.
     */
    private static Boolean clearing = false;

    /**
     * Each construction overwrites all shared static fields, so the newest instance becomes the
     * one returned by shared(). The listener and the cached definitions survive from earlier
     * instances.
     */
    public VehicleScanner(
            VehicleModule vehicle,
            VehicleInfo vi,
            Context appContext,
            Logger2 log,
            ResponseChecker responseChecker,
            Boolean isEnabled
    ) {
        connection = vehicle;
        vehicleInfo = vi;
        context = appContext;
        instance = this;
        settings = responseChecker;
        enabled = isEnabled;

        AppLog.setLogger(log);
    }

    /**
     * Compares each page with the one before it using equals, which for lists compares element by
     * element. For example, [[P0300], [P0300]] returns true at index 1.
     */
    private boolean hasRepeatedPage(List pages) {
        for (int i = 1; i < pages.size(); i++) {
            if (pages.get(i).equals(pages.get(i - 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the OBD2 module after an emission clear. Permanent codes stay in modules as OBD2PERM,
     * and Pending or Confirmed codes move to clearedModules as a new emissions module. It returns
     * at once if clearedModules already holds an acronym containing "OBD2", so a second clear does
     * not split the codes again.
     */
    private void consolidateOBD2Codes() {
        if (modules != null) {
            for (IEnhancedModule module : (ArrayList<IEnhancedModule>) clearedModules) {
                if (module.getAcronym().contains("OBD2")) {
                    return;
                }
            }
            EnhancedModule OBD2M = EnhancedModule.createEmissionsModule();
            EnhancedModule OBD2PERM = EnhancedModule.createEmissionsModule();
            OBD2PERM.setAcronym("OBD2PERM");

            IEnhancedModule foundClear = null;

            for (IEnhancedModule md : (ArrayList<IEnhancedModule>) clearedModules) {
                if (md.getAcronym().equals("OBD2")) {
                    foundClear = md;
                }
            }

            IEnhancedModule toRemove = null;
            for (IEnhancedModule m : (ArrayList<IEnhancedModule>) modules) {
                if (m.getAcronym().equals("OBD2")) {
                    toRemove = m;
                    for (int i = 0; i < m.getCodeList().size(); i++) {
                        // A code whose status combines several labels can land in both new
                        // modules.
                        if (((String) m.getStatusList().get(i)).contains("Permanent")) {
                            OBD2PERM.getCodeList().add((String) m.getCodeList().get(i));
                            OBD2PERM.getStatusList().add("Permanent");
                            OBD2PERM.getDescriptionList().add((String) m.getDescriptionList().get(i));
                        }
                        if (((String) m.getStatusList().get(i)).contains("Pending") || ((String) m.getStatusList().get(i)).contains("Confirmed")) {
                            OBD2M.getCodeList().add((String) m.getCodeList().get(i));
                            // Removes the Permanent label and the leftover slashes. For example,
                            // "Permanent/Pending" becomes "/Pending", and the leading slash is
                            // then cut to give "Pending".
                            String status = ((String) m.getStatusList().get(i)).replace("Permanent", "").replace("//", "");
                            if (status.startsWith("/")) {
                                status = status.substring(1);
                            }
                            if (status.endsWith("/")) {
                                status = status.substring(0, status.length() - 1);
                            }
                            OBD2M.getStatusList().add(status);
                            OBD2M.getDescriptionList().add((String) m.getDescriptionList().get(i));
                        }
                    }
                }
            }

            // Replaces any earlier OBD2 entry in clearedModules with the freshly built module.
            // When none was found, foundClear is null and nothing matching is removed.
            clearedModules.remove(foundClear);

            clearedModules.add(OBD2M);

            modules.remove(toRemove);


            // Only a non-empty OBD2PERM is added back, so the original OBD2 module simply
            // disappears when there are no permanent codes.
            if (!OBD2PERM.getCodeList().isEmpty()) {
                modules.add(OBD2PERM);
            }
        }

    }

    /**
     * A supported vehicle with a name gets its manufacturer from the lookup description. Otherwise
     * a model of "Unknown", or one that passes the VIN check, goes through lookupManufacturer.
     * Anything else becomes UNKNOWN and returns before the final log line.
     */
    private void detectManufacturer() {
        if (vehicleInfo.isSupported() && !vehicleInfo.getName().isEmpty()) {
            manufacturer = Manufacturer.fromString(getLookup().getDescription(vehicleInfo.getName()));
        } else {
            if (vehicleInfo.getModel().equalsIgnoreCase("Unknown") || VinDecoder.isValidVin(vehicleInfo.getModel())) {
                manufacturer = lookupManufacturer();
            } else {
                manufacturer = Manufacturer.UNKNOWN;
                getLogger().info("INVALID VIN");
                return;
            }
        }

        getLogger().info("Scan Manufacturer is " + manufacturer.toString());

    }

    /**
     * The order matters. The result lists are reset and the connection is reset first, then the
     * emission codes are read, then the enhanced modules, and a fallback engine read follows when
     * needed. Descriptions are applied last, before the connection is reconnected.
     */
    private void runScan(ScanType type) {

        modules = new ArrayList();
        extraInfo = new ArrayList();
        clearedModules = new ArrayList();
        connection.reset();

        getLogger().info("--  STARTING SCAN --");

        if (listener != null)
            listener.onStatus(clearing ? "Clearing" : "Scanning");
        ArrayList<EnhancedModule> vehicleResults;

        if (type != ScanType.ENHANCED_ONLY) {
            getLogger().info("Scanning CEL");
            vehicleResults = new ArrayList<>();

            if (listener != null && connection.isConnected()) {
                listener.onProgress(0f);
            }

            // The voltage thresholds pick the reader. Above 4.13, the enhanced emissions read is
            // used, and a parse error falls back to scanEngineCodes. Above 4.0 with the extended
            // protocol, for example 4.05, the plain emissions read is used. Anything else uses
            // scanEngineCodes.
            if (supportsCelScan()) {

                if (vehicleInfo.getVoltage() > 4.13) {
                    try {
                        vehicleResults.add(new EmissionsScanner(connection).readEnhancedEmissionCodes());
                    } catch (OBD2ParseException e) {
                        AppLog.getLogger().debug("Scan failed: " + e);
                        vehicleResults.addAll(scanEngineCodes());
                    }
                } else if (vehicleInfo.getVoltage() > 4.0 && isExtendedProtocol()) {
                    vehicleResults.add(new EmissionsScanner(connection).readEmissionCodes());
                } else {
                    vehicleResults.addAll(scanEngineCodes());

                }
            }
            // Progress reaches 1 only for a CEL-only scan, because other types still have the
            // enhanced phase to run.
            if (listener != null && connection.isConnected()) {
                listener.onProgress(type == ScanType.CEL ? 1f : 0f);
            }


            // Inserting at index 0 puts the emission modules ahead of everything else, in reverse
            // order when there are several.
            for (EnhancedModule model : vehicleResults) {
                modules.add(0, model);
            }
        }


        // loadEnhancedModules creates and initializes the manager, so manager is non-null when
        // exitScanMode is called.
        if (type != ScanType.CEL) {
            getLogger().info("Loading Modules...");
            ArrayList enhancedResults = loadEnhancedModules(type);
            if (enhancedResults != null && !enhancedResults.isEmpty()) {
                modules.addAll(enhancedResults);
            }
            manager.exitScanMode();
        }

        // When the connection fails supportsCelScan, the first block reads nothing, and engine
        // codes are read here instead, after the enhanced modules.
        if (!supportsCelScan() && type != ScanType.ENHANCED_ONLY) {
            getLogger().info("Scanning CEL");
            vehicleResults = scanEngineCodes();

            if (listener != null && connection.isConnected()) {
                listener.onProgress(1f);
            }

            for (EnhancedModule model : vehicleResults) {
                modules.add(0, model);
            }
        }
        // manager stays null for a CEL-only scan that runs before any clear has created one.
        if (manager != null && manager.getFailedModules() != null) {
            extraInfo.addAll(manager.getFailedModules());
        }

        getLogger().info("-- ENDING SCAN OBTAINING DEFINITIONS --");
        applyDefinitions();
        connection.connect();
        if (manager != null) {
            manager.resetFlags();
        }

    }


    /**
     * Keeps the three lists parallel by index. A code already present gets the new status appended
     * after a slash, so "Confirmed" plus "Pending" gives "Confirmed/Pending", and its description
     * is not looked up again. A new code gets the definitions text, or "No description available".
     */
    private void addCodes(List pageCodes, String status, List list, List stats, List descriptions) {
        for (String code : (List<String>) pageCodes) {
            if (list.contains(code)) {
                int index = list.indexOf(code);
                String existingStatus = (String) stats.get(index);
                if (!existingStatus.isEmpty() && !status.isEmpty()) {
                    existingStatus = existingStatus + "/";
                }
                stats.set(index, existingStatus + status);
            } else {
                list.add(code);
                stats.add(status);
                String description = getDefinitions().lookupString(code);
                if (description == null) {
                    description = "No description available";
                }
                descriptions.add(description);
            }
        }
    }

    /**
     * The response state is set to HasData only when there are codes. An empty module keeps
     * whatever state it was created with.
     */
    private void populateModule(EnhancedModule module, List list, List stats, List descriptions, String light, String category) {
        module.setCodeList(list);
        module.setStatusList(stats);
        module.setDescriptionList(descriptions);
        module.setLight(light);
        module.setCategory(category);
        if (!list.isEmpty()) {
            module.setResponseState(ResponseState.HasData);
        }
    }

    /**
     * Needs the manufacturer set before runScan, because the log line, initManager and
     * applyDefinitions all call toString on it.
     */
    private void startScan() {
        detectManufacturer();

        getLogger().info("Core: " + "core 1.19.204.3" + " : Scan: " + scanType.toString() + " : MAN: " + manufacturer.toString() + "(" + vehicleInfo.getVin() + ") : FW: " + vehicleInfo.getVoltage());
        clearing = false;
        runScan(scanType);

        if (listener != null)
            listener.onDataReceived(modules, extraInfo);
    }

    /**
     * Sends the clear command, then splits the OBD2 module that was read before the clear, through
     * consolidateOBD2Codes.
     */
    private void clearCelCodes() {
        if (listener != null)
            listener.onStatus("Clearing CEL...");
        getLogger().info("Reading CEL pre-clear");
        connection.sendCommand(ElmCommands.getCcCommand());
        consolidateOBD2Codes();
    }


    /**
     * Each non-OBD2 module without the Honda or Toyota warning extras is handed to
     * manager.loadModule and recorded as cleared. Progress is i/count, where count includes
     * skipped and OBD2 modules. For example, with four modules of which one is OBD2, the last
     * progress sent is 0.75.
     */
    private void clearSpecificModules() {

        if (modules != null && modules.size() > 0) {
            getLogger().info("Clearing Specific Modules");
            ArrayList removeList = new ArrayList();

            int count = VehicleScanner.modules.size();
            int i = 0;
            for (IEnhancedModule enhancedModule : (ArrayList<IEnhancedModule>) modules) {
                if (!enhancedModule.getAcronym().contains("OBD2")) {
                    if (enhancedModule.getExtras() != null && enhancedModule.getExtras().get("showClearWarningHonda") != null) {
                        getLogger().info("- Skipping Honda Special Module (not real full clear) -");
                    } else if (enhancedModule.getExtras() != null && enhancedModule.getExtras().get("showClearWarningToyota") != null) {
                        getLogger().info("- Skipping Toyota Special Module (not real full clear) -");
                    } else {
                        i++;
                        if (listener != null)
                            listener.onProgress((float) i / (float) count);
                        manager.loadModule(enhancedModule);
                        removeList.add(enhancedModule);
                        if (!clearedModules.contains(enhancedModule)) {
                            clearedModules.add(enhancedModule);
                        }
                    }
                }
            }
            // Removal waits until after the loop, because removing from modules during the
            // for-each would throw ConcurrentModificationException.
            modules.removeAll(removeList);

        } else {
            getLogger().info("No Modules found with codes to clear");
        }
    }

    private void clearAllModules(ScanType type) {
        boolean clearOBD2 = false;
        boolean clearCel = false;
        // FULL and COMMON clear both modules and CEL codes, ENHANCED_ONLY clears only modules, and
        // CEL clears only CEL codes.
        switch (type) {
            case FULL:
                clearOBD2 = true;
                clearCel = true;
                break;
            case COMMON:
                clearCel = true;
                clearOBD2 = true;
                break;
            case ENHANCED_ONLY:
                clearOBD2 = true;
                break;
            case CEL:
                clearCel = true;
        }

        getLogger().info("Clearing All Modules");
        clearing = true;
        if (modules != null) {


            // Clearing modules needs a non-empty list. The CEL clear below still runs on an empty
            // list, but nothing runs when modules is null, for example before any scan.
            boolean hasCodesOnModules = (!modules.isEmpty() && clearOBD2);

            if (hasCodesOnModules) {
                initManager();
                connection.reset();
                clearSpecificModules();
            } else {
                getLogger().info("Module collection was empty - No modules to clear!!");
            }
            if (clearCel) {
                clearCelCodes();
            }

            // Scan mode is left and the connection reconnected only when modules were cleared,
            // which matches the earlier reset.
            if (hasCodesOnModules) {
                manager.exitScanMode();
                connection.connect();
                manager.resetFlags();
            }
        } else {
            getLogger().info("Module collection was null - Could not clear");
        }
        if (listener != null)
            listener.onResultsUpdated(modules, clearedModules, extraInfo);
    }


    /**
     * Uses the vehicle's model value as the lookup key. When the rebrand lookup finds nothing, the
     * manufacturer already stored in the vehicle info is returned.
     */
    private Manufacturer lookupManufacturer() {
        VinManufacturerLookup VmL = new VinManufacturerLookup(context);
        Manufacturer local = VmL.lookupManufacturer(vehicleInfo.getModel());
        if (VmL.isFound()) {
            // REBRAND

            getLogger().info("FOUND REBRAND");

            return local;
        } else {
            return vehicleInfo.getManufacturer();
        }
    }

    /**
     * Each call pushes the current manufacturer, listener and connection into the manager before
     * initialize, so a reused manager picks up changes. The manufacturer must already be set,
     * because getOrCreateManager logs it.
     */
    private void initManager() {
        manager = getOrCreateManager();
        getLogger().info("SETTING MAN");
        manager.setManufacturer(manufacturer);
        getLogger().info("SETTING LISTENER");
        manager.setCallback(listener);
        getLogger().info("SETTING VEHICLE");
        manager.setVehicle(connection);
        getLogger().info("Attempting to Initialize Manager");
        manager.initialize();
    }



    /**
     * Rebuilds every module's description list. The start value is the module's own entry at the
     * same index, falling back to the strings-file default when the entry is missing or empty.
     * Only a description still equal to that default gets a specialised lookup. For an UNKNOWN
     * manufacturer, the lookup key becomes the vehicle name's description or the VIN.
     */
    private void applyDefinitions() {
        DtcDescriptions strings = DtcDescriptions.getInstance();
        String mfg = manufacturer.toString();
        if (mfg.equals(Manufacturer.UNKNOWN.toString())) {
            if (getVehicleInfo().isSupported()) {
                String name = getVehicleInfo().getName();
                mfg = getLookup().getDescription(name);
            } else {
                mfg = getVehicleInfo().getVin();
            }
        }
        getLogger().info("Definition Man Set To: " + mfg);
        for (IEnhancedModule enhancedModule : (ArrayList<IEnhancedModule>) VehicleScanner.modules) {
            ArrayList newDescriptions = new ArrayList();
            for (int i = 0; i < enhancedModule.getCodeList().size(); i++) {
                String code = (String) enhancedModule.getCodeList().get(i);
                // default to the strings file.
                String defaultDescription = ObdUtils.getDtcDescription(code);

                // A null request id becomes empty, so the equals("28") test below cannot fail on
                // null.
                String rid = "";
                if (enhancedModule.getRequestId() == null) {
                    rid = "";
                } else {
                    rid = enhancedModule.getRequestId();
                }

                String description;
                // if the module has a description list, use its entry.
                if(enhancedModule.getDescriptionList() != null && enhancedModule.getDescriptionList().size() > i){
                    description = (String) enhancedModule.getDescriptionList().get(i);
                } else {
                    description = defaultDescription;
                }

                // an empty entry falls back to the strings file.
                if(description.isEmpty()){
                    description = defaultDescription;
                }
                // only descriptions still equal to the strings file default are looked up again.
                if (description.equals(defaultDescription) && !enhancedModule.getDescription().equals("Generic Address Module")) {

                    // On this Chrysler path, only two-character codes on TownCountry modules get
                    // the MK25e signature. All other codes keep the default.
                    if (getConnection().getManufacturer().equals(Manufacturer.CHRYSLER) && rid.equals("28") && !enhancedModule.getExtras().containsKey("bus29bit")) {
                        getLogger().info("MK25: Looking up description");
                        if(code.length() == 2 && enhancedModule.getRequestType() == IEnhancedModule.RequestType.TownCountry){
                            description = DtcDescriptions.getInstance().buildSignature(code, "MK25e");
                        }
                    } else if (enhancedModule.getAcronym() != null && enhancedModule.getAcronym().contains("BMW")) {
                        if (description.equalsIgnoreCase(defaultDescription)) {
                            description = strings.buildSignature(code, enhancedModule.getAcronym());
                        }
                    } else if (enhancedModule.getAcronym() != null && enhancedModule.getAcronym().startsWith("VAG")) {
                        description = strings.buildSignature(code, enhancedModule.getAcronym());
                    } else if (description.length() == 0) {
                        getLogger().info("Code: " + code);
                        description = strings.buildSignature(code, mfg);
                    } else {
                        if (description.endsWith("/")) {
                            description = description.substring(0, description.length() - 1);
                        }


                        // A code longer than four characters, such as "P0300", is looked up again
                        // by manufacturer. Shorter codes keep the trimmed default.
                        if (code.length() > 4) {
                            description = strings.buildSignature(code, mfg);
                        }
                    }
                }

                newDescriptions.add(description);
            }
            enhancedModule.setDescriptionList(newDescriptions);
        }
    }


    /**
     * Keeps only the text before the first "\r>" prompt, splits it into lines, and drops blank
     * lines and final-response lines. For example, "P0300\rP0171\r\r>" gives P0300 and P0171
     * unless ObdUtils treats one of them as a final response.
     */
    private List parseResponse(String response) {
        String[] prefix = response.trim().split("\r>");
        ArrayList<String> pageCodes = new ArrayList<>(Arrays.asList(prefix[0].split("\r")));
        pageCodes.removeIf(line -> ObdUtils.isFinalResponse(line) || line.trim().isEmpty());
        return pageCodes;
    }

    /**
     * Reads Confirmed, Pending and Permanent codes in that order and merges them into one ENGINE
     * module, so a code seen under several types gets a combined status.
     */
    private ArrayList scanEngineCodes() {
        CodeType[] types = {
                CodeType.CONFIRMED,
                CodeType.PENDING,
                CodeType.PERM
        };

        ArrayList<EnhancedModule> tempModuleList = new ArrayList<>();
        ArrayList codeList = new ArrayList();
        ArrayList statusList = new ArrayList();
        ArrayList descriptions = new ArrayList();
        EnhancedModule toAdd = EnhancedModule.createEmissionsModule();


        for (int i = 0; i < 3; i++) {
            CodeType type = types[i];
            String status;
            status = getStatusLabel(type);
            String vehicleResult;

            String command = getCodeReadCommand(type);

            List<List<String>> pages = new ArrayList<>();
            List pageCodes = new ArrayList();
            boolean repeated = false;

            // read up to three times; a repeated page ends the reading early
            for (int c = 0; c < 3; c++) {
                vehicleResult = connection.sendCommand(command);

                if (!ObdUtils.isNoData(vehicleResult)) {
                    List latest = parseResponse(vehicleResult);

                    pages.add(latest);

                    if (c > 0 && hasRepeatedPage(pages)) {
                        pageCodes.addAll(pages.get(pages.size() - 1));
                        repeated = true;
                        break;
                    }
                }
            }

            if (!repeated && !pages.isEmpty()) {
                pageCodes.addAll(pages.get(0));
            }
            addCodes(pageCodes, status, codeList, statusList, descriptions);
        }
        populateModule(toAdd, codeList, statusList, descriptions, "ENGINE", "ENGINE");
        tempModuleList.add(0,toAdd);
        return tempModuleList;
    }


    /**
     * These static getters return null until a VehicleScanner has been constructed.
     */
    public static Context getContext() {
        return context;
    }



    protected static VehicleScanner shared() {
        return instance;
    }

    public static ResponseChecker getSettings() {
        return settings;
    }

    public static VehicleModule getConnection() {
        return connection;
    }

    public static ResponseFormatter getLookup() {
        return VinDecoder.getInstance(context);
    }


    /**
     * FULL and ENHANCED_ONLY pass false to scanAllBuses, while CEL and COMMON pass true. The log
     * loop only reports what was found.
     */
    private ArrayList loadEnhancedModules(ScanType type) {
        ArrayList list = new ArrayList();
        initManager();
        switch (type) {
            case ENHANCED_ONLY:
            case FULL:
                list.addAll(manager.scanAllBuses(false));
                break;
            case CEL:
            case COMMON:
                list.addAll(manager.scanAllBuses(true));
                break;
        }

        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                getLogger().info("Found codes on: " + ((EnhancedModule) list.get(i)).getDescription());
                for (int j = 0; j < ((EnhancedModule) list.get(i)).getCodeList().size(); j++) {
                    getLogger().info("CODE: " + ((EnhancedModule) list.get(i)).getCodeList().get(j));
                }
            }
        } else {
            getLogger().info("NO ENHANCED CODES FOUND");
        }

        return list;
    }

    public static Logger2 getLogger() {
        return AppLog.getLogger();
    }

    /**
     * The new instance is not stored here. initManager assigns the returned value to manager.
     */
    private VehicleScanner2 getOrCreateManager() {
        if (manager == null) {
            getLogger().info("Creating manager instance (current man is : " + manufacturer.toString() + ")");
            return new VehicleScanner2();
        } else {
            getLogger().info("Manager already exists.");
        }
        return manager;
    }

    private String getCodeReadCommand(CodeType type) {
        switch (type) {
            case CONFIRMED:
                return ElmCommands.getTcCommand();
            case PENDING:
                return ElmCommands.getTcpCommand();
            default:
                return ElmCommands.getTcaCommand();
        }
    }


    public static Manufacturer getManufacturer() {
        return manufacturer;
    }

    private String getStatusLabel(CodeType type) {
        switch (type) {
            case CONFIRMED:
                return "Confirmed";
            case PENDING:
                return "Pending";
            default:
                return "Permanent";
        }
    }

    /**
     * supportsCelScan accepts every value that isExtendedProtocol accepts, plus 9 and 7.
     */
    protected boolean isExtendedProtocol() {
        return connection.getRetryCount() == 8 || connection.getRetryCount() == 6;
    }

    protected boolean supportsCelScan() {
        return isExtendedProtocol() || connection.getRetryCount() == 9 || connection.getRetryCount() == 7;
    }


    /**
     * After a BMW scan request, this starts the deferred scan. Otherwise it re-initializes the
     * manager and lets it resume from its pause.
     */
    @Override
    public void continueScan() {
        // scan on manager - continue
        if (awaitingContinue) {
            awaitingContinue = false;
            startScan();
        } else {
            initManager();
            manager.unpause();
        }

    }

    /**
     * For BMW connections the scan is deferred until continueScan. A listener must be set
     * beforehand, because onComplete is called on it directly.
     */
    @Override
    public void scan(ScanType type) {
        scanType = type;
        if (isBmw()) {
            awaitingContinue = true;
            listener.onComplete();
        } else {
            startScan();
        }
    }

    @Override
    public void setListener(ModuleCallback callback) {
        listener = callback;
    }

    /**
     * Passes the scanner's events on to the screen: the scan's end (onDataReceived) as
     * onScanCompleted, a clear's end (onResultsUpdated) as onClearCompleted with the modules still
     * holding codes as the new module list, and the BMW wait for continueScan (onComplete) as the
     * key-flick request.
     */
    @Override
    public void setCallback(final listeners.ChoiceListener callback) {
        // A null callback removes any listener, and the scan methods skip most listener calls
        // while it is null.
        if (callback == null) {
            setListener(null);
            return;
        }
        setListener(new ModuleCallback() {
            @Override
            public void onStatus(String message) {
                callback.onStatusMessage(message);
            }

            @Override
            public void onComplete() {
                callback.onKeyFlickRequested();
            }

            @Override
            public void onProgress(float progress) {
                callback.onScanProgress(progress);
            }

            @Override
            public void onModuleAdded(IEnhancedModule module) {
                callback.onModuleUpdated(module);
            }

            @Override
            public void onDataReceived(ArrayList data, ArrayList filteredData) {
                callback.onScanCompleted(data, filteredData);
            }

            @Override
            public void onResultsUpdated(ArrayList classLookup, ArrayList ecus, ArrayList classOrder) {
                callback.onClearCompleted(ecus, classOrder, classLookup);
            }
        });
    }

    /**
     * Caches the DtcDescriptions singleton in a static field, so every instance shares it after
     * the first call.
     */
    @Override
    public ModuleStrings getDefinitions() {
        if (definitions == null) {
            definitions = DtcDescriptions.getInstance();
        }
        return definitions;
    }

    /**
     * An OBD2 module is cleared with the emission clear command and then split by
     * consolidateOBD2Codes. Any other module goes through the manager with the same reset, exit
     * and reconnect sequence as a full clear, then moves from modules to clearedModules without
     * duplicates. The listener is told either way.
     */
    @Override
    public void clearModule(IEnhancedModule module) {
        // clear on module / clear on manager (init)
        if (module.getAcronym().equals("OBD2")) {
            connection.sendCommand(ElmCommands.getCcCommand());
            consolidateOBD2Codes();
        } else {
            connection.reset();
            initManager();
            manager.loadModule(module);
            manager.exitScanMode();
            connection.connect();
            manager.resetFlags();
            modules.remove(module);
            if (!clearedModules.contains(module)) {
                clearedModules.add(module);
            }
        }

        if (listener != null)
            listener.onResultsUpdated(modules, clearedModules, extraInfo);
    }

    public boolean isBmw() {
        if (connection.getManufacturer().equals(Manufacturer.BMW)) {
            return true;
        }
        return false;
    }

    public static VehicleInfo getVehicleInfo() {
        return vehicleInfo;
    }

    @Override
    public void clearCodes(ScanType type) {
        clearAllModules(type);
    }

}
