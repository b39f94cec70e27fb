/*
 * Parses a JSON response body into an object and routes it either to onSuccess or to error
 * logging. handleResponse yields the parsed object, or a ServiceError when the content type is not
 * JSON or reading fails, and dispatchResult then chooses the path by status and object type.
 */
package com.a.a.request;

import com.sdk.client.util.JsonDeserializer;
import com.sdk.client.util.Logger;
import com.sdk.client.model.ServiceError;
import com.sdk.client.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class JsonResponseRequest extends JsonRequest{
	public JsonResponseRequest() {}
	public JsonResponseRequest(QueryParams queryParams) {
		super(queryParams);
	}
	
	protected static void notifyError(Object obj) {
		 if (obj != null && 
			 obj instanceof ServiceError) {
			 ServiceError error = (ServiceError)obj;
			 String errorMessage = error.message;
			 // only errors flagged for it are reported
			 if(error.shouldLog){
				 Logger.getInstance().log(errorMessage);
			 }
		 }
	}
	
	@Override
	public void handleResponse(int httpStatus, InputStream in) {
		Object object = null;
		// A non-JSON content type yields a server error even on a 2xx status, so it ends in
		// notifyError rather than onSuccess.
		if (!isJsonResponse()) {
			object = createServerError(httpStatus);
			dispatchResult(httpStatus, object);
			return;
		}
		
		try {
			com.sdk.client.json.JsonParser parser = new com.sdk.client.json.JsonParser((byte) 0);
			String charset = getCharset();
			// Decodes with the platform default charset unless the response names one.
			Reader reader = new InputStreamReader(in);
			if (charset != null) {
				reader = new InputStreamReader(in, charset);
			}
			JsonValue value = parser.parse(reader);
			object = new JsonDeserializer(value).deserialize();
		} catch (IOException e) {
			object = new ServiceError("IOException",
				      "IOException reading response body. " + e.toString());
		}
		dispatchResult(httpStatus, object);
	}
	
	protected void dispatchResult(int httpStatus, Object object) {
		final boolean isSuccessHttp =
			    (200 <= httpStatus && httpStatus < 300);
		// A null result on 2xx counts as success; a non-2xx result that is not a ServiceError goes
		// to notifyError, which ignores it.
		if (isSuccessHttp && (
				object == null || !(object instanceof ServiceError))) {
			onSuccess(object);
			return;
		}
		notifyError(object);
	}

	public void onSuccess(Object object) {}
}
