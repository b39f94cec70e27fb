/*
 * Robolectric tests that run the request classes against a local HttpServer. Its single handler
 * records what arrived and replies with whatever serve() last set. They cover JSON success and
 * error routing, https host checks, bitmap replies, multipart uploads, query encoding and request
 * signing.
 */
package com.a.a.request;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.drarolix.ctl.comms.Tls;
import com.sdk.client.model.UploadPolicy;
import com.sdk.client.multipart.UploadFile;
import com.sun.net.httpserver.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	HttpServer server;
	String url, type;
	/**
	 * Written on the server's thread and read by the test thread after execute returns.
	 */
	volatile String seen;
	int status;
	byte[] reply;
	/**
	 * Holds callback results in arrival order. A JSON success adds the parsed object first, then
	 * the listener's 'code body' string.
	 */
	List<Object> got = new ArrayList<>();

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange x) throws IOException {
		// Builds one line of method, URI, Content-Type and Cache-Control, with absent headers
		// printed as null, and puts the body on the next line.
		seen = x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type")
				+ " " + x.getRequestHeaders().getFirst("Cache-Control") + "\n" + new String(x.getRequestBody().readAllBytes(), "UTF-8");
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, reply.length);
		x.getResponseBody().write(reply);
		x.close();
	}

	void serve(int status, String type, String body) {
		serve(status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	void serve(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		reply = body;
	}

	/**
	 * onSuccess adds the parsed value and the listener adds the status and raw text, so tests can
	 * tell the two paths apart by the shape of each entry.
	 */
	CallbackJsonRequest json(QueryParams params, String method) {
		CallbackJsonRequest r = new CallbackJsonRequest(params) {
			public String getUrl() { return url; }
			public String getMethod() { return method; }
			public void onSuccess(Object o) { got.add(o); }
		};
		r.setListener((code, res) -> got.add(code + " " + res));
		return r;
	}

	@Test
	public void jsonSuccessReachesOnSuccessAsMapAndListener() throws Exception {
		serve(200, "application/json; charset=utf-8", "{\"a\":{\"b\":[1,\"é\"]}}");
		QueryParams q = new QueryParams();
		q.add("q", "x y");
		json(q, "GET").execute();
		// The space in 'x y' goes out as '+' in the query string.
		assertTrue(seen, seen.startsWith("GET /p?q=x+y "));
		// The charset parameter lets 'é' decode correctly, and the number comes back as an
		// Integer.
		assertEquals(Collections.singletonMap("a", Collections.singletonMap("b", Arrays.asList(1, "é"))), got.get(0));
		assertEquals("200 {\"a\":{\"b\":[1,\"é\"]}}", got.get(1));
		// a bare "application/json" is JSON too
		serve(200, "application/json", "{\"id\":1}");
		json(null, "GET").execute();
		assertEquals(Collections.singletonMap("id", 1), got.get(2));
		// a POST carries the query in its body
		json(q, "POST").execute();
		assertTrue(seen, seen.startsWith("POST /p application/x-www-form-urlencoded") && seen.endsWith("\nq=x+y"));
	}

	@Test
	public void httpsChecksTheCertificateAgainstTheHost() throws Exception {
		// The certificate names localhost only, so the same server passes under that name and
		// fails when reached as 127.0.0.1.
		KeyStore keys = Tls.keys(Files.createTempDirectory("tls").toFile(), "localhost");
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(Tls.server(keys)));
		secure.createContext("/", this::answer);
		secure.start();
		Runnable untrust = Tls.trust(keys);
		try {
			serve(200, "application/json; charset=utf-8", "{\"id\":31}");
			url = "https://localhost:" + secure.getAddress().getPort() + "/api/game";
			json(null, "GET").execute();
			assertEquals(Collections.singletonMap("id", 31), got.get(0));
			url = "https://127.0.0.1:" + secure.getAddress().getPort() + "/api/game";
			try {
				json(null, "GET").execute();
				fail();
			} catch (SSLPeerUnverifiedException e) {
				// Two entries means the failed call reached no callback: the host check throws out
				// of execute before any response is handled.
				assertEquals(2, got.size());
			}
		} finally {
			untrust.run();
			secure.stop(0);
		}
	}

	@Test
	public void errorBodiesNeverReachOnSuccess() throws Exception {
		ShadowLog.clear();
		serve(200, "application/json; charset=utf-8", "{\"error\":{\"type\":\"T\",\"message\":\"quiet\"}}");
		json(null, "GET").execute();
		serve(400, "application/json; charset=utf-8", "{\"error\":{\"type\":\"T\",\"message\":\"boom\",\"log\":true}}");
		json(null, "GET").execute();
		serve(200, "application/json; charset=utf-8", "{oops");
		json(null, "GET").execute();
		// another type counts as non-JSON
		serve(503, "text/html", "{}");
		json(null, "GET").execute();
		// a body cut short reaches the listener as an error
		server.createContext("/cut", x -> { x.sendResponseHeaders(200, 10); x.close(); });
		url = url.replace("/p", "/cut");
		json(null, "GET").execute();
		// Five calls give five entries, one each, all from the listener. Error bodies, malformed
		// JSON, a non-JSON type and a truncated body never reach onSuccess.
		assertEquals(5, got.size());
		assertTrue(got.get(0).toString().startsWith("200 "));
		assertTrue(got.get(3).toString().contains("Server responded with code 503."));
		assertTrue(got.get(4).toString(), got.get(4).toString().startsWith("200 {\"error\":{\"type\":\"IOException\""));
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logger")) log.append(item.msg).append('|');
		// only the flagged error is logged
		assertEquals("boom|", log.toString());
	}

	@Test
	public void bitmapReplies() throws Exception {
		List<Object> out = new ArrayList<>();
		BitmapRequest r = new BitmapRequest() {
			public String getUrl() { return url; }
			public void onBitmap(Bitmap b) { out.add(b.getWidth()); }
			public void onError(String e) { out.add(e); }
		};
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		serve(200, "image/png", png.toByteArray());
		r.execute();
		// The empty body line after no-cache shows that a bitmap request goes out uncached and
		// without a body.
		assertTrue(seen, seen.endsWith(" no-cache\n"));
		serve(404, "text/html", "{\"error\":{\"type\":\"T\",\"message\":\"m\"}}");
		r.execute();
		serve(500, "application/json", "{\"error\":{\"type\":\"T\",\"message\":\"m\"}}");
		r.execute();
		serve(500, "text/html", "Bad gateway");
		r.execute();
		// A 404 maps to 'File not found' whatever its body. A 500 with a JSON error maps to 'type:
		// message', and a 500 with unparsable text maps to a fixed fallback.
		assertEquals(Arrays.asList(3, "File not found", "T: m", "(error parsing error message)"), out);
	}

	@Test
	public void uploadPostsPolicyFieldsThenFile() throws Exception {
		UploadPolicy p = new UploadPolicy();
		p.url = url;
		p.awsAccessKeyId = "AK";
		p.acl = "public-read";
		p.key = "k/f.bin";
		p.policy = "POL";
		p.signature = "SIG";
		UploadRequest r = new UploadRequest(p, new UploadFile("DATA".getBytes()), "f.bin");
		r.setListener((code, res) -> got.add(code + " " + res));
		serve(201, "text/xml", "<ok/>");
		r.execute();
		assertTrue(seen, seen.startsWith("POST /p multipart/form-data; boundary="));
		int last = 0;
		// Each expected piece must appear after the previous one, so the policy fields come in
		// this order and all precede the file part.
		for (String s : new String[] {"\"AWSAccessKeyId\"", "AK", "\"acl\"", "\"key\"", "\"policy\"", "POL", "\"signature\"", "SIG", "filename=\"f.bin\"", "DATA"}) {
			int at = seen.indexOf(s, last);
			assertTrue(s, at > last);
			last = at;
		}
		assertEquals(Arrays.asList("201 <ok/>"), got);
	}

	@Test
	public void queryParamsEncode() {
		assertNull(new QueryParams().encode());
		Map<String, Object> inner = new LinkedHashMap<>();
		inner.put("b", "x y");
		inner.put("c", 1);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("a", inner);
		m.put("d", "&=é");
		// Nested maps flatten to bracketed keys such as a[b] before percent-encoding. Spaces
		// become '+', and reserved or non-ASCII characters are escaped as UTF-8 bytes.
		assertEquals("a%5Bb%5D=x+y&a%5Bc%5D=1&d=%26%3D%C3%A9", new QueryParams(m).encode());
	}

	@Test
	public void signerSignsWithHmacSha1() throws Exception {
		QueryParams q = new QueryParams();
		q.add("a", "1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("secret&".getBytes("UTF-8"), "HmacSHA1"));
		// The expected value is built independently: HMAC-SHA1 keyed by the secret plus '&', over
		// method, secret, path and encoded query joined by '+', then Base64.
		String expected = Base64.getEncoder().encodeToString(mac.doFinal("GET+secret+/path+a=1".getBytes("UTF-8")));
		assertEquals(expected, new RequestSigner("key", "secret").sign("GET", "/path", q));
	}
}
