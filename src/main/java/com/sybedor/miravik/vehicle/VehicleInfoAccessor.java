/*
 * Reads last-connected vehicle values from the VehicleSettings singleton on every call and holds
 * no state itself; the year value is turned into text with String.valueOf.
 */
package com.sybedor.miravik.vehicle;

public final class VehicleInfoAccessor {

	public final String getVin(){
		return VehicleSettings.getInstance().getLastConnectVehicleMake();
	}
	public final String getVehicleName(){
		return VehicleSettings.getInstance().getLastConnectVehicleModel();
	}
	public final String getEngineType(){
		return VehicleSettings.getInstance().getLastConnectVehicleVin();
	}
	public final String getOdometerValue(){
		return String.valueOf(VehicleSettings.getInstance().getLastConnectVehicleYear());
	}

}
