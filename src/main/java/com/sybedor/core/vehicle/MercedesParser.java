/*
 * Builds the list of diagnosable control modules for a Mercedes vehicle from JSON assets read
 * through the Android Context. loadVehicle first derives the model year and chassis code from the
 * VIN, then either finds a per-year ECU list and builds CAN modules, or reads the chassis' K-Line
 * module list and builds K-Line modules. Both paths run each ECU through buildEcuModule, which
 * picks a protocol-specific builder gated by the canMode flag, and then consolidateModules merges
 * modules that share an address. Results accumulate in the modules field, so it persists across
 * calls, and setContext must run before any asset is loaded.
 */
package com.sybedor.core.vehicle;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import obd.ObdUtils;

public class MercedesParser extends VehicleScanBase{ 
	private Context context;
	
	/**
	 * These four protocol lists drive both builder dispatch in buildEcuModule and the bus mapping
	 * in toBusType; a protocol missing from all of them is logged as unknown and skipped.
	 */
	private final ArrayList udsProtocols = new ArrayList<String>(Arrays.asList("UDS", "UDS_LS", 	"UDS_HS", "UDS_CAN_A", "UDS_CAN_B", "UDS_CAN_C", "UDS_CAN_D"));
	private final ArrayList kwpCanProtocols = new ArrayList<String>(Arrays.asList("KW2C3PE", "KW2C3PE_LS", "KW2C3PE_HS", "KWP_CAN"));
	private final ArrayList klineProtocols = new ArrayList<String>(Arrays.asList("KWFB", "KW2000PE", "KW2000"));
	private final ArrayList mbisoProtocols = new ArrayList<String>(Arrays.asList("MBISO"));
	
	private String vin = "";
	private String chassisCode = "000";
	private BusType busType = BusType.UNKNOWN;
	private ArrayList modules;
	private int year = -1;
	
	public MercedesParser(String vinNumber, BusType bus) {
		vin = vinNumber;
		busType = bus;
		modules = new ArrayList();
	}
	
	/**
	 * Set to true by buildCanModules and to false by buildKlineModules; the CAN builders return
	 * null unless it is true and the K-Line builder returns null unless it is false.
	 */
	boolean canMode = false;
	
	private EnhancedModule buildKwpCanModule(String ecu, String diagKeys, String protocol, Map moduleInfo, String description, String light, String category) {
		if (!canMode) {
			logInfo("Skipping NON-CAN Module");
			return null;
		}
		logInfo("KWP on CAN Protocol: " + protocol + " in module " + ecu);

		// KWP on CAN reads its CAN ids from the KW2C3PE parameter keys, whichever KWP-CAN protocol
		// variant matched.
		String req = getMapString(moduleInfo, "KW2C3PE.CPREQUESTCANIDENTIFIER");
		String resp = getMapString(moduleInfo, "KW2C3PE.CPRESPONSECANIDENTIFIER");

		return this.newModule(normalizeId(req), normalizeId(resp), ecu, protocol, description, "KWP_CAN", diagKeys, light, category);
	}

	private Map loadChassisCodes() {
		return this.loadJsonMap("mercedes/chassis");
	}

	private TroubleCodeGroups loadDtcs(String ecu) {
		TroubleCodeGroups dtcs = new TroubleCodeGroups();

		// Reads mercedes/ecus/<ecu>_dtcs.json, whose top-level object is keyed by the ECU acronym;
		// a missing asset or missing key yields an empty group set.
		String assetKey = "mercedes/ecus/"+ecu+"_dtcs.json";
		String data = ObdUtils.loadAsset(this.context, assetKey);

		Type token = new TypeToken<HashMap<String, Object>>() {}.getType();
		Map infos = new Gson().fromJson(data, token);
		
		if(infos == null || !infos.containsKey(ecu)) {
			return dtcs;
		}
		
		Map ecuDtcs = (Map) infos.get(ecu);
		for (Object rawKey : ecuDtcs.keySet()) {
			String key = (String) rawKey;
			// A string value becomes a group named by that string; a map value becomes a group
			// named by the map's first key, so such sub-maps are expected to be non-empty.
			if (ecuDtcs.get(key) != null && ecuDtcs.get(key) instanceof String) {
				dtcs.addGroup(key, (String) ecuDtcs.get(key), key);
			} else if (ecuDtcs.get(key) != null && ecuDtcs.get(key) instanceof Map) {
				Map sub = (Map) ecuDtcs.get(key);
				Object firstKey = sub.keySet().iterator().next();
				
				dtcs.addGroup(key, (String) firstKey, key);
			}
		}

		return dtcs;
	}

