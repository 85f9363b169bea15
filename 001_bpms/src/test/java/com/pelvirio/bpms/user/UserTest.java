/*
 * Drives the user self-service pages and the user API with HTTP requests from Browser sessions,
 * then checks redirects, status codes, rendered HTML and JSON replies, and often re-reads the
 * stored rows through QuserDao to confirm what the server wrote. seed runs once before all tests,
 * and the ids it keeps in static fields are shared by every test. Page tests sign in with a
 * session, while the directory and process tests send HTTP Basic credentials on each request
 * through basic. The private helpers at the end build the form, multipart and Basic requests and
 * turn JSON replies into maps, lists and Long numbers.
 */
package com.pelvirio.bpms.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.struts2.json.JSONUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.DbFileService;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;

/**
 * Self-service pages (/User) and the user API (/API/User) in Tomcat: profile, primary group, icon and stored files,
 * password, language, mail triggers, feed notifications, stars and read marks, personal metadata, the directory.
 */
public class UserTest extends WebAppTestSupport {

	/**
	 * Built once by png(): a real encoded image, so an upload passes the image type check and the
	 * served bytes can be compared with it.
	 */
	private static final byte[] PNG = png();

	/**
	 * Created in seed. Its id is posted as a primary group, used as a membership filter and looked
	 * up by name.
	 */
	private static Qgroup sales;
	/**
	 * Read once in seed so tests can check stored rows directly with QuserDao.find.
	 */
	private static long adminId;
	private static long bobId;

	@BeforeClass
	public static void seed() {
		// Order matters: the group must exist before the administrator joins it and before Bob is
		// created in it. Carol gets no group, so UserSeed.user puts her in the root group only.
		// Sales therefore has exactly two members, the administrator and Bob, which the directory
		// test counts.
		sales = UserSeed.group(spring(), "Sales");
		UserSeed.join(spring(), ADMIN, sales);
		// Sales is Bob's first and only group, so it also becomes his primary group.
		bobId = UserSeed.user(spring(), "bob@example.com", "Bob", "bobpass01", sales).getId();
		UserSeed.user(spring(), "carol@example.com", "Carol", "carolpass1");
		adminId = spring().getBean(QuserDao.class).queryByEmail(ADMIN).getId();
	}

	@Test
	public void profileSavesNameAndPrimaryGroupAndRefusesEmptyOrTakenName() throws Exception {
		Browser admin = admin();
		assertTrue(admin.get("/User/Profile/edit").body.contains("value=\"Administrator\""));

		// A valid update redirects back to the edit page, and following the redirect shows the new
		// name and the "Saved." message.
		admin.post("/User/Profile/update", "name", "Admin One", "primaryQgroupId", sales.getId().toString());
		assertRedirect("/User/Profile/edit", admin);
		assertTrue(admin.follow().body, admin.body.contains("value=\"Admin One\"") && admin.body.contains("Saved."));

		// Failed updates answer with the form again instead of a redirect: one for an empty name
		// and one for a name Bob already holds.
		assertTrue(admin.post("/User/Profile/update", "name", "").body.contains("This field is required."));
		assertTrue(admin.post("/User/Profile/update", "name", "Bob").body.contains("This user name is already used."));
		// Confirms that neither refused post changed the stored name.
		assertEquals("Admin One", spring().getBean(QuserDao.class).find(adminId).getName());

		// Ids are generated, so the root group's id is read from the database, not assumed.
		long root = UserSeed.root(spring()).getId();
		admin.post("/User/PrimaryQgroup/save", "qgroupId", Long.toString(root));
		assertRedirect("/User/Profile/edit", admin);
		assertTrue(admin.follow().body.contains("<option value=\"" + root + "\" selected>Root"));
		assertEquals(root, spring().getBean(QuserDao.class).find(adminId).getPrimaryQgroupId().longValue());
	}

