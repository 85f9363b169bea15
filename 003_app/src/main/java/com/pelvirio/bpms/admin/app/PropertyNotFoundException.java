package com.pelvirio.bpms.admin.app;

/**
 * Thrown when a required property is neither a system property nor an environment variable.
 */
public class PropertyNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public PropertyNotFoundException(String key) {
		super(key);
	}
}
