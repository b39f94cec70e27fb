/*
 * Base for requests that expect JSON: every request it builds asks for JSON through the Accept
 * header, and subclasses use its helpers to check the response type and to build a fallback error.
 */
package com.a.a.request;

import com.sdk.client.model.ServiceError;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class JsonRequest extends Request {
	public JsonRequest() {}
	public JsonRequest(QueryParams queryParams) {
		super(queryParams);
	}
	
	/**
	 * For status 503 the message reads "Server responded with code 503."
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
	 * Matches "application/json", bare or with parameters such as "; charset=utf-8".
	 */
	protected final boolean isJsonResponse() {
		String contentType = getContentType();
		return contentType != null && (contentType.equals("application/json") ||
				contentType.startsWith("application/json;"));
	}
	
}
