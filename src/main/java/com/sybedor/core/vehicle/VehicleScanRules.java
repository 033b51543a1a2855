/*
 * Static rules that decide whether a module address may be scanned for a manufacturer and whether
 * a bus type is usable with a given firmware version. isModuleSupported checks membership in a
 * per-manufacturer list of allowed ids, some of which grow on a sixteen-pin sensor. isBusSupported
 * applies manufacturer-specific early rejections and then a per-bus FirmwareGate through
 * meetsMinVersion. isModuleBlocked joins the two, turning the module id into a protocol name that
 * serves as the bus variant.
 */
package com.sybedor.core.vehicle;

import obd.elm.ObdProtocols;

import java.util.Arrays;
import java.util.List;

public abstract class VehicleScanRules
{
	public static boolean isModuleSupported(Manufacturer mfr, double version, int module) {
		// Manufacturers without a case keep null and are reported unsupported.
		List allowedModules = null;

		switch(mfr) {
			case GM:
				allowedModules = gmModuleIds(version);
				break;
			case BMW:
				allowedModules = bmwModuleIds();
				break;
			case MAZDA:
			case FORD:
				allowedModules = fordModuleIds();
				break;
			case CHRYSLER:
				// The Chrysler list depends on the queried id itself: 9 and 7 are included only
				// when asked about, so the allowed set works out to 2, 6, 7 and 9 regardless of
				// version.
				allowedModules = chryslerModuleIds(module);
				break;
			case HONDA:
				allowedModules = hondaModuleIds(version);
				break;
			case HYUNDAI:
				allowedModules = hyundaiModuleIds(version);
				break;
			case NISSAN:
				allowedModules = nissanModuleIds();
				break;
			case SUBARU:
				allowedModules = subaruModuleIds();
				break;
			case TOYOTA:
				allowedModules = toyotaModuleIds();
				break;
			case VOLKSWAGEN:
				allowedModules = volkswagenModuleIds();
				break;
			case MITSUBISHI:
				allowedModules = mitsubishiModuleIds(version);
				break;
			case MERCEDES:
				allowedModules = mercedesModuleIds(version);
				break;
		}

		// The int argument is boxed, so contains compares Integer values; for example, FORD with
		// module 6 gives true and with module 2 gives false.
		return allowedModules != null && allowedModules.contains(module);
	}

	private static List gmModuleIds(double version) {
		SensorCapabilities capabilities = SensorCapabilities.fromVersion(version);

		// Address 58 is added on every capability except nine-pin.
		if (capabilities == SensorCapabilities.NINE_PIN) {
			return Arrays.asList(2, 6);
		} else {
			return Arrays.asList(2, 6, 58);
		}
	}

	private static List chryslerModuleIds(int module) {
		if (module == 9 || module == 7) {
			return Arrays.asList(2, 6, 9, 7);
		} else {
			return Arrays.asList(2, 6);
		}
	}

	private static List volkswagenModuleIds() {
		return Arrays.asList(3, 4, 5, 6);
	}

	private static List mitsubishiModuleIds(double version) {
		SensorCapabilities capabilities = SensorCapabilities.fromVersion(version);

		// 3, 4 and 5 are allowed only on a sixteen-pin sensor, and otherwise only 6 remains; the
		// Mercedes and Hyundai lists below follow the same rule.
		if (capabilities == SensorCapabilities.SIXTEEN_PIN) {
			return Arrays.asList(6, 3, 4, 5);
		} else {
			return Arrays.asList(6);
		}
	}

	private static List mercedesModuleIds(double version) {
		SensorCapabilities capabilities = SensorCapabilities.fromVersion(version);

		if (capabilities == SensorCapabilities.SIXTEEN_PIN) {
			return Arrays.asList(3, 4, 5, 6);
		} else {
			return Arrays.asList(6);
		}
	}

	private static List hyundaiModuleIds(double version) {
		SensorCapabilities capabilities = SensorCapabilities.fromVersion(version);

		if (capabilities == SensorCapabilities.SIXTEEN_PIN) {
			return Arrays.asList(3, 4, 5, 6);
		} else {
			return Arrays.asList(6);
		}
	}

	private static List nissanModuleIds() {
		return Arrays.asList(3, 4, 5, 6);
	}

	private static List bmwModuleIds() {
		return Arrays.asList(3, 4, 5, 6);
	}

	/**
	 * Shared by FORD and MAZDA through the fallthrough case in isModuleSupported.
	 */
	private static List fordModuleIds() {
		return Arrays.asList(1, 6);
	}

	private static List subaruModuleIds() {
		return Arrays.asList(6, 3, 4, 5);
	}

	private static List hondaModuleIds(double version) {
		SensorCapabilities capabilities = SensorCapabilities.fromVersion(version);

		// Address 59 is allowed only on a sixteen-pin sensor, and 6 is never allowed for Honda.
		if (capabilities == SensorCapabilities.SIXTEEN_PIN) {
			return Arrays.asList(3, 4, 5, 7, 59);
		} else {
			return Arrays.asList(3, 4, 5, 7);
		}
	}
	
