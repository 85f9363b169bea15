/*
 * Prepares the login page. It turns the last Spring Security failure left in the session into a
 * page error, pre-fills the user name after a password failure, and exposes flags that decide
 * which login methods the page shows. show is the entry point, and handleAuthenticationException
 * consumes the session entries so that each error is shown once.
 */
package com.pelvirio.bpms.userweb.action;

import com.pelvirio.bpms.core.service.MetadataService;
import com.pelvirio.bpms.identity.saml.SamlMetadataConfigurationService;
import com.pelvirio.bpms.identity.saml.SamlPreAuthenticationException;
import com.pelvirio.bpms.identity.service.AuthenticationConfigurationService;
import com.pelvirio.bpms.identity.service.DenyPasswordLoginException;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLAuthenticationToken;
import org.springframework.stereotype.Component;

@Component("loginAction")
@Scope("request")
public class LoginAction extends ActionSupport {

	@Autowired
	private MetadataService metadataService;

	@Autowired
	private SamlMetadataConfigurationService samlMetadataConfigurataionService;

	@Autowired
	private AuthenticationConfigurationService authenticationConfigurationService;

	/**
	 * The j_ names match the login form fields; only j_username is assigned in this class.
	 */
	private String j_username;

	private String j_password;

	private boolean _spring_security_remember_me;

	public static final String FOR_OAUTH_PARAMTER = "forOAuth";
	private String forOAuth = null;

	private String googleAppsDomain = null;

	public String show() {
		Map<String, Object> session = getSession();

		if (session.containsKey("SPRING_SECURITY_LAST_EXCEPTION")) {
			handleAuthenticationException(session);
		}
		// This must come after the exception handling, which reads the stored name before it is
		// removed here.
		if (session.containsKey("SPRING_SECURITY_LAST_USERNAME")) {
			session.remove("SPRING_SECURITY_LAST_USERNAME");
		}

		// The google_apps_domain system metadata value is exposed to the page through
		// getGoogleAppsDomain.
		googleAppsDomain = metadataService.getSystemMetadataString("google_apps_domain");
		return "input";
	}

	private void handleAuthenticationException(Map<String, Object> session) {
		// The checks run in order: password-login denial, then a failed user and password attempt,
		// then SAML, and any other AuthenticationException is reported as an OpenID error. A
		// stored value that is not an AuthenticationException adds no message but is still
		// removed.
		if (session.get("SPRING_SECURITY_LAST_EXCEPTION") instanceof AuthenticationException) {
			AuthenticationException exception = (AuthenticationException) session.get("SPRING_SECURITY_LAST_EXCEPTION");
			Authentication authentication = exception.getAuthentication();

			if (exception instanceof DenyPasswordLoginException) {
				addActionError(getText("message.login.denyPasswordLoginError"));
			} else if ((authentication != null) && (authentication instanceof UsernamePasswordAuthenticationToken)) {
			    addActionError(getText("message.login.error"));
				String username = (String) session.get("SPRING_SECURITY_LAST_USERNAME");
				// HTML entities in the stored name are unescaped before it is put back in the
				// form, so "&amp;" becomes "&".
				j_username = StringEscapeUtils.unescapeHtml(username);
			} else if ((exception instanceof SamlPreAuthenticationException) || //
					((authentication != null) && (authentication instanceof SAMLAuthenticationToken))) {
				addFieldError("sso", getText("message.login.ssoError"));
			} else {
				addFieldError("openId", getText("message.login.openIdError"));
			}
		}

		// Removing the entry makes the message appear only once, so reloading the page shows no
		// error.
		session.remove("SPRING_SECURITY_LAST_EXCEPTION");
	}

	public String getJ_username() {
		return j_username;
	}

	public String getJ_password() {
		return j_password;
	}

	public boolean is_spring_security_remember_me() {
		return _spring_security_remember_me;
	}

	public String getGoogleAppsDomain() {
		return googleAppsDomain;
	}

	public String getForOAuth() {
		return forOAuth;
	}

	public void setForOAuth(String forOAuth) {
		this.forOAuth = forOAuth;
	}

	public boolean isSsoEnabled() {
		return samlMetadataConfigurataionService.isEnabled();
	}

	public boolean isPasswordFormDisabled() {
		// The password form is hidden when password login is disabled, except when an action error
		// exists, so that the error stays visible together with the form.
		if (authenticationConfigurationService.isPasswordAuthenticationDisabled() && //
				!hasActionErrors()) {
			return true;
		}
		return false;
	}
}
