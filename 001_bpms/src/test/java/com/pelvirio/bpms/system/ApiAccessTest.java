package com.pelvirio.bpms.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

import com.pelvirio.bpms.oauth.DatabaseConsumerDetailsService;
import com.pelvirio.bpms.oauth.DatabaseProviderTokenServices;
import com.pelvirio.bpms.oauth.StoredConsumerDetails;
import com.pelvirio.bpms.web.WebAppTestSupport;

/**
 * The API as other programs call it: over HTTP Basic, and as a consumer of the OAuth 1.0a provider
 * that a user allowed.
 */
public class ApiAccessTest extends WebAppTestSupport {

	private static String API;

	@Test
	public void consumerGetsTheUsersAllowanceAndCallsTheApiUntilTheTokenIsRevoked() throws Exception {
		com.pelvirio.bpms.web.ProcessSeed.login(spring(), ADMIN);
		API = "/API/PMM/ProcessModel/viewXml?processModelId=" + com.pelvirio.bpms.web.ProcessSeed.model(spring(), "Seeded process").node("Task 1").getProcessModel().getId();
		spring().getBean(DatabaseConsumerDetailsService.class).add("Test client", "test-client", "s3cret",
				StoredConsumerDetails.TYPE_OF_SECRET_SHARED);
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, "test-client", "s3cret", null));
		Browser client = new Browser();

		signed(client, accessor, "POST", "/OAuth/request_token", "oauth_callback", "http://client.example/back");
		assertEquals(client.body, 200, client.status);
		Map<String, String> token = OAuth.newMap(OAuth.decodeForm(client.body));
		accessor.requestToken = token.get("oauth_token");
		accessor.tokenSecret = token.get("oauth_token_secret");

		Browser user = admin();
		user.get("/OAuth/confirmAccess?oauth_token=" + accessor.requestToken);
		assertEquals(200, user.status);
		assertTrue(user.body, user.body.contains("Test client"));
		user.post("/OAuth/authorize", "requestToken", accessor.requestToken);
		assertTrue(user.location, user.location.startsWith("http://client.example/back?oauth_token=" + accessor.requestToken + "&oauth_verifier="));
		String verifier = user.location.substring(user.location.indexOf("oauth_verifier=") + "oauth_verifier=".length());

		signed(client, accessor, "POST", "/OAuth/access_token", "oauth_token", accessor.requestToken, "oauth_verifier", verifier);
		assertEquals(client.body, 200, client.status);
		token = OAuth.newMap(OAuth.decodeForm(client.body));
		accessor.accessToken = token.get("oauth_token");
		accessor.tokenSecret = token.get("oauth_token_secret");

		signed(client, accessor, "GET", API, "oauth_token", accessor.accessToken);
		assertEquals(client.body, 200, client.status);
		System.out.println("COOKIES " + client.http.getCookieStore().getCookies());

		spring().getBean(DatabaseProviderTokenServices.class).removeToken(accessor.accessToken);
		signed(client, accessor, "GET", API, "oauth_token", accessor.accessToken);
		assertEquals(client.body, 401, client.status);
	}

	/** Sends a request signed by the accessor, its OAuth parameters in the query or the form. */
	private static void signed(Browser client, OAuthAccessor accessor, String method, String path, String... params)
			throws Exception {
		OAuthMessage message = accessor.newRequestMessage(method, base + path, OAuth.newList(params));
		List<Map.Entry<String, String>> signed = message.getParameters();
		if (method.equals("GET")) {
			client.send(new HttpGet(OAuth.addParameters(base + path, signed)));
			return;
		}
		String[] form = new String[signed.size() * 2];
		for (int i = 0; i < signed.size(); i++) {
			form[2 * i] = signed.get(i).getKey();
			form[2 * i + 1] = signed.get(i).getValue();
		}
		client.post(path, form);
	}
}