	private static List toyotaModuleIds() {
		return Arrays.asList(3, 4, 5, 6);
	}

	public static boolean isBusSupported(Manufacturer mfr, double version, BusType type, String busVariant) {
		// Manufacturers without a case return false; busVariant is dereferenced for HONDA and
		// CHRYSLER, so it must not be null there.
		switch (mfr) {
			case GM:
				return isGmBusSupported(version, type);
			case CHRYSLER:
				return isChryslerBusSupported(version, type, busVariant);
			case MAZDA:
			case FORD:
				return isFordBusSupported(version, type);
			case BMW:
				return isBmwBusSupported(version, type);
			case HONDA:
				// Below sixteen-pin, 11-bit CAN variants are refused before any version gate is
				// consulted.
				if (SensorCapabilities.fromVersion(version) != SensorCapabilities.SIXTEEN_PIN) {
					if (busVariant.equals("CAN11_250") || busVariant.equals("CAN11_500")) {
						return false;
					}
				}

				return isHondaBusSupported(version, type);
			case HYUNDAI:
				// Hyundai, Mitsubishi and Mercedes share this rule: without a sixteen-pin sensor,
				// ISO and KLINE are refused outright.
				if (SensorCapabilities.fromVersion(version) != SensorCapabilities.SIXTEEN_PIN) {
					if (type.equals(BusType.ISO) || type.equals(BusType.KLINE)) {
						return false;
					}
				}

				return isHyundaiBusSupported(version, type);
			case NISSAN:
				return isNissanBusSupported(version, type);
			case SUBARU:
				return isSubaruBusSupported(version, type);
			case TOYOTA:
				return isToyotaBusSupported(version, type);
			case VOLKSWAGEN:
				return isVolkswagenBusSupported(version, type);
			case MITSUBISHI:
				if (SensorCapabilities.fromVersion(version) != SensorCapabilities.SIXTEEN_PIN) {
					if (type.equals(BusType.ISO) || type.equals(BusType.KLINE)) {
						return false;
					}
				}

				return isMitsubishiBusSupported(version, type);
			case MERCEDES:
				if (SensorCapabilities.fromVersion(version) != SensorCapabilities.SIXTEEN_PIN) {
					if (type.equals(BusType.ISO) || type.equals(BusType.KLINE)) {
						return false;
					}
				}

				return isMercedesBusSupported(version, type);
		}

		return false;
	}

	private static boolean meetsMinVersion(double version, FirmwareGate gate) {
		SensorCapabilities capabilities = SensorCapabilities.fromVersion(version);
		// Strictly greater, so a version equal to the gate's minimum fails; the minimum itself is
		// chosen by the capability derived from the same version.
		return version > gate.minVersionForSensor(capabilities);
	}

	private static boolean isHondaBusSupported(double version, BusType type) {
		switch (type) {
			case CAN:
				// All Honda CAN traffic is gated by the 29-bit CAN minimum.
				return meetsMinVersion(version, FirmwareGate.HONDA_CAN_29_MIN);
			case KLINE:
			case ISO:
				return meetsMinVersion(version, FirmwareGate.HONDA_NON_CAN_MIN);
		}

		return false;
	}

	private static boolean isHyundaiBusSupported(double version, BusType type) {
		switch (type) {
			case CAN:
				return meetsMinVersion(version, FirmwareGate.HYUNDAI_CAN_MIN);
			case KLINE:
			case ISO:
				return meetsMinVersion(version, FirmwareGate.HYUNDAI_NON_CAN_MIN);
		}

		return false;
	}

	private static boolean isMercedesBusSupported(double version, BusType type) {
		switch (type) {
			case CAN:
				return meetsMinVersion(version, FirmwareGate.MERCEDES_CAN_MIN);
			case KLINE:
			case ISO:
			// MBISO appears only in the Mercedes rules and shares the non-CAN gate.
			case MBISO:
				return meetsMinVersion(version, FirmwareGate.MERCEDES_NON_CAN_MIN);
		}

		return false;
	}

	private static boolean isMitsubishiBusSupported(double version, BusType type) {
		switch (type) {
			case CAN:
				return meetsMinVersion(version, FirmwareGate.MITSUBISHI_CAN_MIN);
			case KLINE:
			case ISO:
				return meetsMinVersion(version, FirmwareGate.MITSUBISHI_NON_CAN_MIN);
		}

		return false;
	}

