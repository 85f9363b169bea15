/*
 * Wraps Spring Security's HTTP Basic filter so that a Basic login lasts only for the request
 * carrying it. The security context's authentication is saved before the chain runs and put back
 * afterwards, even when the chain throws. On success, it marks the request with an attribute that
 * isBasicLogined reads later in the same request. It also publishes an
 * InteractiveAuthenticationSuccessEvent stamped with this class, so AuthenticationLogger records
 * it as a Basic login.
 */
package com.pelvirio.bpms.identity.service;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * とりあえず、basic 認証でログインが成功した場合は、Authentication を上書きしない
 * 
 */
public class BasicAuthenticationFilter extends
		org.springframework.security.web.authentication.www.BasicAuthenticationFilter 
implements ApplicationEventPublisherAware {

	/**
	 * The name is prefixed with the class's canonical name to keep it apart from other request
	 * attributes.
	 */
	private static final String BASIC_LOGIN = BasicAuthenticationFilter.class.getCanonicalName()+".BASIC_LOGIN";

	private ApplicationEventPublisher eventPublisher;

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		final Authentication previousAuthentication = SecurityContextHolder.getContext().getAuthentication();
		try{
			super.doFilter(req, res, chain);
		} finally {
			// Code further down the chain sees the Basic authentication. Once the chain returns,
			// the earlier authentication, possibly null, is put back, so anything reading the
			// context afterwards sees the state from before this request.
			SecurityContextHolder.getContext().setAuthentication(previousAuthentication);
		}
	}


	@Override
	protected void onSuccessfulAuthentication(HttpServletRequest request,
			HttpServletResponse response, Authentication authResult)
					throws IOException {
		super.onSuccessfulAuthentication(request, response, authResult);
		request.setAttribute(BASIC_LOGIN, Boolean.TRUE);

		// The event is published only once a publisher has been injected. The container supplies
		// one through ApplicationEventPublisherAware.
		if (eventPublisher != null) {
			eventPublisher
			.publishEvent((new InteractiveAuthenticationSuccessEvent(
					authResult, this.getClass())));
		}
	}

	public void setApplicationEventPublisher(
			ApplicationEventPublisher applicationEventPublisher) {
		this.eventPublisher = applicationEventPublisher;
	}

	/**
	 * Basic 認証でログインしたかどうか
	 */
	public static boolean isBasicLogined(HttpServletRequest request) {
		// True only when the attribute holds Boolean.TRUE. An absent attribute, or any other
		// value, gives false.
		if (request.getAttribute(BASIC_LOGIN) != null && request.getAttribute(BASIC_LOGIN).equals(Boolean.TRUE)) {
			return true;
		} else {
			return false;
		}
	}
}
