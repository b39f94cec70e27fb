/*
 * Stand-in for OpenFeint's notification: shows it as a toast unless the notification delegate
 * declines it.
 */
package com.a.a.g;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.a.a.d.Notification;
import com.a.a.f.OpenFeint;

public final class SimpleNotification
{
	public static void show(final String text, final String line2, Notification.Category category, Notification.Type type)
	{
		Notification.Delegate delegate = Notification.getDelegate();
		if (delegate != null && !delegate.canShowNotification(text, line2, category, type))
			return;
		final Context context = OpenFeint.getInstance().getContext();
		// toasts are shown on the main thread, whichever thread asks
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text + "\n" + line2, Toast.LENGTH_LONG).show();
			}
		});
	}
}
