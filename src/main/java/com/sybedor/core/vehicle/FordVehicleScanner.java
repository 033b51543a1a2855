/*
 * Collects Ford diagnostic modules bus by bus, adding a second CAN pass when the adapter's
 * reported version clears two firmware gates. configureAssets fills parallel busTypes and
 * assetFiles arrays from the inherited busType. getModules walks the keys of modulesByBus and
 * hands each bus to moduleRegistry.scanBus, except that CAN goes through scanFordWithMsCan once
 * FORD_CAN_MIN is met. That path switches the shared connection with an adapter command, rescans
 * CAN, tags the results, then switches back before returning.
 */
package com.sybedor.core.vehicle;

import obd.elm.ElmCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class FordVehicleScanner extends ModuleSource
{
	protected FordVehicleScanner(){
		super();
		manufacturer = Manufacturer.FORD;
	}

	@Override
	void configureAssets() {
		// Index i of busTypes pairs with index i of assetFiles, so the two arrays must be edited
		// together.
		if (busType == BusType.CAN)
		{
			busTypes = new BusType[]{BusType.CAN, BusType.KLINE};
			assetFiles = new String[]{"Ford_CAN.xml", "Ford_KLINE.xml"};
		}
		else
		{
			busTypes = new BusType[]{BusType.KLINE};
			assetFiles = new String[]{"Ford_KLINE.xml"};
		}
	}

	@Override
	public ArrayList getModules(boolean overrideOnFault) {
		// Rebuilt on every call, so repeated calls do not accumulate modules.
		modules = new ArrayList();

		for (BusType busType : (Set<BusType>) modulesByBus.keySet()) {
			if (busType == BusType.CAN) {
				// The value from getVoltage() is what the firmware gates compare against, here and
				// in scanFordWithMsCan.
				double firmwareVersion = VehicleScanner.getVehicleInfo().getVoltage();
				if (FirmwareGate.FORD_CAN_MIN.doesCurrentVersionMeetRequirements(firmwareVersion)) {
					modules.addAll(scanFordWithMsCan(overrideOnFault));
				} else {
					modules.addAll(moduleRegistry.scanBus(modulesByBus, busType, overrideOnFault));
				}
			} else {
				modules.addAll(moduleRegistry.scanBus(modulesByBus, busType, overrideOnFault));
			}
		}

		return modules;
	}

	private ArrayList scanFordWithMsCan(boolean overrideOnFault) {
		ArrayList modules = moduleRegistry.scanBus(modulesByBus, BusType.CAN, overrideOnFault);

		FordMSCANJsonParser fordMSCANJsonParser = new FordMSCANJsonParser();
		double firmwareVersion = VehicleScanner.getVehicleInfo().getVoltage();

		// Below this gate only the first CAN scan is returned.
		if (FirmwareGate.FORD_MSCAN_MIN.doesCurrentVersionMeetRequirements(firmwareVersion)) {
			String vin = VehicleScanner.getVehicleInfo().getModel();

			// getModel() supplies the string checked as a VIN; an MS match or a MAZDA manufacturer
			// picks this branch, and anything else picks the HS branch.
			if (fordMSCANJsonParser.isMsCan(vin) || manufacturer.equals(Manufacturer.MAZDA)) {
				VehicleScanner.getLogger().info("-- PERFORMING MSCAN --");
				VehicleScanner.getConnection().sendCommand(ElmCommands.spCommand);
				ArrayList<EnhancedModule> myList = moduleRegistry.scanBus(modulesByBus, BusType.CAN, overrideOnFault);
				//Add MS Modules to existing (HS) Modules
				for (EnhancedModule module : myList) {
					module.setAcronym(module.getAcronym() + "*MS");
					// A fresh map replaces whatever extras the module held, so only the tag key
					// remains.
					module.setExtras(new HashMap<String, String>());
					module.getExtras().put("*MS", "1");
					modules.add(module);
				}
				VehicleScanner.getLogger().info("SWITCHING BACK TO CAN");
				// Runs after the extra pass so later scans on the shared connection start from the
				// setting the log calls CAN.
				VehicleScanner.getConnection().sendCommand(ElmCommands.getSp6Command());
			} else {
				VehicleScanner.getLogger().info("-- PERFORMING HSCAN --");
				// Uses monitorCommand with "3B" appended instead of spCommand.
				VehicleScanner.getConnection().sendCommand(ElmCommands.monitorCommand + "3B");
				ArrayList<EnhancedModule> myList = moduleRegistry.scanBus(modulesByBus, BusType.CAN, overrideOnFault);
				for (EnhancedModule module : myList) {
					module.setAcronym(module.getAcronym() + "*HS");
					module.setExtras(new HashMap<String, String>());
					module.getExtras().put("ON_HS_CAN", "1");
					modules.add(module);
				}
				VehicleScanner.getLogger().info("SWITCHING BACK TO CAN");
				VehicleScanner.getConnection().sendCommand(ElmCommands.getSp6Command());
			}
		}

		return modules;
	}

}
