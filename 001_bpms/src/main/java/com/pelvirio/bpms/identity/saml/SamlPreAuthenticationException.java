/*
 * An AuthenticationException that keeps a message and a cause, adding no fields or behaviour of
 * its own.
 */
package com.pelvirio.bpms.identity.saml;

import org.springframework.security.core.AuthenticationException;

public class SamlPreAuthenticationException extends AuthenticationException{

	public SamlPreAuthenticationException(String msg, Throwable t) {
		super(msg, t);
	}

}
