package com.pelvirio.bpms.mail;

import java.io.Serializable;

/**
 * A file attached to a mail: its name, MIME type and content.
 */
public class EmailMessageAttachment implements Serializable {

	private String fileName;
	private String mimeType;
	private byte[] content;

	public EmailMessageAttachment(String fileName, String mimeType, byte[] content) {
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getContent() {
		return content;
	}
}
