/*
 * Wraps one Jackson ObjectMapper that reads and writes objects through their fields only, skips
 * null properties on output and allows empty beans. Every parse or write failure is rethrown as
 * JacksonException, an IOException, so callers handle a single type. The node-based fromJson
 * overloads pull one named field out of an already parsed tree, and return null when that field is
 * missing or JSON null.
 */
package com.qualeto.model.service;

import java.io.IOException;
import java.lang.reflect.Type;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.type.TypeReference;

public class JacksonMapper {

	private final ObjectMapper mapper;

	public JacksonMapper(boolean failOnUnknownProperties) {
		mapper = new ObjectMapper();
		// Getter, is-getter and setter detection are off and fields of any visibility are used, so
		// private fields without accessors, as in MobileItem, still map.
		mapper.setVisibility(JsonMethod.GETTER, Visibility.NONE);
		mapper.setVisibility(JsonMethod.IS_GETTER, Visibility.NONE);
		mapper.setVisibility(JsonMethod.SETTER, Visibility.NONE);
		mapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);
		// When false, JSON properties with no matching field are skipped instead of failing the
		// read.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				failOnUnknownProperties);
		// An object with no mapped fields serializes to {} rather than raising an error.
		mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		mapper.setSerializationInclusion(Inclusion.NON_NULL);
		mapper.registerModule(createModule());
	}

	/**
	 * Runs inside the constructor, so an override that registers extra handlers must not rely on
	 * its own subclass's fields being set yet.
	 */
	protected SimpleModule createModule() {
		return new SimpleModule("JacksonMapper", new Version(1, 0, 0, null));
	}

	public JsonNode createNode(String json) throws JacksonException {
		try {
			return mapper.readTree(json);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	public <V> V fromJson(String json, Class<V> valueClass)
			throws JacksonException {
		try {
			return mapper.readValue(json, valueClass);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	public <V> V fromJson(String json, TypeReference<V> valueTypeRef)
			throws JacksonException {
		try {
			return mapper.<V> readValue(json, valueTypeRef);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	public <V> V fromJson(JsonNode node, Class<V> valueClass, String fieldName)
			throws JacksonException {
		JsonNode field = field(node, fieldName);
		// A missing or JSON-null field yields null instead of an exception.
		if (field == null) {
			return null;
		}
		try {
			return mapper.readValue(field, valueClass);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	public <V> V fromJson(JsonNode node, TypeReference<V> valueTypeRef,
			String fieldName) throws JacksonException {
		JsonNode field = field(node, fieldName);
		if (field == null) {
			return null;
		}
		try {
			return mapper.<V> readValue(field, valueTypeRef);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	public String toJson(Object value) throws JacksonException {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	/**
	 * Wraps a plain class in a TypeReference, so class-based callers can use the TypeReference
	 * overloads.
	 */
	public static <T> TypeReference<T> toTypeRef(final Class<T> valueClass) {
		return new TypeReference<T>() {
			@Override
			public Type getType() {
				return valueClass;
			}
		};
	}

	private static JsonNode field(JsonNode node, String fieldName) {
		// A null node is treated the same as a missing field.
		JsonNode field = node == null ? null : node.get(fieldName);
		return field == null || field.isNull() ? null : field;
	}

	public static class JacksonException extends IOException {

		private static final long serialVersionUID = 1L;

		public JacksonException(String message) {
			super(message);
		}

		public JacksonException(Throwable cause) {
			// Copies the cause's message, so getMessage shows the underlying Jackson error.
			super(cause.getMessage(), cause);
		}
	}
}
