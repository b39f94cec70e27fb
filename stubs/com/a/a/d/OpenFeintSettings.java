/*
 * Stand-in for OpenFeint's settings: the product key, secret, company and product name that
 * OpenFeint is started with.
 */
package com.a.a.d;

public class OpenFeintSettings
{
	public final String key;
	public final String secret;
	public final String company;
	public final String product;

	public OpenFeintSettings(String key, String secret, String company, String product)
	{
		this.key = key;
		this.secret = secret;
		this.company = company;
		this.product = product;
	}
}
