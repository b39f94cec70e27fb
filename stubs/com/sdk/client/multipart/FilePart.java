// Stands for the SDK's multipart file part: sends an UploadFile's bytes under a file name.
package com.sdk.client.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FilePart extends FormPart {
	private final String name;
	private final UploadFile file;
	private final String fileName;

	public FilePart(String name, UploadFile file, String fileName) {
		this.name = name;
		this.file = file;
		this.fileName = fileName;
	}

	@Override
	void addTo(MultipartEntityBuilder builder) {
		builder.addBinaryBody(name, file.data, ContentType.APPLICATION_OCTET_STREAM, fileName);
	}
}
