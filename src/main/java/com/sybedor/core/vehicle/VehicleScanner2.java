/*
 * Scans a vehicle's diagnostic modules for stored trouble codes over an adapter connection,
 * choosing a module list and a command sequence for each manufacturer and bus type. Module entries
 * go into moduleMap, keyed by BusType, either from a ModuleSource or from per-manufacturer XML
 * assets. scanAllBuses walks every bus and hands off to manufacturer-specific helpers, which all
 * end up in readModules. readModules builds one reader per module through createModule, which also
 * switches protocols and toggles adapter modes as a side effect. Fields such as busProtocol,
 * headersOn and canFixApplied record the adapter state so commands are not repeated, and
 * exitScanMode restores the adapter afterwards.
 */
package com.sybedor.core.vehicle;

import vehicle.busconfig.BmwBusConfig;
import vehicle.busconfig.BmwIsoBusConfig;
import vehicle.busconfig.ChryslerBusConfig;
import vehicle.busconfig.ChryslerVpwBusConfig;
import vehicle.busconfig.GmBusConfig;
import vehicle.busconfig.GmVpwBusConfig;
import vehicle.busconfig.HondaBusConfig;
import vehicle.busconfig.HondaKLineBusConfig;
import vehicle.busconfig.HyundaiBusConfig;
import vehicle.busconfig.HyundaiNonCanBusConfig;
import vehicle.busconfig.MercedesCanBusConfig;
import vehicle.busconfig.MercedesIsoBusConfig;
import vehicle.busconfig.MitsubishiCanBusConfig;
import vehicle.busconfig.MitsubishiKLineBusConfig;
import vehicle.busconfig.ModuleBusConfig;
import vehicle.busconfig.NissanBusConfig;
import vehicle.busconfig.NissanVersionBusConfig;
import vehicle.busconfig.ToyotaBusConfig;
import vehicle.busconfig.ToyotaKLineBusConfig;
import vehicle.busconfig.VagBusConfig;
import vehicle.busconfig.VagReversedBusConfig;
import callbacks.ModuleCallback;
import callbacks.ResponseChecker;
import callbacks.VehicleModule;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.sybedor.core.exceptions.SensorDisconnectedException;
import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.utilities.communication.ResponseState;
import com.sybedor.core.vehicle.module.BmwCanModule;
import com.sybedor.core.vehicle.module.BmwKbusModule;
import com.sybedor.core.vehicle.module.BmwKlineModule;
import com.sybedor.core.vehicle.module.CallUpFaultModule;
import com.sybedor.core.vehicle.module.ChryslerAbsCodeParser;
import com.sybedor.core.vehicle.module.ChryslerCANModule;
import com.sybedor.core.vehicle.module.CurrentHistoryModule;
import com.sybedor.core.vehicle.module.DtcDecodingModule;
import com.sybedor.core.vehicle.module.FordAbsModule;
import com.sybedor.core.vehicle.module.GMCANModule;
import com.sybedor.core.vehicle.module.HondaKlineModule;
import com.sybedor.core.vehicle.module.IsoTpCanModule;
import com.sybedor.core.vehicle.module.Kwp2000Module;
import com.sybedor.core.vehicle.module.KwpDtcModule;
import com.sybedor.core.vehicle.module.KwpUdsModule;
import com.sybedor.core.vehicle.module.KlineFaultModule;
import com.sybedor.core.vehicle.module.MemorizedDtcModule;
import com.sybedor.core.vehicle.module.MercedesIsoModule;
import com.sybedor.core.vehicle.module.MercedesKwpModule;
import com.sybedor.core.vehicle.module.MitsubishiBitModule;
import com.sybedor.core.vehicle.module.MitsubishiModule;
import com.sybedor.core.vehicle.module.NissanCanModule;
import com.sybedor.core.vehicle.module.UdsCanModule;
import com.sybedor.core.vehicle.module.UdsDtcModule;
import com.sybedor.core.vehicle.module.VAGCANModule;
import com.sybedor.core.vehicle.module.VpwGmModule;
import com.sybedor.core.vehicle.module.ToyotaCanDtcModule;
import com.sybedor.core.vehicle.module.ToyotaKLineModule;
import obd.elm.ElmCommands;
import obd.elm.ObdProtocols;
import logging.AppLog;
import obd.ObdUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Takes getConnection, getVehicleInfo, getContext, getLookup, getSettings and the logging helpers
 * it calls from VehicleScanBase, and holds the scan state in instance fields plus a few static
 * ones.
 */
class VehicleScanner2 extends VehicleScanBase
{
    /**
     * readModules checks isConnected on this object before every module, and a disconnect ends the
     * pass. setVehicle takes originalProtocol and busProtocol from it, and loadModuleSource reads
     * its bus type. It must be set before initialize or any scan, because those calls dereference
     * it.
     */
    private VehicleModule vehicle;

    /**
     * This field is static, so every instance shares it. It is true once the X1 command has been
     * sent through enableMultiResponse, the GM, Ford or Mercedes paths, or finishGmModule.
     * resetMultiResponse, resetFlags, the constructor and the Nissan CAN-on-K-line paths set it
     * back to false.
     */
    protected static boolean multiResponseOn;
    /**
     * This field is static and shared like multiResponseOn. It records whether the H1 command is
     * in effect and is separate from headersSet, which tracks the Rp1 command. The GM VPW path in
     * createModule sets it to the inverse of whether the H0 command was accepted.
     */
    protected static boolean headersOn;

    private Manufacturer manufacturer;

    /**
     * Guards enableCanHeaders so that Rp1 is sent only once. resetHeaders and exitScanMode clear
     * it so that the next CAN module sends Rp1 again.
     */
    private boolean headersSet = false;
    /**
     * It is true only while scanModulesOnBus makes its second BMW pass, or while loadModule
     * rebuilds a BmwKbusModule. During that time createModule builds a BmwKlineModule instead of a
     * BmwKbusModule for ISO modules.
     */
    private boolean inBmwScan = false;
    /**
     * vwSetupDone, tp2Enabled and vagNoTp2 drive the VOLKSWAGEN branch of createModule. setVagMode
     * sets all three, with vagNoTp2 always the opposite of tp2Enabled. resetManufacturerVars
     * clears only vagNoTp2.
     */
    private boolean vwSetupDone = false;
    private boolean tp2Enabled = true;
    private boolean vagNoTp2 = false;
    /**
     * setupExtendedCan sets this to true and resetManufacturerVars clears it. While it is true,
     * the Toyota and Subaru CAN branches of createModule return only modules whose extras hold
     * isExtCAN; while it is false, they return only modules without that key.
     */
    private boolean extendedCanMode = false;
    /**
     * scanMercedesPins sets this after each pin switch. The Mercedes ISO or MBISO branch of
     * createModule copies it into a static wait flag and clears it, so only the first module read
     * after a switch gets the wait.
     */
    private boolean pendingPinSwitch = false;
    /**
     * isWaitingForKey sets this flag. unpause and the start of scanAllBuses clear it, and
     * waitWhilePaused blocks for as long as it stays true.
     */
    private boolean scanPaused = false;
    /**
     * Makes sure the IfStateZero command goes out only once per instance. resetFlags does not
     * touch it.
     */
    private boolean baudRateOff;
    /**
     * It becomes true when createModule sends the first CM mask for a CAN-family module, so later
     * modules skip the mask. exitScanMode checks it to send a restoring mask, and resetFlags
     * clears it.
     */
    private boolean canFixApplied;

    /**
     * setVehicle fills this from vehicle.getRetryCount(). exitScanMode switches back to it unless
     * it is 0, protocolForBus uses it to pick the CAN protocol id, and isKLineProtocol tests it.
     */
    private int originalProtocol;
    /**
     * The protocol id the scanner believes the adapter is using now, compared against the required
     * protocol before any switch. Any code that changes the adapter protocol must update it to
     * match. A failed switchProtocol leaves it at 0.
     */
    private int busProtocol;
    /**
     * updateProgress reports progressCount divided by totalSteps. For example, with totalSteps 20,
     * the fifth module reports 0.25. scanVwModules lowers totalSteps for each CAN module it leaves
     * out of its second pass.
     */
    private int totalSteps;
    private int progressCount;

    /**
     * Holds copies of modules whose reader reported ResponseState.HasData but found no codes, with
     * at most one entry per description and requestId pair. scanAllBuses replaces the list, and
     * getFailedModules exposes the same instance.
     */
    private ArrayList failedModules;
    /**
     * The reader most recently built by createModule. scanModulesOnBus checks its class after the
     * first pass to decide whether to run the BMW second pass.
     */
    private ModuleInfo currentModule = null;
    /**
     * Maps BusType to an EnhancedModule array. LinkedHashMap keeps insertion order, so
     * scanAllBuses visits buses in config order. loadModules, loadModuleList, scanBus and the
     * ModuleSource path of scanAllBuses replace the whole map. scanHondaDiagh and scanVwModules
     * overwrite a single entry for good.
     */
    private HashMap moduleMap;
    /**
     * When this is non-null, loadModuleList and scanAllBuses take their modules from it and skip
     * the XML and per-bus code.
     */
    private ModuleSource moduleSource;
    /**
     * Both of these fields are static. The GM and Chrysler scan loops set them before each
     * readModules call, and createModule drops any module whose detected type differs.
     * chryslerScanType must be set before createModule sees a Chrysler CAN module, because a
     * switch on a null enum throws NullPointerException.
     */
    private static GMCANModule.ModuleType gmModuleType;
    private static ChryslerCANModule.SCANTYPE chryslerScanType;
    /**
     * Receives onProgress, onModuleAdded and onComplete. updateProgress skips it when null, but
     * readModules and isWaitingForKey call it unchecked, so it must be set before a scan that
     * finds codes.
     */
    private ModuleCallback callback;

    /**
     * Because the flags are static, constructing a new scanner also resets multiResponseOn and
     * headersOn for every other instance.
     */
    public VehicleScanner2()
    {
        multiResponseOn = false;
        canFixApplied = false;
        headersOn = false;
        failedModules = new ArrayList();
        moduleMap = new LinkedHashMap();
    }

    /**
     * This helper and resetHeaders, enableHeaders and enableMultiResponse change their flag
     * whatever trySend returns, so the flag follows the command that was sent, not the adapter's
     * answer.
     */
    private void resetMultiResponse() {
        trySend(ElmCommands.getX0Command());
        multiResponseOn = false;
    }

    private void resetHeaders() {
        trySend(ElmCommands.getRp0Command());
        headersSet = false;
    }

    /**
     * Sets HondaKlineModule.readViaDiagh before checking whether the adapter supports the two
     * commands. A rejected command is only logged and does not stop the DIAGH pass in
     * scanHondaDiagh, which clears the flag afterwards.
     */
    private void configureHonda() {
        HondaKlineModule.readViaDiagh = true;
        if(!this.getConnection().isCommandSupported(ElmCommands.getSpSemicolonCommand()))
        {
            logInfo("Honda Failed with response string " + ElmCommands.getSpSemicolonCommand());
        }

        if(!this.getConnection().isCommandSupported(ElmCommands.getIf5Command()))
        {
            logInfo("Honda Failed with request string " + ElmCommands.getIf5Command());
        }
    }

    /**
     * If moduleMap has no entry for the bus, the loop here throws NullPointerException before
     * readModules reaches its own loop, and readModules does not catch that exception.
     */
    private void logModules(EnhancedModule[] modules, BusType bus) {
        VehicleScanBase.getLogger().info("ON BUS " + bus.name() + " LOADED FOLLOWING:::");
        for (EnhancedModule module : modules)
        {
            VehicleScanBase.getLogger().info("MODULE: " + module.getAcronym() + " :: " + module.getDescription());
        }
    }

