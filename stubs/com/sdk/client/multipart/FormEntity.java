// Stands for the SDK's multipart/form-data entity: the parts in order, built by httpmime.
package com.sdk.client.multipart;

import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FormEntity extends HttpEntityWrapper {
	public FormEntity(FormPart[] parts) {
		super(build(parts));
	}

	private static org.apache.http.HttpEntity build(FormPart[] parts) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (FormPart part : parts) {
			part.addTo(builder);
		}
		return builder.build();
	}
}
