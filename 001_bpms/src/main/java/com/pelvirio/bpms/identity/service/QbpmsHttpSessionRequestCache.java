/*
 * Saves a request for replay after login, except when its servlet path starts with one of the
 * listed prefixes, so API calls, the top page and SAML paths are never replayed.
 */
package com.pelvirio.bpms.identity.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.savedrequest.HttpSessionRequestCache;

public class QbpmsHttpSessionRequestCache extends HttpSessionRequestCache {
	
	// requests under these path prefixes are not saved
	private String[] excludes = { "/API", "/User/Top", "/saml" };

	public void saveRequest(HttpServletRequest request, HttpServletResponse response) {
		String path = request.getServletPath();
		for (String excludePrefix : excludes) {
			if (path.startsWith(excludePrefix)) {				
				return;
			}
		}
		super.saveRequest(request, response);
	}
	
}
