// Stands for the SDK's service error; its JSON form is {"error":{"type":..,"message":..,"log":..}}.
package com.sdk.client.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceError {
	public String type;
	public String message;
	public boolean shouldLog;

	public ServiceError(String type, String message) {
		this.type = type;
		this.message = message;
	}

	public String toJson() {
		try {
			JSONObject error = new JSONObject().put("type", type).put("message", message)
					.put("log", shouldLog);
			return new JSONObject().put("error", error).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
