/*
 * Handles a failed form login in three steps: it stores the exception, saves the escaped username
 * that was tried in the session, and redirects back to a login page. The target is the OAuth login
 * page when the form posted forOAuth=true, and the normal login page otherwise. The redirect goes
 * through the configured redirect strategy, so a routing strategy can still change the final
 * target.
 */
package com.pelvirio.bpms.identity.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.TextEscapeUtils;

public class QbpmsAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {

        String path = "/Login_show";
        // StringUtils.equals is null-safe, so a missing forOAuth parameter just keeps the default
        // path.
        if (StringUtils.equals("true", request.getParameter("forOAuth"))) {
            path = "/OAuth/Login/show";
        }

        super.saveException(request, exception);
        // Spring Security 3.1's login filter no longer keeps the name tried; the login page refills
        // the form from it.
        request.getSession().setAttribute(UsernamePasswordAuthenticationFilter.SPRING_SECURITY_LAST_USERNAME_KEY,
                TextEscapeUtils.escapeEntities(request.getParameter("j_username")));
        getRedirectStrategy().sendRedirect(request, response, path);
    }

}
