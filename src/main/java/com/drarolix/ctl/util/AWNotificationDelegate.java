package com.drarolix.ctl.util;

/**
 * OpenFeint notification delegate: while silent, OpenFeint's notifications are not shown.
 */
public class AWNotificationDelegate extends com.a.a.d.Notification.Delegate
{
	/**
	 * Static, so setSilent affects every delegate instance at once.
	 */
	static boolean silent = false;

	public static void setSilent(boolean silence) {
		silent = silence;
	}

	@Override
	public boolean canShowNotification(String text, String line2, com.a.a.d.Notification.Category category, com.a.a.d.Notification.Type type) {
		// Refuses or allows every notification alike.
		return !silent;
	}
}
