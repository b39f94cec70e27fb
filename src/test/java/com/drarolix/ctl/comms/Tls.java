package com.drarolix.ctl.comms;

import static org.junit.Assert.assertEquals;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.*;

/** Certificates made by keytool, and the TLS contexts that serve and trust them, for the network tests. */
public final class Tls
{
	static final char[] PW = "secret".toCharArray();

	/** A new key and self-signed certificate for the host, kept in dir. */
	public static KeyStore keys(File dir, String host) throws Exception
	{
		File file = new File(dir, host);
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
			"-alias", host, "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-storetype", "PKCS12",
			"-keystore", file.getPath(), "-storepass", "secret").inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(file), PW);
		return store;
	}

	/** A server context that presents the keys' certificate. */
	public static SSLContext server(KeyStore keys) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PW);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Makes the platform's default context trust just these certificates and its verifier check host names; the result undoes it. */
	public static Runnable trust(KeyStore... stores) throws Exception
	{
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		for (KeyStore store : stores) {
			String alias = store.aliases().nextElement();
			trust.setCertificateEntry(alias, store.getCertificate(alias));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS"), oldContext = SSLContext.getDefault();
		client.init(null, tmf.getTrustManagers(), null);
		HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLContext.setDefault(client);
		HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
		return () -> {
			SSLContext.setDefault(oldContext);
			HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
		};
	}
}
