package com.pelvirio.bpms.stubs.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in helper: the provider's side of OAuth 1.0a (RFC 5849) with HMAC-SHA1 signatures, shared by
 * the Google and Yammer stand-ins. It issues request tokens to the consumers it was given, lets its
 * stand-in record a user's approval, exchanges an approved request token and its verifier for an
 * access token, and checks the signature of every request against the consumer's and the token's
 * secrets. Not modelled on any outside API.
 */
public class OAuth1Provider {
	/** A request or access token: its secret, and what the user approved it for. */
	public static class Token {
		public final String value = UUID.randomUUID().toString();
		public final String secret = UUID.randomUUID().toString();
		public final String consumerKey;
		public final boolean access;
		public String callback;
		public String scope;
		public String verifier;
		public String user;

		Token(String consumerKey, boolean access) {
			this.consumerKey = consumerKey;
			this.access = access;
		}
	}

	private final Map<String, String> consumers;
	private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();

	/** consumers: each consumer key with its secret. */
	public OAuth1Provider(Map<String, String> consumers) {
		this.consumers = consumers;
	}

	/**
	 * The request token endpoint: a request signed with a known consumer's secret gets a new request
	 * token for its oauth_callback and scope parameters (in the Authorization header or the request);
	 * anything else 401.
	 */
	public void requestToken(StandInHttp.Request request) throws IOException {
		Map<String, String> oauth = oauthParams(request);
		if (!verify(request, oauth, null)) {
			refuse(request, "signature_invalid");
			return;
		}
		Token token = new Token(oauth.get("oauth_consumer_key"), false);
		token.callback = oauth.get("oauth_callback");
		token.scope = oauth.containsKey("scope") ? oauth.get("scope") : request.param("scope");
		tokens.put(token.value, token);
		answer(request, "oauth_token=" + encode(token.value) + "&oauth_token_secret=" + encode(token.secret)
				+ "&oauth_callback_confirmed=true");
	}

	/** The unapproved request token of that value, or null. */
	public Token requestTokenOf(String value) {
		Token token = value == null ? null : tokens.get(value);
		return token == null || token.access || token.verifier != null ? null : token;
	}

	/**
	 * Records that user approved the request token, and returns where to send the browser: the
	 * consumer's callback with the token and its verifier, or null when the consumer gave none ("oob").
	 */
	public String approve(Token token, String user) {
		token.user = user;
		token.verifier = UUID.randomUUID().toString().substring(0, 8);
		if (token.callback == null || token.callback.equals("oob")) {
			return null;
		}
		return token.callback + (token.callback.indexOf('?') < 0 ? '?' : '&') + "oauth_token=" + encode(token.value)
				+ "&oauth_verifier=" + encode(token.verifier);
	}

	/**
	 * The access token endpoint: a request signed with the consumer's and an approved request token's
	 * secrets, carrying the token's verifier, gets an access token for the same user and scope (the
	 * request token is used up); anything else 401.
	 */
	public void accessToken(StandInHttp.Request request) throws IOException {
		Map<String, String> oauth = oauthParams(request);
		Token requestToken = tokens.get(String.valueOf(oauth.get("oauth_token")));
		if (requestToken == null || requestToken.access || requestToken.verifier == null || !verify(request, oauth, requestToken)) {
			refuse(request, "token_rejected");
			return;
		}
		String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : request.param("oauth_verifier");
		if (!requestToken.verifier.equals(verifier)) {
			refuse(request, "verifier_invalid");
			return;
		}
		tokens.remove(requestToken.value);
		Token token = new Token(requestToken.consumerKey, true);
		token.scope = requestToken.scope;
		token.user = requestToken.user;
		tokens.put(token.value, token);
		answer(request, "oauth_token=" + encode(token.value) + "&oauth_token_secret=" + encode(token.secret));
	}

	/**
	 * The access token of a request signed with a known consumer's secret and that token's secret, or
	 * null when the request is not so signed.
	 */
	public Token accessTokenOf(StandInHttp.Request request) {
		Map<String, String> oauth = oauthParams(request);
		Token token = tokens.get(String.valueOf(oauth.get("oauth_token")));
		if (token == null || !token.access || !verify(request, oauth, token)) {
			return null;
		}
		return token;
	}

	/** Whether the request carries an OAuth Authorization header. */
	public static boolean isSigned(StandInHttp.Request request) {
		String header = request.header("Authorization");
		return header != null && header.startsWith("OAuth ");
	}

	private boolean verify(StandInHttp.Request request, Map<String, String> oauth, Token token) {
		String consumerSecret = consumers.get(oauth.get("oauth_consumer_key"));
		String signature = oauth.get("oauth_signature");
		if (consumerSecret == null || signature == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
				|| (token != null && !token.consumerKey.equals(oauth.get("oauth_consumer_key")))) {
			return false;
		}
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, List<String>> e : request.params.entrySet()) {
			for (String value : e.getValue()) {
				pairs.add(encode(e.getKey()) + "=" + encode(value));
			}
		}
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!e.getKey().equals("realm") && !e.getKey().equals("oauth_signature")) {
				pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
			}
		}
		Collections.sort(pairs);
		StringBuilder normalized = new StringBuilder();
		for (String pair : pairs) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(pair);
		}
		String base = request.method.toUpperCase() + "&" + encode(request.url()) + "&" + encode(normalized.toString());
		String key = encode(consumerSecret) + "&" + (token == null ? "" : encode(token.secret));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return expected.equals(signature);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The oauth_* parameters: those of the Authorization header, else those among the request's parameters. */
	private static Map<String, String> oauthParams(StandInHttp.Request request) {
		Map<String, String> oauth = new LinkedHashMap<String, String>();
		if (isSigned(request)) {
			for (String part : request.header("Authorization").substring(6).split(",")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					String value = part.substring(eq + 1).trim();
					if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
						value = value.substring(1, value.length() - 1);
					}
					oauth.put(decode(part.substring(0, eq).trim()), decode(value));
				}
			}
		} else {
			for (Map.Entry<String, List<String>> e : request.params.entrySet()) {
				if (e.getKey().startsWith("oauth_")) {
					oauth.put(e.getKey(), e.getValue().get(0));
				}
			}
			request.params.keySet().removeAll(oauth.keySet());
		}
		return oauth;
	}

	private static void answer(StandInHttp.Request request, String body) throws IOException {
		StandInHttp.send(request.exchange, 200, "application/x-www-form-urlencoded", body);
	}

	private static void refuse(StandInHttp.Request request, String problem) throws IOException {
		request.exchange.getResponseHeaders().set("WWW-Authenticate", "OAuth oauth_problem=\"" + problem + "\"");
		StandInHttp.send(request.exchange, 401, "text/plain", "oauth_problem=" + problem);
	}

	/** RFC 3986 percent-encoding, as OAuth signs with it. */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
