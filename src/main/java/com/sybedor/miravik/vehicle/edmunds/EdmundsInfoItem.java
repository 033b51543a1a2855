package com.sybedor.miravik.vehicle.edmunds;

import com.sybedor.miravik.utils.LvmLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds vehicle info three levels deep: section, then item id (the refType), then descriptor name
 * to value. It is Serializable so the whole container can be stored and read back.
 */
public class EdmundsInfoItem implements Serializable {
	public static final String NOT_AVAILABLE = "N/A";
	/**
	 * Set to the current time by addItem and addItems whenever a RECALL entry is added. It is
	 * static, so all instances share it, and clear() does not reset it.
	 */
	public static long RecallsLastModified = 0;
	/**
	 * Same as RecallsLastModified, but for SERVICE entries.
	 */
	public static long TSBLastModified = 0;
	/*
	 * ModelYear Service Information
	 */
	public static String SIModelYearId = "modelYearId";
	/**
	 * Descriptor names used as the innermost map key for service bulletin values. They must match
	 * the keys the values were stored under.
	 */
	public static String SIBulletinNumber = "bulletinNumber";
	public static String SIComponentNumber = "componentNumber";
	public static String SIComponentDescription = "componentDescription";
	public static String SINhtsaItemNumber = "nhtsaItemNumber";
	public static String SIBulletinDateMonth = "bulletinDateMonth";
	public static String SISummaryText = "summaryText";

	/*
	 * ModelYear Recall Information
	 */
	public static String RIcomponentDescription = "componentDescription";
	/**
	 * Recall descriptor names. The component description shares the key "componentDescription"
	 * with the service section; they never clash because each section has its own map.
	 */
	public static String RIdefectDescription = "defectDescription";
	public static String RIdefectConsequence = "defectConsequence";
	public static String RIdefectCorrectiveAction = "defectCorrectiveAction";
	public static String RImanufacturedFrom = "manufacturedFrom";
	public static String RImanufacturedTo = "manufacturedTo";
	public static String RImanufacturerRecallNumber = "manufacturerRecallNumber";
	public static String RInumberOfVehiclesAffected = "numberOfVehiclesAffected";
	public static String RIinfluencedBy = "influencedBy";

	/*
	 * Maintenance Information
	 */
	public static String MIEngineCode = "engineCode";
	/**
	 * Maintenance descriptor names. Lookups use the string value, so MILabourUnits reads the key
	 * "laborUnits".
	 */
	public static String MITransmissionCode = "transmissionCode";
	public static String MIDriveType = "driveType";
	public static String MIItem = "item";
	public static String MIAction = "action";
	public static String MIItemDescription = "itemDescription";
	public static String MIFrequency = "frequency";
	public static String MIFrequencyDescription = "frequencyDescription";
	public static String MIIntervalMileage = "intervalMileage";
	public static String MIIntervalMonth = "intervalMonth";
	public static String MILabourUnits = "laborUnits";
	public static String MIPartUnits = "partUnits";
	public static String MIPartCostPerUnit = "partCostPerUnit";
	/*
	 * Misc Identifiers
	 */
	public final String RIrecallNumber = "recallNumber";
	/**
	 * Unlike the keys above, these are instance fields rather than static ones.
	 */
	public final String ID = "id";

	public enum Section {
		CONFIG, MAINTENANCE, RECALL, SERVICE, ALL, UNKNOWN
	};

	private static final long serialVersionUID = -3731712045803278591L;

	/**
	 * The outer map is a HashMap, so section order is not kept. The inner maps created by addItem
	 * and addItems are LinkedHashMaps, so their ids and descriptors iterate in the order they were
	 * added.
	 */
	Map<Section, Map<String, Map<String, String>>> items;

