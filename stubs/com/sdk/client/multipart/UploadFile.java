// Stands for the SDK's upload file: the content that a FilePart sends.
package com.sdk.client.multipart;

public class UploadFile {
	final byte[] data;

	public UploadFile(byte[] data) {
		this.data = data;
	}
}