	private static boolean isGmBusSupported(double version, BusType type) {
		// GM_LAN is refused on a nine-pin sensor before its version gate; VPW has no such check.
		if (type == BusType.GM_LAN) {
			if (SensorCapabilities.fromVersion(version) == SensorCapabilities.NINE_PIN) {
				return false;
			}
		}

		switch (type) {
			case CAN:
				return meetsMinVersion(version, FirmwareGate.GM_CAN_MIN);
			case GM_LAN:
			case VPW:
				return meetsMinVersion(version, FirmwareGate.GM_NON_CAN_MIN);
		}

		return false;
	}

	private static boolean isFordBusSupported(double version, BusType type) {
		// Only CAN and PWM have gates for Ford and Mazda; every other bus type, KLINE included,
		// returns false.
		switch (type) {
			case CAN:
				return meetsMinVersion(version, FirmwareGate.FORD_CAN_MIN);
			case PWM:
				return meetsMinVersion(version, FirmwareGate.FORD_NON_CAN_MIN);
		}

		return false;
	}

	private static boolean isChryslerBusSupported(double version, BusType type, String busVariant) {
		FirmwareGate gate = null;

		// The variant string, not the bus type, picks the gate: a 29-bit variant needs type CAN or
		// yields false, while any other variant, even on type CAN, uses the non-CAN gate.
		if (busVariant.equals("CAN29_250") || busVariant.equals("CAN29_500")) {
			if (type == BusType.CAN) {
				gate = FirmwareGate.CHRYSLER_CAN_29_MIN;
			}
		} else {
			gate = FirmwareGate.CHRYSLER_NON_CAN_MIN;
		}

		if (gate != null) {
			return meetsMinVersion(version, gate);
		}

		return false;
	}

	private static boolean isBmwBusSupported(double version, BusType type) {
		FirmwareGate bmwMinGate = null;

		switch (type) {
			case CAN:
				bmwMinGate = FirmwareGate.BMW_CAN_MIN;
				break;
			case KLINE:
			case ISO:
				bmwMinGate = FirmwareGate.BMW_NON_CAN_MIN;
				break;
		}

		// A type without a case leaves the gate null and returns false.
		if (bmwMinGate != null) {
			return meetsMinVersion(version, bmwMinGate);
		}

		return false;
	}

	private static boolean isNissanBusSupported(double version, BusType type) {
		FirmwareGate gate = null;

		switch (type) {
			case CAN:
				// Nissan CAN uses the same non-CAN gate as KLINE and ISO.
				gate = FirmwareGate.NISSAN_NON_CAN_MIN;
				break;
			case KLINE:
			case ISO:
				gate = FirmwareGate.NISSAN_NON_CAN_MIN;
				break;
		}

		if (gate != null) {
			return meetsMinVersion(version, gate);
		}

		return false;
	}

	private static boolean isToyotaBusSupported(double version, BusType type) {
		FirmwareGate gate = null;

		switch (type) {
			case CAN:
				gate = FirmwareGate.TOYOTA_CAN_MIN;
				break;
			case KLINE:
			case ISO:
				gate = FirmwareGate.TOYOTA_NON_CAN_MIN;
				break;
		}

		if (gate != null) {
			return meetsMinVersion(version, gate);
		}

		return false;
	}


	private static boolean isVolkswagenBusSupported(double version, BusType type) {
		FirmwareGate gate = null;

		switch (type) {
			case CAN:
				gate = FirmwareGate.VOLKSWAGEN_CAN_MIN;
				break;
			case KLINE:
				// KLINE is gated by the CAN minimum here, while ISO uses the non-CAN one.
				gate = FirmwareGate.VOLKSWAGEN_CAN_MIN;
				break;
			case ISO:
				gate = FirmwareGate.VOLKSWAGEN_NON_CAN_MIN;
				break;
		}

		if (gate != null) {
			return meetsMinVersion(version, gate);
		}

		return false;
	}

	private static boolean isSubaruBusSupported(double version, BusType type) {
		FirmwareGate gate = null;

		switch (type) {
			case CAN:
				gate = FirmwareGate.SUBARU_CAN_MIN;
				break;
			case KLINE:
			case ISO:
				gate = FirmwareGate.SUBARU_NON_CAN_MIN;
				break;
		}

		if (gate != null) {
			return meetsMinVersion(version, gate);
		}

		return false;
	}

	/**
	 * checks to see if a supplied module address is blocked from scanning
	 * @param module The integer address of the module being queried.
	 * @returns True if the module is in the list of allowed modules for this manufacturer
	 * but its bus is not supported by the current firmware.
	 */
	public static boolean isModuleBlocked(Manufacturer manufacturer, double firmwareVersion, BusType busType, int module) {
		if (isModuleSupported(manufacturer, firmwareVersion, module))	{
			// The module id doubles as a protocol id, and its name becomes busVariant, which the
			// Chrysler and Honda checks compare against strings such as "CAN29_250".
			String protocolName = ObdProtocols.protocolNameFromId(module);
			return !isBusSupported(manufacturer, firmwareVersion, busType, protocolName);
		}

		// Modules outside the allowed list are never reported as blocked.
		return false;
	}

}
