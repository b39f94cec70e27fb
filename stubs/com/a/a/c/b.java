/*
 * Stand-in for Facebook's dialog error.
 */
package com.a.a.c;

public class b extends Throwable
{
	public b(String message)
	{
		super(message);
	}
}
