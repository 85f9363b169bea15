/*
 * Mutable holder pairing a path with the AuthenticationEntryPoint used for it; both fields start
 * null until their setters are called.
 */
package com.pelvirio.bpms.identity.service;

import org.springframework.security.web.AuthenticationEntryPoint;

public class EntryPointMapping {

	private String path;

	private AuthenticationEntryPoint entryPoint;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public AuthenticationEntryPoint getEntryPoint() {
		return entryPoint;
	}

	public void setEntryPoint(AuthenticationEntryPoint entryPoint) {
		this.entryPoint = entryPoint;
	}

}