	// Indices referencing different portions of maintenance schedule.
	private final int MAINT_ONE_TIME_MILE_SECTION = 0;
	/**
	 * These are positions 0..3 in the list built by buildMaintMap, which adds the maps in this
	 * order. appendMaintenanceSection treats any index other than the first three as recurring
	 * months, so the values must stay 0..3.
	 */
	private final int MAINT_ONE_TIME_MONTH_SECTION = 1;
	private final int MAINT_RECUR_MILE_SECTION = 2;
	private final int MAINT_RECUR_MONTH_SECTION = 3;

	private static EdmundsInfoItem instance;

	/**
	 * Creates the shared instance lazily on first use. setInstance replaces it, and null makes the
	 * next call build an empty one.
	 */
	public static EdmundsInfoItem getInstance() {
		if (instance == null) instance = new EdmundsInfoItem();
		
		return instance;
	};

	public static void setInstance(EdmundsInfoItem item) {
		instance = item;
	};

	/**
	 * Starts with no sections; a section appears only when items are added to it or set.
	 */
	public EdmundsInfoItem() {
		items = new HashMap<Section, Map<String, Map<String, String>>>();
		clear();

	}

	/**
	 * Helper function that inserts the Item String identifier into the list
	 * kept for the given interval value in a portion of the maintenance map.
	 * 
	 * 
	 * @param innerMap
	 *            inner section of the maintenance schedule
	 * @param value
	 *            interval in miles or months
	 * @param item
	 *            string identifier for the maintenance item
	 */
	private void addToInnerMap(Map<Integer, List<String>> innerMap,
			Integer value, String item) {
		// Groups ids by interval. For example, two items both due at 30000 miles end up in one
		// list under key 30000, in the order they were found.
		if (!innerMap.containsKey(value))
		// if this value has not been encountered yet, add a list
		{
			List<String> list = new ArrayList<String>();
			list.add(item);
			innerMap.put(value, list);
		} else
		// the value has been encountered before,
		{
			innerMap.get(value).add(item);
		}
	}

	/**
	 * Appends config info to the given builder
	 * 
	 * @param sb
	 */
	private void appendConfigSection(StringBuilder sb) {

		// Config values live under the single id "CONFIG", one descriptor per field, and each
		// prints as "field: value". The heading is printed even when there is no config.
		appendLine(sb, "Vehicle Configuration:");
		appendLine(sb, "");
		if (items.get(Section.CONFIG) != null && items.get(Section.CONFIG).containsKey("CONFIG")) {

			for (String key : items.get(Section.CONFIG).get("CONFIG").keySet()) {

				appendLine(sb, String.format("%s: %s", key, items.get(Section.CONFIG).get("CONFIG").get(key)));

			}
			appendLine(sb, "");
		}
	}

	/**
	 * Uses the platform line separator. Fields added with a bare sb.append have none, so several
	 * "!" fields can end up sharing one line.
	 */
	private void appendLine(StringBuilder sb, String string) {
		sb.append(string);
		sb.append(System.getProperty("line.separator"));
	}

