package com.pelvirio.bpms.core.model.processdata;

/**
 * The content, file name and content type of one uploaded file. Built without content when only
 * the name and type are wanted.
 */
public class UploadFile {

	private byte[] value;

	private String fileName;

	private String contentType;

	public UploadFile() {
	}

	public UploadFile(String contentType, String fileName) {
		this.contentType = contentType;
		this.fileName = fileName;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
