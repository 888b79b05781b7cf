/*
 * Gson adapter that writes one MetricViolation as an object with CLASSNAME, the runtime class's
 * canonical name, and INSTANCE, its fields. Reading loads that class with Class.forName and
 * decodes INSTANCE into it, so the concrete subclass and its fields come back rather than the
 * declared base type.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

public class ComparisonViolationListAdapter implements
		JsonSerializer<MetricViolation>, JsonDeserializer<MetricViolation> {
	// Own Gson that resolves metric keys and strings through the reference caches
	private Gson gson = new GsonBuilder()
		.registerTypeAdapter(MetricKey.class, new MetricKeyDeserializer())
		.registerTypeAdapter(String.class, new StringCacheDeserializer())
		.create();
 
	public JsonElement serialize(MetricViolation metricViolation, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonObject obj = new JsonObject();
		String className = metricViolation.getClass().getCanonicalName();
		obj.add("CLASSNAME", context.serialize(className));
		
		// The private Gson has no adapter for MetricViolation, so it writes the object's fields
		// reflectively instead of coming back into this adapter; its two registered types only
		// affect reading.
		JsonElement elem = gson.toJsonTree(metricViolation);

		obj.add("INSTANCE", elem);
		return obj;
	}
 
	public MetricViolation deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		JsonObject oneObj = json.getAsJsonObject();
		JsonElement elem = oneObj.get("CLASSNAME");
		String className = elem.getAsString();
		
		JsonElement metricViolation = oneObj.get("INSTANCE");
		
		MetricViolation violation = null;
		
		try {
			Class clazz = Class.forName(className);
			// Decoding through the private Gson routes MetricKey and String fields through the
			// cache deserializers.
			violation = (MetricViolation)gson.fromJson(metricViolation, clazz);
			
		} catch (ClassNotFoundException ex){
			// An unknown class name surfaces as a JsonParseException wrapping the
			// ClassNotFoundException.
			throw new JsonParseException(ex);
		}
		return violation;
	}

}
