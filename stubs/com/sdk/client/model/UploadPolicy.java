// Stands for the SDK's upload policy: the target URL and the signed form fields of an upload.
package com.sdk.client.model;

public class UploadPolicy {
	public String url;
	public String awsAccessKeyId;
	public String acl;
	public String key;
	public String policy;
	public String signature;
}
