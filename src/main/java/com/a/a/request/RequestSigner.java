/*
 * Produces HMAC-SHA1 signatures for requests from an access key and a secret, where the secret
 * followed by '&' serves as the HMAC key. Signing can add a token to the caller's parameters, so
 * it changes its input.
 */
package com.a.a.request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sdk.client.codec.Base64Encoder;

public final class RequestSigner {
	private String accessKey;
	private String secret;
	private String signingKey;
	private String token;
	
	public RequestSigner(String accessKey,String secret){
		this.accessKey = accessKey;
		this.secret = secret;
		// For secret "abc" the key is "abc&".
		signingKey = this.secret + '&';
	}
	
	public final String getAccessKey() {
		return accessKey;
	}
	
	// HMAC-SHA1 over "method+secret+path+query", Base64 encoded; null if signing fails
	public final String sign(String method, String path,
		      QueryParams queryParams) {
		// The token goes into the caller's QueryParams object itself, so it stays there after
		// signing and is covered by the signature.
		if(this.token != null){
			queryParams.add("token", token);
		}
		StringBuilder builder = new StringBuilder().append(method);
		builder.append('+');
		builder.append(secret);
		builder.append('+');
		builder.append(path);
		builder.append('+');
		String queryText = queryParams.encode();
		// With no parameters the signed text ends in the final '+'.
		builder.append(queryText != null ? queryText : "");

		String raw = builder.toString();
		String signature = null;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(
					      signingKey.getBytes("UTF-8"), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(keySpec);
			byte[] rawBytes = mac.doFinal(raw.getBytes("UTF-8"));
			// Line breaks inserted by the encoder are stripped so the signature is a single line.
			signature = new String(Base64Encoder.encode(rawBytes)).replace("\r\n", "");
		} catch (UnsupportedEncodingException e) {
		} catch (InvalidKeyException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		return signature;
	}
}
