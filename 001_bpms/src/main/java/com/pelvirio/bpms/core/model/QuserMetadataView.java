package com.pelvirio.bpms.core.model;

/**
 * One metadata key and value of the current user, written as JSON by the metadata API.
 */
public class QuserMetadataView {

	private String key;

	private String value;

	public QuserMetadataView(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

}
