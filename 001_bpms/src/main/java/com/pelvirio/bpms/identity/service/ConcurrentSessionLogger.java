package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.log.SystemLogType;
import com.pelvirio.bpms.core.log.SystemLogger;
import com.pelvirio.bpms.core.model.Quser;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

/**
 * Writes LOGOUT_CONCURRENT_SESSION to the system log when ConcurrentSessionFilter ends a session
 * that concurrent-session control expired, because the same user logged in elsewhere.
 */
public class ConcurrentSessionLogger implements LogoutHandler {

	@Resource
	private SystemLogger systemLogger;

	@Autowired
	private PrincipalMapper principalMapper;

	private static final Logger log = LoggerFactory.getLogger(ConcurrentSessionLogger.class);

	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) {
		if (log.isInfoEnabled()) {
			log.info("concurrent session expired: " + authentication);
		}
		// The expired session may carry no authentication; then nothing is logged.
		if (authentication == null) {
			return;
		}
		final Quser quser = principalMapper.getQuser(authentication.getPrincipal());
		// A principal that maps to no Quser gets no system log entry.
		if (quser == null) {
			return;
		}
		systemLogger.log(quser, SystemLogType.LOGOUT_CONCURRENT_SESSION, quser.getEmail());
	}

}
