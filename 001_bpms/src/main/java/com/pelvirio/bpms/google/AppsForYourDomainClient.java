package com.pelvirio.bpms.google;

import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.appsforyourdomain.AppsForYourDomainService;
import com.google.gdata.client.appsforyourdomain.AppsGroupsService;
import com.google.gdata.client.appsforyourdomain.UserService;
import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.data.Link;
import com.google.gdata.data.appsforyourdomain.AppsForYourDomainException;
import com.google.gdata.data.appsforyourdomain.provisioning.UserFeed;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the users and groups of a Google Apps domain through the Provisioning API, signed in either
 * with an administrator's email and password (ClientLogin) or with an administrator's OAuth access
 * token. System properties: qbpms.google.apps.url (default https://apps-apis.google.com) for the
 * user and group feeds, qbpms.google.login.url (default https://www.google.com) for ClientLogin.
 */
public class AppsForYourDomainClient {
	static final String APPS_URL_PROPERTY = "qbpms.google.apps.url";

	static final String GOOGLE_APPS_URL = "https://apps-apis.google.com";

	static final String LOGIN_URL_PROPERTY = "qbpms.google.login.url";

	static final String GOOGLE_LOGIN_URL = "https://www.google.com";

	private final String domain;

	private final UserService userService;

	private final AppsGroupsService groupService;

	/**
	 * Signs in with ClientLogin as the domain's administrator.
	 */
	public AppsForYourDomainClient(String adminEmail, String password, String domain) throws AuthenticationException,
			MalformedURLException {
		this(domain);
		URL login = new URL(System.getProperty(LOGIN_URL_PROPERTY, GOOGLE_LOGIN_URL));
		GoogleAuthTokenFactory tokenFactory = new GoogleAuthTokenFactory(AppsForYourDomainService.APPS_SERVICE,
				GoogleRequestFactory.APPLICATION_NAME, login.getProtocol(), login.getAuthority(), null);
		// One sign-in serves both services.
		String token = tokenFactory.getAuthToken(adminEmail, password, null, null,
				AppsForYourDomainService.APPS_SERVICE, GoogleRequestFactory.APPLICATION_NAME);
		userService.setUserToken(token);
		groupService.setUserToken(token);
	}

	/**
	 * Signs the requests with an OAuth access token; the domain is the consumer key.
	 */
	public AppsForYourDomainClient(String domain, String consumerSecret, String token, String tokenSecret)
			throws AuthenticationException, OAuthException {
		this(domain);
		GoogleRequestFactory.setOAuthCredentials(userService, domain, consumerSecret, token, tokenSecret);
		GoogleRequestFactory.setOAuthCredentials(groupService, domain, consumerSecret, token, tokenSecret);
	}

	private AppsForYourDomainClient(String domain) throws AuthenticationException {
		this.domain = domain;
		userService = new UserService(GoogleRequestFactory.APPLICATION_NAME);
		userService.setRequestFactory(new GoogleRequestFactory(APPS_URL_PROPERTY, GOOGLE_APPS_URL));
		groupService = new AppsGroupsService(domain, GoogleRequestFactory.APPLICATION_NAME);
		groupService.setRequestFactory(new GoogleRequestFactory(APPS_URL_PROPERTY, GOOGLE_APPS_URL));
	}

	/**
	 * Returns every user of the domain: the pages of the user feed joined into the first page.
	 */
	public UserFeed retrieveAllUsers() throws AppsForYourDomainException, ServiceException, IOException {
		URL url = new URL(GOOGLE_APPS_URL + "/a/feeds/" + domain + "/user/2.0");
		UserFeed users = null;
		while (url != null) {
			UserFeed page = userService.getFeed(url, UserFeed.class);
			if (users == null) {
				users = page;
			} else {
				users.getEntries().addAll(page.getEntries());
			}
			Link next = page.getNextLink();
			url = next != null ? new URL(next.getHref()) : null;
		}
		return users;
	}

	public AppsGroupsService getGroupService() {
		return groupService;
	}
}
