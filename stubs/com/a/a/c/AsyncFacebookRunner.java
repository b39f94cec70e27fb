/*
 * Stand-in for Facebook's request runner. It answers from the session alone: "me" gives the
 * signed-in user as JSON, logging out ends the session. There is no real network.
 */
package com.a.a.c;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner
{
	public interface RequestListener
	{
		void onComplete(String response);
		void onIOException();
		/** The path was not found. */
		void onFileNotFoundException();
		/** The request was malformed. */
		void onMalformedURLException();
		/** The service answered with an error. */
		void onFacebookError();
	}

	private final Facebook session;

	public AsyncFacebookRunner(Facebook session)
	{
		this.session = session;
	}

	/** Ends the session and answers "true". */
	public void logout(Activity activity, RequestListener listener)
	{
		session.setAccessToken(null);
		session.setAccessExpires(0L);
		listener.onComplete("true");
	}

	/** Answers "me" with the signed-in user; fails without a valid session. */
	public void request(String path, Bundle parameters, String method, RequestListener listener)
	{
		if (!session.isSessionValid()) {
			listener.onFacebookError();
			return;
		}
		// Other paths or methods fail here, while the real runner sends any request to the
		// service.
		if (!path.equals("me") || !method.equals("GET")) {
			listener.onFileNotFoundException();
			return;
		}
		try {
			String id = Long.toString(session.getAccessToken().hashCode() & 0xffffffffL);
			JSONObject user = new JSONObject();
			user.put("id", id);
			user.put("name", "User " + id);
			user.put("app_id", session.getAppId());
			listener.onComplete(user.toString());
		} catch (JSONException e) {
			listener.onMalformedURLException();
		}
	}
}
