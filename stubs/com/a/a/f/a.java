/*
 * Stand-in for OpenFeint's delegate: told when the user has signed in.
 */
package com.a.a.f;

public abstract class a
{
	/** The user has signed in. */
	public void a()
	{
	}
}