	/**
	 * Appends maintenance schedule info to the given builder
	 * 
	 * @param sb
	 */
	private void appendMaintenanceSection(StringBuilder sb) {
		appendLine(sb, "Maintenance Schedule:");
		appendLine(sb, "");
		ArrayList<Map<Integer, List<String>>> maintMap = buildMaintMap();

		if (getNumberOfItemsInSection(Section.MAINTENANCE) > 0) {

			// iterate through the maintenance schedule
			for (int index = 0; index < maintMap.size(); index++) {
				ArrayList<Integer> sortedKeys = new ArrayList<Integer>();

				sortedKeys.addAll(buildMaintMap().get(index).keySet());
				// Keys come back in the order items were found. Sorting prints intervals in
				// ascending order, e.g. 7500 before 30000.
				Collections.sort(sortedKeys);
				if (index == MAINT_ONE_TIME_MILE_SECTION){
					appendLine(sb, "");
					appendLine(sb, "!One-Time - Mileage");}
				else if (index == MAINT_ONE_TIME_MONTH_SECTION){
					appendLine(sb, "");
					appendLine(sb, "!One-Time - Months");}
				else if (index == MAINT_RECUR_MILE_SECTION){					
					appendLine(sb, "");
					appendLine(sb, "!Recurring - Mileage");}
				else{				
					appendLine(sb, "");
					appendLine(sb, "!Recurring - Months");}

				for (Integer key : sortedKeys) {
					if (index == MAINT_ONE_TIME_MILE_SECTION){		
						appendLine(sb, "");
						appendLine(sb, "!At " + key + " Miles");}
					else if (index == MAINT_ONE_TIME_MONTH_SECTION){
						appendLine(sb, "");
						appendLine(sb, "!At " + key + " Months");}
					else if (index == MAINT_RECUR_MILE_SECTION){
						appendLine(sb, "");
						appendLine(sb, "!Every " + key + " Miles");}
					else{
						
						appendLine(sb, "");
						appendLine(sb, "!Every " + key + " Months");}
					
					// An item with both a mileage and a month interval sits in two maps, so it
					// prints twice. Missing fields print as "N/A" because getItem never returns
					// null.
					for (String id : maintMap.get(index).get(key)) {
						Section T = Section.MAINTENANCE;
						sb.append("!Title: " + getTitle(T, id).trim());
						sb.append("!Subtitle: " + getSubtitle(T, id).trim());
						sb.append("!Item: " + getItem(T, id, MIItem).trim());
						appendLine(sb, "!Action: "
								+ getItem(T, id, MIAction).trim());
						sb.append("!Engine: " + getItem(T, id, MIEngineCode).trim());
						sb.append("!Transmission: " +  getItem(T, id, MITransmissionCode).trim());
						appendLine(sb, "!DriveTrain: " +  getItem(T, id, MIDriveType).trim());
						sb.append("!Labour Units: " +  getItem(T, id, MILabourUnits).trim());	
						appendLine(sb, "!Parts Units: " +  getItem(T, id, MIPartUnits).trim());
						appendLine(sb, "");
					}

				}
				appendLine(sb, "");
			}
		}
	}

	/**
	 * Appends recall bulletin info to the given builder
	 * 
	 * @param sb
	 */
	private void appendRecallSection(StringBuilder sb) {
		appendLine(sb, "Recall Information:");
		appendLine(sb, "");
		if (getNumberOfItemsInSection(Section.RECALL) > 0) {

			// Recalls print in the iteration order of the stored section map.
			for (String id : items.get(Section.RECALL).keySet()) {
				Section T = Section.RECALL;
				appendLine(sb, getTitle(T, id));
				appendLine(sb, getSubtitle(T, id));
				appendLine(sb, "Defect Description: " +  getItem(T, id, RIdefectDescription));
				appendLine(sb, "Defect Consequence: " +  getItem(T, id, RIdefectConsequence));
				
				appendLine(sb,
						"Defect Corrective Action: " + getItem(T, id, RIdefectCorrectiveAction));
				appendLine(sb, "");

			}
			
		}
		// The trailing blank line is added whether or not any recalls exist.
		appendLine(sb, "");
	}

	/**
	 * Appends service bulletin info to the given builder
	 * 
	 * @param sb
	 */
	private void appendServiceSection(StringBuilder sb) {
		appendLine(sb, "Service Information:");
		appendLine(sb, "");
		if (getNumberOfItemsInSection(Section.SERVICE) > 0) {

			// Bulletins print in the iteration order of the stored section map.
			for (String id : items.get(Section.SERVICE).keySet()) {
				Section T = Section.SERVICE;
				appendLine(sb, "Bulletin #"+getItem(T, id, SIBulletinNumber));
				appendLine(sb, "Description: "+getItem(T, id, SIComponentDescription));
				appendLine(sb, "Summary: "+getItem(T, id, SISummaryText));
				appendLine(sb, "Component #"+getItem(T, id, SIComponentNumber) + "(NHTSA #"
						+ getItem(T, id, SINhtsaItemNumber) + ")");				
				appendLine(sb, "");

			}
			
		}
	}