	private Map loadEcuParams(String ecuCode) {
		String assetKey = "mercedes/ecus/"+ ecuCode;
		return this.loadJsonMap(assetKey);
	}

	/**
	 * All address, bus, acronym and extras fields come from the first variant, so variants must be
	 * non-empty; the full list is kept under MBVARIANTS.
	 */
	private EnhancedModule createGenericModule(ArrayList variants) {
		EnhancedModule genericModule = new EnhancedModule();
		genericModule.setRequestId(((EnhancedModule) variants.get(0)).getRequestId());
		genericModule.setResponseId(((EnhancedModule) variants.get(0)).getResponseId());
		genericModule.setBusType(((EnhancedModule) variants.get(0)).getBusType());
		genericModule.setAcronym(((EnhancedModule) variants.get(0)).getAcronym());
		genericModule.setDescription("Generic Address Module");
		genericModule.setExtras(((EnhancedModule) variants.get(0)).getExtras());
		genericModule.putExtraObject("MBVARIANTS", variants);
		
		return genericModule;
	}

	private EnhancedModule buildKLineModule(String ecu, String diagKeys, String protocol, Map moduleInfo, String description, String light, String category) {
		if (canMode) {
			logInfo("Skipping NON-CAN Module");
			return null;
		}

		String req = "";
		String resp = "";

		// KWFB takes its request and response from the target and source byte keys. KW2000PE takes
		// the request target byte, falls back to the request source byte, and leaves the response
		// empty; plain KW2000 matches neither branch and gets empty ids.
		if (protocol.contains("KWFB")) {
			req = getMapString(moduleInfo, "KWFB.CPREQTARGETBYTE");
			resp = getMapString(moduleInfo, "KWFB.CPRESPSOURCEBYTE");
		} else if (protocol.contains("KW2000PE")) {
			req = getMapString(moduleInfo, "KW2000PE.CPREQTARGETBYTE");
			if (req.isEmpty()) {
				req = getMapString(moduleInfo, "KW2000PE.CPREQSOURCEBYTE");
			}
		}

		logInfo("KLine Protocol: " + protocol + " in module " + ecu + " request " + req);

		// Unlike the CAN builders, K-Line addresses are passed through without normalizeId.
		return this.newModule(req, resp, ecu, protocol, description, "KWFB_KLINE", diagKeys, light, category);
	}


	private List loadModuleList(String assetKey) {
		String data = ObdUtils.loadAsset(this.context, assetKey + ".json");

		Type token = new TypeToken<List<Object>>() {}.getType();
		List infos = new Gson().fromJson(data, token);

		return infos;
	}

	private Map loadJsonMap(String assetKey) {

		String data = ObdUtils.loadAsset(this.context, assetKey + ".json");

		Type token = new TypeToken<HashMap<String, Object>>() {}.getType();
		Map infos = new Gson().fromJson(data, token);

		return infos;
	}

	private String getMapString(Map modInfos, String key) {

		if (modInfos.get(key) != null) {
			return modInfos.get(key).toString();
		}

		return "";

	}
	
	
	private class ModuleInfo {
		public String acronym = "";
		public String description = "";
		public boolean common = false;
		public int pin = 0;
		public String light = "";
		public String moduleCategory = "";
	}
	
	private ModuleInfo parseModuleInfo(JsonElement element) {
		
		ModuleInfo info = new ModuleInfo();
		
		JsonObject moduleJson = element.getAsJsonObject();
		// Every one of the six fields must be present with a matching JSON type, or the Gson
		// accessor throws.
		info.acronym = moduleJson.get("Acronym").getAsString();
		info.description = moduleJson.get("Description").getAsString();
		info.common = moduleJson.get("Common").getAsBoolean();
		info.pin = moduleJson.get("Pin").getAsInt();
		info.light = moduleJson.get("Light").getAsString();
		info.moduleCategory = moduleJson.get("ModuleCategory").getAsString();
		
		return info;
	}

	
	
