// Stands for the SDK's JSON deserializer: objects to Map, arrays to List, values as themselves,
// and an error object {"error":{"type":..,"message":..,"log":..}} to a ServiceError.
package com.sdk.client.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sdk.client.json.JsonValue;
import com.sdk.client.model.ServiceError;

public final class JsonDeserializer {
	private final JsonValue value;

	public JsonDeserializer(JsonValue value) {
		this.value = value;
	}

	public Object deserialize() {
		return convert(value.getValue());
	}

	private static Object convert(Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			JSONObject error = object.optJSONObject("error");
			if (error != null && object.length() == 1) {
				ServiceError serviceError = new ServiceError(error.optString("type", null),
						error.optString("message", null));
				serviceError.shouldLog = error.optBoolean("log");
				return serviceError;
			}
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, convert(object.opt(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.opt(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
