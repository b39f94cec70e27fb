package com.drarolix.ctl.util;

/**
 * OpenFeint notification delegate: while silent, OpenFeint's notifications are not shown.
 */
public class AWNotificationDelegate extends com.a.a.d.a.b
{
	static boolean silent = false;

	public static void setSilent(boolean silence) {
		silent = silence;
	}

	@Override
	public boolean a(String text, String line2, com.a.a.d.a.a_2 category, com.a.a.d.a.c type) {
		return !silent;
	}
}
