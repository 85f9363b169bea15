package com.pelvirio.bpms.google;

import com.google.gdata.client.GoogleService;
import com.google.gdata.client.Service.GDataRequest;
import com.google.gdata.client.Service.GDataRequest.RequestType;
import com.google.gdata.client.authn.oauth.GoogleOAuthParameters;
import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.client.authn.oauth.OAuthHmacSha1Signer;
import com.google.gdata.client.http.GoogleGDataRequest;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

/**
 * Request factory of the gdata services of this package. A request whose URL starts with Google's
 * base URL goes to the base URL named by a system property instead (Google's own when the property
 * is unset), so that another server can answer. The property's value is a scheme, host and port
 * without a trailing slash, e.g. "http://127.0.0.1:8089". The URL is replaced before the request
 * is made, so an OAuth signature is made for the URL actually requested.
 */
class GoogleRequestFactory extends GoogleGDataRequest.Factory {
	/** The application name that the services send to Google. */
	static final String APPLICATION_NAME = "pelvirio-qbpms";

	private final String googleUrl;

	private final String baseUrl;

	GoogleRequestFactory(String property, String googleUrl) {
		this.googleUrl = googleUrl;
		this.baseUrl = System.getProperty(property, googleUrl);
	}

	@Override
	protected GDataRequest createRequest(RequestType type, URL url, ContentType contentType) throws IOException,
			ServiceException {
		String s = url.toString();
		if (s.startsWith(googleUrl)) {
			url = new URL(baseUrl + s.substring(googleUrl.length()));
		}
		return super.createRequest(type, url, contentType);
	}

	/**
	 * Signs the service's requests with an Apps domain user's OAuth access token. The domain is the
	 * consumer key.
	 */
	static void setOAuthCredentials(GoogleService service, String domain, String consumerSecret, String token,
			String tokenSecret) throws OAuthException {
		GoogleOAuthParameters parameters = new GoogleOAuthParameters();
		parameters.setOAuthConsumerKey(domain);
		parameters.setOAuthConsumerSecret(consumerSecret);
		parameters.setOAuthToken(token);
		parameters.setOAuthTokenSecret(tokenSecret);
		service.setOAuthCredentials(parameters, new OAuthHmacSha1Signer());
	}
}
