/*
 * Stand-in for OpenFeint's delegate: told when the user has signed in.
 */
package com.a.a.f;

public abstract class OpenFeintDelegate
{
	public void userLoggedIn()
	{
	}
}