	private EnhancedModule buildUdsCanModule(String ecu, String diagKeys, String protocol, Map moduleInfo, String description, String light, String category) {
		if (!canMode) {
			logInfo("Skipping NON-CAN Module");
			return null;
		}

		String UDS_req = "CP_CanPhysReqId";
		String UDS_resp = "CP_CanRespUSDTId";

		// The flag is true for the lettered UDS_CAN_* variants, which use the CP_Can* keys; plain
		// UDS, UDS_LS and UDS_HS read the UDS.* keys instead, and the flag only feeds the debug
		// log.
		boolean nf = true;
		if (protocol.equals("UDS_LS") || protocol.equals("UDS_HS") || protocol.equals("UDS")) {
			UDS_req = "UDS.CPREQUESTCANIDENTIFIER";
			UDS_resp = "UDS.CPRESPONSECANIDENTIFIER";
			nf = false;
		}
		getLogger().debug("from PDD: " + (nf ? "YES" : "NO"));

		String req = getMapString(moduleInfo, UDS_req);
		String resp = getMapString(moduleInfo, UDS_resp);

		return this.newModule(normalizeId(req), normalizeId(resp),ecu, protocol, description, "UDS_CAN", diagKeys, light, category);
	}

	/**
	 * Walks variants as a list of maps from version name to a list of data maps, collecting every
	 * DIAGVERSION and DBNUMBER value with "$" removed and joined by ", "; for example "$0A" then
	 * "12" give "0A, 12". Null variants give an empty string.
	 */
	private String collectVariantInfo(ArrayList variants) {
		String moduleDescription = "";
		if (variants != null) {
			for (int i = 0; i < variants.size(); i++) {
				Map variantInfo = (Map) variants.get(i);

				for (Object versionKey : variantInfo.keySet()) {
					String moduleVersion = (String) versionKey;

					ArrayList moduleVersionInfo = (ArrayList) variantInfo.get(moduleVersion);

					for (int j = 0; j < moduleVersionInfo.size(); j++) {
						Map moduleVersionData = (Map) moduleVersionInfo.get(j);
						for (Object rawDataKey : moduleVersionData.keySet()) {
							String dataKey = (String) rawDataKey;
							if (dataKey.equals("DIAGVERSION") || dataKey.equals("DBNUMBER")) {
								String value = moduleVersionData.get(dataKey).toString().replace("$", "");
								if (moduleDescription.length() != 0) {
									moduleDescription = ObdUtils.formatString("%s, %s", moduleDescription, value);
								} else {
									moduleDescription = value;
								}
							}
						}
					}
				}
			}
		}
		return moduleDescription;
	}

	private EnhancedModule buildEcuModule(String ecu, String ecuLight, String moduleCategory, String moduleDescription) {

		ArrayList protocols = null;
		Map moduleInfo = null;
		ArrayList variants = null;
		// Reads mercedes/ecus/<ecu>.json. When PROTOCOL is not at the top level, both PROTOCOL and
		// the real parameters are looked up one level deeper, inside the "parameters" object.
		Map ecuInfo = this.loadEcuParams(ecu);
		EnhancedModule currentModule = null;
		if (ecuInfo != null && ecuInfo.containsKey("parameters")) {
			protocols = (ArrayList) ecuInfo.get("PROTOCOL");
			moduleInfo = (Map) ecuInfo.get("parameters");
			variants = (ArrayList) ecuInfo.get("variants");

			if (protocols == null) {
				protocols = (ArrayList) moduleInfo.get("PROTOCOL");
				moduleInfo = (Map) moduleInfo.get("parameters");
			}
		}

		if(protocols == null  || protocols.size() ==0) {
			logInfo("No protocols provided for " + ecu);
			return null;
		}
		
		if(moduleInfo == null || moduleInfo.size() == 0) {
			logInfo("No parameters provided for " + ecu);
			return null;
		}
		String diagKeys = collectVariantInfo(variants);
		
		// Protocols are tried in file order and the first builder that returns a module wins; a
		// builder returns null when canMode rules out its bus, so the loop moves on to the next
		// protocol.
		for (String protocol : (ArrayList<String>) protocols) {

			if (udsProtocols.contains(protocol)) {
				logInfo("UDS Protocol: " + protocol + " in module " + ecu);
				currentModule = buildUdsCanModule(ecu, diagKeys, protocol, moduleInfo, moduleDescription, ecuLight, moduleCategory);
			} else if (kwpCanProtocols.contains(protocol)) {
				logInfo("CAN KWP Protocol: " + protocol + " in module " + ecu);

				currentModule = buildKwpCanModule(ecu, diagKeys, protocol, moduleInfo, moduleDescription, ecuLight, moduleCategory);
			} else if (klineProtocols.contains(protocol)) {
				logInfo("KLine Protocol: " + protocol + " in module " + ecu);

				currentModule = buildKLineModule(ecu, diagKeys, protocol, moduleInfo, moduleDescription, ecuLight, moduleCategory);
			} else if (mbisoProtocols.contains(protocol)) {
				logInfo("Unsupported Protocol: " + protocol + " in module " + ecu);
				continue;
			} else {
				logInfo("Unknown Protocol: " + protocol + " in module " + ecu);
				continue;
			}
			if(currentModule != null) {
				// The chassis code is stored only on the module that is returned, just before the
				// loop stops.
				if(!this.chassisCode.isEmpty()) {
					currentModule.getExtras().put("CHASSIS", chassisCode);
				}
				break;
			}
			
		}
		return currentModule;
	}