	/**
	 * Add an info item to this container
	 * 
	 * @param category
	 *            info category: recall, maintenance, service, etc
	 * @param referenceType
	 *            this is a field we use to group the different descriptors of
	 *            an item and is usually a unique identifier for the item
	 * @param descriptor
	 *            descriptor of the adjacent item
	 * @param item
	 *            descriptor of the item identified by adjacent reference type
	 */
	public void addItem(Section category, String referenceType,
			String descriptor, String item) {

		// The timestamp changes on every call for these sections, even if the stored value is the
		// same.
		if (category == Section.RECALL) {
			RecallsLastModified = System.currentTimeMillis();
		} else if (category == Section.SERVICE) {
			TSBLastModified = System.currentTimeMillis();

		}
		// if there is not yet a section with this key, create one
		if (items.get(category) == null) {
			items.put(category, new LinkedHashMap<String, Map<String, String>>());
		}

		// Adding a descriptor that already exists for this id replaces its value.
		if (items.get(category).containsKey(referenceType))
		// if this refType is already defined, put the descriptor and item into
		// InfoMap
		{
			items.get(category).get(referenceType).put(descriptor, item);
		} else
		// it has not yet been created, make a new entry in Map for this
		// section and refType
		{
			// A LinkedHashMap keeps this id's descriptors in the order they were added.
			Map<String, String> temp = new LinkedHashMap<String, String>();
			temp.put(descriptor, item);
			items.get(category).put(referenceType, temp);
		}
	}

	/**
	 * Add a recordset (list of descriptors and associated items) to the infoMap
	 * 
	 * @param category
	 *            info category: recall, maintenance, service, etc
	 * @param refType
	 *            this is a field we use to group the different descriptors of
	 *            an item and is usually a unique identifier for the item
	 * @param recordSet
	 *            descriptors and items on a single line of info
	 */
	public void addItems(Section category, String refType,
			Map<String, String> recordSet) {
		if (category == Section.RECALL) {
			RecallsLastModified = System.currentTimeMillis();
		} else if (category == Section.SERVICE) {
			TSBLastModified = System.currentTimeMillis();

		}
		// if there is not yet a section with this key, create one
		if (items.get(category) == null) {
			items.put(category, new LinkedHashMap<String, Map<String, String>>());
		}

		if (items.containsKey(category))
		// if the keyItem already exists, and there is already an entry for the
		// refName,
		{
			// For an existing id, recordSet values overwrite descriptors with the same name. A new
			// id stores recordSet itself, so the caller's map and this container share changes
			// from then on.
			if (items.get(category).containsKey(refType)) {
				items.get(category).get(refType).putAll(recordSet);
			} else {
				items.get(category).put(refType, recordSet);
			}
		}

	}

