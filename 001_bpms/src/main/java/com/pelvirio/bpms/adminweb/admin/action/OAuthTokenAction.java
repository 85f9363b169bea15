/*
 * Admin page that lists stored OAuth access tokens and revokes one by its value. delete() removes
 * the token first, then uses the returned token to build the confirmation message from the user
 * and consumer names.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.oauth.DatabaseConsumerDetailsService;
import com.pelvirio.bpms.oauth.DatabaseProviderTokenServices;
import com.pelvirio.bpms.oauth.OAuthStoredProviderToken;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.oauth.provider.ConsumerDetails;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;
import org.springframework.stereotype.Component;

@Component("admin-oAuthTokenAction")
@Scope("request")
public class OAuthTokenAction extends ActionSupport {

	@Autowired
	private DatabaseProviderTokenServices databaseProviderTokenServices;
	@Autowired
	private DatabaseConsumerDetailsService databaseConsumerDetailsService;

	private List<OAuthStoredProviderToken> tokens;
	/**
	 * Bound from the request; it names the token that delete() removes.
	 */
	private String tokenValue;

	public String list() {
		tokens = databaseProviderTokenServices.findAccessTokens();
		return SUCCESS;
	}

	public String delete() {
		OAuthProviderTokenImpl token = databaseProviderTokenServices
				.removeToken(tokenValue);
		// The token's principal must be a Quser for this cast.
		Quser quser = (Quser) token.getUserAuthentication().getPrincipal();
		ConsumerDetails consumer 
			= databaseConsumerDetailsService.loadConsumerByConsumerKey(token.getConsumerKey());
		// The two names fill the message parameters in this order: user name, then consumer name.
		addMessage(getText("message.admin.OAuthToken.delete", "", new String[] { quser.getName(), consumer.getConsumerName() }));
		return SUCCESS;
	}

	public List<OAuthStoredProviderToken> getTokens() {
		return tokens;
	}

	public void setTokenValue(String tokenValue) {
		this.tokenValue = tokenValue;
	}
}
