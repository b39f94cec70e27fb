/*
 * Stand-in for OpenFeint, a game network with sign-in. a(Context, c, a) creates the one instance;
 * n() signs the user in when the device has a network connection and tells the delegate. There is
 * no real network: being signed in is kept here.
 */
package com.a.a.f;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.a.a.d.c;

public class g
{
	/** Dashboard analytics: a() counts the times the dashboard is opened. */
	public static final class b
	{
		int dashboardOpens;

		public void a()
		{
			dashboardOpens++;
			Log.i("OpenFeint", "dashboard opened " + dashboardOpens + " times");
		}
	}

	private static g instance;

	private final Context context;
	private final c settings;
	private final a delegate;
	private final b analytics = new b();
	private boolean signedIn;

	private g(Context context, c settings, a delegate)
	{
		this.context = context;
		this.settings = settings;
		this.delegate = delegate;
	}

	public static void a(Context context, c settings, a delegate)
	{
		instance = new g(context, settings, delegate);
	}

	/** The instance, or null before a(Context, c, a). */
	public static g a()
	{
		return instance;
	}

	/** Turns "@type/name" into the app's resource id. */
	public static int a(String reference)
	{
		String[] parts = reference.substring(1).split("/");
		return instance.context.getResources().getIdentifier(parts[1], parts[0], instance.context.getPackageName());
	}

	/** Signs the user in if the device has a network connection. */
	public void n()
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			Log.i("OpenFeint", "offline: " + settings.product + " not signed in");
			return;
		}
		signedIn = true;
		Log.i("OpenFeint", "signed in to " + settings.product);
		delegate.a();
	}

	public boolean p()
	{
		return signedIn;
	}

	public b m()
	{
		return analytics;
	}

	public void a(Intent intent)
	{
		context.startActivity(intent);
	}

	public Context k()
	{
		return context;
	}

	public Context l()
	{
		return context;
	}
}