	/**
	 * Returns a list of maps of info objects that are sorted by interval, with
	 * each interval having a list of identifier keys
	 * 
	 * @return
	 */
	public ArrayList<Map<Integer, List<String>>> buildMaintMap() {
		// Rebuilt from the stored strings on every call. The result has four interval maps,
		// indexed by the MAINT_* constants.
		ArrayList<Map<Integer, List<String>>> MaintenanceMap = new ArrayList<Map<Integer, List<String>>>();
		MaintenanceMap.add(MAINT_ONE_TIME_MILE_SECTION, new LinkedHashMap<Integer, List<String>>());
		MaintenanceMap.add(MAINT_ONE_TIME_MONTH_SECTION, new LinkedHashMap<Integer, List<String>>());
		MaintenanceMap.add(MAINT_RECUR_MILE_SECTION, new LinkedHashMap<Integer, List<String>>());
		MaintenanceMap.add(MAINT_RECUR_MONTH_SECTION, new LinkedHashMap<Integer, List<String>>());

		
		LvmLogger.debugTrace(getIds(Section.MAINTENANCE).toString());
		for (String id : getIds(Section.MAINTENANCE)) {
			int frequency, intervalMile, intervalMonth;
			
			// fall back to zero in case a value can't be parsed
			
			try{ frequency = Integer.parseInt(getItem(Section.MAINTENANCE, id,
					MIFrequency)); }
			catch (Exception e) { frequency = 0; }
				
			// Missing values come back as "N/A", which fails to parse and becomes 0. An item with
			// both intervals at 0 is placed in no section.
			try { intervalMile = Integer.parseInt(getItem(Section.MAINTENANCE,
					id, MIIntervalMileage)); }
			catch (Exception e) {intervalMile = 0;}
					
			try { intervalMonth = Integer.parseInt(getItem(Section.MAINTENANCE, id,
					MIIntervalMonth)); }
			catch (Exception e) {intervalMonth = 0;}

			// if a "once" frequency option:
			if (frequency < 4) {
				// if has an interval mile, add to one time mile section

				if (frequency < 3) {
					// Frequencies below 4, including 0 from a failed parse, go to the one-time
					// sections. Exactly 4 and anything above go to the recurring sections. Only
					// positive intervals are used.
					if (intervalMile > 0) {

						addToInnerMap(MaintenanceMap
								.get(MAINT_ONE_TIME_MILE_SECTION), intervalMile,
								id);
					}
					// if has an interval month, add to one time month
					// section
					if (intervalMonth > 0) {

						addToInnerMap(MaintenanceMap
								.get(MAINT_ONE_TIME_MONTH_SECTION),
								intervalMonth, id);
					}
				} else {
					if (intervalMile > 0) {

						addToInnerMap(MaintenanceMap
								.get(MAINT_ONE_TIME_MILE_SECTION), intervalMile,
								id);
					}
					// if has an interval month, add to one time month
					// section
					if (intervalMonth > 0) {

						addToInnerMap(MaintenanceMap
								.get(MAINT_ONE_TIME_MONTH_SECTION),
								intervalMonth, id);
					}
				}
			}
			// else if an "every" frequency option:
			else if (frequency == 4) {
				// if has an interval mile, add to recur mile section
				if (intervalMile > 0) {

					// An item with both intervals, e.g. 7500 miles and 6 months, is listed in both
					// recurring maps.
					addToInnerMap(MaintenanceMap.get(MAINT_RECUR_MILE_SECTION),
							intervalMile, id);
				}
				// if has an interval month, add to recur month section
				if (intervalMonth > 0) {

					addToInnerMap(MaintenanceMap
							.get(MAINT_RECUR_MONTH_SECTION), intervalMonth, id);
				}

			}
			// any other frequency option (e.g. frequently) is treated as
			// recurring
			else {
				if (intervalMile > 0) {
					// if has an interval mile, add to recur mile section
					addToInnerMap(MaintenanceMap.get(MAINT_RECUR_MILE_SECTION),
							intervalMile, id);
				}
				// if has an interval month, add to recur month section
				if (intervalMonth > 0) {

					addToInnerMap(MaintenanceMap
							.get(MAINT_RECUR_MONTH_SECTION), intervalMonth, id);
				}

			}

		}
		return MaintenanceMap;
	}

	/**
	 * Remove all items from this container
	 */
	public void clear() {
		// Only the stored sections are emptied; the static timestamps keep their values.
		items.clear();
	}

	/**
	 * Returns the Ids of all the items for this category
	 * 
	 * @param category
	 * @return
	 */
	public List<String> getIds(Section category) {
		// Returns a new list, so changing it does not alter the container. For CONFIG it returns
		// the field names inside the "CONFIG" entry rather than the ids.
		List<String> ids = new ArrayList<String>();
		if (items.containsKey(category)) {
			if (category == Section.CONFIG) {
				if (items.get(Section.CONFIG).containsKey("CONFIG")) {
					ids.addAll(items.get(Section.CONFIG).get("CONFIG").keySet());
				}
			} else {
				ids.addAll(items.get(category).keySet());
			}
		}
		return ids;
	}

