// Stands for the SDK's multipart text field: a name and a text value.
package com.sdk.client.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FormField extends FormPart {
	private final String name;
	private final String value;

	public FormField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	void addTo(MultipartEntityBuilder builder) {
		builder.addTextBody(name, value, ContentType.TEXT_PLAIN.withCharset("UTF-8"));
	}
}
