/*
 * Supplies Subaru modules. The asset set depends on busType: CAN vehicles load a CAN file and a
 * K-line file, and others load only the K-line file. loadModuleMap first records whether the
 * bitmapped K-line mode is possible, and getModules runs moduleRegistry scans per bus in load
 * order, so CAN results come before ISO ones. The static extendedScan and extendedScanFlag values
 * set during the ISO scan decide how createScanTask builds each KwpDtcModule.
 */
package com.sybedor.core.vehicle;

import com.sybedor.core.vehicle.module.KwpDtcModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SubaruModuleSource extends ModuleSource {

    /**
     * Set false for the bitmapped ISO pass and true for the second pass; createScanTask passes it
     * to each KwpDtcModule.
     */
    static boolean extendedScan;

    public SubaruModuleSource() {
        this.manufacturer = Manufacturer.SUBARU;
    }

    /**
     * The first call after extendedScanFlag is set raises KwpDtcModule.kLineWaitPending and clears
     * the flag, so later calls leave kLineWaitPending alone until the flag is set again.
     */
    public static ModuleInfo createScanTask(EnhancedModule module) {

            if (ModuleSource.extendedScanFlag) {
                KwpDtcModule.kLineWaitPending = true;
                ModuleSource.extendedScanFlag = false;
            }

            return new KwpDtcModule(module, extendedScan);
    }

    private void checkCan4800Support()
    {
        // 4800 mode needs a twelve-pin sensor and a recent enough firmware
        KwpDtcModule.bitMapSupported = SensorCapabilities.fromVersion(VehicleScanner.getVehicleInfo().getVoltage()).ordinal() >= SensorCapabilities.TWELVE_PIN.ordinal()
                && FirmwareGate.SUBARU_NON_CAN_MIN.doesCurrentVersionMeetRequirements(VehicleScanner.getVehicleInfo()
                .getVoltage());

        VehicleScanner.getLogger().info("Can Perform 4800: "+KwpDtcModule.bitMapSupported);
    }

    /**
     * Scans the CAN bus twice, before and after setupExtendedCan. Modules from the second scan get
     * "*EX" appended to their acronym and an "isExtCAN" extra of "1", and are added after the
     * first scan's results.
     */
    private ArrayList getExtendedCanModules(boolean thidParty)
    {
        ArrayList thirdPartyResults = this.moduleRegistry.scanBus(this.modulesByBus, BusType.CAN, thidParty);

        VehicleScanner.getLogger().info("Switching to extended can modules");

        this.moduleRegistry.setupExtendedCan();

        for(EnhancedModule m : (ArrayList<EnhancedModule>) this.moduleRegistry.scanBus(this.modulesByBus, BusType.CAN, thidParty)) {
            m.setAcronym(m.getAcronym() + "*EX");
            if(m.getExtras()==null)
            {
                m.setExtras(new HashMap<String,String>());
            }

            m.getExtras().put("isExtCAN","1");
            thirdPartyResults.add(m);
        }

        return thirdPartyResults;
    }

    /**
     * Turns headers on and multi-response off only if the shared VehicleScanner2 flags say it is
     * needed. It runs the bitmapped pass when supported, then a second pass with extendedScan
     * true, and combines both results.
     */
    private ArrayList getIsoModules( boolean thirdParty)
    {
        ArrayList moduleList = new ArrayList();
        extendedScan = false;
        ModuleSource.extendedScanFlag = true;

        if(!VehicleScanner2.headersOn) {
            VehicleScanner.getConnection().sendCommand(ElmCommands.getH1Command());
            VehicleScanner2.headersOn = true;
        }

        if(VehicleScanner2.multiResponseOn) {
            VehicleScanner.getConnection().sendCommand(ElmCommands.getX0Command());
            VehicleScanner2.multiResponseOn = false;
        }

        // The bitmapped scan is bracketed by the two LMKB commands.
        if (KwpDtcModule.bitMapSupported)
        {
            VehicleScanner.getConnection().sendCommand( ObdUtils.formatString("%s%s", "LMKB","12C0"));
            moduleList =  this.moduleRegistry.scanBus(this.modulesByBus, BusType.ISO, thirdParty);
            VehicleScanner.getConnection().sendCommand( ObdUtils.formatString("%s%s", "LMKB","28A0"));
        }

        extendedScan = true;
        ModuleSource.extendedScanFlag = true;

        // introShown is static, so the X1 command is sent only once for all Subaru sources.
        if(!ModuleSource.introShown) {
            VehicleScanner.getConnection().sendCommand(ElmCommands.getX1Command());
            ModuleSource.introShown = true;
        }

        moduleList.addAll(this.moduleRegistry.scanBus(this.modulesByBus, BusType.ISO, thirdParty));
        return moduleList;
    }

    @Override
    protected void configureAssets() {

        if(this.busType == BusType.CAN)
        {
            this.busTypes = new BusType[]{BusType.CAN, BusType.ISO};
            this.assetFiles = new String[]{ "Subaru_CAN.xml", "Subaru_KLINE.xml"};

        }
        else
        {
            this.busTypes = new BusType[]{ BusType.ISO};
            this.assetFiles = new String[]{ "Subaru_KLINE.xml"};
        }
    }

    @Override
    public Map loadModuleMap() {

        // bitMapSupported must be known before scanning, so it is worked out here before the
        // assets are loaded.
        checkCan4800Support();

        configureAssets();
        loadAllBusModules();
        return this.modulesByBus;
    }

    @Override
    public ArrayList getModules(boolean modeExt) {
        this.modules = new ArrayList();

        for(BusType type : (Set<BusType>) this.modulesByBus.keySet())
        {
            if (type == BusType.ISO) {

                this.modules.addAll(getIsoModules(modeExt));
            }
            else if (type == BusType.CAN) {
                this.modules.addAll(getExtendedCanModules(modeExt));

            }
        }

        return this.modules;
    }
}
