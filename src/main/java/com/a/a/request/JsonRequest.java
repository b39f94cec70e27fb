package com.a.a.request;

import com.sdk.client.model.ServiceError;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class JsonRequest extends Request {
	public JsonRequest() {}
	public JsonRequest(QueryParams queryParams) {
		super(queryParams);
	}
	
	/**
	 * Wraps a status code as a ServiceError, e.g. 503 gives "Server responded with code 503.".
	 */
	protected static ServiceError createServerError(int httpStatus) {
		return new ServiceError("ServerError", "Server responded with code " +
				new Integer(httpStatus).toString() + ".");
	}
	
	@Override
	protected final HttpUriRequest createRequest() {
		HttpUriRequest request = super.createRequest();
		request.addHeader("Accept", "application/json");
		return request;
	}
	
	/**
	 * Only matches when a parameter follows the type, such as "application/json; charset=utf-8",
	 * so a bare "application/json" counts as non-JSON.
	 */
	protected final boolean isJsonResponse() {
		String contentType = getContentType();
		return contentType != null && 
				contentType.startsWith("application/json;");
	}
	
}
