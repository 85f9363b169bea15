/*
 * Request-scoped action that takes an oauth_token request parameter, finds the provider token for
 * it, and loads the details of the consumer that requested it, exposing them through
 * getConsumerDetails. A missing or unknown token yields "error" and leaves consumerDetails null.
 */
package com.pelvirio.bpms.userweb.oauth;

import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.oauth.provider.ConsumerDetails;
import org.springframework.security.oauth.provider.ConsumerDetailsService;
import org.springframework.security.oauth.provider.token.OAuthProviderToken;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenServices;
import org.springframework.stereotype.Component;

@Component("oauth-accessConfirmationAction")
@Scope("request")
public class AccessConfirmationAction extends ActionSupport {
	@Autowired
	private OAuthProviderTokenServices oauthProviderTokenServices;
	
	@Autowired
	private ConsumerDetailsService consumerDetailsService;
	
	/**
	 * Filled from the request through setOauth_token, whose property name matches the parameter
	 * name exactly.
	 */
	private String oauth_token;
	private ConsumerDetails consumerDetails;
	
	@Override
	public String execute() {
		if (oauth_token == null) {
			return "error";
		}
		OAuthProviderToken providerToken = oauthProviderTokenServices.getToken(oauth_token);
		if (providerToken == null) {
			return "error";
		}
		// The consumer is looked up by the key stored inside the token, not by any request
		// parameter.
		consumerDetails = consumerDetailsService.loadConsumerByConsumerKey(providerToken.getConsumerKey());
		return "success";
	}

	public ConsumerDetails getConsumerDetails() {
		return consumerDetails;
	}

	public void setOauth_token(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public String getOauth_token() {
		return oauth_token;
	}
	
}
