/*
 * Decodes a JSON string with plain Gson and returns the result of StringReferenceCache's get for
 * it, the string cache named in the class comment.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.vmware.vcops.platform.common.StringReferenceCache;

import java.lang.reflect.Type;

/**
 * Deserializes Strings to the string cache
 *
 */
public class StringCacheDeserializer implements JsonDeserializer<String> {
	/**
	 * Separate plain Gson: decoding through the context would re-enter this deserializer wherever
	 * it is registered for String.
	 */
	private Gson gson = new Gson();
	
	@Override
	public String deserialize(JsonElement json, Type typeOfT, 
			JsonDeserializationContext context) throws JsonParseException {
		String newInstance = gson.fromJson(json, String.class);
		return StringReferenceCache.getInstance().get(newInstance);
	}

}
