// Stands for the SDK's JSON parser: reads the text and parses it with org.json.
package com.sdk.client.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONTokener;

public final class JsonParser {
	public JsonParser(byte flags) {}

	public JsonValue parse(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("no input");
		}
		return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	public JsonValue parse(Reader reader) throws IOException {
		StringWriter text = new StringWriter();
		reader.transferTo(text);
		try {
			JSONTokener tokener = new JSONTokener(text.toString());
			Object value = tokener.nextValue();
			if (tokener.nextClean() != 0) {
				throw new IOException("trailing characters in JSON");
			}
			return new JsonValue(value);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