	@Test
	public void iconIsUploadedServedWithItsDateAndDeleted() throws Exception {
		Browser admin = admin();
		assertEquals(200, admin.get("/User/Icon/edit").status);
		admin.post("/User/Icon/update", upload("file", PNG, "image/png"));
		assertRedirect("/User/Icon/edit", admin);
		assertTrue(admin.follow().body.contains("Saved the icon."));

		// raw returns the whole HttpResponse, so the Content-Type and Last-Modified headers and
		// the exact body bytes can be read.
		HttpResponse icon = raw(admin, new HttpGet(base + "/User/File/get?name=usericon/" + adminId));
		assertEquals(200, icon.getStatusLine().getStatusCode());
		assertTrue(icon.getFirstHeader("Content-Type").getValue().startsWith("image/png"));
		assertArrayEquals(PNG, EntityUtils.toByteArray(icon.getEntity()));
		HttpGet again = new HttpGet(base + "/User/File/get?name=usericon/" + adminId);
		// Sending back the served Last-Modified date asks for a conditional GET: the unchanged
		// icon answers 304 with no body, while an older date below gets a full 200.
		again.setHeader("If-Modified-Since", icon.getFirstHeader("Last-Modified").getValue());
		assertEquals(304, admin.send(again).status);
		again.setHeader("If-Modified-Since", "Thu, 01 Jan 2004 00:00:00 GMT");
		assertEquals(200, admin.send(again).status);

		admin.post("/User/Icon/delete");
		assertTrue(admin.follow().body.contains("Deleted the icon."));
		// After delete, the stored file is gone and the same URL answers 404.
		assertEquals(404, admin.get("/User/File/get?name=usericon/" + adminId).status);
	}

	@Test
	public void iconMustBeASmallImage() throws Exception {
		Browser admin = admin();
		// The multipart file name is always picture.png (see upload), so this refusal shows the
		// check does not go by the file name alone.
		assertTrue(admin.post("/User/Icon/update", upload("file", "text".getBytes(), "text/plain")).body
				.contains("The icon must be a PNG, GIF or JPEG image."));
		// 200 KB of zero bytes declared as image/png is refused on size, above the 100KB limit
		// named in the message.
		assertTrue(admin.post("/User/Icon/update", upload("file", new byte[200 * 1024], "image/png")).body
				.contains("Max file size: 100KB"));
		// A post with no file part fails the required-field check.
		assertTrue(admin.post("/User/Icon/update").body.contains("This field is required."));
	}

	@Test
	public void logoIsServedWithoutLoginFromStoreOrStaticDefault() throws Exception {
		Browser anonymous = new Browser();
		// With nothing stored under that name, the anonymous request gets the bytes of the
		// class-path resource static/logo.png.
		HttpResponse logo = raw(anonymous, new HttpGet(base
				+ "/User/File/getWithStaticDefault?name=custom_style_logo.png&defaultFile=key/public"));
		assertEquals(200, logo.getStatusLine().getStatusCode());
		assertTrue(logo.getFirstHeader("Content-Type").getValue().startsWith("image/png"));
		assertArrayEquals(resource("static/logo.png"), EntityUtils.toByteArray(logo.getEntity()));

		File file = File.createTempFile("logo", ".png");
		FileUtils.writeByteArrayToFile(file, PNG);
		// Once a file is stored under the same name, that stored file is served instead of the
		// static default.
		spring().getBean(DbFileService.class).put(file, "custom_style_logo.png", "image/png");
		assertArrayEquals(PNG, EntityUtils.toByteArray(raw(anonymous,
				new HttpGet(base + "/User/File/getWithStaticDefault?name=custom_style_logo.png")).getEntity()));

		// The plain get action does not serve without login: it answers with a redirect.
		assertEquals(302, anonymous.get("/User/File/get?name=custom_style_logo.png").status);
	}

	@Test
	public void passwordChangesOnlyWithTheCurrentOneAndTwoEqualValidNewOnes() throws Exception {
		// Only this test logs in as Carol, so changing her password here does not disturb the
		// other tests.
		Browser carol = new Browser().login("carol@example.com", "carolpass1");
		assertTrue(carol.get("/User/Password/edit").body.contains("name=\"newPassword2\""));
		// Each refused change answers with the form and one message: wrong current password,
		// mismatched new values, a length outside 8 to 16, or a space in the new value.
		assertTrue(password(carol, "wrong", "newpass123", "newpass123").contains("The current password is wrong."));
		assertTrue(password(carol, "carolpass1", "newpass123", "newpass124").contains("The new passwords do not match."));
		assertTrue(password(carol, "carolpass1", "short", "short").contains("The password must be 8 to 16 characters."));
		assertTrue(password(carol, "carolpass1", "new pass 123", "new pass 123")
				.contains("The password may contain only ASCII letters, digits and symbols, without spaces."));

		password(carol, "carolpass1", "newpass123", "newpass123");
		assertRedirect("/User/Password/edit", carol);
		assertTrue(carol.follow().body.contains("Saved."));
		// After the change, the old password sends the login back to Login_show and only the new
		// one reaches /User/Top.
		assertTrue(new Browser().login("carol@example.com", "carolpass1").location.contains("Login_show"));
		assertTrue(new Browser().login("carol@example.com", "newpass123").location.contains("/User/Top"));
	}

