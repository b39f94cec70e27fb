// Stands for the SDK's logger: writes each message to android.util.Log.
package com.sdk.client.util;

import android.util.Log;

public final class Logger {
	private static final Logger INSTANCE = new Logger();

	public static Logger getInstance() {
		return INSTANCE;
	}

	public void log(CharSequence message) {
		Log.i("Logger", String.valueOf(message));
	}
}
