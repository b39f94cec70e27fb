/*
 * Stand-in for Facebook's service error.
 */
package com.a.a.c;

public class FacebookError extends Throwable
{
	public FacebookError(String message)
	{
		super(message);
	}
}
