package com.a.a.request;

import com.sdk.client.model.ServiceError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * When a listener is set, the body is read once and then used for both parsing and the listener.
 */
public abstract class CallbackJsonRequest extends JsonResponseRequest {
	private ResponseListener listener;
	
	public CallbackJsonRequest() {}
	
	public CallbackJsonRequest(QueryParams queryParams) {
		super(queryParams);
	}
	
	@Override
	public final void handleResponse(int httpStatus, InputStream in) {
		try {
			if (listener != null) {
				// the body is buffered so it can be parsed and also handed to the listener
				String json = readStream(in);
			    super.handleResponse(httpStatus,
					      new ByteArrayInputStream(json.getBytes("UTF-8")));
			    
				if (!isJsonResponse()) {
					// For a non-JSON response the listener gets a ServerError JSON instead of the
					// raw body.
					json = createServerError(httpStatus).toJson();
				}
				listener.onResponse(httpStatus, json);

			} else {
				super.handleResponse(httpStatus, in);
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Reading the body failed: the listener gets the error, as JSON.
			e.printStackTrace();
			listener.onResponse(httpStatus, new ServiceError("IOException",
					"IOException reading response body. " + e.toString()).toJson());
		}
	}

	public final void setListener(ResponseListener listener) {
		this.listener = listener;
	}
}
