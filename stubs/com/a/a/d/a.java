/*
 * Stand-in for OpenFeint's notifications: the notification categories (a_2) and types (c), and
 * the delegate (b) that decides whether a notification is shown.
 */
package com.a.a.d;

public final class a
{
	public enum a_2 { Foreground, Login, Achievement }

	public enum c { NetworkOffline, Success, Error }

	/** Notification delegate; a(...) answers whether the notification may be shown. */
	public static abstract class b
	{
		public boolean a(String text, String line2, a_2 category, c type)
		{
			return true;
		}
	}

	private static b delegate;

	public static void a(b notificationDelegate)
	{
		delegate = notificationDelegate;
	}

	/** The delegate set, or null. */
	public static b a()
	{
		return delegate;
	}
}