	@Test
	public void languageIsKeptOnTheUserAndUsedByTheNextPage() throws Exception {
		Browser bob = new Browser().login("bob@example.com", "bobpass01");
		// Before Bob has chosen a language, the page shows no current language.
		assertFalse(bob.get("/User/Language/edit").body.contains("Current language"));
		// A post without request_locale answers 200 with the page instead of the redirect of a
		// successful save.
		assertEquals(200, bob.post("/User/Language/update").status);

		bob.post("/User/Language/update", "request_locale", "ja");
		assertRedirect("/User/Language/edit", bob);
		assertTrue(bob.follow().body.contains("Current language: 日本語"));
		assertTrue(bob.body.contains("<option value=\"ja\" selected>"));
		// The choice is stored on the user row, not only in the session.
		assertEquals("ja", spring().getBean(QuserDao.class).find(bobId).getLocale().toString());
	}

	@Test
	public void mailTriggersAndFeedNotificationsAreSavedAsChecked() throws Exception {
		Browser admin = admin();
		assertFalse(admin.get("/User/Trigger/edit").body.contains("checked"));
		// Repeated parameters carry every ticked box. Only the posted values come back checked;
		// TIME_LIMIT_1DAY_BEFORE under teamTriggerTypes was not posted and is shown unchecked.
		admin.post("/User/Trigger/update", "triggerTypes", "OFFER", "triggerTypes", "TIME_LIMIT_1DAY_BEFORE",
				"teamTriggerTypes", "END");
		String page = admin.follow().body;
		assertTrue(page.contains("name=\"triggerTypes\" value=\"OFFER\" checked"));
		assertTrue(page.contains("name=\"triggerTypes\" value=\"TIME_LIMIT_1DAY_BEFORE\" checked"));
		assertTrue(page.contains("name=\"teamTriggerTypes\" value=\"END\" checked"));
		assertTrue(page.contains("name=\"teamTriggerTypes\" value=\"TIME_LIMIT_1DAY_BEFORE\">"));
		// A second post replaces the whole set: OFFER, posted before, is now unchecked and only
		// ALLOCATE is checked.
		admin.post("/User/Trigger/update", "teamTriggerTypes", "ALLOCATE");
		page = admin.follow().body;
		assertTrue(page.contains("value=\"OFFER\">") && page.contains("value=\"ALLOCATE\" checked"));

		// commented is not posted, so it is saved as unchecked.
		admin.post("/User/FeedNotification/update", "mentioned", "true", "liked", "true");
		page = admin.follow().body;
		assertTrue(page.contains("Saved."));
		assertTrue(page.contains("name=\"mentioned\" value=\"true\" checked"));
		assertTrue(page.contains("name=\"commented\" value=\"true\">"));
		assertTrue(page.contains("name=\"liked\" value=\"true\" checked"));
	}

	@Test
	public void starsAndReadMarksAreKeptPerUser() throws Exception {
		Browser admin = admin();
		admin.post("/User/Star/add", "objectClass", "pm", "objectId", "7", "value", "1");
		admin.post("/User/Star/add", "objectClass", "pm", "objectId", "8", "value", "1");
		// Two pm stars were added with objectIds 7 and 8; removing 7 leaves only 8. JSONUtil turns
		// JSON integers into Long, hence 8L.
		assertEquals(2, stars(admin.get("/User/Star/list?objectClass=pm")).size());
		admin.post("/User/Star/remove", "objectClass", "pm", "objectId", "7");
		List<Map<String, Object>> stars = stars(admin.get("/User/Star/list?objectClass=pm"));
		assertEquals(1, stars.size());
		assertEquals(8L, stars.get(0).get("objectId"));

		admin.post("/API/User/Star/add", "objectClass", "pe-pm", "objectId", "3", "value", "x");
		// The API list filters by the objectIds asked for; asked with no ids (267) it answers an
		// empty list even though a star exists.
		assertEquals("x", stars(admin.get("/API/User/Star/list?objectClass=pe-pm&objectIds=3&objectIds=4")).get(0)
				.get("value"));
		assertTrue(stars(admin.get("/API/User/Star/list?objectClass=pe-pm")).isEmpty());
		admin.post("/API/User/Star/remove", "objectClass", "pe-pm", "objectId", "3");
		assertTrue(stars(admin.get("/API/User/Star/list?objectClass=pe-pm&objectIds=3")).isEmpty());

		admin.post("/API/User/WorkitemStar/add", "workitemId", "11");
		// Stars and read marks are kept apart: workitem 11 is starred and 12 is only marked read,
		// so list returns 11 first and listReads returns 12 first.
		admin.post("/API/User/WorkitemStar/addRead", "workitemId", "12");
		assertEquals(11L, stars(admin.get("/API/User/WorkitemStar/list?workitemIds=11&workitemIds=12")).get(0)
				.get("objectId"));
		assertEquals(12L, stars(admin.get("/API/User/WorkitemStar/listReads?workitemIds=11&workitemIds=12")).get(0)
				.get("objectId"));
		admin.post("/API/User/WorkitemStar/remove", "workitemId", "11");
		assertTrue(stars(admin.get("/API/User/WorkitemStar/list?workitemIds=11")).isEmpty());

		Browser bob = new Browser().login("bob@example.com", "bobpass01");
		// Stars belong to the user who set them, so Bob sees none of the administrator's.
		assertTrue(stars(bob.get("/User/Star/list?objectClass=pm")).isEmpty());
	}

