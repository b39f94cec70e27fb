/*
 * Stand-in for Facebook's service error.
 */
package com.a.a.c;

public class d extends Throwable
{
	public d(String message)
	{
		super(message);
	}
}
