/*
 * Chooses how to challenge an unauthenticated request by its servlet path. Mappings are tried in
 * list order, and the first whose path is a prefix of the servlet path wins. If none matches, the
 * default entry point handles the request.
 */
package com.pelvirio.bpms.identity.service;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * URL に対応する
 * entry point を検索する。見つからない場合は defaultEntryPoint を実行する。
 * 
 */
public class CompositeEntryPoint implements AuthenticationEntryPoint {

	private List<EntryPointMapping> mappings;
	private AuthenticationEntryPoint defaultEntryPoint;

	@Override
	public void commence(HttpServletRequest request,
			HttpServletResponse response,
			AuthenticationException authException)
					throws IOException, ServletException {
		for ( final EntryPointMapping mapping : mappings) {
			// This is a plain string prefix test, so "/api" also matches "/apiv2". Since the first
			// match returns, longer, more specific paths must come before shorter ones. Neither
			// mappings nor the default is null-checked, so both must be set.
			if (request.getServletPath().startsWith(mapping.getPath())) {
				mapping.getEntryPoint().commence(request, response, authException);
				return;
			}
		}
		defaultEntryPoint.commence(request, response, authException);
	}

	public void setMappings(List<EntryPointMapping> mappings) {
		this.mappings = mappings;
	}

	public void setDefaultEntryPoint(AuthenticationEntryPoint defaultEntryPoint) {
		this.defaultEntryPoint = defaultEntryPoint;
	}

}