    private void enableHeaders() {
        trySend(ElmCommands.getH1Command());
        headersOn = true;
    }

    private void enableMultiResponse() {
        trySend(ElmCommands.getX1Command());
        multiResponseOn = true;
    }

    /**
     * scanAllBuses calls this first. createModule calls it for some CAN manufacturers, and the
     * Chrysler and Ford single-module paths call it as well.
     */
    private void enableCanHeaders() {
        if (!headersSet) {
            trySend(ElmCommands.getRp1Command());
            headersSet = true;
        }
    }

    /**
     * Switches to the protocol protocolForBus returns for BusType.ISO, which is 5, unless
     * busProtocol is already 3, 4 or 5. Those are the ids isKLineProtocol checks, so an adapter
     * already on 3 or 4 stays there.
     */
    private void ensureIsoBus() {
        int i = this.busProtocol;
        if ((i != 3) && (i != 5) && (i != 4))
            switchProtocol(BusType.ISO);
    }

    /**
     * Parses the first three entries of getConfigFiles as CAN modules, whatever the length of
     * getBusTypes. A file that fails to parse is logged and skipped, and the other files still
     * contribute. The config must list at least three files, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    private ArrayList loadChryslerCanModules(ModuleBusConfig moduleBusConfig) {
        ArrayList modules = new ArrayList();
        ArrayList modules2 = null;
        for (int i = 0; i < 3; i++)
        {
            modules2 = null;
            try
            {
                modules2 = new ModuleParser(AssetDecryptor.decryptStream(getContext().getAssets().open(moduleBusConfig.getConfigFiles()[i])), BusType.CAN, null, this.manufacturer, this.busProtocol).parseModules();
            } catch (XmlPullParserException | IOException e) {
                AppLog.getInstance().error(e.getMessage());
            }
            if (modules2 != null) {
                modules.addAll(modules2);
            }
        }
        return modules;
    }

    /**
     * A linear scan that requires requestId, responseId and acronym all to match, returning null
     * when nothing matches. The pin scans append _PIN_ and the pin number to the acronym before
     * calling this, so the same module answering on two pins is kept as two entries and not
     * merged.
     */
    private EnhancedModule findMatchingModule(String requestId, String responseId, String acronym, ArrayList scannedModules) {
        for (Iterator iterator = scannedModules.iterator(); iterator.hasNext(); ) {
            EnhancedModule m = (EnhancedModule)iterator.next();
            if ((m.getRequestId().equals(requestId)) && (m.getResponseId().equals(responseId)) && (m.getAcronym().equals(acronym))) {
                return m;
            }
        }
        return null;
    }

    /**
     * year starts as the lookup priority for the model and is replaced by the real year when the
     * vehicle info is supported. Only the Hyundai CAN and Nissan non-CAN configs use it. CAN gets
     * the CAN configs and every other bus type gets the non-CAN ones. A manufacturer not listed
     * here, such as Manufacturer.FORD, yields null, and loadModulesForConfig then adds nothing.
     */
    private ModuleBusConfig createBusConfig(BusType busType) {
        int year = getLookup().getPriority(getVehicleInfo().getModel());
        if (getVehicleInfo().isSupported()) year = getVehicleInfo().getYear();

        ModuleBusConfig config = null;
        if (busType == BusType.CAN)
        {
            if (this.manufacturer == Manufacturer.CHRYSLER)
            {
                int retries = getConnection().getRetryCount();
                config = new ChryslerBusConfig(retries);
            }
            else if (this.manufacturer == Manufacturer.GM)
            {
                config = new GmBusConfig(getVehicleInfo().getVoltage());
            }
            else if (this.manufacturer == Manufacturer.TOYOTA)
            {
                config = new ToyotaBusConfig(isSupported());
            }
            else if (this.manufacturer == Manufacturer.BMW)
            {
                config = new BmwBusConfig();
            }
            else if (this.manufacturer == Manufacturer.NISSAN)
            {
                config = new NissanBusConfig();
            }
            else if (this.manufacturer == Manufacturer.VOLKSWAGEN)
            {
                config = new VagBusConfig();
            }
            else if (this.manufacturer == Manufacturer.HONDA)
            {
                config = new HondaBusConfig();
            }
            else if (this.manufacturer == Manufacturer.HYUNDAI)
            {
                config = new HyundaiBusConfig(year);
            }
            else if (this.manufacturer == Manufacturer.MERCEDES)
                config = new MercedesCanBusConfig(getVehicleInfo().getVoltage());
            else if (this.manufacturer == Manufacturer.MITSUBISHI)
                config = new MitsubishiCanBusConfig(getVehicleInfo().getVoltage());
        }
        else
        {
            if (this.manufacturer == Manufacturer.CHRYSLER)
            {
                config = new ChryslerVpwBusConfig();
            }
            else if (this.manufacturer == Manufacturer.GM)
            {
                config = new GmVpwBusConfig();
            }
            else if (this.manufacturer == Manufacturer.TOYOTA)
            {
                config = new ToyotaKLineBusConfig();
            }
            else if (this.manufacturer == Manufacturer.BMW)
            {
                config = new BmwIsoBusConfig();
            }
            else if (this.manufacturer == Manufacturer.NISSAN)
            {
                config = new NissanVersionBusConfig(year);
            }
            else if (this.manufacturer == Manufacturer.VOLKSWAGEN)
            {
                config = new VagReversedBusConfig();
            }
            else if (this.manufacturer == Manufacturer.HONDA)
            {
                config = new HondaKLineBusConfig();
            }
            else if (this.manufacturer == Manufacturer.HYUNDAI)
            {
                config = new HyundaiNonCanBusConfig(getVehicleInfo().getVoltage());
            }
            else if (this.manufacturer == Manufacturer.MERCEDES)
                config = new MercedesIsoBusConfig(getVehicleInfo().getVoltage());
            else if (this.manufacturer == Manufacturer.MITSUBISHI) {
                config = new MitsubishiKLineBusConfig(getVehicleInfo().getVoltage());
            }
        }
        return config;
    }

    /**
     * With a ModuleSource the map comes from getModulesByBus, and the cast requires a HashMap.
     * Otherwise the map is parsed for the connection's current bus type.
     */
    private void loadModuleList()
    {
        logInfo("Getting Module List");
        if (this.moduleSource != null) {
            this.moduleMap = ((HashMap)this.moduleSource.getModulesByBus());
        } else {
            this.moduleMap = loadModules(this.getConnection().getBusType());
        }
    }

    /**
     * Mercedes non-MBISO modules come from MercedesParser, keyed by the VIN and the bus type, not
     * from an XML asset.
     */
    private ArrayList loadMercedesModules(BusType busType) {
        MercedesParser parser = new MercedesParser(getVehicleInfo().getVin(), busType);
        parser.setContext(this.getContext());
        return parser.loadCurrentVehicle();
    }

    /**
     * The prefix increment counts every module that passes readModules' filters, including those
     * createModule rejects with null. For example, with totalSteps 8, the third module reports
     * 0.375.
     */
    private void updateProgress() {
        if ((this.totalSteps > 0) && (this.callback != null))
            this.callback.onProgress((float) ++this.progressCount / this.totalSteps);
    }

    /**
     * Checks originalProtocol, not busProtocol. exitScanMode uses it to decide whether the K-line
     * reinitialisation loop is needed after restoring the protocol.
     */
    private boolean isKLineProtocol() {
        return (this.originalProtocol == 3) || (this.originalProtocol == 5) || (this.originalProtocol == 4);
    }

    /**
     * Adds one moduleMap entry per index i, parsing config file i for bus type i. Any exception
     * leaves an empty array for that bus, so the key is still present and scanAllBuses still
     * visits it. If the same bus type appears twice, the later put replaces the earlier entry. A
     * null config adds nothing.
     */
    private void loadModulesForConfig(ModuleBusConfig config)
    {
        if (config != null) {
            for (int i = 0; i < config.getBusTypes().length; i++) {
                ArrayList modules = null;
                try {
                    if (this.manufacturer == Manufacturer.BMW)
                    {
                        // The BMW ECU filter is VIN characters 3 to 6. A VIN shorter than 7
                        // characters throws inside the try, which leaves this bus empty.
                        String[] ecuIds = { getVehicleInfo().getVin().substring(3, 7) };
                        ModuleParser mp = new ModuleParser(AssetDecryptor.decryptStream(getContext().getAssets().open(config.getConfigFiles()[i])),
                                config.getBusTypes()[i],
                                ecuIds[0],this.manufacturer);
                        modules = mp.parseModules();
                    }
                    else if (this.manufacturer == Manufacturer.VOLKSWAGEN)
                    {
                        ModuleParser mp = new ModuleParser(AssetDecryptor.decryptStream(getContext().getAssets().open(config.getConfigFiles()[i])),
                                config.getBusTypes()[i],
                                ObdUtils.extractChassisCode(getVehicleInfo().getVin())
                                ,this.manufacturer);
                        modules = mp.parseModules();
                    }
                    else if (this.manufacturer == Manufacturer.MERCEDES)
                    {
                        // Only MBISO is parsed from its asset. Every other Mercedes bus is loaded
                        // through MercedesParser.
                        if (config.getBusTypes()[i] == BusType.MBISO)
                        {
                            ModuleParser mp = new ModuleParser(AssetDecryptor.decryptStream(getContext().getAssets().open(config.getConfigFiles()[i])),
                                    config.getBusTypes()[i],
                                    null
                                    ,this.manufacturer,busProtocol);
                            modules = mp.parseModules();
                        }
                        else
                        {
                            modules = loadMercedesModules(config.getBusTypes()[i]);
                        }
                    }
                    else if (this.manufacturer == Manufacturer.CHRYSLER && !config.getBusTypes()[0].equals(BusType.VPW))
                    {
                        if (config.getBusTypes().length == 1)
                        {
                            modules = loadChryslerCanModules(config);
                        }
                        else if (config.getBusTypes()[i].equals(BusType.CAN))
                        {
                            modules = loadChryslerCanModules(config);
                        }
                        else
                        {
                            ModuleParser mp = new ModuleParser(AssetDecryptor.decryptStream(getContext().getAssets().open("Chrysler_VPW.xml")),
                                    BusType.VPW,
                                    null
                                    ,this.manufacturer,busProtocol);
                            modules = mp.parseModules();
                        }
                    }
                    else
                    {
                        ModuleParser mp = new ModuleParser(AssetDecryptor.decryptStream(getContext().getAssets().open(config.getConfigFiles()[i])),
                                config.getBusTypes()[i],
                                null
                                ,this.manufacturer,busProtocol);
                        modules = mp.parseModules();
                    }
                }
                catch (Exception e)
                {
                    modules = new ArrayList();
                    AppLog.getInstance().error(e.getMessage());
                }
                VehicleScanBase.getLogger().info("Appending busses and files to list");
                this.moduleMap.put(config.getBusTypes()[i], modules.toArray(new EnhancedModule[modules.size()]));
            }
        }
    }

