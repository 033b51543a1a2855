/*
 * Turns a JSON object into a ScanData for Gson, reading "vin" as text, parsing "scanDate" with the
 * Date(String) constructor, and passing the raw "data" element back out as JSON text to
 * ModuleDeflator.fromJson; a "properties" object selects the four-argument constructor, otherwise
 * the three-argument one.
 */
package com.sybedor.miravik.vehicle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sybedor.core.utilities.ModuleDeflator;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

public class ScanDataDeserializer implements JsonDeserializer{


	@Override
	public ScanData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

		JsonObject jsonObject = json.getAsJsonObject();

		if (jsonObject.get("properties") != null) {
			HashMap<String, Object> properties = new HashMap<>();
			// Only "odometer" is copied, stored as a Double; a "properties" object without it
			// still yields an empty map rather than the three-argument path.
			if (jsonObject.get("properties").getAsJsonObject().get("odometer") != null){
				properties.put("odometer", jsonObject.get("properties").getAsJsonObject().get("odometer").getAsDouble());
			}

			return new ScanData(jsonObject.get("vin").getAsString(), new Date(jsonObject.get("scanDate").getAsString()), ModuleDeflator.fromJson(jsonObject.get("data").toString()), properties);
		} else {
			return new ScanData(jsonObject.get("vin").getAsString(), new Date(jsonObject.get("scanDate").getAsString()), ModuleDeflator.fromJson(jsonObject.get("data").toString()));
		}


	}
}
