// Stands for the SDK's multipart form part: each part adds itself to an httpmime form.
package com.sdk.client.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class FormPart {
	abstract void addTo(MultipartEntityBuilder builder);
}
