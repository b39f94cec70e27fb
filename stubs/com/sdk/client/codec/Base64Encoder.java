// Stands for the SDK's Base64 codec: MIME Base64 (76-character lines, CRLF) via java.util.Base64.
package com.sdk.client.codec;

import java.util.Base64;

public final class Base64Encoder {
	public static byte[] encode(byte[] data) {
		return Base64.getMimeEncoder().encode(data);
	}
}