	private boolean isCanBus() {
		return busType.equals(BusType.CAN);
	}

	private EnhancedModule newModule(String moduleRequest, String moduleResponse, String ecu, String modProtocol, String description, String protocolHint, String diagkeys, String light, String category) {
		EnhancedModule module = new EnhancedModule();
		module.setRequestId(moduleRequest);
		module.setResponseId(moduleResponse);
		module.setAcronym(ecu);
		module.setBusType(toBusType(modProtocol));
		// An empty description falls back to the ECU acronym. The PROTOCOL extra holds the
		// builder's hint (UDS_CAN, KWP_CAN or KWFB_KLINE), which consolidateModules later uses in
		// its grouping key.
		module.setDescription(description.isEmpty() ? ecu : description);
		module.setCategory(category);
		module.setLight(light);
		HashMap<String, String> extras = new HashMap<>();
		extras.put("PROTOCOL", protocolHint);
		extras.put("MBDIAGKEYS", diagkeys);
		module.setExtras(extras);
		module.putExtraObject("DTC_KEY", loadDtcs(ecu));

		return module;
	}

	private String normalizeId(String moduleAddress) {
		// Drops the character after a leading "$" in five-character ids, e.g. "$07E0" becomes
		// "$7E0"; all other ids are returned unchanged.
		return moduleAddress.length() == 5 && moduleAddress.startsWith("$")
				? moduleAddress.substring(0, 1) + moduleAddress.substring(2) : moduleAddress;
	}

	private void resolveYear(String vinNumber) {
		// The lookup result is only a starting value; when the vehicle info reports itself
		// supported, its year replaces it.
		this.year = getLookup().getPriority(vinNumber);
		if (getVehicleInfo().isSupported()) {
			this.year = getVehicleInfo().getYear();
		}
	}

	public ArrayList buildCanModules(List ecuList) {
		this.canMode = true;

		ArrayList modules = this.modules;

		Iterator it = ecuList.iterator();

		while (it.hasNext()) {
			// Each ECU entry is a list of strings read as acronym, description, bus, light and
			// category, at indexes 0 to 4.
			ArrayList infos = (ArrayList) it.next();
			String[] current = (String[]) infos.toArray(new String[infos.size()]);

			if(current.length <= 0 || current.length < 3) {
				continue;
			}
			
			EnhancedModule createdModule = null;
			// Only entries whose bus string mentions CAN or UDS are built, and only when this
			// parser was created for a CAN bus.
			if(isCanBus() && (current[2].contains("CAN") || current[2].contains("UDS"))) {
				logWarning("ECU: "+current[0]+" BUS: "+current[2]+" LIGHT: "+current[3]+" CATEGORY: "+current[4]);
				createdModule = buildEcuModule(current[0], current[3], current[4], current[1]);
			}
			
			if(createdModule != null) {
				modules.add(createdModule);
			}
			
		}

		consolidateModules();
		return this.modules;
	}

