/*
 * Stand-in for OpenFeint, a game network with sign-in. initialize(...) creates the one instance;
 * login() signs the user in when the device has a network connection and tells the delegate.
 * There is no real network: being signed in is kept here.
 */
package com.a.a.f;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.a.a.d.OpenFeintSettings;

public class OpenFeint
{
	/** Dashboard analytics: counts the times the dashboard is opened. */
	public static final class Analytics
	{
		int dashboardOpens;

		public void dashboardLaunched()
		{
			dashboardOpens++;
			Log.i("OpenFeint", "dashboard opened " + dashboardOpens + " times");
		}
	}

	private static OpenFeint instance;

	private final Context context;
	private final OpenFeintSettings settings;
	private final OpenFeintDelegate delegate;
	private final Analytics analytics = new Analytics();
	private boolean signedIn;

	private OpenFeint(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
	{
		this.context = context;
		this.settings = settings;
		this.delegate = delegate;
	}

	public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
	{
		instance = new OpenFeint(context, settings, delegate);
	}

	/** The instance, or null before initialize(...). */
	public static OpenFeint getInstance()
	{
		return instance;
	}

	/** Turns "@type/name" into the app's resource id. */
	public static int getResource(String reference)
	{
		String[] parts = reference.substring(1).split("/");
		return instance.context.getResources().getIdentifier(parts[1], parts[0], instance.context.getPackageName());
	}

	/** Signs the user in if the device has a network connection. */
	public void login()
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			Log.i("OpenFeint", "offline: " + settings.product + " not signed in");
			return;
		}
		signedIn = true;
		Log.i("OpenFeint", "signed in to " + settings.product);
		delegate.userLoggedIn();
	}

	public boolean isUserLoggedIn()
	{
		return signedIn;
	}

	public Analytics getAnalytics()
	{
		return analytics;
	}

	public void launchIntent(Intent intent)
	{
		context.startActivity(intent);
	}

	public Context getContext()
	{
		return context;
	}
}
