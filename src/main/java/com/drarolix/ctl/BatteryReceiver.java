/*
 * Receives battery broadcasts and passes the intent's level extra to AWTools, using 0 when the
 * extra is missing.
 */
package com.drarolix.ctl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarolix.ctl.util.AWTools;

final class BatteryReceiver
extends android.content.BroadcastReceiver

{
	final AWApplication application;


	BatteryReceiver
	(
		AWApplication application
	)
	{
		this.application = application;
	}


	@Override
	public final void onReceive
	(
		Context context, Intent intent
	)
	{
		int perc = intent.getIntExtra("level", 0);
		AWTools.setBatteryLevel(perc);
	}
}
