/*
 * Stand-in for Facebook's dialog error.
 */
package com.a.a.c;

public class DialogError extends Throwable
{
	public DialogError(String message)
	{
		super(message);
	}
}
