/*
 * Tests the /API/UGA endpoints for users, groups and memberships by posting forms with a
 * hand-built Basic header. call() sends the request and error() checks for 400 and pulls out the
 * errorCode. The fixtures from UgaScreensTest seed users and read the database, so each API answer
 * can be compared with what was stored. Each failing call is paired with the exact code the API is
 * expected to return.
 */
package com.pelvirio.bpms.uga;

import static com.pelvirio.bpms.uga.UgaScreensTest.qgroup;
import static com.pelvirio.bpms.uga.UgaScreensTest.quser;
import static com.pelvirio.bpms.uga.UgaScreensTest.root;
import static com.pelvirio.bpms.uga.UgaScreensTest.seedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.web.WebAppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/**
 * The user and group administration API (/API/UGA), called with Basic authentication: JSON, and a failed call
 * answers 400 with its errorContainer.
 */
public class UgaApiTest extends WebAppTestSupport {

	/**
	 * Basic credentials take the form email:password.
	 */
	private static final String ADMIN_LOGIN = ADMIN + ":" + ADMIN_PASSWORD;

	/** Posts name, value, ... to the API as the user of login (email:password). */
	private static Browser call(String login, String path, String... params) throws Exception {
		// Sends the Authorization header up front, so no challenge round trip is needed, and each
		// call uses a new Browser without a session.
		HttpPost post = new HttpPost(base + "/API/UGA/" + path);
		// Base64 of the UTF-8 bytes of "email:password". trim drops any trailing whitespace the
		// encoder adds.
		post.setHeader("Authorization", "Basic " + Base64.encodeBase64String(login.getBytes("UTF-8")).trim());
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Parameters alternate name and value. An odd count fails on params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return new Browser().send(post);
	}

	private static String error(Browser response) {
		assertEquals(response.body, 400, response.status);
		// Without (?s) a dot does not cross newlines, so this works only on a single-line body.
		// {"errors":[{"errorCode":"20002"}]} gives "20002". With no match the whole body is
		// returned, and the failing assertion shows it.
		return response.body.replaceAll(".*\"errorCode\":\"(\\d+)\".*", "$1");
	}

	@Test
	public void usersThroughTheApi() throws Exception {
		Quser kim = seedUser("kim@example.com", "Kim", root(), null);
		String caller = ADMIN_LOGIN;

		Browser list = call(caller, "QuserList/list");
		assertTrue(list.body, list.body.contains("\"email\":\"kim@example.com\""));
		assertTrue(call(caller, "QuserFind/findByEmail", "email", "kim@example.com").body.contains("\"name\":\"Kim\""));
		assertEquals("20002", error(call(caller, "QuserFind/findByEmail", "email", "nobody@example.com")));
		assertEquals("10005", error(call(caller, "QuserFind/findByEmail", "email", "not an email")));
		assertEquals("30005", error(call(caller, "QuserAdd/add", "email", "lee@example.com", "name", "Lee", "password", "password1")));

		assertTrue(call(caller, "QuserUpdate/update", "id", "" + kim.getId(), "name", "Kim Lee").body.contains("\"name\":\"Kim Lee\""));
		// Reading the user back from the database confirms the update was stored, not just echoed.
		assertEquals("Kim Lee", quser("kim@example.com").getName());
		// Changing the seeded user's email to the administrator's is refused with its own code.
		assertEquals("20001", error(call(caller, "QuserUpdate/update", "id", "" + kim.getId(), "email", ADMIN)));
		assertEquals("20008", error(call(caller, "QuserDelete/delete", "id", "" + quser(ADMIN).getId())));
		assertEquals("10001", error(call(caller, "QuserDelete/delete", "id", "x")));
		assertEquals(200, call(caller, "QuserDelete/delete", "id", "" + kim.getId()).status);
		// After deletion the fixture lookup finds no user.
		assertNull(quser("kim@example.com"));
	}

	@Test
	public void groupsAndMembershipsThroughTheApi() throws Exception {
		Quser lou = seedUser("lou@example.com", "Lou", root(), null);
		// Lou is no user and group administrator: refused with an errorContainer
		Browser refused = call("lou@example.com:password1", "QgroupList/list");
		// This refusal is 403, not 400, so error() cannot be used, though the body has the same
		// errors shape.
		assertEquals(403, refused.status);
		assertTrue(refused.body, refused.body.startsWith("{\"errors\":[{\"errorCode\":"));
		String caller = ADMIN_LOGIN;

		Browser added = call(caller, "QgroupAdd/add", "name", "Legal", "parentQgroupId", "" + root().getId());
		// A group created without an email is answered with an empty string, not null.
		assertTrue(added.body, added.body.contains("\"qgroup\":{\"email\":\"\""));
		String legal = "" + qgroup("Legal").getId();
		// A second group with the same name under the same parent is refused.
		assertEquals("20003", error(call(caller, "QgroupAdd/add", "name", "Legal", "parentQgroupId", "" + root().getId())));
		assertTrue(call(caller, "QgroupFind/findByName", "name", "Legal").body.contains("\"id\":" + legal));
		assertTrue(call(caller, "QgroupUpdate/update", "id", legal, "email", "legal@example.com").body.contains("legal@example.com"));
		assertTrue(call(caller, "QgroupList/list").body.contains("\"name\":\"Legal\""));
		assertEquals("20010", error(call(caller, "QgroupDelete/delete", "id", "" + root().getId())));

		String user = "" + lou.getId();
		assertTrue(call(caller, "MembershipAdd/add", "quserId", user, "qgroupId", legal).body.contains("\"qgroupName\":\"Legal\""));
		// Adding the same membership twice is refused, and a non-numeric user id has its own code.
		assertEquals("20005", error(call(caller, "MembershipAdd/add", "quserId", user, "qgroupId", legal)));
		assertEquals("10002", error(call(caller, "MembershipAdd/add", "quserId", "x", "qgroupId", legal)));
		assertTrue(call(caller, "MembershipUpdate/update", "quserId", user, "qgroupId", legal, "role", "_leader").body.contains("\"role\":\"_leader\""));
		assertTrue(call(caller, "MembershipList/listByQuser", "id", user).body.contains("\"qgroupName\":\"Legal\""));
		assertTrue(call(caller, "MembershipList/listByQgroup", "id", legal).body.contains("\"quserName\":\"Lou\""));
		assertEquals(200, call(caller, "MembershipDelete/delete", "quserId", user, "qgroupId", legal).status);
		// Deleting a membership that is already gone gives an error instead of a silent 200.
		assertEquals("20006", error(call(caller, "MembershipDelete/delete", "quserId", user, "qgroupId", legal)));

		assertEquals(200, call(caller, "QgroupDelete/delete", "id", legal).status);
		// The group deleted just before cannot be deleted again.
		assertEquals("20004", error(call(caller, "QgroupDelete/delete", "id", legal)));
	}
}
