/*
 * Drives the process API the way an outside program would, through the Browser helper of
 * WebAppTestSupport. The first test answers the Basic challenge as the administrator, reads
 * models, instances, organization and workitems, and accepts an offered item. It also checks that
 * no session cookie is kept. The second walks the three-legged OAuth 1.0a flow: request token, the
 * user's confirmation and authorization, access token, a signed API call, then revocation from the
 * admin token list. The third runs a token sweeper on a one-second interval, and signed() builds
 * the signed requests the OAuth flow needs.
 */
package com.pelvirio.bpms.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.oauth.DatabaseConsumerDetailsService;
import com.pelvirio.bpms.oauth.DatabaseProviderTokenServices;
import com.pelvirio.bpms.oauth.OAuthStoredProviderTokenDao;
import com.pelvirio.bpms.oauth.StoredConsumerDetails;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;

/**
 * The process API as other programs call it: over HTTP Basic, answering the API's challenge (the
 * administrator's instances of the seed model, seeded behind the licence check), and as a consumer
 * of the OAuth 1.0a provider that the user allowed.
 */
public class ApiAccessTest extends WebAppTestSupport {

	/** A program that answers the API's Basic challenge as the administrator. */
	private static Browser program() {
		// A fresh client with credentials for AuthScope.ANY answers a Basic challenge whatever
		// host or realm sends it.
		Browser program = new Browser();
		program.http.getCredentialsProvider().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(ADMIN, ADMIN_PASSWORD));
		return program;
	}

	@Test
	public void programCallsTheProcessApiOverBasic() throws Exception {
		// The administrator gets an instance at Task 1 whose workitem is expected among the
		// allocated items. A second instance's workitem is expected among the offered items until
		// it is accepted.
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		ProcessSeed seed = ProcessSeed.model(spring(), "Seeded process");
		long pi = seed.instanceAtTask(admin, 1);
		long offered = seed.workitemOf(seed.offeredAtTask(1));
		Browser program = program();

		program.get("/API/PE/ProcessModel/list");
		assertEquals(program.body, 200, program.status);
		// Dot matches newlines here, and the greedy lead backtracks to the last "id" that is still
		// followed by the seeded model's name. For a list "id":3 … "Other", "id":7 … "Seeded
		// process", that gives 7. Without a match the whole body comes back unchanged.
		String activityId = program.body.replaceAll("(?s).*\"id\":(\\d+).*\"processModelInfoName\":\"Seeded process\".*", "$1");
		program.post("/API/PE/ProcessInstance/start", "activityId", activityId);
		// The start is expected to fail with 400 and a typed error in the JSON body rather than
		// create an instance.
		assertEquals(400, program.status);
		assertTrue(program.body, program.body.contains("\"type\":\"InstanceNumberExceeding\""));

		program.get("/API/PE/ProcessInstance/view?processInstanceId=" + pi);
		assertTrue(program.body, program.body.contains("\"processInstanceId\":" + pi));
		program.get("/API/PE/ProcessInstance/viewXml?processInstanceId=" + pi);
		assertTrue(program.body, program.body.contains("<tokens><token><node-id>"));
		program.get("/API/PE/ProcessModel/viewXml?processModelId=" + seed.node("Task 1").getProcessModel().getId());
		assertTrue(program.body, program.body.contains("<name>Subject</name>"));
		program.get("/API/PE/Qorganization/viewXml");
		assertTrue(program.body, program.body.contains(ADMIN));
		program.get("/API/PE/Workitem/listAllocated");
		assertTrue(program.body, program.body.contains("\"id\":" + seed.workitemOf(pi)));
		program.get("/API/PE/Workitem/listOffered");
		assertTrue(program.body, program.body.contains("\"id\":" + offered));
		// Accepting moves the offered item into the allocated list, which the next listing checks.
		program.post("/API/PE/Workitem/batchAccept", "workitemIds", "" + offered);
		assertTrue(program.body, program.body.contains("\"success\":true"));
		program.get("/API/PE/Workitem/listAllocated");
		assertTrue(program.body, program.body.contains("\"id\":" + offered));
		program.get("/API/PE/Workitem/statistics");
		assertTrue(program.body, program.body.contains("\"allocated\":"));
		// An empty cookie store shows the API answered every call without opening a session, so
		// each request authenticated by Basic alone.
		assertTrue(program.http.getCookieStore().getCookies().toString(), program.http.getCookieStore().getCookies().isEmpty());
	}

	@Test
	public void consumerAllowedByTheUserCallsTheApiUntilTheTokenIsRevoked() throws Exception {
		// Registers the consumer with a shared secret. The accessor below signs with the same key
		// and secret, and its callback comes as the oauth_callback parameter.
		spring().getBean(DatabaseConsumerDetailsService.class).add("Test client", "test-client", "s3cret",
				StoredConsumerDetails.TYPE_OF_SECRET_SHARED);
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, "test-client", "s3cret", null));
		Browser client = new Browser();

		signed(client, accessor, "POST", "/OAuth/request_token", "oauth_callback", "test-client:back");
		assertEquals(client.body, 200, client.status);
		// The token endpoint answers form-encoded. The token secret is kept because the next
		// signed step needs it.
		Map<String, String> token = OAuth.newMap(OAuth.decodeForm(client.body));
		accessor.requestToken = token.get("oauth_token");
		accessor.tokenSecret = token.get("oauth_token_secret");

		Browser user = admin();
		user.get("/OAuth/confirmAccess?oauth_token=" + accessor.requestToken);
		assertEquals(200, user.status);
		assertTrue(user.body, user.body.contains("Test client"));
		user.post("/OAuth/authorize", "requestToken", accessor.requestToken);
		// After authorization the user is redirected to the registered callback, carrying the
		// request token and a verifier.
		assertTrue(user.location, user.location.startsWith("test-client:back?oauth_token=" + accessor.requestToken + "&oauth_verifier="));
		// Takes everything after "oauth_verifier=", so the verifier must be the last parameter.
		// For "test-client:back?oauth_token=abc&oauth_verifier=xyz" that is "xyz".
		String verifier = user.location.substring(user.location.indexOf("oauth_verifier=") + "oauth_verifier=".length());

		signed(client, accessor, "POST", "/OAuth/access_token", "oauth_token", accessor.requestToken, "oauth_verifier", verifier);
		assertEquals(client.body, 200, client.status);
		token = OAuth.newMap(OAuth.decodeForm(client.body));
		accessor.accessToken = token.get("oauth_token");
		// The access token's secret replaces the request token's, and requestToken is kept for the
		// check at the end.
		accessor.tokenSecret = token.get("oauth_token_secret");

		// A new client has no session, so only the signature can authenticate this call.
		Browser program = new Browser();
		signed(program, accessor, "GET", "/API/PE/Workitem/statistics", "oauth_token", accessor.accessToken);
		assertEquals(program.body, 200, program.status);
		assertTrue(program.body, program.body.contains("\"allocated\":"));
		assertTrue(program.http.getCookieStore().getCookies().toString(), program.http.getCookieStore().getCookies().isEmpty());

		user.get("/Admin/OAuthToken/list");
		assertTrue(user.body, user.body.contains("<td>Test client</td>"));
		assertTrue(user.body, user.body.contains("value=\"" + accessor.accessToken + "\""));
		// Deleting the access token redirects, and afterwards the same signed call is refused with
		// 401.
		user.post("/Admin/OAuthToken/delete", "tokenValue", accessor.accessToken);
		assertEquals(302, user.status);
		signed(program, accessor, "GET", "/API/PE/Workitem/statistics", "oauth_token", accessor.accessToken);
		assertEquals(401, program.status);
		// The confirm page also rejects the request token that led to the revoked access token.
		user.get("/OAuth/confirmAccess?oauth_token=" + accessor.requestToken);
		assertTrue(user.body, user.body.contains("not valid"));
	}

	@Test
	public void oldTokensAreCleanedUp() throws Exception {
		// Built by hand instead of taken from the context, so the interval can be one second. The
		// setters run before afterPropertiesSet, the initialization callback.
		DatabaseProviderTokenServices sweeper = new DatabaseProviderTokenServices();
		sweeper.setApplicationContext(spring());
		sweeper.setCleanupIntervalSeconds(1);
		sweeper.afterPropertiesSet();
		OAuthProviderTokenImpl old = new OAuthProviderTokenImpl();
		old.setConsumerKey("test-client");
		// 24 × 3600 × 1000 = 86,400,000 ms, one day before now. The long literal keeps the product
		// in long arithmetic.
		old.setTimestamp(System.currentTimeMillis() - 24 * 3600 * 1000L);
		sweeper.storeToken("old request token", old);
		OAuthProviderTokenImpl fresh = new OAuthProviderTokenImpl();
		fresh.setConsumerKey("test-client");
		fresh.setTimestamp(System.currentTimeMillis());
		sweeper.storeToken("fresh request token", fresh);
		try {
			// 2.5 seconds spans at least two one-second intervals. destroy, the disposal callback,
			// runs even if the sleep is interrupted.
			Thread.sleep(2500);
		} finally {
			sweeper.destroy();
		}
		OAuthStoredProviderTokenDao dao = spring().getBean(OAuthStoredProviderTokenDao.class);
		assertNull(dao.find("old request token"));
		assertEquals("test-client", dao.find("fresh request token").getConsumerKey());
	}

	/** Sends a request signed by the accessor, its OAuth parameters in the query or the form. */
	public static void signed(Browser client, OAuthAccessor accessor, String method, String path, String... params)
			throws Exception {
		// The signature covers the method, the full URL and all parameters, so it is built on base
		// + path as the server will see it.
		OAuthMessage message = accessor.newRequestMessage(method, base + path, OAuth.newList(params));
		List<Map.Entry<String, String>> signed = message.getParameters();
		// For GET the signed parameters, including the oauth_* ones, go into the query string.
		if (method.equals("GET")) {
			client.send(new HttpGet(OAuth.addParameters(base + path, signed)));
			return;
		}
		// Otherwise the parameters are flattened to name, value pairs for the form post. Two
		// entries become an array of four.
		String[] form = new String[signed.size() * 2];
		for (int i = 0; i < signed.size(); i++) {
			form[2 * i] = signed.get(i).getKey();
			form[2 * i + 1] = signed.get(i).getValue();
		}
		client.post(path, form);
	}
}
