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

public class Facebook
{
	/** Listener for authorizing and for dialogs. */
	public interface DialogListener
	{
		void onCancel();
		void onComplete(Bundle values);
		/** The dialog failed. */
		void onError(DialogError error);
		/** The service answered with an error. */
		void onFacebookError(FacebookError error);
	}

	static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

	private final String appId;
	private String token;
	private long expires;

	public Facebook(String appId)
	{
		this.appId = appId;
	}

	public void setAccessToken(String accessToken)
	{
		token = accessToken;
	}

	/** Sets the expiry time in ms; 0 never expires. */
	public void setAccessExpires(long expiry)
	{
		expires = expiry;
	}

	/** Whether there is a token that has not expired. */
	public boolean isSessionValid()
	{
		return token != null && (expires == 0 || System.currentTimeMillis() < expires);
	}

	public String getAccessToken()
	{
		return token;
	}

	public long getAccessExpires()
	{
		return expires;
	}

	public String getAppId()
	{
		return appId;
	}

	/** Signs in for the app id and completes with the token and its lifetime in seconds. */
	public void authorize(Activity activity, DialogListener listener)
	{
		long now = System.currentTimeMillis();
		token = appId + "|" + Long.toString(now, 36) + Integer.toHexString((appId + now).hashCode());
		expires = now + TOKEN_LIFETIME;
		Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("expires_in", Long.toString(TOKEN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	/** Authorizing completes at once here, so no activity result is awaited. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	/** Shows the dialog for the action with its parameters; posting completes, cancelling cancels. */
	public void dialog(Activity activity, final String action, final Bundle parameters, final DialogListener listener)
	{
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("no valid session for " + action));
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
					listener.onComplete(values);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			})
			.show();
	}
}
