/*
 * Stand-in for an OpenFeint achievement. a(a_2) unlocks it for the signed-in user and calls
 * back; before OpenFeint is started there is no instance and it throws NullPointerException.
 */
package com.a.a.e;

import com.a.a.f.g;

import java.util.HashSet;
import java.util.Set;

public class a
{
	/** Unlock callback; its methods do nothing unless overridden. */
	public static abstract class a_2
	{
		/** Unlocked. */
		public void a()
		{
		}

		/** Not unlocked. */
		public void b()
		{
		}
	}

	static final Set<String> unlocked = new HashSet<String>();

	private final String id;

	public a(String id)
	{
		this.id = id;
	}

	public void a(a_2 callback)
	{
		if (g.a().p()) {
			unlocked.add(id);
			callback.a();
		} else {
			callback.b();
		}
	}
}
