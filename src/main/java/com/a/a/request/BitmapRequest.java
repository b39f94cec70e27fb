/*
 * Turns an HTTP response into a decoded bitmap or an error string, delivered through the
 * overridable onBitmap and onError hooks, which do nothing by default. Success needs a 2xx status
 * and a body that decodes; a 404 gets a fixed message, and any other status has its body parsed as
 * JSON in search of a ServiceError.
 */
package com.a.a.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sdk.client.model.ServiceError;
import com.sdk.client.json.JsonValue;
import com.sdk.client.util.JsonDeserializer;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapRequest extends Request {
	@Override
	public final boolean isCacheable() {
		return false;
	}

	@Override
	public final void handleResponse(int httpStatus, InputStream in) {
		String errorMessage = "(unknown error)";

		if (200 <= httpStatus &&
			      httpStatus < 300 && in != null) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null) {
				onBitmap(bitmap);
			} else {
				errorMessage = "(bitmap decode error)";
				onError(errorMessage);
			}
		} else {
			if (404 == httpStatus) {
				onError("File not found");

			} else {
				try {
					JsonValue value =
						new com.sdk.client.json.JsonParser((byte) 0).parse(in);
					Object object = new JsonDeserializer(value).deserialize();
					// If the body parses but holds no ServiceError, the "(unknown error)" default
					// set at the top is what gets reported.
					if (object != null && 
						object instanceof ServiceError) {
						ServiceError error = (ServiceError)object;
						errorMessage = error.type + ": " + error.message;
					}

				} catch (IOException e) {
					errorMessage = "(error parsing error message)";
				}
				onError(errorMessage);
			}
		}
	}

	public void onBitmap(Bitmap bitmap) {}
	public void onError(String errorMessage) {}
}
