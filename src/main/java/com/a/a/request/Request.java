package com.a.a.request;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Builds an HTTP request from the method, URL and query parameters, sends it, and hands the
 * status and body stream to handleResponse.
 */
public abstract class Request {
	private QueryParams queryParams;
	private String contentType;

	public Request() {}

	public Request(QueryParams queryParams) {
		this.queryParams = queryParams;
	}

	public String getMethod() {
		return "GET";
	}

	public abstract String getUrl();

	public String getBody() {
		return queryParams != null ? queryParams.encode() : null;
	}

	public boolean isCacheable() {
		return true;
	}

	protected HttpUriRequest createRequest() {
		HttpUriRequest request;
		if ("POST".equals(getMethod())) {
			HttpPost post = new HttpPost(getUrl());
			String body = getBody();
			if (body != null) {
				post.setEntity(new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED));
			}
			request = post;
		} else {
			String query = queryParams != null ? queryParams.encode() : null;
			request = new HttpGet(query != null ? getUrl() + "?" + query : getUrl());
		}
		configure(request);
		return request;
	}

	protected void configure(HttpUriRequest request) {
		if (!isCacheable()) {
			request.addHeader("Cache-Control", "no-cache");
		}
	}

	public abstract void handleResponse(int httpStatus, InputStream in);

	/**
	 * Sends the request and hands the response's status and body to handleResponse.
	 */
	public final void execute() throws IOException {
		// Only plain http: httpclient's SSLConnectionSocketFactory fails to load beside Android's own
		// org.apache.http.conn.ssl classes (NoSuchFieldError: INSTANCE).
		BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(connections).build();
				CloseableHttpResponse response = client.execute(createRequest())) {
			HttpEntity entity = response.getEntity();
			Header type = entity != null ? entity.getContentType() : null;
			contentType = type != null ? type.getValue() : null;
			handleResponse(response.getStatusLine().getStatusCode(),
					entity != null ? entity.getContent() : null);
		}
	}

	protected final String getContentType() {
		return contentType;
	}

	protected final String getCharset() {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					return part.substring(8);
				}
			}
		}
		return null;
	}

	protected final String readStream(InputStream in) throws IOException {
		String charset = getCharset();
		return new String(in.readAllBytes(), charset != null ? charset : "UTF-8");
	}
}
