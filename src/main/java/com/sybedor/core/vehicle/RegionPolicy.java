/*
 * Decides whether a manufacturer is offered in a country by matching two-letter codes
 * case-insensitively. BMW, Honda, Subaru and Volkswagen each have a fixed allow list, and every
 * other manufacturer is approved.
 */
package com.sybedor.core.vehicle;

import java.util.Locale;

public abstract class RegionPolicy
{

	private static boolean isBmwRegionCode(String code) {
		return  code.equalsIgnoreCase("US") ||
				code.equalsIgnoreCase("CA") ||
				code.equalsIgnoreCase("MX") ||
				code.equalsIgnoreCase("PR") ||
				code.equalsIgnoreCase("GU") ||
				code.equalsIgnoreCase("VI") ||
				code.equalsIgnoreCase("MP") ||
				code.equalsIgnoreCase("AS") ;
	}
	
	private static boolean isHondaRegionCode(String code) {
		return  code.equalsIgnoreCase("US") ||
				code.equalsIgnoreCase("CA") ||
				code.equalsIgnoreCase("MX") ||
				code.equalsIgnoreCase("PR") ||
				code.equalsIgnoreCase("GU") ||
				code.equalsIgnoreCase("VI") ||
				code.equalsIgnoreCase("MP") ||
				code.equalsIgnoreCase("AS") ;
	}
	
	/**
	 * Narrower than the BMW and Honda lists: CA and MX are absent, so a Canadian or Mexican region
	 * returns false.
	 */
	private static boolean isSubaruRegionCode(String code) {
		return  code.equalsIgnoreCase("US") ||
				code.equalsIgnoreCase("PR") ||
				code.equalsIgnoreCase("GU") ||
				code.equalsIgnoreCase("VI") ||
				code.equalsIgnoreCase("MP") ||
				code.equalsIgnoreCase("AS") ;
	}
	
	/**
	 * Includes CA but not MX.
	 */
	private static boolean isVolkswagenRegionCode(String code) {
		return  code.equalsIgnoreCase("US") ||
				code.equalsIgnoreCase("CA") ||				
				code.equalsIgnoreCase("PR") ||
				code.equalsIgnoreCase("GU") ||
				code.equalsIgnoreCase("VI") ||
				code.equalsIgnoreCase("MP") ||
				code.equalsIgnoreCase("AS") ;
	}

	public static boolean isSupportedInDefaultLocale(Manufacturer manufacturer) {
		// Only the locale's country part is checked; its language is ignored.
		Locale defaultLocale = Locale.getDefault();
		return isSupportedInRegion(manufacturer, defaultLocale.getCountry());
	}

	public static boolean isSupportedInRegion(Manufacturer manufacturer, String region) {

		// A null region throws only for the four listed manufacturers, because the others return
		// before equalsIgnoreCase is called; a null manufacturer throws at the switch.
		switch (manufacturer) {
			case BMW:
				return isBmwRegionCode(region);
			case HONDA:
				return isHondaRegionCode(region);
			case SUBARU:
				return isSubaruRegionCode(region);
			case VOLKSWAGEN:
				return isVolkswagenRegionCode(region);
		}

		return true; //If its not explicitly blocked, approve it.
	}


	
}
