/*
 * Stand-in for a Facebook session, a sign-in service: it holds the app id, the access token and
 * its expiry. Authorizing signs in at once with a token made for the app id; dialogs are shown as
 * plain alerts. There is no real network.
 */
package com.a.a.c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class c
{
	/** Listener for authorizing and for dialogs. */
	public interface a
	{
		/** Cancelled. */
		void a();
		/** Completed with these values. */
		void a(Bundle values);
		/** The dialog failed. */
		void a(b error);
		/** The service answered with an error. */
		void a(d error);
	}

	static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

	private final String appId;
	private String token;
	private long expires;

	public c(String appId)
	{
		this.appId = appId;
	}

	public void a(String accessToken)
	{
		token = accessToken;
	}

	/** Sets the expiry time in ms; 0 never expires. */
	public void a(long expiry)
	{
		expires = expiry;
	}

	/** Whether there is a token that has not expired. */
	public boolean a()
	{
		return token != null && (expires == 0 || System.currentTimeMillis() < expires);
	}

	public String b()
	{
		return token;
	}

	public long c()
	{
		return expires;
	}

	public String d()
	{
		return appId;
	}

	/** Signs in for the app id and completes with the token and its lifetime in seconds. */
	public void a(Activity activity, a listener)
	{
		long now = System.currentTimeMillis();
		token = appId + "|" + Long.toString(now, 36) + Integer.toHexString((appId + now).hashCode());
		expires = now + TOKEN_LIFETIME;
		Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("expires_in", Long.toString(TOKEN_LIFETIME / 1000));
		listener.a(values);
	}

	/** Authorizing completes at once here, so no activity result is awaited. */
	public void a(int requestCode, int resultCode, Intent data)
	{
	}

	/** Shows the dialog for the action with its parameters; posting completes, cancelling cancels. */
	public void a(Activity activity, final String action, final Bundle parameters, final a listener)
	{
		if (!a()) {
			listener.a(new d("no valid session for " + action));
			return;
		}
		StringBuilder text = new StringBuilder();
		for (String key : parameters.keySet())
			text.append(key).append(": ").append(parameters.getString(key)).append('\n');
		new AlertDialog.Builder(activity)
			.setTitle(action)
			.setMessage(text.toString().trim())
			.setPositiveButton("Post", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Bundle values = new Bundle();
					values.putString("post_id", appId + "_" + System.currentTimeMillis());
					listener.a(values);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.a();
				}
			})
			.show();
	}
}