	@Test
	public void metadataIsSetReadAndRemovedByKey() throws Exception {
		Browser admin = admin();
		admin.post("/API/User/Metadata/set", "key", "color", "value", "blue");
		// Setting the same key twice keeps one entry with the last value, red.
		admin.post("/API/User/Metadata/set", "key", "color", "value", "red");
		Map<String, Object> metadata = metadata(admin);
		assertEquals("color", metadata.get("key"));
		assertEquals("red", metadata.get("value"));
		admin.post("/API/User/Metadata/remove", "key", "color");
		// After removal, get still answers with an entry for the key, but its value is empty.
		assertEquals("", metadata(admin).get("value"));
	}

	@Test
	public void formPostWithoutCharsetKeepsNonAsciiText() throws Exception {
		Browser admin = admin();
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("key", "color"),
				new BasicNameValuePair("value", "Crème brûlée 名前ボブ")), "UTF-8");
		// Resetting the content type drops the charset parameter, while the body stays UTF-8
		// percent-encoded. The exact text read back shows the server decodes such a form as UTF-8.
		form.setContentType("application/x-www-form-urlencoded");
		HttpPost post = new HttpPost(base + "/API/User/Metadata/set");
		post.setEntity(form);
		admin.send(post);
		assertEquals("Crème brûlée 名前ボブ", metadata(admin).get("value"));
	}

	@Test
	public void directoryFindsUsersAndGroupsForPrograms() throws Exception {
		Browser program = new Browser();
		// The same Browser without credentials is refused with 401; basic adds HTTP Basic
		// credentials to each request instead of logging in.
		assertEquals(401, program.get("/API/User/Quser/self").status);
		assertEquals(ADMIN, ((Map<?, ?>) json(basic(program, "/API/User/Quser/self")).get("quser")).get("email"));
		assertEquals("Bob", ((Map<?, ?>) json(basic(program, "/API/User/Quser/find?email=bob@example.com")).get("quser"))
				.get("name"));
		assertEquals("bob@example.com", ((Map<?, ?>) json(basic(program, "/API/User/Quser/find?id=" + bobId))
				.get("quser")).get("email"));
		// An unknown id answers 400 with a JSON error whose type names the failure.
		basic(program, "/API/User/Quser/find?id=999999");
		assertEquals(400, program.status);
		assertTrue(program.body, program.body.contains("\"type\":\"QuserDoesNotExist\""));

		Map<String, Object> list = json(basic(program, "/API/User/QuserList/list?limit=10&query=bob"));
		assertEquals(1L, list.get("count"));
		// With limit=1, count is still 2, the administrator and Bob in Sales, while the page holds
		// one user: count is the total of matches, not the page size.
		list = json(basic(program, "/API/User/QuserList/list?limit=1&qgroupId=" + sales.getId()));
		assertEquals(2L, list.get("count"));
		assertEquals(1, ((List<?>) list.get("qusers")).size());
		// A negative start is refused with 400.
		basic(program, "/API/User/QuserList/list?start=-1");
		assertEquals(400, program.status);

		assertEquals("Sales", ((Map<?, ?>) json(basic(program, "/API/User/Qgroup/find?name=Sales")).get("qgroup"))
				.get("name"));
		assertEquals(2L, json(basic(program, "/API/User/QgroupList/list?limit=10")).get("count"));
		List<?> own = (List<?>) json(basic(program, "/API/User/QgroupList/self")).get("qgroups");
		// The administrator belongs to two groups, one of them Sales from seed.
		assertEquals(2, own.size());

		List<?> top = (List<?>) json(basic(program, "/API/User/QorgTree/search")).get("qorgs");
		assertEquals("Root", ((Map<?, ?>) top.get(0)).get("name"));
		// Below the root node the tree lists both the child group Sales and Carol, who belongs to
		// the root group only; with qgroupOnly=true users are left out.
		String below = basic(program, "/API/User/QorgTree/search?node=" + UserSeed.root(spring()).getId()).body;
		assertTrue(below, below.contains("\"Sales\"") && below.contains("\"Carol\""));
		assertFalse(basic(program, "/API/User/QorgTree/search?qgroupOnly=true&node="
				+ UserSeed.root(spring()).getId()).body.contains("\"Carol\""));
	}

	@Test
	public void processInstanceIsViewedByItsUsersOnly() throws Exception {
		// ProcessSeed.login must come first: the engine reads the user from this thread's context
		// when the model is imported and the instance is started.
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		long pi = ProcessSeed.model(spring(), "Travel request").instanceAtTask(admin, 1);
		Browser program = new Browser();
		Map<?, ?> view = (Map<?, ?>) json(basic(program, "/API/User/ProcessInstanceView/view?processInstanceId=" + pi))
				.get("processInstance");
		assertEquals(pi, view.get("processInstanceId"));
		assertEquals("Travel request", view.get("processModelInfoName"));
		assertEquals("STARTED", view.get("processInstanceState"));

		// An id 100 above the new instance's id is used as an unknown one and answers 400 with its
		// error type; a non-number gets a different error type.
		basic(program, "/API/User/ProcessInstanceView/view?processInstanceId=" + (pi + 100));
		assertEquals(400, program.status);
		assertTrue(program.body, program.body.contains("\"type\":\"ProcessInstanceDoesNotExist\""));
		basic(program, "/API/User/ProcessInstanceView/view?processInstanceId=x");
		assertTrue(program.body, program.body.contains("\"type\":\"InvalidProcessInstanceId\""));
		Browser bob = new Browser().login("bob@example.com", "bobpass01");
		bob.get("/API/User/ProcessInstanceView/view?processInstanceId=" + pi);
		// Bob neither started this instance nor holds its workitem, which is allocated to the
		// administrator, and he is refused with 403.
		assertEquals(403, bob.status);
	}

	private static String password(Browser browser, String current, String new1, String new2) throws IOException {
		return browser.post("/User/Password/update", "currentPassword", current, "newPassword1", new1,
				"newPassword2", new2).body;
	}

	private static Map<String, Object> metadata(Browser browser) throws Exception {
		// Reads the entry for the key color, the only key the metadata tests use.
		return (Map<String, Object>) json(browser.get("/API/User/Metadata/get?key=color")).get("quserMetadata");
	}

	private static List<Map<String, Object>> stars(Browser browser) throws Exception {
		return (List<Map<String, Object>>) json(browser).get("stars");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> json(Browser browser) throws Exception {
		// Asserts 200 before parsing, with the body as the message, so a failing call shows the
		// server's reply instead of a parse error.
		assertEquals(browser.body, 200, browser.status);
		return (Map<String, Object>) JSONUtil.deserialize(browser.body);
	}

	/** A program's request, signed in with HTTP Basic as the administrator. */
	static Browser basic(Browser browser, String path) throws IOException {
		HttpGet get = new HttpGet(base + path);
		// The header value is Base64 of "email:password"; trim drops any trailing whitespace from
		// the encoder's output.
		get.setHeader("Authorization", "Basic " + Base64.encodeBase64String((ADMIN + ":" + ADMIN_PASSWORD).getBytes()).trim());
		return browser.send(get);
	}

	static MultipartEntity upload(String name, byte[] data, String contentType) throws IOException {
		MultipartEntity entity = new MultipartEntity();
		// The file name is fixed as picture.png whatever the content type given.
		entity.addPart(name, new ByteArrayBody(data, contentType, "picture.png"));
		return entity;
	}

	private static HttpResponse raw(Browser browser, HttpGet get) throws IOException {
		return browser.http.execute(get);
	}

	private static void assertRedirect(String path, Browser browser) {
		assertEquals(302, browser.status);
		// The redirect location carries the web app's /userweb path in front of the action path.
		assertTrue(browser.location, browser.location.contains("/userweb" + path));
	}

	private static byte[] resource(String name) throws IOException {
		InputStream input = UserTest.class.getClassLoader().getResourceAsStream(name);
		// Fails with the resource name instead of a NullPointerException inside IOUtils.
		assertNotNull(name, input);
		return IOUtils.toByteArray(input);
	}

	/** A 1x1 PNG. */
	private static byte[] png() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A 1x1 RGB image written as PNG into memory.
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB),
					"png", out);
			return out.toByteArray();
		} catch (IOException e) {
			// A static field initializer cannot throw a checked exception, so the IOException is
			// wrapped in an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