	/**
	 * Returns the item value for the given category id and description
	 * 
	 * @param category
	 *            category of the information
	 * @param id
	 *            unique id for the referenced item (usually the refType)
	 * @param description
	 *            description of the item needed
	 * @return
	 */
	public String getItem(Section category, String id, String description) {
		// Never returns null. A missing section, id or descriptor gives NOT_AVAILABLE, which
		// cannot be told apart from a stored value of "N/A".
		if (items != null && items.get(category) != null) {
			if (items.get(category).containsKey(id)) {
				String item = items.get(category).get(id).get(description);
				if (item != null) {
					return item;
				}
			}
		}
		return NOT_AVAILABLE;
	}

	/**
	 * Returns the number of items in the given section
	 * 
	 * @param category
	 * @return
	 */
	public int getNumberOfItemsInSection(Section category) {
		// Counts ids, so CONFIG reports 1 for its single "CONFIG" entry whatever the number of
		// fields.
		if (items != null && items.containsKey(category)) {
			return items.get(category).keySet().size();
		}
		return 0;
	}

	/**
	 * Returns the stored map itself, not a copy. Unlike getItem, it gives null when the section is
	 * absent.
	 */
	public Map<String, Map<String, String>> getSection(Section category) {
		if (items.containsKey(category)) {
			return items.get(category);
		}
		return null;
	}

	/**
	 * ALL appends the sections in a fixed order: config, maintenance, recall, service. UNKNOWN
	 * gives an empty string.
	 */
	public String getShareString(Section category) {
		StringBuilder sb = new StringBuilder();
		if (category == Section.CONFIG || category == Section.ALL) {
			appendConfigSection(sb);
		}
		if (category == Section.MAINTENANCE || category == Section.ALL) {
			appendMaintenanceSection(sb);
		}
		if (category == Section.RECALL || category == Section.ALL) {
			appendRecallSection(sb);
		}
		if (category == Section.SERVICE || category == Section.ALL) {
			appendServiceSection(sb);
		}
		return sb.toString();
	}

