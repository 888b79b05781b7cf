/*
 * Decodes a MetricKey with plain reflective Gson and returns whatever
 * MetricKeyReferences.getMetricKey gives back for it, the reference cache named in the class
 * comment.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.lang.reflect.Type;

/**
 * Deserializes MetricKey to the reference cache
 *
 */
public class MetricKeyDeserializer implements JsonDeserializer<MetricKey> {
	/**
	 * Separate plain Gson: decoding through the context would re-enter this deserializer wherever
	 * it is registered for MetricKey, recursing without end.
	 */
	private Gson gson = new Gson();
	
	@Override
	public MetricKey deserialize(JsonElement json, Type typeOfT, 
			JsonDeserializationContext context) throws JsonParseException {
		MetricKey newInstance = gson.fromJson(json, MetricKey.class);
		return MetricKeyReferences.getMetricKey(newInstance);
	}

}
