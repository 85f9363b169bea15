/*
 * Adjusts Spring Security session beans as the container creates them. After initialization, a
 * ConcurrentSessionFilter gets the session logger, the context logout handler and the routing
 * redirect strategy. A SessionManagementFilter gets an invalid-session strategy that redirects
 * through that same strategy. A ConcurrentSessionControlStrategy gets its session limit from
 * maxSessions. Every other bean passes through unchanged.
 */
package com.pelvirio.bpms.identity.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.session.ConcurrentSessionControlStrategy;
import org.springframework.security.web.session.ConcurrentSessionFilter;
import org.springframework.security.web.session.InvalidSessionStrategy;
import org.springframework.security.web.session.SessionManagementFilter;

/**
 * ConcurrentSessionFilter や SessionManagementFilter に
 * リダイレクト戦略などをインジェクトする。
 * 
 */
public class ConcurrentSessionInjectionBeanPostProcessor implements
		BeanPostProcessor {

	@Autowired
	private ConcurrentSessionLogger concurrentSessionLogger;

	@Autowired
	private SecurityContextLogoutHandler securityContextLogoutHandler;
	
	@Autowired
	private RoutingRedirectStrategy routingRedirectStrategy;

	/**
	 * The default limit is one session per user. It is applied to the control strategy when that
	 * bean is processed.
	 */
	private int maxSessions = 1;

	/**
	 * Where an invalid session is sent when no mapping of the redirect strategy matches: the login
	 * page, as in QbpmsAuthenticationFailureHandler.
	 */
	private static final String INVALID_SESSION_URL = "/Login_show";

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		if ((bean instanceof ConcurrentSessionFilter) ) {
			ConcurrentSessionFilter concurrentSessionFilter = (ConcurrentSessionFilter) bean;
			// Handlers run in array order when an expired session is logged out: the session
			// logger first, then the security context is cleared.
			LogoutHandler[] handlers = {concurrentSessionLogger,securityContextLogoutHandler};
			concurrentSessionFilter.setLogoutHandlers(handlers);
			concurrentSessionFilter.setRedirectStrategy(routingRedirectStrategy);
		}

		if ((bean instanceof SessionManagementFilter)) {
			SessionManagementFilter sessionManagementFilter =  (SessionManagementFilter) bean;
			// Shares the same redirect strategy as ConcurrentSessionFilter. As Spring Security's
			// SimpleRedirectInvalidSessionStrategy does, a new session is started before the redirect.
			sessionManagementFilter.setInvalidSessionStrategy(new InvalidSessionStrategy() {
				@Override
				public void onInvalidSessionDetected(HttpServletRequest request, HttpServletResponse response) throws IOException {
					request.getSession();
					routingRedirectStrategy.sendRedirect(request, response, INVALID_SESSION_URL);
				}
			});
		}
		
		if((bean instanceof ConcurrentSessionControlStrategy)) {
			ConcurrentSessionControlStrategy controller = (ConcurrentSessionControlStrategy) bean;
			controller.setMaximumSessions(maxSessions);
		}

		// The same instance is returned, so beans are modified in place rather than wrapped.
		return bean;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		// Nothing happens before initialization. The settings above are applied after the bean's
		// own properties and init, so they replace whatever the bean was configured with.
		return bean;
	}

	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;
	}


}
