/*
 * Listens to every Spring application event and records logins in the system log. On an
 * interactive success, it resolves the principal to a Quser through PrincipalMapper. It then picks
 * a log type from the filter class that produced the event: OpenID, remember-me, this package's
 * BasicAuthenticationFilter, or plain login for anything else. On any authentication failure, it
 * logs LOGIN_FAIL with the e-mail the mapper derives from the attempted principal. All other
 * events are ignored.
 */
package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.log.SystemLogType;
import com.pelvirio.bpms.core.log.SystemLogger;
import com.pelvirio.bpms.core.model.Quser;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.openid.OpenIDAuthenticationFilter;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;

/**
* Writes successful and failed authentication events to the system log
*/
public class AuthenticationLogger implements ApplicationListener {

	@Resource
	private SystemLogger systemLogger;

	@Resource
	private QuserDao quserDao;

	@Autowired
	private PrincipalMapper principalMapper;

	

	private static final Logger log = LoggerFactory.getLogger(AuthenticationLogger.class);

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		// Only interactive successes count as logins here. Other success events match neither
		// branch and are dropped.
		if (event instanceof InteractiveAuthenticationSuccessEvent) {
			if (log.isInfoEnabled()) {
				log.info(((InteractiveAuthenticationSuccessEvent) event)
						.toString());
				log.info(((InteractiveAuthenticationSuccessEvent) event)
						.getSource().getClass().getCanonicalName());
				log.info(((InteractiveAuthenticationSuccessEvent) event)
						.getGeneratedBy().getCanonicalName());
			}
			final Authentication authentication = ((AbstractAuthenticationEvent) event)
					.getAuthentication();
			final Object principal = authentication.getPrincipal();
			final Quser quser = principalMapper.getQuser(principal);
			// A principal that maps to no Quser is not logged at all, because the per-user log
			// entries below need a user.
			if (quser == null) {
				return;
			}
			final InteractiveAuthenticationSuccessEvent aEvent = (InteractiveAuthenticationSuccessEvent) event;
			// isAssignableFrom is called on the generating class. It is true when that class is
			// the named filter itself or one of its supertypes, and the first matching branch
			// wins.
			if (aEvent.getGeneratedBy().isAssignableFrom(
					OpenIDAuthenticationFilter.class)) {
				systemLogger.log(quser,
						SystemLogType.LOGIN_SUCCESS_OPENID,
						quser.getEmail());
			} else if (aEvent.getGeneratedBy().isAssignableFrom(
					RememberMeAuthenticationFilter.class)) {
				systemLogger.log(quser,
						SystemLogType.LOGIN_SUCCESS_REMEMBER_ME,
						quser.getEmail());
			} else if (aEvent.getGeneratedBy().isAssignableFrom(
					BasicAuthenticationFilter.class)) {
				systemLogger.log(quser,
						SystemLogType.LOGIN_SUCCESS_BASIC,
						quser.getEmail());
			} else {
				systemLogger.log(quser,
						SystemLogType.LOGIN_SUCCESS, quser.getEmail());
			}
			
		} else if (event instanceof AbstractAuthenticationFailureEvent) {
			if (log.isInfoEnabled()) {
				log.info(event.toString());
				log.info(event.getSource().getClass().getCanonicalName());
			}

			final Object principal = ((AbstractAuthenticationFailureEvent) event)
					.getAuthentication().getPrincipal();
			// A failure has no Quser, so only the mapper's e-mail for the attempted principal is
			// logged, with no user attached.
			final String email = principalMapper.getEmail(principal);

			systemLogger.log(SystemLogType.LOGIN_FAIL, email);
		} 
	}

}
