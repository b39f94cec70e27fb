// Stands for the SDK's parsed JSON value: here it holds the value org.json parsed.
package com.sdk.client.json;

public final class JsonValue {
	final Object value;

	JsonValue(Object value) {
		this.value = value;
	}

	/** A JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL. */
	public Object getValue() {
		return value;
	}
}
