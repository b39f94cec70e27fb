package com.drarolix.ctl.flurry;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.drarolix.ctl.util.AWTools;
import com.flurry.android.FlurryAgent;

import java.util.Hashtable;

/**
 * Every report is a no-op until startSession finds a non-empty key. endSession resets the key to
 * "", which disables reporting again.
 */
public  class  AWFlurry
{
	static String apiKey = "";

	static Hashtable eventDetails = null;
	/**
	 * Function: startSession 
	 * 
	 * Description: Reads the Flurry api key from the application meta-data and starts the logging session.
	 */
	public static final void startSession() {
		PackageManager manager = AWTools.getActivity().getPackageManager();
		ApplicationInfo ai;
		final String package_name = AWTools.getActivity().getPackageName();
		try {
			ai = manager.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ex) {
			AWTools.log(9, "Failed to find Application Info for package name" + package_name);
			return;
		}
		// A missing meta-data bundle or key leaves apiKey null, which the other methods treat the
		// same as "".
		apiKey = ai.metaData != null ? ai.metaData.getString("com.drarolix.flurrykey") : null;
		if (apiKey == null || apiKey.equals("")) {
			AWTools.log(9, "Failed to find Flurry api key");
			return;
		}
		FlurryAgent.a();
		// Start Flurry with the correct API Key
		FlurryAgent.onStartSession(AWTools.getActivity(), apiKey);
	}
	
	/**
	 * Function: endSession 
	 * 
	 * Description: End logging for the current session
	 */
	public static final void endSession() {
		if (apiKey != null && !apiKey.equals("")) {
			FlurryAgent.onEndSession(AWTools.getActivity());
			apiKey= "";
		}
	}
	
	/**
	 * Function: reportError 
	 * 
	 * Description: Report an error to be logged
	 * 
	 * Arg 1 (In): errorId - Unique ID for this error type
	 * 
	 * Arg 2 (In): errorDetails - Details of this error
	 */
	public static final void reportError(String errorId, String errorDetails) {
		if (apiKey == null || apiKey.equals(""))
			return;
		FlurryAgent.onError(errorId, errorDetails, "AWFlurry");
	}
	
	/**
	 * Function: reportEvent 
	 * 
	 * Description: Report an event to be logged
	 * 
	 * Arg 1 (In): eventId - ID of this event type
	 * 
	 */
	public static final void reportEvent(String eventId) {
		if (apiKey == null || apiKey.equals("")) {
			return;
		}
		FlurryAgent.logEvent(eventId);
	}
	
	/**
	 * Function: reportEventWithDetails 
	 * 
	 * Description: Report an event to be logged together with the event details set so far,
	 * 	then clear the details
	 * 
	 * Arg 1 (In): eventId - ID of this event type
	 * 
	 */
	public static final void reportEventWithDetails(String eventId) {
		if (apiKey != null && !apiKey.equals("") && eventDetails != null) {
			FlurryAgent.logEvent(eventId, eventDetails);
		}
		// Details are cleared even when they were not sent, so they never carry over to a later
		// event.
		eventDetails = null;
	}

	/**
	 * Function: setEventDetail 
	 * 
	 * Description: Set an event detail to be logged with the next reported event
	 * 
	 * Arg 1 (In): key - Key of this event detail
	 * 
	 * Arg 2 (In): value - Value of this event detail
	 */
	public static final void setEventDetail(String key, String value) {
		// Details build up across calls until the next reportEventWithDetails, and a repeated key
		// overwrites its value. Hashtable throws NullPointerException for a null key or value.
		if (eventDetails == null) {
			eventDetails = new Hashtable<String, String>();
		}
		eventDetails.put(key, value);
	}
}
