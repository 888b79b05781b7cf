/*
 * Converts between JSON text and Lists of a given element class using one shared, preconfigured
 * Jackson 1 ObjectMapper. Both directions return null for null input. Any Jackson or I/O failure
 * is logged and rethrown as an unchecked RuntimeException that carries only the message.
 */
package com.vmware.statsplatform.persistence.alert;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertDataJsonHelper {

	private static Logger logger = LoggerFactory
			.getLogger(AlertDataJsonHelper.class);

	/**
	 * Unknown properties are ignored on read, so JSON with fields the target class lacks still
	 * maps instead of failing.
	 */
	private static ObjectMapper mapper = new ObjectMapper().configure(
			DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static Object fromJson(String json, Class<?> targetClass) {
		if (json == null)
			return null;

		// The JSON must be an array, and targetClass names its element type; for example,
		// ControlStateData.class gives a List<ControlStateData>.
		JavaType convertType = mapper.getTypeFactory()
				.constructCollectionType(List.class, targetClass);
		try {
			// JsonParseException and JsonMappingException are subclasses of IOException, so their
			// catch has to come before the general IOException catch.
			return mapper.readValue(json, convertType);
		} catch (JsonParseException | JsonMappingException e) {
			String errMsg = "Failed to deserialize from json: " + e.getMessage();
			logger.error(errMsg, e);
			logger.error("String to deseriazlie: " + json);
			throw new RuntimeException(errMsg);
		} catch (IOException e) {
			String errMsg = "Error during json conversion" + e.getMessage();
			logger.error(errMsg, e);
			logger.error("String to deseriazlie: " + json);
			throw new RuntimeException(errMsg);
		}
	}

	public static String toJson(List<?> objects) {
		if (objects == null)
			return null;

		try {
			return mapper.writeValueAsString(objects);
		} catch (JsonGenerationException | JsonMappingException e) {
			String errMsg = "Failed to serialize to json: " + e.getMessage();
			logger.error(errMsg, e);
			throw new RuntimeException(errMsg);
		} catch (IOException e) {
			String errMsg = "Error during json conversion" + e.getMessage();
			logger.error(errMsg, e);
			throw new RuntimeException(errMsg);
		}
	}

}
