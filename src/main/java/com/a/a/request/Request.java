/*
 * Subclasses supply the URL and handleResponse. execute builds the request through createRequest
 * and configure, and opens a fresh connection manager and client for that one call. It records the
 * response's content type, passes the status and body stream to handleResponse, and then closes
 * everything. getCharset and readStream depend on that recorded type. https sockets come from the
 * nested factory, which layers TLS and checks the host name itself.
 */
package com.a.a.request;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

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

	/**
	 * A POST sends getBody() as a form-urlencoded entity, while a GET appends queryParams.encode()
	 * after a '?'. An override of getBody therefore changes only POSTs. When encode gives null, as
	 * it does for empty params, the GET goes to the bare URL.
	 */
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

	/**
	 * Adds Cache-Control: no-cache only when isCacheable is false. It runs for both GET and POST,
	 * and subclasses may override it to add headers.
	 */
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
		// https goes through TlsSocketFactory: httpclient's SSLConnectionSocketFactory fails to load
		// beside Android's own org.apache.http.conn.ssl classes (NoSuchFieldError: INSTANCE).
		BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new TlsSocketFactory()).build());
		// Both resources close as soon as handleResponse returns, so handleResponse must read the
		// stream before then. contentType is set first so that handleResponse can call getCharset.
		// A response without an entity gives it a null stream.
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(connections).build();
				CloseableHttpResponse response = client.execute(createRequest())) {
			HttpEntity entity = response.getEntity();
			Header type = entity != null ? entity.getContentType() : null;
			contentType = type != null ? type.getValue() : null;
			handleResponse(response.getStatusLine().getStatusCode(),
					entity != null ? entity.getContent() : null);
		}
	}

	/**
	 * Layers TLS from the platform's default socket factory over the connected socket and checks
	 * the host name with the default verifier.
	 */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		/**
		 * Binds when a local address is given and connects with the timeout. It then layers TLS
		 * using the host's name rather than the resolved address, so the certificate is checked
		 * against the name that was asked for.
		 */
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				plain.bind(localAddress);
			}
			plain.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// With autoClose true, closing the TLS socket also closes the plain one. The handshake
			// runs first so that the session holds the peer certificate. On a name mismatch the
			// socket is closed before the exception is thrown.
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			tls.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, tls.getSession())) {
				tls.close();
				throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
			}
			return tls;
		}
	}

	protected final String getContentType() {
		return contentType;
	}

	/**
	 * Matches the parameter case-insensitively. For example, 'application/json; charset=utf-8'
	 * splits on ';', trims to 'charset=utf-8' and gives 'utf-8'. Answers null when there is no
	 * content type or no such parameter.
	 */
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

	/**
	 * Falls back to UTF-8 when no charset is known. in must not be null, and handleResponse
	 * receives null when the response has no entity.
	 */
	protected final String readStream(InputStream in) throws IOException {
		String charset = getCharset();
		return new String(in.readAllBytes(), charset != null ? charset : "UTF-8");
	}
}
