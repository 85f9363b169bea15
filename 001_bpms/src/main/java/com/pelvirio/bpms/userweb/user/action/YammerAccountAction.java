package com.pelvirio.bpms.userweb.user.action;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.userweb.filter.EditionInterceptor;
import com.pelvirio.bpms.web.ActionSupport;
import com.pelvirio.bpms.yammer.YammerService;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuthException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Connects the user's Yammer account on the profile page: authorize gets a request token and sends
 * the browser to Yammer, where the user allows it and is shown a verifier; connect takes the
 * verifier back and stores the access token; disconnect removes it.
 */
@Component("user-yammerAccountAction")
@Scope("request")
@EditionInterceptor.EditionAccess(allow = { QbpmConfiguration.Edition.SaaS, QbpmConfiguration.Edition.Customized })
public class YammerAccountAction extends ActionSupport {

	/** Session key of the request token that waits for its verifier. */
	private static final String REQUEST_TOKEN_KEY = YammerAccountAction.class.getCanonicalName() + ".REQUEST_TOKEN";

	@Autowired
	private YammerService yammerService;

	private String verifier;
	private String authorizationUrl;

	public String authorize() throws IOException, OAuthException, URISyntaxException {
		YammerService.OAuthToken requestToken = yammerService.getRequestToken();
		getSession().put(REQUEST_TOKEN_KEY, requestToken);
		authorizationUrl = yammerService.getAuthorizationUrl(requestToken);
		return SUCCESS;
	}

	public String connect() throws IOException, URISyntaxException {
		YammerService.OAuthToken requestToken = (YammerService.OAuthToken) getSession().remove(REQUEST_TOKEN_KEY);
		if (requestToken == null || StringUtils.isBlank(verifier)) {
			addWarning(getText("message.user.Yammer.refused"));
			return SUCCESS;
		}
		try {
			yammerService.getAccessToken(getQuser(), requestToken.token, requestToken.tokenSecret, verifier.trim());
		} catch (OAuthException e) {
			// a wrong or used verifier: Yammer refuses the exchange
			addWarning(getText("message.user.Yammer.refused"));
			return SUCCESS;
		}
		addMessage(getText("message.user.Yammer.connected"));
		return SUCCESS;
	}

	public String disconnect() {
		yammerService.deleteAccessToken(getQuser());
		addMessage(getText("message.user.Yammer.disconnected"));
		return SUCCESS;
	}

	public void setVerifier(String verifier) {
		this.verifier = verifier;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}
}
