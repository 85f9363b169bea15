package com.pelvirio.bpms.google;

import com.pelvirio.bpms.core.service.MetadataService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth.common.signature.SharedConsumerSecretImpl;
import org.springframework.security.oauth.consumer.BaseProtectedResourceDetails;
import org.springframework.security.oauth.consumer.ProtectedResourceDetails;
import org.springframework.security.oauth.consumer.ProtectedResourceDetailsService;

/**
 * The Google feeds that the OAuth consumer of applicationContext-security.xml asks access to, by
 * their resource ids (the feeds' base URLs, sent as the scope). The consumer key is the Google Apps
 * domain and the secret the consumer secret set on the admin screen, both read at every request;
 * the token URLs are Google Accounts' under the qbpms.google.login.url system property (default
 * https://www.google.com).
 */
public class GoogleResourceDetailsService implements ProtectedResourceDetailsService {
	static final List<String> RESOURCE_IDS = Arrays.asList("https://www.google.com/calendar/feeds/",
			"https://docs.google.com/feeds/", "https://apps-apis.google.com/a/feeds/");

	@Autowired
	private MetadataService metadataService;

	@Override
	public ProtectedResourceDetails loadProtectedResourceDetailsById(String id) throws IllegalArgumentException {
		if (!RESOURCE_IDS.contains(id)) {
			throw new IllegalArgumentException("Unknown Google resource: " + id);
		}
		String accounts = System.getProperty(AppsForYourDomainClient.LOGIN_URL_PROPERTY,
				AppsForYourDomainClient.GOOGLE_LOGIN_URL) + "/accounts/";
		BaseProtectedResourceDetails details = new BaseProtectedResourceDetails();
		details.setId(id);
		details.setConsumerKey(metadataService.getSystemMetadataString("google_apps_domain"));
		details.setSharedSecret(new SharedConsumerSecretImpl(
				metadataService.getSystemMetadataString("google_apps_oauth_consumer_secret")));
		details.setRequestTokenURL(accounts + "OAuthGetRequestToken");
		details.setUserAuthorizationURL(accounts + "OAuthAuthorizeToken");
		details.setAccessTokenURL(accounts + "OAuthGetAccessToken");
		details.setAdditionalParameters(Collections.singletonMap("scope", id));
		return details;
	}
}
