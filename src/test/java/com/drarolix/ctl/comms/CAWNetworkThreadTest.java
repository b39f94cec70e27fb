package com.drarolix.ctl.comms;

import static org.junit.Assert.*;

import com.drarolix.ctl.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CAWNetworkThreadTest
{
	final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	final List<ServerSocket> servers = new ArrayList<>();

	@After
	public void tearDown() throws IOException
	{
		CAWNetworkThread.commandStop();
		for (ServerSocket s : servers)
			s.close();
		GameHost.finish();
	}

	/** Records each request's head and Content-Length body, answers "hello" and the request line. */
	ServerSocket serve(ServerSocket server)
	{
		servers.add(server);
		new Thread(() -> {
			try {
				while (true) try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String head = "", line;
					int length = 0;
					while (!(line = in.readLine()).isEmpty()) {
						head += line + "\n";
						if (line.startsWith("Content-Length: "))
							length = Integer.parseInt(line.substring(16));
					}
					char[] body = new char[length];
					for (int n = 0; n < length; )
						n += in.read(body, n, length - n);
					received.add(head + "|" + new String(body));
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\nServer: t\r\n\r\nhello\r\n" + head.split("\n")[0]).getBytes());
				}
			} catch (Exception e) {
			}
		}).start();
		return server;
	}

	static void start()
	{
		GameHost.launch();
		CAWNetworkThread.commandStart();
		GameHost.await(() -> CAWNetworkThread.getStatus() == 1);
	}

	static int request(String url)
	{
		CAWNetworkThread.commandSetURL(url);
		assertTrue(CAWNetworkThread.commandSendRequest());
		GameHost.await(() -> CAWNetworkThread.getStatus() != 2);
		return CAWNetworkThread.getStatus();
	}

	static boolean workerRuns()
	{
		return Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s).anyMatch(
			e -> e.getClassName().equals(CAWNetworkThread.class.getName()) && e.getMethodName().equals("run")));
	}

	@Test
	public void httpGetPostRefusedAndStop() throws Exception
	{
		serve(new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1")));
		start();
		assertEquals("", CAWNetworkThread.getReplyData());
		CAWNetworkThread.commandSetHeaders("X-Id: 7\n");
		assertEquals(1, request("http://localhost/get?q=1"));
		assertEquals("hello\nGET /get?q=1 HTTP/1.0\n", CAWNetworkThread.getReplyData());
		assertEquals("GET /get?q=1 HTTP/1.0\nHost: localhost\nX-Id: 7\n|", received.get(0));
		CAWNetworkThread.commandSetHeaders("Content-Length: 3\n");
		CAWNetworkThread.commandSetFormData("a=1");
		assertEquals(1, request("http://localhost/form"));
		assertEquals("POST /form HTTP/1.0\nHost: localhost\nContent-Length: 3\n|a=1", received.get(1));

		assertEquals(3, request("http://127.0.0.2/x"));
		assertEquals("Connection refused", CAWNetworkThread.getError());
		// a request without a URL fails, and the thread takes the next command
		assertEquals(3, request(null));

		CAWNetworkThread.commandStop();
		GameHost.await(() -> !workerRuns());
		assertEquals(0, CAWNetworkThread.getStatus());
		assertFalse(CAWNetworkThread.commandSendRequest());
	}

	static ServerSocket tls(KeyStore keys) throws Exception
	{
		return Tls.server(keys).getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
	}

	@Test
	public void httpsOverTlsRefusesACertificateForAnotherHost() throws Exception
	{
		File dir = Files.createTempDirectory("tls").toFile();
		KeyStore good = Tls.keys(dir, "localhost"), other = Tls.keys(dir, "other.example");
		Runnable untrust = Tls.trust(good, other);
		try {
			start();
			ServerSocket server = serve(tls(good));
			assertEquals(1, request("https://localhost/s"));
			assertEquals("hello\nGET /s HTTP/1.0\n", CAWNetworkThread.getReplyData());
			server.close();
			serve(tls(other));
			assertEquals(3, request("https://localhost/s"));
			assertEquals("Certificate does not match host localhost", CAWNetworkThread.getError());
			assertEquals(1, received.size());
		} finally {
			untrust.run();
		}
	}
}
