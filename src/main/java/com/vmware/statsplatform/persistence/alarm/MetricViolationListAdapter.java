/*
 * Gson adapter for a whole list of MetricViolation, written as a JSON array in list order. Each
 * element is an object holding CLASSNAME, the runtime class's canonical name, and INSTANCE, its
 * fields. Reading walks the array in the same order, loads each class with Class.forName and
 * decodes its instance, so mixed subclasses in one list keep their own types and fields.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.vcops.common.violation.MetricViolation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MetricViolationListAdapter implements
		JsonSerializer<List<MetricViolation>>, JsonDeserializer<List<MetricViolation>> {
	// Own Gson that resolves metric keys and strings through the reference caches
	private Gson gson = new GsonBuilder()
		.registerTypeAdapter(MetricKey.class, new MetricKeyDeserializer())
		.registerTypeAdapter(String.class, new StringCacheDeserializer())
		.create();
 
	public JsonElement serialize(List<MetricViolation> metricViolationList, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonArray array = new JsonArray();
		// An empty list yields an empty array, which reads back as an empty list.
		for(MetricViolation oneViolation : metricViolationList) {
			JsonObject obj = new JsonObject();
			String className = oneViolation.getClass().getCanonicalName();
			obj.add("CLASSNAME", context.serialize(className));
			
			// The private Gson has no adapter for MetricViolation, so each element is written
			// field by field instead of re-entering this adapter.
			JsonElement elem = gson.toJsonTree(oneViolation);

			obj.add("INSTANCE", elem);
			array.add(obj);
		}
		return array;
	}
 
	public List<MetricViolation> deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		List<MetricViolation> retVal = new ArrayList<MetricViolation>();
		JsonArray elems = json.getAsJsonArray();
		// Order is kept: element i of the array becomes element i of the returned list.
		for (int i = 0; i < elems.size(); i ++){
			JsonElement oneElem = elems.get(i);
			JsonObject oneObj = oneElem.getAsJsonObject();
			JsonElement elem = oneObj.get("CLASSNAME");
			String className = elem.getAsString();
			
			JsonElement metricViolation = oneObj.get("INSTANCE");
			
			try {
				Class clazz = Class.forName(className);
				MetricViolation violation = (MetricViolation)gson.fromJson(metricViolation, clazz);
				retVal.add(violation);
			} catch (ClassNotFoundException ex){
				// One unknown class name aborts the whole list with a JsonParseException; no
				// partial list is returned.
				throw new JsonParseException(ex);
			}
		}
		return retVal;
	}

}
