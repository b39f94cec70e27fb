/*
 * Sends a file as a multipart form POST to the URL given by an UploadPolicy, with the policy's
 * access key, ACL, object key, policy and signature as form fields ahead of the file part. The raw
 * response body, unparsed, is passed with the status to the listener when one is set.
 */
package com.a.a.request;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

import com.sdk.client.multipart.FilePart;
import com.sdk.client.multipart.FormEntity;
import com.sdk.client.multipart.FormField;
import com.sdk.client.multipart.FormPart;
import com.sdk.client.multipart.UploadFile;
import com.sdk.client.model.UploadPolicy;

public final class UploadRequest extends Request {
	UploadPolicy config;
	UploadFile file;
	String fileName;
	private ResponseListener listener;
	
	public UploadRequest(UploadPolicy policy, UploadFile file,
			String fileName) {
		// No query parameters; getUrl hands back the policy URL as is.
		super(null);
		this.config = policy;
		this.file = file;
		this.fileName = fileName;
	}
	
	@Override
	public final String getMethod() {
		return "POST";
	}

	@Override
	public final boolean isCacheable() {
		return false;
	}

	@Override
	protected final HttpUriRequest createRequest() {
		HttpPost request = new HttpPost(config.url);
		
		FormPart[] p = new FormPart[] {
				new FormField("AWSAccessKeyId", config.awsAccessKeyId),
				new FormField("acl", config.acl),
				new FormField("key", config.key),
				new FormField("policy", config.policy),
				new FormField("signature", config.signature),
				new FilePart("file", file, fileName)
		};
		
		FormEntity entity = new FormEntity(p);
		request.setEntity(entity);
		
		// configure from the base class runs on the finished request, after the form entity is
		// attached.
		configure(request);
		
		return request;
	}

	@Override
	public final void handleResponse(int httpStatus, InputStream in) {
		// Without a listener the body is left unread; a read failure still notifies the listener,
		// with an empty body.
		if (listener != null) {
			String json = "";
			try {
				json = readStream(in);
			} catch (IOException e) {}
			listener.onResponse(httpStatus, json);
		}
	}

	@Override
	public final String getUrl() {
		return config.url;
	}

	public final void setListener(ResponseListener listener) {
		this.listener = listener;
	}
	@Override
	public final String getBody() {
		return "";
	}
	
}
