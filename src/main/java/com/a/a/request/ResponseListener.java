/*
 * Callback that receives a request's HTTP status code together with its response body as text.
 */
package com.a.a.request;

public interface ResponseListener {
	void onResponse(int statusCode, String res);
}