	/**
	 * Returns the appropriate subtitle (description) for this item
	 * 
	 * @param category
	 * @param id
	 * @return
	 */
	public String getSubtitle(Section category, String id) {
		String subtitle = NOT_AVAILABLE;
		if (category == Section.MAINTENANCE) {
			// Frequency is compared as text, so values like "04" match no branch and the subtitle
			// stays "N/A". If parsing an interval fails, that interval keeps 0.
			String frequencyStr = getItem(category, id, MIFrequency);
			int intervalMile = 0;
			int intervalMonth = 0;
			try {
				 intervalMile = Integer.parseInt(getItem(category, id,
						MIIntervalMileage));
			}
			catch (NumberFormatException e) {
				LvmLogger.logError("Error decoding interval Mileage/month");
			}
			try {
				intervalMonth = Integer.parseInt(getItem(category, id,
						MIIntervalMonth));
			}
			catch (NumberFormatException e) {
				LvmLogger.logError("Error decoding interval Mileage/month");
			}

			if (frequencyStr.equals("1")) {
				subtitle = "Basic 1-Year Maintenance (A) Service";
			} else if (frequencyStr.equals("2")) {
				subtitle = "Extended Maintenance (B) Service";
			} else if (frequencyStr.equals("3")) {

				// For example, frequency "3" with 5000 miles and 6 months gives "Once at First
				// 5000 Miles or 6 Months".
				if (intervalMile > 0 && intervalMonth > 0) {
					subtitle = String.format("Once at First %d Miles or %d Months", intervalMile, intervalMonth);

				} else
				if (intervalMile > 0) {

					subtitle = String.format("Once at %d Miles", intervalMile);
				}
				else if (intervalMonth == 1)
					subtitle = "Once at 1 Month";

				else if (intervalMonth > 1) {
					subtitle = String.format("Once at %d Months", intervalMonth);
				} else {
					LvmLogger.logError("INCORRECT MAINT INFO, intervalMonth : "
							+  intervalMonth + ", intervalMile: " + intervalMile);
				}
			} else if (frequencyStr.equals("4")) {

				if (intervalMile > 0 && intervalMonth > 0) {
					// For example, frequency "4" with 7500 miles and 6 months gives "Every 7500
					// Miles or 6 Months".
					subtitle = String.format("Every %d Miles or %d Months", intervalMile, intervalMonth);

				} else
				if (intervalMile > 0) {

					subtitle = String.format("Every %d Miles", intervalMile);
				}
				else if (intervalMonth == 1)
					subtitle = "Every Month";

				else if (intervalMonth > 1) {
					subtitle = String.format("Every %d Months", intervalMonth);
				}

			} else if (frequencyStr.equals("5")) {
				subtitle = "Frequently";
			} else if (frequencyStr.equals("6")) {
				subtitle = "If indicated by Warning Light";
			} else if (frequencyStr.equals("7")) {
				subtitle = "Inspection I (as Recommended by Manufacturer)";
			} else if (frequencyStr.equals("8")) {
				subtitle = "Inspection II (as Recommended by Manufacturer)";
			} else if (frequencyStr.equals("9")) {
				subtitle = "Second Inspection II";
			}
			return subtitle;

		}

		else if (category == Section.RECALL) {
			return getItem(category, id, RIcomponentDescription);

		} else if (category == Section.SERVICE) {
			return getItem(category, id, SIComponentDescription);

		} else if (category == Section.CONFIG) {
			// For CONFIG the id is a field name, and the subtitle is that field's value.
			return getItem(category, "CONFIG", id);
		}
		return subtitle;
	}

	/**
	 * Returns the appropriate title (recall number, bulletin number, etc)
	 * depending on the category:
	 * 
	 * @param category
	 * @param id
	 * @return
	 */
	public String getTitle(Section category, String id) {
		if (category == Section.MAINTENANCE) {
			return getItem(category, id, MIItem);
		} else if (category == Section.RECALL) {
			// The manufacturer number is shown only when present and non-empty, giving "Recall
			// #<recallNumber> (<manufacturerRecallNumber>)". A missing recall number prints as
			// "Recall #N/A".
			if (!getItem(category, id,
					RImanufacturerRecallNumber).equals(NOT_AVAILABLE) && getItem(category, id,
							RImanufacturerRecallNumber).length() > 0)
			
				return String.format("Recall #%s (%s)", getItem(category, id,
						RIrecallNumber), getItem(category, id,
						RImanufacturerRecallNumber));
			else
				return String.format("Recall #%s", getItem(category, id,
						RIrecallNumber));
		} else if (category == Section.SERVICE) {
			return String.format("Bulletin #%s", getItem(category, id,
					SIBulletinNumber));
		} else if (category == Section.CONFIG) {
			return id;
		}

		return NOT_AVAILABLE;
	}

	public void setSection(Section category,
			Map<String, Map<String, String>> section) {
		// Replaces the whole section with the given map, which is stored as is.
		items.put(category, section);

	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		// Sections print in HashMap order; within a section, order follows the stored maps.
		for (Section category : items.keySet()) {
			sb.append(String.format("%s:[", category));
			for (String refName : items.get(category).keySet()) {
				sb.append(String.format(" [id: %s", refName));
				for (String description : items.get(category).get(refName)
						.keySet()) {
					sb.append(String.format(" [key: %s value :%s] ", description, items
							.get(category).get(refName).get(description)));
				}
			}
			sb.append(String.format("]\n"));
		}
		sb.append(String.format("]\n"));
		return sb.toString();
	}

}
