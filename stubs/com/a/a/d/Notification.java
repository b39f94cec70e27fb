/*
 * Stand-in for OpenFeint's notifications: the notification categories and types, and the
 * delegate that decides whether a notification is shown.
 */
package com.a.a.d;

public final class Notification
{
	public enum Category { Foreground, Login, Achievement }

	public enum Type { NetworkOffline, Success, Error }

	/** Notification delegate; it answers whether the notification may be shown. */
	public static abstract class Delegate
	{
		public boolean canShowNotification(String text, String line2, Category category, Type type)
		{
			return true;
		}
	}

	private static Delegate delegate;

	public static void setDelegate(Delegate notificationDelegate)
	{
		delegate = notificationDelegate;
	}

	/** The delegate set, or null. */
	public static Delegate getDelegate()
	{
		return delegate;
	}
}