	public List findEcuList() {
		List ecuList = new ArrayList();
		String path = null;
		String chCode = this.chassisCode;
		int modYear = this.year;
		// Step back one model year at a time until an ECU list for the chassis is found
		while(ecuList.size() == 0 && modYear >= 2003) {
			path = null;
			while(path == null && modYear >= 2003 ) {
				path = "mercedes/years/"+modYear;
				logInfo("LOOKING FOR "+path);
				try {
					// On an IOException path stays non-null, so the inner loop ends and that
					// year's file is loaded anyway.
					List files = Arrays.asList(this.context.getAssets().list(path));
					if(!files.contains(chCode+".json")) {
						modYear-=1;
						path = null;
					}
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			if(path != null) {
				ecuList = this.loadModuleList(path+"/"+chCode);
				logInfo("Found ECU list file for chassisCode " +chassisCode + " with requested Year: "+ this.year+", and actual year "+modYear);
			}
			else {
				logInfo("No ECU list file found for chassisCode "+chassisCode+" between years "+this.year+" and "+modYear);
			}
			if(ecuList.size() == 0) {
				logInfo("Found file - but no modules loaded for year "+modYear);
				modYear -= 1;
			}
		}
		return ecuList;
	}

	public ArrayList buildKlineModules(ArrayList ecuList) {
		this.canMode = false;

		ArrayList modules = this.modules;

		Iterator it = ecuList.iterator();
		while (it.hasNext()) {
			ModuleInfo modInfo = (ModuleInfo) it.next();
			// K-Line modules carry no bus or address data of their own here; every field comes
			// from the ECU asset through buildEcuModule.
			EnhancedModule createdModule = buildEcuModule(modInfo.acronym, modInfo.light, modInfo.moduleCategory, modInfo.description);
			if(createdModule != null) {
				modules.add(createdModule);
			}
		}

		consolidateModules();

		return modules;
	}

	public ArrayList loadKlineModuleInfos(String chassisCode) {
		String assetKey = "mercedes/kline_modules.json";
		String data = ObdUtils.loadAsset(this.context, assetKey);

		JsonObject root = new Gson().fromJson(data, JsonObject.class);

		JsonObject inner = root.get("modules").getAsJsonObject();

		JsonArray chassis = inner.get("chassis").getAsJsonArray();
		ArrayList<ModuleInfo> list = new ArrayList<ModuleInfo>();
		
		for (JsonElement chassisEntry : chassis) {
			JsonObject item = chassisEntry.getAsJsonObject();
			
			// Each chassis entry whose code matches adds all of its modules, so several matching
			// entries are combined in file order.
			if (item.get("code").getAsString().equals(chassisCode)) {
				JsonArray modules = chassisEntry.getAsJsonObject().get("module").getAsJsonArray();
				for (JsonElement moduleElement : modules) {
					ModuleInfo parsed = parseModuleInfo(moduleElement);
					list.add(parsed);					
				}
			}
		}

		return list;
	}

	public ArrayList loadCurrentVehicle() {
		return this.loadVehicle(this.vin);
	}

	public ArrayList loadVehicle(String vinNumber) {
		// Year and chassis code must be resolved first, because findEcuList and
		// loadKlineModuleInfos both read the fields these calls set.
		this.resolveYear(vinNumber);
		this.resolveChassisCode(vinNumber);
		this.logWarning(ObdUtils.formatString("Loading Chassis Info for vin %s and year %s",vinNumber, this.year));
		ArrayList retModules;
		if(this.busType == BusType.CAN) {
			List ecuList = this.findEcuList();
			retModules = this.buildCanModules(ecuList);
		}
		else {
			ArrayList ecuList= this.loadKlineModuleInfos(this.chassisCode);
			retModules = this.buildKlineModules(ecuList);
		}
		return retModules;
	}

	public void setContext(Context ctx) {
		this.context = ctx;
	}

	public String toDecimalId(String hexAddress) {
		// A "$"-prefixed id only loses its "$" and stays in hex, while an unprefixed id is parsed
		// as hex and printed in decimal, e.g. "7E0" becomes "2016".
		return hexAddress.startsWith("$")
				? hexAddress.replace("$", "") : ObdUtils.formatString("%d", Integer.parseInt(hexAddress, 16));
	}

	public void resolveChassisCode(String vinNumber) {
		// A VIN that is not 17 characters long leaves the current chassis code unchanged.
		if (vinNumber.length() != 17) {
			return;
		}
		// The key joins the characters at indexes 3 and 4 with the one at index 9; for
		// "ABC12DEFGJ1234567" that gives "12J". An unknown key or a missing "chassis" field sets
		// "000".
		String wmi = vinNumber.substring(3, 5);
		String model = vinNumber.substring(9, 10);

		String lookupKey = wmi + model;

		Map codes = this.loadChassisCodes();

		String resCode = "000";
		if (codes.containsKey(lookupKey)) {
			Map code = (Map) codes.get(lookupKey);
			resCode = (String) code.get("chassis");
			if(resCode == null) {
				resCode = "000";
			}
		}
		this.logWarning("Info found for Chassis code : "+resCode);
		this.chassisCode = resCode;
	}

	// Merges modules sharing a request address and protocol into one generic module,
	// then drops non-ISO modules when the connection is an ISO/K-Line bus.
	void consolidateModules() {
		HashMap byId = new HashMap();
		Iterator it = this.modules.iterator();
		while (it.hasNext()) {
			EnhancedModule module = (EnhancedModule) it.next();
			// Modules without a request id are kept but never grouped, so they cannot be merged.
			if(module.getRequestId() == null || module.getRequestId().isEmpty()) {
				logDebug(ObdUtils.formatString("Module has empty request ID!!!! %s",module.getAcronym()));
				continue;
			}
			// The group key is the converted request id plus the protocol hint, e.g.
			// "2016UDS_CAN", so the same address under different protocols stays separate.
			String groupKey = toDecimalId(module.getRequestId());
			String protocol = module.getExtras().get("PROTOCOL");
			if (protocol!= null) {
				groupKey+=protocol;
			}
			if (!byId.containsKey(groupKey)) {
				byId.put(groupKey, new ArrayList());
			}

			((ArrayList) byId.get(groupKey)).add(module);
		}

		ArrayList newMods = new ArrayList();
		ArrayList toRemove = new ArrayList();
		Iterator it2 = byId.keySet().iterator();

		while (it2.hasNext()) {
			String key = (String) it2.next();
			ArrayList closeModules = (ArrayList) byId.get(key);
			// Only groups with two or more members are replaced; the originals are removed and one
			// generic module per group is appended at the end of the list.
			if (closeModules.size() > 1) {
				Iterator it3 = closeModules.iterator();
				while (it3.hasNext()) {
					EnhancedModule toBeRemoved = (EnhancedModule) it3.next();
					toRemove.add(toBeRemoved);
				}

				EnhancedModule newModule = this.createGenericModule(closeModules);
				newMods.add(newModule);
			}
		}

		it2 = toRemove.iterator();
		while (it2.hasNext()) {
			EnhancedModule removedModule = (EnhancedModule) it2.next();
			this.modules.remove(removedModule);
		}

		it2 = newMods.iterator();
		while (it2.hasNext()) {
			EnhancedModule newMod = (EnhancedModule) it2.next();
			this.modules.add(newMod);
		}

		// On ISO, K-Line or MBISO connections every module whose bus is not one of those three is
		// dropped; since toBusType yields only CAN, ISO or UNKNOWN, this removes the CAN and
		// UNKNOWN ones.
		if (this.getConnection().getBusType().equals(BusType.ISO)
				|| this.getConnection().getBusType().equals(BusType.KLINE)
				|| this.getConnection().getBusType().equals(BusType.MBISO)) {
			ArrayList ISO_BUSES = new ArrayList();
			ISO_BUSES.add(BusType.ISO);
			ISO_BUSES.add(BusType.MBISO);
			ISO_BUSES.add(BusType.KLINE);

			ArrayList badBus = new ArrayList();
			Iterator it4 =  this.modules.iterator();
			while (it4.hasNext()) {
				EnhancedModule badModule = (EnhancedModule) it4.next();
				if (!ISO_BUSES.contains(badModule.getBusType())) {
					logInfo(ObdUtils.formatString("Module: %s has incorrect bus for ISO scan.", badModule.getAcronym()));
					badBus.add(badModule);
				}
			}

			Iterator it5 = badBus.iterator();
			while (it5.hasNext()) {
				EnhancedModule badModule = (EnhancedModule) it5.next();
				this.modules.remove(badModule);
			}
		}
	}

	/**
	 * UDS and KWP-on-CAN protocols map to CAN and K-Line protocols to ISO; MBISO and anything else
	 * give UNKNOWN.
	 */
	public BusType toBusType(String proto) {
		if (udsProtocols.contains(proto) || kwpCanProtocols.contains(proto))
			return BusType.CAN;
		if (klineProtocols.contains(proto)) {
			return BusType.ISO;

		}
		return BusType.UNKNOWN;
	}
}
