/*
 * Checked error whose message embeds the given process model id; for 7 it reads ProcessModel 7 is
 * modified concurrently.
 */
package com.pelvirio.bpms.core.exception;

public class ConcurrentProcessModelModificationException extends Exception {

	public ConcurrentProcessModelModificationException(long id) {
		super(new StringBuilder("ProcessModel ").append(id).append(" is modified concurrently")
				.toString());
	}
}
