/*
 * Stand-in for the Flurry analytics agent. It keeps whether a session is open and what was
 * logged, and writes each call to the Android log under the tag "FlurryAgent"; nothing is sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent
{
	static String sessionKey;
	static final List<String> logged = new ArrayList<String>();

	/** Called before a session starts; the stand-in has nothing to set up. */
	public static void a()
	{
	}

	public static void onStartSession(Context context, String apiKey)
	{
		sessionKey = apiKey;
		log("onStartSession " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		sessionKey = null;
		log("onEndSession");
	}

	public static void onError(String errorId, String message, String errorClass)
	{
		log("onError " + errorId + " " + message + " " + errorClass);
	}

	public static void logEvent(String eventId)
	{
		log("logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		log("logEvent " + eventId + " " + new TreeMap<String, String>(parameters));
	}

	private static void log(String call)
	{
		synchronized (logged) {
			logged.add(call);
		}
		Log.i("FlurryAgent", call);
	}
}
