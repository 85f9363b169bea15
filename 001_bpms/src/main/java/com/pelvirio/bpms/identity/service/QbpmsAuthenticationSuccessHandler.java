/*
 * Decides where a user lands after a successful login. A request saved before authentication
 * always wins. Otherwise the checks run in a fixed order: the OAuth confirmation page when
 * forOAuth=true, then the smartphone work item list for mobile user agents, then the process model
 * list for a process model creator while no model exists, and finally the parent class's default
 * target, /User/Top.
 */
package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.QuserService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

/**
 * Redirects to the saved request if there is one, otherwise to a page chosen by client and user.
 */
public class QbpmsAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(QbpmsAuthenticationSuccessHandler.class);

	/**
	 * Reads the request that was saved in the session. QbpmsHttpSessionRequestCache stores
	 * requests the same way, since it only filters which requests get saved.
	 */
	private RequestCache requestCache = new HttpSessionRequestCache();

	@Autowired
	private PrincipalMapper principalMapper;

	@Autowired
	private QuserService quserService;

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	public QbpmsAuthenticationSuccessHandler() {
		super();
		// This is the fallback that super.onAuthenticationSuccess uses when none of the earlier
		// rules redirects.
		setDefaultTargetUrl("/User/Top");
	}

	@Override
	public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws ServletException, IOException {

		SavedRequest savedRequest = requestCache.getRequest(request, response);

		if (savedRequest == null) {
			if (StringUtils.equals("true", request.getParameter("forOAuth"))) {
				getRedirectStrategy().sendRedirect(request, response, "/OAuth/confirmAccess");
				return;
			}

			/**
			 * Smartphone and tablet clients are redirected to the smartphone pages.
			 */
			String userAgent = request.getHeader("User-Agent");
			// These are plain substring checks, so "iPad" matches anywhere in the header. A blank
			// or missing User-Agent skips the mobile route.
			if (StringUtils.isNotBlank(userAgent)
					&& (userAgent.contains("Android") || userAgent.contains("iPhone") 
							|| userAgent.contains("iPad") || userAgent.contains("iPod") || userAgent.contains("BlackBerry"))) {
				getRedirectStrategy().sendRedirect(request, response, "/SP/PE/Workitem/list");
				return;
			}

			/**
			 * A process model creator is sent to the process model list while no
			 * process model exists. Otherwise go to the default target URL.
			 */
			Quser quser = principalMapper.getQuser(authentication.getPrincipal());
			// checkSystemAuthority signals a missing authority by throwing
			// AuthorityViolationException, so the empty catch is the normal path for users without
			// PROCESS_MODEL_CREATOR, who fall through to the default target.
			try {
				quserService.checkSystemAuthority(quser, 
						new SystemAuthority.Type[] { SystemAuthority.Type.PROCESS_MODEL_CREATOR });
				// Example: a creator who logs in while zero process models exist is sent to
				// /PMM/ProcessModel/list; with one or more models the same creator goes on to
				// /User/Top.
				if(processModelInfoDao.queryCountAll().intValue() == 0) {
					getRedirectStrategy().sendRedirect(request, response, "/PMM/ProcessModel/list");
					return;
				}
			} catch (AuthorityViolationException e) {
				// not a process model creator
			}

			// Delegating here lets the parent apply its default target URL handling, which ends at
			// /User/Top.
			super.onAuthenticationSuccess(request, response, authentication);
			return;
		}

		String targetUrl = savedRequest.getRedirectUrl();

		logger.debug("Redirecting to DefaultSavedRequest Url: " + targetUrl);

		getRedirectStrategy().sendRedirect(request, response, targetUrl);
	}

}
