/*
 * Stand-in for Facebook's request runner. It answers from the session alone: "me" gives the
 * signed-in user as JSON, logging out ends the session. There is no real network.
 */
package com.a.a.c;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class a
{
	/** Request listener. */
	public interface a_2
	{
		/** Completed with the response. */
		void a(String response);
		/** Input or output failed. */
		void a();
		/** The path was not found. */
		void b();
		/** The request was malformed. */
		void c();
		/** The service answered with an error. */
		void d();
	}

	private final c session;

	public a(c session)
	{
		this.session = session;
	}

	/** Ends the session and answers "true". */
	public void a(Activity activity, a_2 listener)
	{
		session.a((String) null);
		session.a(0L);
		listener.a("true");
	}

	/** Answers "me" with the signed-in user; fails without a valid session. */
	public void a(String path, Bundle parameters, String method, a_2 listener)
	{
		if (!session.a()) {
			listener.d();
			return;
		}
		if (!path.equals("me") || !method.equals("GET")) {
			listener.b();
			return;
		}
		try {
			String id = Long.toString(session.b().hashCode() & 0xffffffffL);
			JSONObject user = new JSONObject();
			user.put("id", id);
			user.put("name", "User " + id);
			user.put("app_id", session.d());
			listener.a(user.toString());
		} catch (JSONException e) {
			listener.c();
		}
	}
}