    /**
     * Each pin in the list for the current SensorCapabilities is selected with the monitor command
     * and the pin shifted left four bits in upper-case hex; for example, pin 12 gives 192, which
     * is C0. busProtocol is recorded as 3 and the Sp5 command is sent before each pin. The list
     * lookup must find an entry, or the loop throws NullPointerException.
     */
    private ArrayList scanBmwPins(boolean scanCommon) {
        ArrayList results = new ArrayList();

        int[] vals = (int[]) DtcDecodingModule.pinsByCapability.get(SensorCapabilities.fromVersion(getVehicleInfo().getVoltage()));

        for (int pin : vals)
        {
            this.busProtocol = 3;
            trySend(ElmCommands.getSp5Command());

            logInfo("SWITCHING TO PIN: " + Integer.toHexString(pin).toUpperCase(Locale.US));
            this.getConnection().isCommandSupported(ElmCommands.monitorCommand +
                    Integer.toHexString(pin << 4).toUpperCase(Locale.US));
            DtcDecodingModule.pollCount = pin;
            DtcDecodingModule.pollCount = pin;

            // scanModulesOnBus may run a second pass on the same pin, so both the K-bus and K-line
            // results are tagged below.
            ArrayList acm = scanModulesOnBus(scanCommon, BusType.ISO);

            for (Object anAcm : acm)
            {
                EnhancedModule emod = (EnhancedModule) anAcm;
                // The tag appends the decimal pin and the extra stores it in hex; pin 12 gives
                // acronym suffix _PIN_12 and extra C. loadModule parses that extra as base 16 to
                // return to the same pin. setExtras replaces any extras the parser had set.
                emod.setAcronym(emod.getAcronym() + "_PIN_" + pin);
                emod.setExtras(new HashMap());
                emod.getExtras().put("RESPONDED_HIGH_PIN", Integer.toHexString(pin).toUpperCase(Locale.US));
                results.add(emod);
            }
        }

        return results;
    }

    /**
     * After the normal read, a second pass runs only if the last reader built was a BmwKbusModule.
     * With inBmwScan set, that pass builds BmwKlineModule readers. Its modules are either added or
     * merged into the first-pass entries that match on ids and acronym.
     */
    private ArrayList scanModulesOnBus(boolean scanCommon, BusType bType)
    {
        ArrayList results = readModules(scanCommon, bType);
        if ((this.currentModule != null) && (this.currentModule.getClass().equals(BmwKbusModule.class))) {
            this.inBmwScan = true;
            ArrayList kbusModules = readModules(scanCommon, bType);
            for (Object kbusModule : kbusModules)
            {
                EnhancedModule module = (EnhancedModule) kbusModule;
                EnhancedModule match = findMatchingModule(module.getRequestId(), module.getResponseId(), module.getAcronym(), results);
                if (match == null)
                {
                    results.add(module);
                }
                else
                {
                    mergeModuleCodes(match, module);
                }
            }
            this.inBmwScan = false;
        }
        return results;
    }

