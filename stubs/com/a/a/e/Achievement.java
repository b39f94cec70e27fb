/*
 * Stand-in for an OpenFeint achievement. unlock(...) unlocks it for the signed-in user and calls
 * back; before OpenFeint is started there is no instance and it throws NullPointerException.
 */
package com.a.a.e;

import com.a.a.f.OpenFeint;

import java.util.HashSet;
import java.util.Set;

public class Achievement
{
	/** Unlock callback; its methods do nothing unless overridden. */
	public static abstract class UnlockCallback
	{
		public void onSuccess()
		{
		}

		public void onFailure()
		{
		}
	}

	static final Set<String> unlocked = new HashSet<String>();

	private final String id;

	public Achievement(String id)
	{
		this.id = id;
	}

	public void unlock(UnlockCallback callback)
	{
		if (OpenFeint.getInstance().isUserLoggedIn()) {
			unlocked.add(id);
			callback.onSuccess();
		} else {
			callback.onFailure();
		}
	}
}
