package com.pelvirio.bpms.core.security;

/**
 * Thrown when the user lacks the system or process authority a call needs, or touches an object
 * that is not the user's. Unchecked: it is thrown from methods that declare nothing and is caught
 * where a weaker view is offered instead.
 */
public class AuthorityViolationException extends RuntimeException {

	public AuthorityViolationException() {
		super();
	}

	public AuthorityViolationException(String message) {
		super(message);
	}
}