    /**
     * headersOn records whether H1 was accepted, and multi-response is forced on. The plain CAN
     * pass always runs, and the HS2CAN and HS4CAN passes are added only when their firmware gates
     * pass. Each pass sets the static gmModuleType so createModule keeps only modules of that
     * type. The monitor command goes out only when GM_CAN_MIN also passes. Sp6 is sent at the end.
     */
    private ArrayList scanGmModules(boolean scanCommon)
    {
        headersOn = getConnection().isCommandSupported(ElmCommands.getH1Command());
        trySend(ElmCommands.getX1Command());
        multiResponseOn = true;

        ArrayList rets = new ArrayList();
        ArrayList canTypes = new ArrayList();
        canTypes.add(GMCANModule.ModuleType.CAN);
        if (FirmwareGate.GM_HS2CAN_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage())) {
            canTypes.add(GMCANModule.ModuleType.HS2CAN);
        }
        if (FirmwareGate.GM_HS4CAN_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage())) {
            canTypes.add(GMCANModule.ModuleType.HS4CAN);
        }
        for (Object canType : canTypes)
        {
            gmModuleType = (GMCANModule.ModuleType)canType;
            if (FirmwareGate.GM_CAN_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage()))
            {
                if (gmModuleType == GMCANModule.ModuleType.HS2CAN)
                    trySend(ObdUtils.formatString("%s%s", new Object[] { ElmCommands.monitorCommand, "CD" }));
                else if (gmModuleType == GMCANModule.ModuleType.HS4CAN)
                    trySend(ObdUtils.formatString("%s%s", new Object[] { ElmCommands.monitorCommand, "3B" }));
            }
            rets.addAll(readModules(scanCommon,BusType.CAN));
        }
        trySend(ElmCommands.getSp6Command());

        return rets;
    }

    private ArrayList scanChryslerModules(boolean scanCommon) {
        ArrayList results = new ArrayList();

        // Protocols 9 and 7 take the second track, and every other busProtocol takes the first.
        // Each track uses only its own list: canTypes for the first track and canHeaders for the
        // second.
        int firmwareTrack = this.busProtocol == 9 ? 1 : this.busProtocol == 7 ? 1 : 0;
        ArrayList canTypes = new ArrayList();
        ArrayList canHeaders = new ArrayList();

        canTypes.add(ChryslerCANModule.SCANTYPE.OG_CAN);
        canHeaders.add(ChryslerCANModule.SCANTYPE.CAN_29_REG);
        if (FirmwareGate.CHRYSLER_IHS_CAN_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage()))
        {
            canTypes.add(ChryslerCANModule.SCANTYPE.CAN_IHS_11);
            canHeaders.add(ChryslerCANModule.SCANTYPE.CAN_IHS_29);
        }
        if (FirmwareGate.CHRYSLER_CH_CAN_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage())) {
            canHeaders.add(ChryslerCANModule.SCANTYPE.CH_CAN);
        }
        if (FirmwareGate.CHRYSLER_CANB_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage())) {
            canHeaders.add(ChryslerCANModule.SCANTYPE.CAN_B);
        }
        // The first track uses Rp1 headers and reads OG_CAN, then CAN_IHS_11 after spCommand when
        // that gate passes, and it returns without sending Sp7.
        if (firmwareTrack == 0)
        {
            enableCanHeaders();
            for (Object canType : canTypes)
            {
                chryslerScanType = ((ChryslerCANModule.SCANTYPE)canType);
                if (chryslerScanType == ChryslerCANModule.SCANTYPE.CAN_IHS_11) {
                    trySend(ElmCommands.spCommand);
                }
                results.addAll(readModules(scanCommon, BusType.CAN));
            }
            return results;
        }
        // The second track sends H1 and, for each type, the command that finishChryslerModule
        // repeats for single-module reads. CAN_B results get a CAN_B_FLAG extra, and the list ends
        // with Sp7.
        trySend(ElmCommands.getH1Command());
        headersOn = true;
        for (Object canHeader : canHeaders)
        {
            chryslerScanType = ((ChryslerCANModule.SCANTYPE)canHeader);
            if (chryslerScanType == ChryslerCANModule.SCANTYPE.CAN_B) {
                trySend(ElmCommands.getSpLessThanCommand());
            } else if (chryslerScanType == ChryslerCANModule.SCANTYPE.CH_CAN) {
                trySend(ElmCommands.getSp7Command());
                trySend(ObdUtils.formatString("%s%s", new Object[] { ElmCommands.monitorCommand, "CD" }));
            } else if (chryslerScanType == ChryslerCANModule.SCANTYPE.CAN_IHS_29) {
                trySend(ElmCommands.spCommand);
            }
            ArrayList scannedModules = readModules(scanCommon, BusType.CAN);
            if (chryslerScanType == ChryslerCANModule.SCANTYPE.CAN_B) {
                for (Object scanned : scannedModules)
                {
                    EnhancedModule module = (EnhancedModule) scanned;
                    if (module.getExtras() == null) module.setExtras(new HashMap());
                    module.getExtras().put("CAN_B_FLAG", "YuP!");
                }
            }
            results.addAll(scannedModules);
        }
        trySend(ElmCommands.getSp7Command());

        return results;
    }

    /**
     * Reads the ISO list normally, then narrows the ISO entry of moduleMap to modules whose extras
     * hold isDIAGH and reads again with readViaDiagh set. The narrowed entry stays in the map
     * afterwards. Every ISO module must have non-null extras, or the filter throws. The DIAGH
     * results are tagged *DIAGH and READ_VIA_DIAGH, which loadModule uses to pick the semicolon
     * protocol command.
     */
    private ArrayList scanHondaDiagh(boolean scanCommon) {
        ArrayList results = readModules(scanCommon, BusType.ISO);
        configureHonda();

        ArrayList startModules = new ArrayList();
        startModules.addAll(Arrays.asList((EnhancedModule[])this.moduleMap.get(BusType.ISO)));

        ArrayList nonDiaghMods = new ArrayList();
        for (Object startModule : startModules)
        {
            EnhancedModule module = (EnhancedModule) startModule;
            if (!module.getExtras().containsKey("isDIAGH")) {
                nonDiaghMods.add(module);
            }
        }

        startModules.removeAll(nonDiaghMods);
        this.moduleMap.put(BusType.ISO,startModules.toArray(new EnhancedModule[startModules.size()]));

        ArrayList acm = readModules(scanCommon, BusType.ISO);
        HondaKlineModule.readViaDiagh = false;
        for (Object anAcm : acm)
        {
            EnhancedModule emod = (EnhancedModule) anAcm;
            emod.setAcronym(emod.getAcronym() + "*DIAGH");
            if (emod.getExtras() == null) {
                emod.setExtras(new HashMap());
            }
            emod.getExtras().put("READ_VIA_DIAGH", "1");
        }
        results.addAll(acm);
        logInfo(ObdUtils.formatString("Switching back to %s Protocol", ElmCommands.getSp5Command()));
        trySend(ElmCommands.getSp5Command());

        return results;
    }

    /**
     * The pin list depends on the connection's error count and the sensor capabilities. Before
     * each pin's read, the static klineWaitPending and respondedHighPin are set. Results are
     * tagged by pin and merged with findMatchingModule, like the Mercedes scan.
     */
    private ArrayList scanHyundaiPins(boolean scanCommon) {
        ensureIsoBus();

        ArrayList results = new ArrayList();
        int[] vals = KlineFaultModule.getPinsForCapabilities(getConnection().getErrorCount(),SensorCapabilities.fromVersion(getVehicleInfo().getVoltage()));
        for (int pin : vals)
        {
            logInfo("SWITCHING TO PIN: " + Integer.toHexString(pin).toUpperCase(Locale.US));
            this.getConnection().isCommandSupported(ElmCommands.monitorCommand + Integer.toHexString(pin << 4).toUpperCase());
            KlineFaultModule.klineWaitPending = true;
            KlineFaultModule.respondedHighPin = pin;

            ArrayList acm = readModules(scanCommon, BusType.ISO);
            for (Object anAcm : acm)
            {
                EnhancedModule emod = (EnhancedModule) anAcm;
                emod.setAcronym(emod.getAcronym() + "_PIN_" + pin);

                EnhancedModule match = findMatchingModule(emod.getRequestId(), emod.getResponseId(), emod.getAcronym(), results);
                if (match == null)
                {
                    results.add(emod);
                }
                else
                {
                    mergeModuleCodes(match, emod);
                }
            }
            // Only after pin 12, multi-response is turned off, a header is set, and the MUT bus is
            // read, with its modules added unmerged. This is why scanAllBuses skips the Hyundai
            // MUT key.
            if (pin == 12) {
                resetMultiResponse();

                trySend(ObdUtils.formatString("%s8040F1", new Object[] { ElmCommands.getShCommand() }));

                results.addAll(readModules(scanCommon,BusType.MUT));
            }
        }
        return results;
    }

    /**
     * If the MERCEDES_NON_CAN_MIN gate fails, this returns an empty list. Otherwise, each pin in
     * the capability table is selected, the connection's retry policy is keyed to that pin, and
     * pendingPinSwitch is set so the first reader after the switch waits. Results are tagged and
     * merged by pin.
     */
    private ArrayList scanMercedesPins(boolean scanCommon, BusType busType) {
        ensureIsoBus();
        ArrayList results = new ArrayList();
        if (FirmwareGate.MERCEDES_NON_CAN_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage()))
        {
            int[] vals = (int[]) MercedesKwpModule.pinsByCapability.get(SensorCapabilities.fromVersion(getVehicleInfo().getVoltage()));
            for (int pin : vals)
            {
                String pinHex = ObdUtils.toHexPair(pin, 0);
                logInfo(ObdUtils.formatString("Sending pin switch command: %s", new Object[] { ElmCommands.monitorCommand + pinHex }));
                trySend(ElmCommands.monitorCommand + pinHex);

                getConnection().setRetryPolicy(pin, 0);
                this.pendingPinSwitch = true;

                ArrayList acm = readModules(scanCommon, busType);
                for (Object anAcm : acm)
                {
                    EnhancedModule emod = (EnhancedModule) anAcm;
                    emod.setAcronym(emod.getAcronym() + "_PIN_" + pin);

                    EnhancedModule match = findMatchingModule(emod.getRequestId(), emod.getResponseId(), emod.getAcronym(), results);
                    if (match == null)
                    {
                        results.add(emod);
                    }
                    else
                    {
                        mergeModuleCodes(match, emod);
                    }
                }
            }
        }
        return results;
    }

    /**
     * needsInitialWait is set before the read. The LMKB command afterwards is the same one
     * loadModule sends after a single Mitsubishi non-CAN read.
     */
    private ArrayList scanMitsubishiModules(boolean scanCommon)
    {
        trySend(ElmCommands.kr1Command);
        MitsubishiBitModule.needsInitialWait = true;
        ArrayList results = readModules(scanCommon, BusType.ISO);
        trySend(ObdUtils.formatString("%s%s",new Object[] { "LMKB", "28A0" }));

        return results;
    }

    /**
     * The first read runs with extendedCanMode false, which resetManufacturerVars ensures at scan
     * start, so createModule returns only modules without isExtCAN. setupExtendedCan then flips
     * the mode, and the second read returns only isExtCAN modules, which are tagged *EX. The mode
     * stays on after this returns.
     */
    private ArrayList scanToyotaExtendedCan(boolean scanCommon)
    {
        ArrayList results = readModules(scanCommon, BusType.CAN);

        logInfo("Switching to extended can modules");
        setupExtendedCan();
        ArrayList extModules = readModules(scanCommon, BusType.CAN);
        for (Object extModule : extModules)
        {
            EnhancedModule module = (EnhancedModule) extModule;
            module.setAcronym(module.getAcronym() + "*EX");
            if (module.getExtras() == null) {
                module.setExtras(new HashMap());
            }
            module.getExtras().put("isExtCAN", "1");
        }
        results.addAll(extModules);

        return results;
    }

    /**
     * setVagMode(false) clears tp2Enabled and sets vagNoTp2 for the second pass. The CAN entry
     * keeps only modules not in results that carry a non-empty TP2 extra and pass the common
     * filter. Modules already in results, or without TP2, lower totalSteps, but modules skipped by
     * the common filter do not. The narrowed entry replaces the map value for good.
     * setVagMode(true) restores the mode at the end.
     */
    private ArrayList scanVwModules(ArrayList results, boolean scanCommon) {
        setVagMode(false);

        ArrayList finalCanList = new ArrayList();
        EnhancedModule[] modulesLDO = (EnhancedModule[])this.moduleMap.get(BusType.CAN);

        for (EnhancedModule CModule : modulesLDO)
        {
            if (!results.contains(CModule))
            {
                if ((scanCommon) && (!CModule.isCommonModule())) {
                    continue;
                }
                if ((CModule.getExtras() != null) && (CModule.getExtras().get("TP2") != null)
                        && (!CModule.getExtras().get("TP2").isEmpty()))
                {
                    finalCanList.add(CModule);
                    continue;
                }
            }
            this.totalSteps -= 1;
        }

        this.moduleMap.put(BusType.CAN, finalCanList.toArray(new EnhancedModule[finalCanList.size()]));
        ArrayList acm = readModules(scanCommon, BusType.CAN);

        // Second-pass modules that match a first-pass result on ids and acronym only add codes to
        // it through mergeModuleCodes, so the caller gets one entry per module.
        for (Object anAcm : acm)
        {
            EnhancedModule emod = (EnhancedModule) anAcm;
            EnhancedModule match = findMatchingModule(emod.getRequestId(), emod.getResponseId(), emod.getAcronym(), results);
            if (match == null)
            {
                results.add(emod);
            }
            else
            {
                mergeModuleCodes(match, emod);
            }
        }
        setVagMode(true);

        return results;
    }

    /**
     * For each module whose acronym does not start with VAGglob, every other module sharing both
     * its request and response ids gets those ids blanked, and that includes other normal modules.
     * Order decides which one keeps its ids: with normal modules A and B and glob G all on ids X
     * and Y, A is processed first and blanks B and G. The array is changed in place and put back,
     * and scanAllBuses runs this every time it reaches the VOLKSWAGEN CAN bus.
     */
    private void mergeVagGlobalModules() {
        EnhancedModule[] modulesLDO = (EnhancedModule[])this.moduleMap.get(BusType.CAN);

        ArrayList normalModules = new ArrayList();
        for (EnhancedModule LDO : modulesLDO)
        {
            if (!LDO.getAcronym().startsWith("VAGglob")) {
                normalModules.add(LDO);
            }
        }
        for (Object normalModule : normalModules)
        {
            EnhancedModule nscGlob = (EnhancedModule) normalModule;
            for (EnhancedModule CModule : modulesLDO) {
                if (CModule != nscGlob) {
                    if ((CModule.getRequestId().equals(nscGlob.getRequestId())) && (CModule.getResponseId().equals(nscGlob.getResponseId())))
                    {
                        CModule.setRequestId("");
                        CModule.setResponseId("");
                    }
                }
            }
        }
        this.moduleMap.put(BusType.CAN, modulesLDO);
    }

    /**
     * Only changes fields and sends no command. busProtocol goes back to the connection's
     * getRetryCount, the same value loadModule switches to at the end.
     */
    private void resetManufacturerVars()
    {
        logInfo("Resetting man-specific variables.");

        this.vagNoTp2 = false;
        this.extendedCanMode = false;
        this.busProtocol = getConnection().getRetryCount();
    }

    /**
     * Walks the modules for one bus and builds a reader for each one that passes the filters. It
     * runs the reader up to three times, returns copies of the modules that gained codes, and
     * records modules that answered without codes. A disconnect ends the walk early and returns
     * the partial list, without throwing.
     */
    private ArrayList readModules(Boolean isCommon, BusType onBus)
    {
        ArrayList results = new ArrayList();
        logModules((EnhancedModule[])this.moduleMap.get(onBus), onBus);
        try {
            int mitsu3ModuleMax = 0;
            EnhancedModule bestMitsuModule = null;

            for (EnhancedModule module : (EnhancedModule[])this.moduleMap.get(onBus))
            {
                // Each module checks isConnected. A false result throws
                // SensorDisconnectedException, which the catch at the end swallows, so the caller
                // cannot tell a partial scan from a full one.
                if (this.vehicle.isConnected())
                {
                    if (module.getDescription() == null)
                    {
                        VehicleScanBase.getLogger().warn("NO DESCRIPTION ON MODULE: " + module.getAcronym() + " REQ ID: " + module.getRequestId());
                    }
                    else if ((!module.getDescription().contains("Permanent Code")) && (!module.getDescription().contains("Confirmed Code")) && (!module.getDescription().contains("Pending Code")))
                    {
                        // A full scan takes every module and a common scan only common ones,
                        // except that Mercedes CAN modules are always taken. isCommon is a boxed
                        // Boolean, so a null value throws when unboxed.
                        if ((!isCommon) || ((isCommon) && (module.isCommonModule())) || ((onBus.equals(BusType.CAN)) && (this.manufacturer.equals(Manufacturer.MERCEDES))))
                        {
                            // createModule may switch protocol and send setup commands before
                            // returning. A null reader means the module does not belong to the
                            // current GM, Chrysler, Toyota or Subaru pass, and it is skipped after
                            // progress has already counted it.
                            this.currentModule = createModule(this.manufacturer, module);

                            updateProgress();

                            if (this.currentModule != null)
                            {
                                logInfo(ObdUtils.formatString("Loaded: %s on %s", new Object[] { this.currentModule.getDescription(), onBus }));
                                // The three lists are emptied before the attempts so that
                                // getCodeList below reflects only this read.
                                module.setCodeList(new ArrayList());
                                module.setStatusList(new ArrayList());
                                module.setDescriptionList(new ArrayList());
                                boolean running = true;
                                // isEnabled runs on every pass. The loop stops after three passes,
                                // after a single pass when getSettings is null, when
                                // isValidResponse returns false, or when the Toyota key check
                                // pauses. If buildCommand returns null, running stays true and the
                                // next pass follows.
                                for (int count = 0; count < 3; count++)
                                {
                                    if (!running) {
                                        break;
                                    }
                                    this.currentModule.isEnabled();
                                    if ((this.currentModule instanceof ToyotaKLineModule))
                                    {
                                        // When the Toyota reader reports a single line with no
                                        // data, the scan is paused, onComplete fires, and this
                                        // thread polls until unpause clears the pause. No further
                                        // attempts are made on that module.
                                        if (this.isWaitingForKey((ToyotaKLineModule)this.currentModule))
                                        {
                                            this.waitWhilePaused();
                                            break;
                                        }
                                    }
                                    String errorCheck = null;
                                    ResponseChecker ec = getSettings();
                                    if (ec != null)
                                    {
                                        errorCheck = ec.buildCommand(this.currentModule, getVehicleInfo().getVin(), onBus);
                                        if (errorCheck != null) {
                                            running = ec.isValidResponse(this.currentModule.getResponseState(), errorCheck, getVehicleInfo().getVin());
                                        } else {
                                            logDebug("MODULE KEY NOT FOUND FOR MODULE " + this.currentModule.getDescription());
                                        }
                                    }
                                    else
                                    {
                                        running = false;
                                    }
                                }
                                EnhancedModule newModule;
                                // Of the three Mitsubishi K-Line ABS entries, keep the one with codes and the highest mitsu_pos
                                if (((this.currentModule instanceof MitsubishiBitModule)) && (module.getRequestId().equals("04")))
                                {
                                    // The first entries do nothing but continue, and none is
                                    // reported until the third is seen. At that point module
                                    // becomes the entry with codes and the highest mitsu_pos; for
                                    // example, if positions 1 and 3 have codes, position 3 wins.
                                    // If none had codes, the third continues as well, so nothing
                                    // is reported and failedModules is not updated. Every entry
                                    // must carry a numeric mitsu_pos extra.
                                    mitsu3ModuleMax++;
                                    logInfo("Scanned Mitsu-KLine ABS #: " + mitsu3ModuleMax);
                                    if (module.getCodeList().size() > 0)
                                        if ((bestMitsuModule == null) || (Integer.parseInt(bestMitsuModule.getExtras().get("mitsu_pos")) < Integer.parseInt(module.getExtras().get("mitsu_pos")))) {
                                            bestMitsuModule = module;
                                        }

                                    if ((mitsu3ModuleMax == 3) && (bestMitsuModule != null))
                                        module = bestMitsuModule;
                                    else {
                                        continue;
                                    }
                                }
                                // Only a copy is reported and returned, so resetting the lists on
                                // the map entry in a later scan does not clear results already
                                // handed out.
                                if (module.getCodeList().size() > 0)
                                {
                                    newModule = new EnhancedModule(module);
                                    this.callback.onModuleAdded(newModule);
                                    results.add(newModule);
                                    logInfo(ObdUtils.formatString("FOUND CODES ON %s %s", new Object[] { module.getDescription(), module.getBusType().name() }));
                                }
                                else if (this.currentModule.getResponseState() == ResponseState.HasData)
                                {
                                    // A module that answered with data but no codes is added to
                                    // failedModules unless an entry with the same description and
                                    // requestId is already there. Guava's Collections2.filter
                                    // gives a live filtered view, and only its isEmpty is checked.
                                    final EnhancedModule tmod = new EnhancedModule(module);
                                    @SuppressWarnings("unchecked")
                                    Collection modules = Collections2.filter(this.failedModules, new Predicate<EnhancedModule>() {
                                        @Override
                                        public boolean apply(EnhancedModule candidate) {
                                            return (candidate.getDescription().equals(tmod.getDescription()))
                                                    && (candidate.getRequestId().equals(tmod.getRequestId()));
                                        }
                                    });
                                    if (modules.isEmpty()) {
                                        this.failedModules.add(tmod);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    VehicleScanBase.getLogger().warn("Vehicle disconnected!");
                    throw new SensorDisconnectedException();
                }
            }
        }
        catch(SensorDisconnectedException s)
        {
            VehicleScanBase.getLogger().warn("Sensor is disconnected!");
        }
        return results;
    }

    /**
     * Bus types that protocolForBus maps to 0 cause no switch. For GM while on protocol 2, the Sp6
     * command and a CM mask are sent instead of the numbered SP command, yet proto is still
     * recorded. An exception sets busProtocol to 0, so later comparisons see a mismatch and switch
     * again.
     */
    private void switchProtocol(BusType busType)
    {
        int proto = protocolForBus(busType);

        if (proto == 0) {
            logDebug("Bus has already been changed.");
        } else {
            try {
                if ((this.manufacturer == Manufacturer.GM) && (this.busProtocol == 2)) {
                    trySend(ElmCommands.getSp6Command());
                    trySend(ElmCommands.getCmCommand() + "7FF");
                } else {
                    trySend(ElmCommands.getSpCommand() + proto);
                }

                this.busProtocol = proto;
            }
            catch (Exception ex)
            {
                logDebug("Error getting current protocol");
                logDebug("Switching to bus " + ObdProtocols.protocolNameFromId(proto));
                this.busProtocol = 0;
            }
        }
    }

    /**
     * Returns the connection's raw response. clearBuffer and the Nissan and exit paths ignore it.
     */
    private String sendRaw(String raw)
    {
        return getConnection().sendCommand(raw);
    }

    private void clearBuffer()
    {
        logInfo("Clearing buffer");
        sendRaw("");
    }

    /**
     * Returns whether the connection accepted the command. Most callers ignore the result and
     * update their flags either way.
     */
    private boolean trySend(String cmd)
    {
        return getConnection().isCommandSupported(cmd);
    }

    /**
     * Appends each code from curr that is not in prev, or whose status differs from the status at
     * its first occurrence in prev. The three parallel lists on both modules must have equal
     * lengths. For example, prev [X1 with status A] merged with curr [X1 with status B, X2 with
     * status A] gives [X1 A, X1 B, X2 A]. prev gets new lists and curr is left unchanged.
     */
    private void mergeModuleCodes(EnhancedModule prev, EnhancedModule curr) {
        ArrayList codes = new ArrayList(prev.getCodeList());
        ArrayList codeStatus = new ArrayList(prev.getStatusList());
        ArrayList codeDescriptions = new ArrayList(prev.getDescriptionList());
        ArrayList otherCodes = new ArrayList(curr.getCodeList());
        ArrayList otherCodesStatus = new ArrayList(curr.getStatusList());
        ArrayList otherCodesDescriptions = new ArrayList(curr.getDescriptionList());
        for (int index = 0; index < otherCodes.size(); index++)
        {
            String dtc = (String)otherCodes.get(index);
            if ((!codes.contains(dtc)) || (!((String)codeStatus.get(codes.indexOf(dtc))).equals(otherCodesStatus.get(index))))
            {
                codes.add(dtc);
                codeStatus.add((String)otherCodesStatus.get(index));
                codeDescriptions.add((String)otherCodesDescriptions.get(index));
            }
        }
        prev.setCodeList(codes);
        prev.setStatusList(codeStatus);
        prev.setDescriptionList(codeDescriptions);
    }

    /**
     * The factory may return null, and then loadModuleList and scanAllBuses use the XML configs. A
     * non-null source gets this scanner as its registry.
     */
    private void loadModuleSource() {
        this.moduleSource = ModuleSourceFactory.createModuleSource(this.manufacturer, this.vehicle.getBusType(), this.busProtocol);
        if (this.moduleSource != null)
            this.moduleSource.setModuleRegistry(this);
    }

    /**
     * Polls every 1000 ms through ObdUtils.sleepIfEnabled with no timeout, so the read stays
     * blocked until unpause is called.
     */
    private void waitWhilePaused()
    {
        while (this.scanPaused)
        {
            logInfo("Scan is currently paused - checking back in 1 sec");
            ObdUtils.sleepIfEnabled(1000);
        }
    }

    /**
     * Sends the two K-bus checks only for BMW on a CAN protocol, returning false as soon as one is
     * rejected. Every other case returns true without sending anything.
     */
    boolean checkBmwKbus()
    {
        if ((this.manufacturer == Manufacturer.BMW) && (ObdProtocols.isCanProtocol(this.busProtocol)))
        {
            if (!getConnection().isCommandSupported(ObdUtils.formatString("%s6F1", new Object[] { ElmCommands.getShCommand() }))) {
                return false;
            }
            String kbusScan = "LMCD1";
            if (!getConnection().isCommandSupported(kbusScan)) {
                return false;
            }
        }
        return true;
    }

    void ensureHeaders()
    {
        if (!headersOn) {
            enableHeaders();
        }
    }

    /**
     * Restores the original protocol, sends the CAN mask back if one was applied, reinitialises
     * K-line when that was the original, resets the per-manufacturer wait flags, and turns
     * echo-related modes off when the vehicle info is not enabled. canFixApplied stays true
     * afterwards; only resetFlags clears it.
     */
    void exitScanMode()
    {
        logInfo("Exiting Scan mode");
        // The switch is skipped when originalProtocol is 0 or already matches busProtocol.
        if ((this.originalProtocol != this.busProtocol) && (this.originalProtocol != 0))
        {
            logInfo("Setting protocol to: " + this.originalProtocol);
            trySend(ElmCommands.getSpCommand() + this.originalProtocol);
        }

        if (canFixApplied)
        {
            // The restoring mask depends on the original protocol: ids 9 and 7 get the longer
            // mask, and all others get the shorter one.
            if ((this.originalProtocol == 9) || (this.originalProtocol == 7)) {
                trySend(ElmCommands.getCmCommand() + "FFFFFF00");
            } else {
                trySend(ElmCommands.getCmCommand() + "7F8");
            }
        }

        trySend(ElmCommands.getDCommand());

        // The raw request is sent three times with debug mode off, and debug mode is turned back
        // on afterwards. All three responses are discarded.
        getConnection().setDebugMode(false);
        sendRaw("010D");
        sendRaw("010D");
        sendRaw("010D");
        getConnection().setDebugMode(true);

        logInfo("original bus: " + this.originalProtocol);

        if (this.headersSet) {
            this.headersSet = false;
        }

        // The loop makes up to 10 tries, sleeping 1000 ms after each rejected X0. For example,
        // success on the third try leaves initCount at 2, while initCount reaches 10 only when
        // every try failed.
        if (isKLineProtocol())
        {
            int initCount = 0;

            while (initCount < 10)
            {
                if (trySend(ElmCommands.getX0Command()))
                {
                    logInfo("KLine bus reinitialized successfully");
                    break;
                }
                logInfo("Kline sleeping 1000ms");
                ObdUtils.sleepIfEnabled(1000);
                initCount++;
            }

            if (initCount == 10) {
                logInfo("did not successfully reinitialize");
            }
        }

        // These static flags make the next BMW K-bus or VW call-up reader start with its initial
        // wait or first-call handling.
        if (this.manufacturer == Manufacturer.BMW) {
            BmwKbusModule.bmwWaitPending = true;
        }
        if (this.manufacturer == Manufacturer.VOLKSWAGEN) {
            CallUpFaultModule.firstCall = true;
        }
        // Multi-response, linefeeds, echo and headers are turned off and the Rp headers are reset.
        // headersOn is not changed here.
        if (!getVehicleInfo().isEnabled())
        {
            trySend(ElmCommands.getX0Command());

            trySend(ElmCommands.getL0Command());
            trySend(ElmCommands.getE0Command());
            trySend(ElmCommands.getH0Command());
            resetHeaders();
        }

        clearBuffer();
    }

    /**
     * Maps a bus type to the protocol id that switchProtocol sends, with 0 meaning there is
     * nothing to switch to. CAN follows originalProtocol when that is 7, 9 or 8, and otherwise
     * uses 6; for example, originalProtocol 9 gives 9 and originalProtocol 5 gives 6. ISO and
     * KLINE both map to 5.
     */
    int protocolForBus(BusType busType)
    {
        if (busType == BusType.PWM) {
            return 1;
        }
        if (busType == BusType.VPW) {
            return 2;
        }
        if (busType == BusType.ISO) {
            return 5;
        }
        if (busType == BusType.KLINE) {
            return 5;
        }
        if (busType == BusType.MBISO) {
            return 3;
        }
        if (busType == BusType.CAN)
        {
            if (this.originalProtocol == 7) {
                return 7;
            }
            if (this.originalProtocol == 9) {
                return 9;
            }
            if (this.originalProtocol == 8) {
                return 8;
            }
            return 6;
        }

        return 0;
    }

    /**
     * Discards the previous map and rebuilds it from the config for the given bus type. The
     * returned map is the same object stored in moduleMap.
     */
    HashMap loadModules(BusType busType)
    {
        VehicleScanBase.getLogger().info("Attempting to load module list");
        this.moduleMap = new LinkedHashMap();
        loadModulesForConfig(createBusConfig(busType));
        return this.moduleMap;
    }

    /**
     * Returns the live list, which scanAllBuses replaces with a new one at the start of each scan.
     */
    ArrayList getFailedModules() {
        return this.failedModules;
    }

    /**
     * Counts from the current moduleMap, so it must be called after the map for this scan is
     * final, as scanAllBuses does.
     */
    int estimateScanCount(boolean scanCommonOnly) {
        ScanCountCalculator calculator = new ScanCountCalculator(this.manufacturer, this.busProtocol, scanCommonOnly);
        calculator.setModules(this.moduleMap);
        return calculator.estimateScanCount();
    }

    /**
     * The source has to be created first, because loadModuleList chooses between it and the XML
     * configs.
     */
    public void initialize() {
        loadModuleSource();
        loadModuleList();
    }

    /**
     * Chooses a reader class by bus type and manufacturer and returns null when the module does
     * not belong to the current pass. As a side effect it switches protocols, sets headers and
     * multi-response, and applies the CAN mask. The protocol check at the end runs only for paths
     * that reach it; the paths that return early skip it.
     */
    protected ModuleInfo createModule(Manufacturer man, IEnhancedModule laModule) {
        EnhancedModule enhancedModule = (EnhancedModule) laModule;
        ModuleInfo result = null;

        // Rp1 headers are turned on once for these manufacturers' CAN modules.
        if ((enhancedModule.getBusType().equals(BusType.CAN)) && (!headersSet) && ((man.equals(Manufacturer.FORD)) || (man.equals(Manufacturer.MITSUBISHI)) || (man.equals(Manufacturer.SUBARU)) || (man.equals(Manufacturer.TOYOTA)) || (man.equals(Manufacturer.NISSAN)))) {
            enableCanHeaders();
        }

        if ((enhancedModule.getBusType() == BusType.CAN) || (enhancedModule.getBusType() == BusType.CAN_B) || (enhancedModule.getBusType() == BusType.GM_LAN))
        {
            // The mask is applied once, for the first CAN, CAN_B or GM_LAN module. Volkswagen may
            // first switch protocol to suit the module's bus. Honda, or protocol 9 or 7, gets the
            // longer mask and everything else the shorter one.
            if (!canFixApplied)
            {
                if (man.equals(Manufacturer.VOLKSWAGEN))
                {
                    String busProt = ObdProtocols.protocolNameFromId(this.busProtocol);
                    if ((!busProt.contains(enhancedModule.getBusType().name())) && (!busProt.equals(ObdProtocols.protocolNameFromId(protocolForBus(enhancedModule.getBusType())))))
                    {
                        switchProtocol(enhancedModule.getBusType());
                    }
                }
                logInfo("MODULE: turning on CAN fix");
                if ((man == Manufacturer.HONDA) || (this.busProtocol == 9) || (this.busProtocol == 7)) {
                    trySend(ElmCommands.getCmCommand() + "1FFFFFFF");
                }
                else {
                    trySend(ElmCommands.getCmCommand() + "7FF");
                }
                canFixApplied = true;
            }

            // The switch drops any module whose own type check does not match chryslerScanType.
            // CAN_B modules are accepted with the same isCan29Reg check as CAN_29_REG.
            if (man == Manufacturer.CHRYSLER)
            {
                if ((this.busProtocol == 9) || (this.busProtocol == 7)) {
                    ensureHeaders();
                }
                ChryslerCANModule m = new ChryslerCANModule(enhancedModule);

                switch (chryslerScanType)
                {
                    case OG_CAN:
                        if (!m.isOgCan()) {
                            return null;
                        }
                        break;
                    case CAN_IHS_11:
                        if (!m.isCanIhs11()) {
                            return null;
                        }
                        break;
                    case CAN_29_REG:
                        if (!m.isCan29Reg()) {
                            return null;
                        }
                        break;
                    case CAN_B:
                        if (!m.isCan29Reg()) {
                            return null;
                        }
                        break;
                    case CH_CAN:
                        if (!m.isChCan()) {
                            return null;
                        }
                        break;
                    case CAN_IHS_29:
                        if (!m.isCanIhs29()) {
                            return null;
                        }
                        break;
                    default:
                        break;
                }
                result = m;
            }
            else if ((man == Manufacturer.FORD) || (man == Manufacturer.MAZDA))
            {
                result = new FordAbsModule(enhancedModule);
            }
            else if (man == Manufacturer.GM)
            {
                // GM_LAN modules are returned without the type check and skip the protocol check
                // at the end. GM CAN modules must match gmModuleType.
                if (!multiResponseOn)
                {
                    trySend(ElmCommands.getX1Command());
                    multiResponseOn = true;
                }
                GMCANModule m = new GMCANModule(enhancedModule);
                if (enhancedModule.getBusType().equals(BusType.GM_LAN))
                {
                    return m;
                }
                if (m.detectModuleType() != gmModuleType)
                {
                    return null;
                }
                result = m;
            }
            else if (man == Manufacturer.TOYOTA)
            {
                ToyotaCanDtcModule m = new ToyotaCanDtcModule(enhancedModule);
                // The condition holds exactly when the module carries isExtCAN if and only if
                // extendedCanMode is on. An extended module in normal mode, or a normal module in
                // extended mode, gets null.
                if (((m.getExtras().containsKey("isExtCAN")) || (!this.extendedCanMode)) && ((!m.getExtras().containsKey("isExtCAN")) || (this.extendedCanMode)))
                {
                    return m;
                }
                else
                {
                    logInfo("Not supposed to read this module right now - returning null");
                    return null;
                }
            }
            else if (man == Manufacturer.BMW)
            {
                result = new BmwCanModule(enhancedModule);
            }
            else if (man == Manufacturer.NISSAN)
            {
                result = new NissanCanModule(enhancedModule);
            }
            else if (man == Manufacturer.VOLKSWAGEN)
            {
                // vwSetupDone sends the pair of mode commands once after each setVagMode call.
                // With tp2Enabled on, X0 and Cr0 are sent; with it off, X1 and Cr1. vagNoTp2 is
                // passed to the reader as its flag.
                ensureHeaders();
                if ((this.tp2Enabled) && (!this.vwSetupDone))
                {
                    this.vwSetupDone = true;
                    trySend(ElmCommands.getX0Command());
                    trySend(ElmCommands.getCr0Command());
                }
                else if ((!this.tp2Enabled) && (!this.vwSetupDone))
                {
                    this.vwSetupDone = true;
                    trySend(ElmCommands.getX1Command());
                    trySend(ElmCommands.getCr1Command());
                }
                result = this.vagNoTp2 ? new VAGCANModule(enhancedModule, Boolean.valueOf(true)) : new VAGCANModule(enhancedModule, Boolean.valueOf(false));
            }
            else if (man == Manufacturer.HONDA)
            {
                result = new IsoTpCanModule(enhancedModule);
            }
            else if (man == Manufacturer.HYUNDAI)
            {
                if (!headersOn)
                {
                    enableHeaders();
                }
                result = new UdsCanModule(enhancedModule);
            }
            else if (man == Manufacturer.MERCEDES)
            {
                result = new KwpUdsModule(enhancedModule);
            }
            else if (man == Manufacturer.MITSUBISHI)
            {
                result = new MitsubishiModule(enhancedModule);
            }
            else if (man == Manufacturer.SUBARU)
            {
                // Uses the same rule as the Toyota branch: a module is returned only when having
                // isExtCAN matches extendedCanMode. It returns directly and skips the protocol
                // check.
                UdsDtcModule m = new UdsDtcModule(enhancedModule);
                if (this.extendedCanMode)
                {
                    if (!m.getExtras().containsKey("isExtCAN"))
                    {
                        logInfo("Not supposed to read this module right now - returning null (E-CAN)o");
                        return null;
                    }
                }
                else if (m.getExtras().containsKey("isExtCAN"))
                {
                    logInfo("Not supposed to read this module right now - returning null (C-29)");
                    return null;
                }
                return m;
            }
        }
        else if (enhancedModule.getBusType() == BusType.ISO)
        {
            // Every ISO module first forces busProtocol into the 3, 4 or 5 group.
            ensureIsoBus();
            if (man == Manufacturer.TOYOTA)
            {
                // Only the recorded id changes here, and no command is sent. Any value outside 3,
                // 4 and 5 becomes 5, and 3 or 4 becomes originalProtocol.
                if ((this.busProtocol != 3) && (this.busProtocol != 5) && (this.busProtocol != 4))
                {
                    this.busProtocol = 5;
                }
                else if (this.busProtocol != 5)
                {
                    this.busProtocol = this.originalProtocol;
                }
                if (!multiResponseOn) {
                    enableMultiResponse();
                }
                if (!headersOn) {
                    enableHeaders();
                }
                result = new ToyotaKLineModule(enhancedModule);
            }
            else if (man == Manufacturer.BMW)
            {
                // scanModulesOnBus and loadModule set inBmwScan only for the second pass, so the
                // first pass builds K-bus readers and the second builds K-line readers.
                if (this.inBmwScan) {
                    result = new BmwKlineModule(enhancedModule);
                } else {
                    result = new BmwKbusModule(enhancedModule);
                }
            }
            else if (man == Manufacturer.NISSAN)
            {
                if (!multiResponseOn)
                    enableMultiResponse();
                if (!headersOn) {
                    enableHeaders();
                }
                result = new CurrentHistoryModule(enhancedModule);
            }
            else if (man == Manufacturer.VOLKSWAGEN)
            {
                if (!headersOn) {
                    enableHeaders();
                }
                result = new CallUpFaultModule(enhancedModule);
            }
            else if (man == Manufacturer.HONDA)
            {
                // Sp5 is sent when busProtocol differs from originalProtocol, and busProtocol is
                // left as it was.
                if (this.busProtocol != this.originalProtocol) {
                    trySend(ElmCommands.getSp5Command());
                }
                if (!headersOn) {
                    enableHeaders();
                }
                result = new HondaKlineModule(enhancedModule);
            }
            else if (man == Manufacturer.HYUNDAI)
            {
                if (!multiResponseOn)
                    enableMultiResponse();
                if (!headersOn)
                    enableHeaders();
                if (!this.baudRateOff)
                {
                    trySend(ElmCommands.getIfStateZeroCommand());
                    this.baudRateOff = true;
                }
                result = new KlineFaultModule(enhancedModule);
            }
            else if (man == Manufacturer.MERCEDES)
            {
                if (!headersOn)
                {
                    enableHeaders();
                }
                if (!multiResponseOn)
                {
                    enableMultiResponse();
                }
                result = new MercedesKwpModule(enhancedModule);
                // The pin-switch wait flag is handed to the reader once and cleared, so later
                // modules on the same pin do not wait.
                MercedesKwpModule.waitPending = this.pendingPinSwitch;
                this.pendingPinSwitch = false;
            }
            else if (man == Manufacturer.SUBARU)
            {
                result = SubaruModuleSource.createScanTask(enhancedModule);
            }
            else if (man == Manufacturer.MITSUBISHI)
            {
                result = new MitsubishiBitModule(enhancedModule);
            }
        }
        else if (BusType.NISSAN_CAN_ON_KLINE == enhancedModule.getBusType())
        {
            result = new NissanCanModule(enhancedModule);
        }
        else
        {
            // MUT modules return straight away without the protocol check, after scanHyundaiPins
            // has already set up that bus.
            if (BusType.MUT == enhancedModule.getBusType())
                return new MemorizedDtcModule(enhancedModule);
            // Chrysler below the error-count threshold moves to protocol 2 and uses
            // ChryslerAbsCodeParser. The Ford/Mazda and GM branches below use their own thresholds
            // in the same way.
            if ((man == Manufacturer.CHRYSLER) && (getConnection().getErrorCount() < 2012))
            {
                if (this.busProtocol != 2)
                {
                    trySend(ElmCommands.getSp2Command());
                    this.busProtocol = 2;
                }
                result = new ChryslerAbsCodeParser(enhancedModule);
            }
            else
            {
                if (((man == Manufacturer.FORD) || (man == Manufacturer.MAZDA)) && (getConnection().getErrorCount() < 2014))
                {
                    if (this.busProtocol != 1)
                    {
                        trySend(ElmCommands.getSp1Command());
                        this.busProtocol = 1;
                    }
                    if (!multiResponseOn)
                    {
                        trySend(ElmCommands.getX1Command());
                        multiResponseOn = true;
                    }
                    // Returns before the protocol check, since the protocol was just set.
                    return new Kwp2000Module(enhancedModule);
                }
                if ((man == Manufacturer.GM) && (getConnection().getErrorCount() < 2015))
                {
                    if (this.busProtocol != 2)
                    {
                        trySend(ElmCommands.getSp2Command());
                        this.busProtocol = 2;
                    }
                    if (!multiResponseOn)
                    {
                        trySend(ElmCommands.getX1Command());
                        multiResponseOn = true;
                    }
                    // headersOn records the inverse of whether the H0 command was accepted.
                    headersOn = !getConnection().isCommandSupported(ElmCommands.getH0Command());
                    result = new VpwGmModule(enhancedModule);
                }
                else if (enhancedModule.getBusType() == BusType.MBISO)
                {
                    if (!headersOn)
                    {
                        logDebug("TURNING ON HEADERS");
                        enableHeaders();
                    }
                    if (!multiResponseOn)
                    {
                        logDebug("TURNING ON MULTI-RESPONSE");
                        enableMultiResponse();
                    }
                    if (!this.baudRateOff)
                    {
                        logDebug("TURNING OFF BAUD RATE");
                        trySend(ElmCommands.getIfStateZeroCommand());
                        this.baudRateOff = true;
                    }
                    if (man == Manufacturer.MERCEDES)
                    {
                        result = new MercedesIsoModule(enhancedModule);
                        MercedesIsoModule.needsInitialWait = this.pendingPinSwitch;
                        this.pendingPinSwitch = false;
                    }
                }
            }
        }
        // A switch happens when the current protocol name neither contains the module's bus type
        // name nor equals the name of its mapped protocol. ISO_9141 is still accepted for MBISO
        // modules.
        String currentProt = ObdProtocols.protocolNameFromId(this.busProtocol);
        if ((!currentProt.contains(enhancedModule.getBusType().name()))
                && (!currentProt.equals(ObdProtocols.protocolNameFromId(protocolForBus(enhancedModule.getBusType()))))
                && ((!currentProt.equals("ISO_9141")) || (!enhancedModule.getBusType().name().equals("MBISO"))))
        {
            logInfo(ObdUtils.formatString("Attempting to switch OBD Protocols from %s to %s", new Object[] { this.busProtocol, enhancedModule.getBusType().name() }));
            switchProtocol(enhancedModule.getBusType());
        }
        return result;
    }

    /**
     * Sets the mode flag, then sends the header and filter commands and CD1. The mode stays on
     * until resetManufacturerVars clears it.
     */
    protected void setupExtendedCan()
    {
        logInfo("Performing extended CAN Setup");
        this.extendedCanMode = true;
        trySend(ObdUtils.formatString("%s%s", new Object[] { ElmCommands.getShCommand(), "750" }));
        trySend(ObdUtils.formatString("%s%s", new Object[] { ElmCommands.getCfCommand(), "758" }));
        trySend(ElmCommands.getCd1Command());
    }

    /**
     * When the Toyota reader reports a single line with no data, this sets scanPaused and calls
     * onComplete. readModules then blocks in waitWhilePaused until unpause.
     */
    boolean isWaitingForKey(ToyotaKLineModule toyotaKLineModule) {
        if ((toyotaKLineModule.singleLine) && (toyotaKLineModule.noDataSeen))
        {
            this.scanPaused = true;
            this.callback.onComplete();
            return true;
        }
        return false;
    }

    /**
     * Only clears flags and sends nothing, so the adapter keeps its current modes until the next
     * setup command. headersSet and baudRateOff are left as they are.
     */
    void resetFlags()
    {
        headersOn = false;
        multiResponseOn = false;
        canFixApplied = false;
    }

    /**
     * Clearing vwSetupDone makes the next Volkswagen CAN reader resend its mode commands for the
     * new setting.
     */
    void setVagMode(boolean tp2Enabled) {
        this.vwSetupDone = false;
        this.tp2Enabled = tp2Enabled;
        this.vagNoTp2 = (!tp2Enabled);
    }

    void unpause() {
        this.scanPaused = false;
    }

    /**
     * The main scan entry point. It returns null when no module map is loaded. Otherwise it
     * returns the modules with codes from every bus, each bus handled by the helper that fits the
     * manufacturer and bus type.
     */
    ArrayList scanAllBuses(boolean scanCommon)
    {
        // Rp1 headers, the failed list, the manufacturer state and the K-bus check all run before
        // the null-map test, so commands go out even when this returns null.
        enableCanHeaders();

        ArrayList results = new ArrayList();
        this.failedModules = new ArrayList();
        resetManufacturerVars();
        checkBmwKbus();
        if (this.moduleMap == null) {
            logDebug("PARSE XML FIRST");
            return null;
        }
        this.scanPaused = false;
        this.progressCount = 0;

        // With a ModuleSource, moduleMap is replaced by the source's common modules, steps are
        // counted from that map, and the result comes entirely from the source.
        if (this.moduleSource != null) {
            this.moduleMap = this.moduleSource.getCommonModules(scanCommon);
            this.totalSteps = estimateScanCount(scanCommon);
            results.addAll(this.moduleSource.getModules(scanCommon));
            return results;
        }

        this.totalSteps = estimateScanCount(scanCommon);
        // Keys are visited in insertion order. Helpers that put a new value under an existing key
        // do not change the map's structure, so iteration continues.
        for (Object key : this.moduleMap.keySet())
        {
            BusType busType = (BusType) key;

            if ((this.manufacturer.equals(Manufacturer.VOLKSWAGEN)) && (busType == BusType.CAN)) {
                mergeVagGlobalModules();
            }
            ArrayList acm;
            // Hyundai ISO uses the pin scan only when its firmware gate passes. The Hyundai MUT
            // key is always skipped, because only the pin scan reads MUT after pin 12.
            if ((this.manufacturer.equals(Manufacturer.HYUNDAI)) && (busType == BusType.ISO) && (FirmwareGate.HYUNDAI_NON_CAN_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage()))) {
                acm = scanHyundaiPins(scanCommon);
            }
            else if ((this.manufacturer.equals(Manufacturer.HYUNDAI)) && (busType == BusType.MUT))
            {
                continue;
            }
            else if (((this.manufacturer.equals(Manufacturer.MERCEDES)) && (busType == BusType.ISO)) || (busType == BusType.MBISO)) {
                acm = scanMercedesPins(scanCommon, busType);
            }
            else if ((this.manufacturer.equals(Manufacturer.GM)) && (busType == BusType.GM_LAN))
            {
                if (!FirmwareGate.GM_CAN_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage()))
                {
                    logDebug("Attempted to performScan GM LAN without the correct firmware versions");
                    continue;
                }
                // GM_LAN is read after the colon protocol command. The results are tagged **SW and
                // given a fresh extras map holding IS_GM_LAN, which loadModule checks.
                trySend(ElmCommands.getSpColonCommand());

                acm = new ArrayList();
                ArrayList gmLanModules = readModules(scanCommon, BusType.GM_LAN);
                for (Object gmLanModule : gmLanModules)
                {
                    EnhancedModule emod = (EnhancedModule) gmLanModule;
                    emod.setAcronym(emod.getAcronym() + "**SW");
                    emod.setExtras(new HashMap());
                    emod.getExtras().put("IS_GM_LAN", "1");

                    acm.add(emod);
                }
            }
            else if ((this.manufacturer.equals(Manufacturer.GM)) && (busType == BusType.CAN))
            {
                acm = scanGmModules(scanCommon);
            }
            else if ((this.manufacturer.equals(Manufacturer.TOYOTA)) && (busType == BusType.CAN) && (getVehicleInfo().getVoltage() >= 2.51D) && (((getVehicleInfo().getVoltage() < 4.0D)) || (getVehicleInfo().getVoltage() >= 4.03D))) {
                acm = scanToyotaExtendedCan(scanCommon);
            }
            else if (this.manufacturer.equals(Manufacturer.BMW))
            {
                // The static kbusSupported is set again on every BMW bus. ISO with the non-CAN
                // gate goes through the pin scan, and every other BMW bus goes through
                // scanModulesOnBus.
                BmwKbusModule.kbusSupported = FirmwareGate.BMW_KBUS_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage());
                if ((busType == BusType.ISO) && (FirmwareGate.BMW_NON_CAN_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage()))) {
                    acm = scanBmwPins(scanCommon);
                }
                else
                {
                    acm = scanModulesOnBus(scanCommon, busType);
                }
            }
            else if ((this.manufacturer.equals(Manufacturer.HONDA)) && (busType == BusType.ISO))
            {
                // The DIAGH pass runs only when ISO is the only bus in the map and its gate
                // passes.
                if ((this.moduleMap.size() == 1) && (FirmwareGate.HONDA_DIAGH_MIN.doesCurrentVersionMeetRequirements(getVehicleInfo().getVoltage()))) {
                    acm = scanHondaDiagh(scanCommon);
                }
                else
                {
                    acm = readModules(scanCommon, busType);
                }
            }
            else if ((this.manufacturer.equals(Manufacturer.NISSAN)) && (busType == BusType.NISSAN_CAN_ON_KLINE))
            {
                // busProtocol is recorded as 6 before Sp6 is sent raw, with its response
                // unchecked. The mask, multi-response off and headers off are set before the read,
                // and the shorter mask is sent afterwards.
                this.busProtocol= 6;
                sendRaw(ElmCommands.getSp6Command());
                trySend(ElmCommands.getCmCommand() + "7FF");
                trySend(ElmCommands.getX0Command());
                multiResponseOn = false;
                trySend(ElmCommands.getH0Command());
                headersOn = false;
                acm = readModules(scanCommon, busType);
                trySend(ElmCommands.getCmCommand() + "7F8");
            }
            else if ((this.manufacturer.equals(Manufacturer.MITSUBISHI)) && (busType == BusType.ISO))
            {
                acm = scanMitsubishiModules(scanCommon);
            }
            else if ((this.manufacturer.equals(Manufacturer.CHRYSLER)) && (busType == BusType.CAN))
            {
                acm = scanChryslerModules(scanCommon);
            }
            else
            {
                acm = readModules(scanCommon, busType);
            }
            // Volkswagen CAN takes a second, narrowed pass on top of whatever the first read
            // returned.
            if ((this.manufacturer.equals(Manufacturer.VOLKSWAGEN)) && (busType == BusType.CAN))
            {
                acm = scanVwModules(acm, scanCommon);
            }
            results.addAll(acm);
        }
        return results;
    }

    /**
     * The caller's map replaces moduleMap and stays in place afterwards. Progress counters are not
     * reset, so updateProgress keeps using the previous totals.
     */
    protected ArrayList scanBus(LinkedHashMap hDto, BusType busType, Boolean scanCommon)
    {
        this.moduleMap = hDto;
        return readModules(scanCommon, busType);
    }

    /**
     * Repeats scanChryslerModules' setup for a single module and calls isCommon on the reader
     * once. Protocols 9 and 7 get H1, the per-type command and a final Sp7. Other protocols get
     * Rp1 headers and spCommand for CAN_IHS_11. A null reader does nothing.
     */
    void finishChryslerModule(ModuleInfo currentModule) {
        if (currentModule != null)
        {
            if ((this.busProtocol == 9) || (this.busProtocol == 7))
            {
                trySend(ElmCommands.getH1Command());
                headersOn = true;
                if (chryslerScanType == ChryslerCANModule.SCANTYPE.CAN_B) {
                    trySend(ElmCommands.getSpLessThanCommand());
                } else if (chryslerScanType == ChryslerCANModule.SCANTYPE.CH_CAN) {
                    trySend(ElmCommands.getSp7Command());
                    trySend(ObdUtils.formatString("%s%s", new Object[] { ElmCommands.monitorCommand, "CD" }));
                } else if (chryslerScanType == ChryslerCANModule.SCANTYPE.CAN_IHS_29) {
                    trySend(ElmCommands.spCommand);
                }
                currentModule.isCommon();
                trySend(ElmCommands.getSp7Command());
            }
            else
            {
                enableCanHeaders();
                if (chryslerScanType == ChryslerCANModule.SCANTYPE.CAN_IHS_11) {
                    trySend(ElmCommands.spCommand);
                }
                currentModule.isCommon();
            }
        }
    }

    /**
     * Must be set before initialize or any scan, because the module source, the bus config and the
     * equals calls in the scan paths all read it.
     */
    public void setManufacturer(Manufacturer manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    /**
     * Reads a single module outside a full scan, restoring its pin, sub-bus or mode from the
     * extras written during the scan. It switches protocol by name when needed, and every non-null
     * reader path ends by sending the SP command for getRetryCount and recording that value as
     * busProtocol.
     */
    void loadModule(IEnhancedModule theModule)
    {
        resetManufacturerVars();
        if ((theModule.getExtras().get("isExtCAN") != null) && (!this.extendedCanMode)) {
            setupExtendedCan();
        }
        // A single-module read has no scan loop to set chryslerScanType or gmModuleType, so they
        // are derived from the module before createModule filters on them.
        if ((this.manufacturer.equals(Manufacturer.CHRYSLER)) && (ObdProtocols.isCanProtocol(this.busProtocol)))
        {
            chryslerScanType = ChryslerCANModule
                    .getScanType(new ChryslerCANModule((EnhancedModule)theModule));
        }
        if ((this.manufacturer.equals(Manufacturer.GM)) && (ObdProtocols.isCanProtocol(this.busProtocol)))
        {
            gmModuleType = GMCANModule
                    .getModuleType(new GMCANModule((EnhancedModule)theModule));
        }
        String desiredProt = ObdProtocols
                .protocolNameFromId(protocolForBus(theModule.getBusType()));
        if (!ObdProtocols.protocolNameFromId(this.busProtocol).equals(desiredProt)) {
            switchProtocol(theModule.getBusType());
        }
        this.currentModule = createModule(this.manufacturer, theModule);
        checkBmwKbus();
        // A null reader only logs, and the final protocol restore is skipped as well.
        if (this.currentModule == null) {
            logDebug("Loaded module was NULL!! returning to prevent NPE!!!");
        }
        else
        {
            boolean hadPin;
            if (this.manufacturer.equals(Manufacturer.HYUNDAI))
            {
                if (this.currentModule.getClass().equals(KlineFaultModule.class))
                {
                    KlineFaultModule.klineWaitPending = true;
                    // RESPONDED_HIGH_PIN must be present as a hex string; for example, C parses to
                    // 12, and 12 shifted left four bits gives the monitor suffix C0. A missing
                    // value makes parseInt throw NumberFormatException.
                    int higherPin = Integer.parseInt((String)theModule.getExtras().get("RESPONDED_HIGH_PIN"), 16);

                    logInfo("SWITCHING TO PIN: " + Integer.toHexString(higherPin).toUpperCase(Locale.US));
                    this.getConnection().isCommandSupported(ElmCommands.monitorCommand +
                            Integer.toHexString(higherPin << 4).toUpperCase(Locale.US));

                    this.currentModule.isCommon();
                    trySend(ElmCommands.monitorCommand + "70");
                } else if (this.currentModule.getClass().equals(MemorizedDtcModule.class))
                {
                    // A MemorizedDtcModule is read after busProtocol is recorded as 5 and Sp5 is
                    // sent.
                    this.busProtocol = 5;
                    trySend(ElmCommands.getSp5Command());
                    this.currentModule.isCommon();
                }
                else
                {
                    this.currentModule.isCommon();
                }
            } else if ((this.manufacturer.equals(Manufacturer.GM)) && (theModule.getExtras().containsKey("IS_GM_LAN")))
            {
                trySend(ElmCommands.getSpColonCommand());
                this.currentModule.isCommon();
            } else if ((this.manufacturer.equals(Manufacturer.HONDA)) && (theModule.getExtras().containsKey("READ_VIA_DIAGH")))
            {
                // DIAGH modules are read on the semicolon protocol command, with busProtocol
                // recorded as 59.
                this.busProtocol = 59;
                trySend(ElmCommands.getSpSemicolonCommand());
                this.currentModule.isCommon();
            } else if ((this.manufacturer.equals(Manufacturer.FORD)) || (this.manufacturer.equals(Manufacturer.MAZDA)))
            {
                // The ON_HS_CAN or *MS extra on the reader selects the command sent before the
                // read, and Sp6 is sent after it. Modules with neither extra use Rp1 headers.
                boolean onHsCan = this.currentModule.getExtras().get("ON_HS_CAN") != null;
                boolean onMSCAN = this.currentModule.getExtras().get("*MS") != null;

                if (onHsCan)
                {
                    logInfo("HSCAN - Clear");
                    trySend(ElmCommands.monitorCommand + "3B");
                    this.currentModule.isCommon();
                    logInfo("SWITCHING BACK TO CAN");
                    trySend(ElmCommands.getSp6Command());
                }
                else if (onMSCAN)
                {
                    logInfo("MSCAN - Clear");
                    trySend(ElmCommands.spCommand);
                    this.currentModule.isCommon();
                    logInfo("SWITCHING BACK TO CAN");
                    trySend(ElmCommands.getSp6Command());
                }
                else
                {
                    enableCanHeaders();
                    this.currentModule.isCommon();
                }
            } else if ((this.manufacturer.equals(Manufacturer.BMW)) && ((this.currentModule.getClass().equals(BmwKbusModule.class)) || (this.currentModule.getClass().equals(BmwKlineModule.class))))
            {
                // busProtocol is recorded as 3 with Sp5, and the pin is switched when the scan
                // recorded one. A BmwKbusModule is then rebuilt with inBmwScan set and read a
                // second time, matching scanModulesOnBus. hadPin decides whether the closing
                // monitor command is sent.
                this.busProtocol = 3;
                trySend(ElmCommands.getSp5Command());
                int higherPin;
                if ((theModule.getExtras() != null) && (theModule.getExtras().get("RESPONDED_HIGH_PIN") != null))
                {
                    higherPin = Integer.parseInt((String)theModule.getExtras().get("RESPONDED_HIGH_PIN"), 16);

                    logInfo("SWITCHING TO PIN: " + Integer.toHexString(higherPin).toUpperCase(Locale.US));
                    this.getConnection().isCommandSupported(ElmCommands.monitorCommand +
                            Integer.toHexString(higherPin << 4).toUpperCase(Locale.US));
                    hadPin = true;
                }
                else
                {
                    hadPin = false;
                }
                this.currentModule.isCommon();
                if (this.currentModule.getClass().equals(BmwKbusModule.class))
                {
                    this.inBmwScan = true;
                    this.currentModule = createModule(this.manufacturer, theModule);
                    if (this.currentModule == null) {
                        logDebug("BMW MODULE0 WAS NULL!! NPE Avoided but this is a problem!!!");
                    } else {
                        this.currentModule.isCommon();
                    }
                    this.inBmwScan = false;
                }
                if (hadPin) {
                    trySend(ElmCommands.monitorCommand + "70");
                }
            }
            else if (this.manufacturer.equals(Manufacturer.SUBARU))
            {
                if (this.currentModule.getClass().equals(KwpDtcModule.class))
                {
                    // Boolean.parseBoolean treats a missing IS_4800 extra as false. The true path
                    // turns multi-response off and wraps the read in two LMKB commands, while the
                    // false path turns multi-response on.
                    boolean is4800 = Boolean.parseBoolean((String)theModule.getExtras().get("IS_4800"));
                    if (!headersOn)
                    {
                        trySend(ElmCommands.getH1Command());
                        headersOn = true;
                    }
                    if (is4800)
                    {
                        if (multiResponseOn)
                        {
                            trySend(ElmCommands.getX0Command());
                            multiResponseOn = false;
                        }
                        trySend(ObdUtils.formatString("%s%s", new Object[] { "LMKB", "12C0" }));
                        this.currentModule.isCommon();
                        trySend(ObdUtils.formatString("%s%s", new Object[] { "LMKB", "28A0" }));
                    }
                    else
                    {
                        if (!multiResponseOn)
                        {
                            trySend(ElmCommands.getX1Command());
                            multiResponseOn = true;
                        }
                        this.currentModule.isCommon();
                    }
                }
                else
                {
                    this.currentModule.isCommon();
                }
            } else if ((this.manufacturer.equals(Manufacturer.CHRYSLER))
                    && ((theModule.getBusType().equals(BusType.CAN)) || (theModule.getBusType().equals(BusType.CAN_B))))
            {
                finishChryslerModule(this.currentModule);
            } else if ((this.manufacturer.equals(Manufacturer.GM)) && (theModule.getBusType().equals(BusType.CAN)))
            {
                finishGmModule(this.currentModule);
            } else if (this.manufacturer.equals(Manufacturer.MITSUBISHI)) {
                if (theModule.getBusType().equals(BusType.CAN))
                {
                    this.currentModule.isCommon();
                }
                else
                {
                    MitsubishiBitModule.needsInitialWait = true;
                    this.currentModule.isCommon();
                    trySend(ObdUtils.formatString("%s%s", new Object[] { "LMKB", "28A0" }));
                }
            }
            else if ((this.manufacturer.equals(Manufacturer.NISSAN)) && (theModule.getBusType().equals(BusType.NISSAN_CAN_ON_KLINE)))
            {
                trySend(ElmCommands.getCmCommand() + "7FF");
                sendRaw(ElmCommands.getSp6Command());
                trySend(ElmCommands.getX0Command());
                multiResponseOn = false;
                trySend(ElmCommands.getH0Command());
                headersOn = false;
                this.currentModule.isCommon();
                trySend(ElmCommands.getCmCommand() + "7F8");
            }
            else if (this.manufacturer.equals(Manufacturer.VOLKSWAGEN))
            {
                if (theModule.getBusType().equals(BusType.CAN))
                {
                    // READ_FROM_TP2 chooses the mode, and the reader is rebuilt so that
                    // createModule resends the VW mode commands and passes the new flag to
                    // VAGCANModule.
                    if (this.currentModule.getExtras().containsKey("READ_FROM_TP2"))
                    {
                        setVagMode(false);
                        this.currentModule = createModule(this.manufacturer, theModule);
                        this.currentModule.isCommon();
                    }
                    else
                    {
                        setVagMode(true);
                        this.currentModule = createModule(this.manufacturer, theModule);
                        this.currentModule.isCommon();
                    }
                }
                else {
                    this.currentModule.isCommon();
                }
            }
            else
            {
                this.currentModule.isCommon();
            }
            // Every non-null path ends by returning to the connection's retry-count protocol, so
            // the adapter's recorded and actual protocol match again.
            int retries = getConnection().getRetryCount();
            trySend(ElmCommands.getSpCommand() + retries);
            this.busProtocol = retries;
        }
    }
    public void setCallback(ModuleCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Sets headers and multi-response, selects the HS2CAN or HS4CAN sub-bus from gmModuleType,
     * calls isCommon once, and returns to Sp6. headersOn is not updated here, and gmModule must be
     * non-null.
     */
    void finishGmModule(ModuleInfo gmModule)
    {
        trySend(ElmCommands.getH1Command());
        trySend(ElmCommands.getX1Command());
        multiResponseOn = true;
        ArrayList rets = new ArrayList();
        if (gmModuleType == GMCANModule.ModuleType.HS2CAN) {
            trySend(ObdUtils.formatString("%s%s", new Object[] { ElmCommands.monitorCommand, "CD" }));
        } else if (gmModuleType == GMCANModule.ModuleType.HS4CAN) {
            trySend(ObdUtils.formatString("%s%s", new Object[] { ElmCommands.monitorCommand, "3B" }));
        }
        gmModule.isCommon();
        trySend(ElmCommands.getSp6Command());
    }

    /**
     * Both the original and the current protocol start from vehicle.getRetryCount(), so
     * exitScanMode sees no difference until a switch happens.
     */
    public void setVehicle(VehicleModule vehicle)
    {
        this.vehicle = vehicle;
        VehicleScanBase.getLogger().info("Setting manager protocols from vehicle");
        this.originalProtocol = (this.busProtocol = vehicle.getRetryCount());
    }

    /**
     * Always true, and createBusConfig passes it to ToyotaBusConfig.
     */
    public boolean isSupported() {
        return true;
    }
}
