package com.vmware.statsplatform.activity.persistence.v2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Base64;

import org.apache.commons.lang.SerializationUtils;

/**
 * Static methods for converting Java objects from/to binary data (ie. Object <-> byte[]) and
 * JSON (Object <-> String).
 */
public class SerializationUtil {

	/**
	 * A single shared instance is used; Gson instances can be used from several threads.
	 */
	private static Gson gson = new GsonBuilder().create();

	/**
	 * Convert an object to JSON
	 * @param obj Object to convert to JSON
	 * @param clazz Class of the object to convert to JSON
	 * @return JSON String representation of the given object
	 */
	public static String toJson(Object obj, Class<?> clazz) {
		// clazz is only checked for null. Gson serializes using the runtime type of obj.
		if (obj == null || clazz == null) {
			return null;
		}

		return gson.toJson(obj);
	}

	/**
	 * The cast to T is unchecked. If T does not match clazz, the ClassCastException appears at the
	 * caller's assignment, not here.
	 */
	public static <T> T fromJson(String json, Class<?> clazz) {
		if (json == null || clazz == null) {
			return null;
		}

		return (T)gson.fromJson(json, clazz);
	}

	/**
	 * Serialize an object to a byte array
	 * @param obj Object to convert to byte array
	 * @return byte array representation of the given object
	 */
	public static byte[] toByteArray(Serializable obj) {
		if (obj == null) {
			return null;
		}

		return SerializationUtils.serialize(obj);
	}

	/**
	 * Deserialize an object from a byte array
	 * @param bytes Byte array representation of the desired object
	 * @return Object represented by the given byte array
	 */
	public static <T> T fromByteArray(byte[] bytes) {
		// bytes must hold standard Java serialization output, such as that produced by
		// toByteArray. The cast to T is unchecked.
		if (bytes == null) {
			return null;
		}

		return (T)SerializationUtils.deserialize(bytes);
	}

	/**
	 * JSON form of a field declared as Serializable (put on it with @JsonAdapter): plain JSON
	 * cannot tell which class to rebuild, so the value is kept as its Java serialization in Base64.
	 */
	public static class SerializableAdapter extends TypeAdapter<Serializable> {
		@Override
		public void write(JsonWriter out, Serializable value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				out.value(Base64.getEncoder().encodeToString(toByteArray(value)));
			}
		}

		@Override
		public Serializable read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			return fromByteArray(Base64.getDecoder().decode(in.nextString()));
		}
	}

}
