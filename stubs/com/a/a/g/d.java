/*
 * Stand-in for OpenFeint's notification: shows it as a toast unless the notification delegate
 * declines it.
 */
package com.a.a.g;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class d
{
	public static void a(final String text, final String line2, com.a.a.d.a.a_2 category, com.a.a.d.a.c type)
	{
		com.a.a.d.a.b delegate = com.a.a.d.a.a();
		if (delegate != null && !delegate.a(text, line2, category, type))
			return;
		final Context context = com.a.a.f.g.a().l();
		// toasts are shown on the main thread, whichever thread asks
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text + "\n" + line2, Toast.LENGTH_LONG).show();
			}
		});
	}
}
