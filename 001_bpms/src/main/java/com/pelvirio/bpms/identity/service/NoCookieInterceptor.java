/*
 * Struts/XWork interceptor that keeps stateless clients from receiving cookies. When the current
 * request was authenticated through OAuth or HTTP Basic, it registers a listener that runs after
 * the action but before the result renders, and that listener blanks any Set-Cookie header. Other
 * requests go straight to invocation.invoke() untouched.
 */
package com.pelvirio.bpms.identity.service;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.opensymphony.xwork2.interceptor.PreResultListener;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth.provider.OAuthAuthenticationDetails;

public class NoCookieInterceptor extends AbstractInterceptor {

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {

    HttpServletRequest request = (HttpServletRequest) invocation.getInvocationContext().get("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();

	// The listener has to be added before invoke(), because invoke() runs the action, its
	// pre-result listeners and the result in one call, so a listener added afterwards would never
	// fire.
	if (isOAuthLogined(auth) || BasicAuthenticationFilter.isBasicLogined(request)) {
		invocation.addPreResultListener(new PreResultListener() {
			@Override
			public void beforeResult(ActionInvocation invocation, String resultCode) {					
				ActionContext actionContext = invocation.getInvocationContext(); 
				HttpServletResponse httpRes = (HttpServletResponse) actionContext.get("com.opensymphony.xwork2.dispatcher.HttpServletResponse");
				if (httpRes.containsHeader("Set-Cookie")) {
					// Blanks every Set-Cookie value by replacing it with an empty one, because
					// HttpServletResponse has no method for removing a header.
					httpRes.setHeader("Set-Cookie", "");
				}
			}								
		});
	}
	    
    return invocation.invoke();
    
  }
 
  private boolean isOAuthLogined(Authentication auth) {
    // True only for an authenticated token whose details object is OAuthAuthenticationDetails;
    // instanceof already yields false for null details.
    if (auth.isAuthenticated() && auth.getDetails() != null
        && auth.getDetails() instanceof OAuthAuthenticationDetails) {
      return true;
    } else {
      return false;
    }
  }

}
