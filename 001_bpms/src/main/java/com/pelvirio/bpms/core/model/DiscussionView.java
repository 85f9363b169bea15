package com.pelvirio.bpms.core.model;

/**
 * A discussion after a comment was added, written as JSON by the discussion API: the discussion
 * (data instance) id and its whole text.
 */
public class DiscussionView {

	private Long id;

	private String value;

	public DiscussionView(Long id, String value) {
		this.id = id;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

}
