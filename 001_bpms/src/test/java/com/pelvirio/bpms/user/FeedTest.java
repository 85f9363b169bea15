/*
 * Exercises the social feed through its JSON endpoints and the HTML pages built on them, against
 * the running web app. Three Browser sessions (the administrator, Bob and Carol) are logged in
 * once before all tests and shared by them, so messages, likes and follows made in one test stay
 * in the database for the others. Each test posts through a session and reads the resulting
 * timelines, lists or files back, often from another user's session, to check who sees what. The
 * private helpers build the post parameters, require a 200 answer and deserialize its JSON with
 * Struts' JSONUtil, and pull message ids or user lists out of the result.
 */
package com.pelvirio.bpms.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.util.EntityUtils;
import org.apache.struts2.json.JSONUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.feed.TopicService;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The social feed in Tomcat: posting, comments, likes, topics, follows, files and links through the feed API
 * (/API/Feed), and the feed pages (/Feed) and top page that show the timelines.
 */
public class FeedTest extends WebAppTestSupport {

	/**
	 * These fixed times lie before and after any run, so they work as open bounds for the from and
	 * to filters.
	 */
	private static final String YESTERDAY = "2000-01-01 00:00:00";
	private static final String TOMORROW = "2099-01-01 00:00:00";

	/**
	 * These are set once in seed() and read by every test.
	 */
	private static long adminId;
	private static long bobId;
	private static Browser admin;
	private static Browser bob;
	private static Browser carol;

	@BeforeClass
	public static void seed() throws IOException {
		// Bob's id is kept to compare against the quserId fields in the JSON answers.
		bobId = UserSeed.user(spring(), "bob@example.com", "Bob", "bobpass01").getId();
		UserSeed.user(spring(), "carol@example.com", "Carol", "carolpass1");
		adminId = spring().getBean(QuserDao.class).queryByEmail(ADMIN).getId();
		admin = admin();
		bob = new Browser().login("bob@example.com", "bobpass01");
		carol = new Browser().login("carol@example.com", "carolpass1");
	}

	@Test
	public void postsReachTheTimelinesOfAuthorMentionedAndTopic() throws Exception {
		// "#release" becomes a topic of the message, and "@[Bob]" mentions Bob.
		Map<String, Object> message = post(admin, "Release today #release @[Bob]");
		long id = (Long) message.get("id");
		assertEquals("release", ((Map<?, ?>) ((List<?>) message.get("topics")).get(0)).get("name"));
		// A blank context still answers 200, but the answer has no message.
		assertNull(json(admin.post("/API/Feed/Message/add", "context", " ")).get("message"));

		assertTrue(ids(admin, "/API/Feed/Timeline/list").contains(id));
		assertTrue(ids(bob, "/API/Feed/Timeline/list").contains(id));
		assertTrue(ids(bob, "/API/Feed/Timeline/mentioned").contains(id));
		// Carol is neither the author nor mentioned, so the message is not on her home timeline.
		// She still finds it on the author's timeline, on the topic timeline and by its own id.
		assertFalse(ids(carol, "/API/Feed/Timeline/list").contains(id));
		assertTrue(ids(carol, "/API/Feed/Timeline/quser?quserId=" + adminId).contains(id));
		assertTrue(ids(carol, "/API/Feed/Timeline/topic?topic=release").contains(id));
		assertEquals(1, ids(carol, "/API/Feed/Timeline/message?messageId=" + id).size());
		assertTrue(ids(admin, "/API/Feed/Timeline/list?from=" + YESTERDAY).contains(id));

		// Numbers come back from JSONUtil as Long, hence 1L and 0L. The space in the time is
		// encoded by hand because this path does not go through messages().
		assertEquals(1L, json(bob.get("/API/Feed/Timeline/countMentioned?from=2000-01-01%2000:00:00")).get("count"));
		assertEquals(0L, json(carol.get("/API/Feed/Timeline/count?from=2000-01-01%2000:00:00")).get("count"));
		assertEquals(Boolean.TRUE, json(carol.get("/API/Feed/Timeline/checkTopic?topic=release")).get("hasPosts"));
		// The search query is sent with "+" in place of the space.
		List<?> posts = (List<?>) json(carol.get("/API/Feed/Post/search?query=Release+today")).get("posts");
		assertEquals(id, ((Map<?, ?>) posts.get(0)).get("id"));
	}

	@Test
	public void commentsLikesAndTopicsChangeAMessageThatOnlyItsAuthorDeletes() throws Exception {
		long id = (Long) post(admin, "Plan for the week @[Bob]").get("id");
		// A comment's "#plan" is added to the parent message's topics, as the topic timeline check
		// below shows.
		Map<?, ?> comment = (Map<?, ?>) json(bob.post("/API/Feed/Message/comment", "messageId", "" + id, "context",
				"Looks good #plan")).get("comment");
		long commentId = (Long) comment.get("id");
		assertEquals(bobId, comment.get("quserId"));
		json(bob.post("/API/Feed/Message/like", "messageId", "" + id));
		json(admin.post("/API/Feed/Message/like", "commentId", "" + commentId));
		Map<?, ?> message = messages(admin, "/API/Feed/Timeline/message?messageId=" + id).get(0);
		assertEquals(bobId, ((Map<?, ?>) ((List<?>) message.get("likes")).get(0)).get("quserId"));
		Map<?, ?> shown = (Map<?, ?>) ((List<?>) message.get("comments")).get(0);
		assertEquals(adminId, ((Map<?, ?>) ((List<?>) shown.get("likes")).get(0)).get("quserId"));
		assertTrue(ids(bob, "/API/Feed/Timeline/like").contains(id));
		assertTrue(ids(admin, "/API/Feed/Timeline/topic?topic=plan").contains(id));

		// After Bob's unlike, the check over the whole window reports one new like, the
		// administrator's like on the comment, and no unlikes.
		json(bob.post("/API/Feed/Message/unlike", "messageId", "" + id));
		Map<String, Object> check = json(admin.get("/API/Feed/Timeline/check?messageIds=" + id + "&from="
				+ YESTERDAY.replace(" ", "%20") + "&to=" + TOMORROW.replace(" ", "%20")));
		List<?> newLikes = (List<?>) check.get("newLikes");
		assertEquals(1, newLikes.size());
		assertEquals(commentId, ((Map<?, ?>) newLikes.get(0)).get("commentId"));
		assertTrue(((List<?>) check.get("unlikes")).isEmpty());

		// addTopic answers with the topic's id, which deleteTopic needs.
		long topicId = (Long) ((Map<?, ?>) json(admin.post("/API/Feed/Message/addTopic", "messageId", "" + id,
				"topic", "weekly")).get("topic")).get("id");
		assertTrue(ids(admin, "/API/Feed/Timeline/topic?topic=weekly").contains(id));
		json(admin.post("/API/Feed/Message/deleteTopic", "messageId", "" + id, "topicId", "" + topicId));
		assertFalse(ids(admin, "/API/Feed/Timeline/topic?topic=weekly").contains(id));

		// The checks run in order: only the comment's author may delete it, and only the message's
		// author may delete the message. A second delete of the same message answers 404 with a
		// JSON error.
		assertError(403, carol.post("/API/Feed/Message/deleteComment", "commentId", "" + commentId));
		json(bob.post("/API/Feed/Message/deleteComment", "commentId", "" + commentId));
		assertError(403, bob.post("/API/Feed/Message/delete", "messageId", "" + id));
		json(admin.post("/API/Feed/Message/delete", "messageId", "" + id));
		assertError(404, admin.post("/API/Feed/Message/delete", "messageId", "" + id));
		assertTrue(ids(admin, "/API/Feed/Timeline/message?messageId=" + id).isEmpty());
	}

	@Test
	public void followedUsersAndTopicsAreChecked() throws Exception {
		String follow = carol.post("/API/Feed/Quser/follow", "quserId", "" + adminId).body;
		// json(carol) reads the answer of the follow call just made, so the follow is only sent
		// once.
		Map<?, ?> followee = (Map<?, ?>) ((Map<?, ?>) json(carol).get("follow")).get("followee");
		assertEquals(ADMIN, followee.get("email"));
		// The follow answer includes the followee's user data. Checking for "assword" catches both
		// "password" and "Password" field names.
		assertFalse(follow, follow.contains("assword"));
		// quserIds is repeated once for each user. The answer maps each id, as a string, to
		// whether Carol follows that user.
		Map<?, ?> following = (Map<?, ?>) json(carol.get("/API/Feed/Quser/check?quserIds=" + adminId + "&quserIds="
				+ bobId)).get("following");
		assertEquals(Boolean.TRUE, following.get("" + adminId));
		assertEquals(Boolean.FALSE, following.get("" + bobId));
		assertEquals(ADMIN, ((Map<?, ?>) qusers(carol, "/API/Feed/Quser/findFollowee").get(0)).get("email"));
		assertEquals("carol@example.com", ((Map<?, ?>) qusers(admin, "/API/Feed/Quser/findFollower").get(0)).get("email"));
		// Following the administrator puts his new post on Carol's home timeline.
		long id = (Long) post(admin, "For my followers").get("id");
		assertTrue(ids(carol, "/API/Feed/Timeline/list").contains(id));
		json(carol.post("/API/Feed/Quser/unfollow", "quserId", "" + adminId));
		assertTrue(qusers(carol, "/API/Feed/Quser/findFollowee").isEmpty());

		String topic = carol.post("/API/Feed/Topic/follow", "name", "news").body;
		assertFalse(topic, topic.contains("assword"));
		assertEquals(Boolean.TRUE, json(carol.get("/API/Feed/Topic/check?name=news")).get("following"));
		List<?> topics = (List<?>) json(carol.get("/API/Feed/Topic/findFollowTopic")).get("topics");
		assertEquals("news", ((Map<?, ?>) topics.get(0)).get("name"));
		json(carol.post("/API/Feed/Topic/unfollow", "name", "news"));
		assertEquals(Boolean.FALSE, json(carol.get("/API/Feed/Topic/check?name=news")).get("following"));
	}

	@Test
	public void filesAreUploadedAttachedDownloadedAndThumbnailed() throws Exception {
		byte[] png = png();
		// The upload answers with the file's id. Posting with a "files" value attaches that file
		// to the message.
		long fileId = (Long) ((Map<?, ?>) json(admin.post("/API/Feed/File/upload", file(png))).get("file")).get("id");
		Map<?, ?> attached = (Map<?, ?>) ((List<?>) post(admin, "A picture", "files", "" + fileId).get("files")).get(0);
		assertEquals(Boolean.TRUE, attached.get("image"));
		// The attached file's JSON must not carry a "path" key.
		assertFalse(attached.toString(), attached.containsKey("path"));

		// The session's HTTP client is called directly to read the raw headers and bytes, which
		// Browser's text body would not give.
		HttpResponse download = bob.http.execute(new HttpGet(base + "/API/Feed/File/download?id=" + fileId));
		assertTrue(download.getFirstHeader("Content-Disposition").getValue().contains("filename=\"chart.png\""));
		assertArrayEquals(png, EntityUtils.toByteArray(download.getEntity()));
		HttpResponse thumbnail = bob.http.execute(new HttpGet(base + "/API/Feed/File/downloadThumbnail?id=" + fileId));
		assertTrue(thumbnail.getFirstHeader("Content-Type").getValue().startsWith("image/png"));
		// The source image is 128 pixels high, and its thumbnail comes back 64 high.
		assertEquals(64, ImageIO.read(new ByteArrayInputStream(EntityUtils.toByteArray(thumbnail.getEntity()))).getHeight());

		long temporary = (Long) ((Map<?, ?>) json(admin.post("/API/Feed/File/upload", file(png))).get("file")).get("id");
		// A deleted upload can no longer be downloaded: the answer is 404 with a JSON error.
		json(admin.post("/API/Feed/File/delete", "id", "" + temporary));
		assertError(404, admin.get("/API/Feed/File/download?id=" + temporary));
	}

	@Test
	public void linkTitleIsReadFromTheLinkedPage() throws Exception {
		// Port 0 lets the system pick a free port. The server serves one page whose title the link
		// check should read.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/wiki", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] page = "<html><head><title>Team wiki</title></head><body>Notes</body></html>".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				OutputStream out = exchange.getResponseBody();
				out.write(page);
				out.close();
			}
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/wiki";
			Map<?, ?> link = (Map<?, ?>) json(admin.get("/API/Feed/Link/check?url=" + url)).get("link");
			assertEquals("Team wiki", link.get("title"));
			assertEquals(url, link.get("url"));
			// A "links" value carries the URL and the title separated by a newline.
			Map<?, ?> posted = (Map<?, ?>) ((List<?>) post(admin, "See the wiki", "links", url + "\nTeam wiki")
					.get("links")).get(0);
			assertEquals("Team wiki", posted.get("title"));
		} finally {
			// The server is stopped even if an assertion fails, so its port is released.
			server.stop(0);
		}
		// Only the URL's scheme differs here, and an ftp link is refused with 400.
		assertError(400, admin.get("/API/Feed/Link/check?url=ftp://localhost/wiki"));
	}

	@Test
	public void feedPagesAndTopPageShowTimelinesWithAPostForm() throws Exception {
		// The page for a user's timeline shows the user's name, points its script at the matching
		// API timeline, and posts through the message API under the /userweb context path.
		String page = bob.get("/Feed/Timeline/quser?quserId=" + adminId).body;
		assertTrue(page.contains("<h1>Administrator</h1>"));
		assertTrue(page.contains("/API/Feed/Timeline/quser?quserId=" + adminId + "\""));
		assertTrue(page.contains("action=\"/userweb/API/Feed/Message/add\""));
		assertEquals(404, bob.get("/Feed/Timeline/quser?quserId=999999").status);

		page = bob.get("/Feed/Timeline/topic?topic=launch").body;
		assertTrue(page.contains("<h1>#launch</h1>"));
		assertTrue(page.contains("/API/Feed/Timeline/topic?topic=launch\""));
		// A topic page fills the post form's topics field with its topic.
		assertTrue(page.contains("name=\"topics\" value=\"launch\""));

		Quser quser = ProcessSeed.login(spring(), ADMIN);
		long pi = ProcessSeed.model(spring(), "Purchase").instanceAtTask(quser, 1);
		// The topic "p" followed by a process instance id shows a process line to the
		// administrator. Bob gets the page without that line.
		assertTrue(admin.get("/Feed/Timeline/topic?topic=p" + pi).body.contains("<p>Process " + pi + ": </p>"));
		assertFalse(bob.get("/Feed/Timeline/topic?topic=p" + pi).body.contains("<p>Process "));

		post(bob, "Countdown #launch");
		// The statistics are computed directly before the popular list is read, so the list
		// includes the launch topic.
		spring().getBean(TopicService.class).calcStatistics();
		page = bob.get("/Feed/Topic/popularList").body;
		assertTrue(page, page.contains("/Feed/Timeline/topic?topic=launch\">#launch</a>"));

		page = bob.get("/User/Top").body;
		assertTrue(page.contains("/API/Feed/Timeline/list\"") && page.contains("id=\"feedPost\""));
		assertTrue(page.contains("/Feed/Timeline/quser?quserId=" + bobId + "\""));
	}

	/**
	 * The text is placed first as the "context" pair and followed by the extra name/value pairs,
	 * and the result is the "message" object of the JSON answer.
	 */
	private static Map<String, Object> post(Browser browser, String context, String... more) throws Exception {
		String[] params = new String[more.length + 2];
		params[0] = "context";
		params[1] = context;
		System.arraycopy(more, 0, params, 2, more.length);
		return (Map<String, Object>) json(browser.post("/API/Feed/Message/add", params)).get("message");
	}

	private static List<Map<?, ?>> messages(Browser browser, String path) throws Exception {
		// Spaces in the path, such as those in the time filters, are encoded as %20 before the
		// request.
		return (List<Map<?, ?>>) json(browser.get(path.replace(" ", "%20"))).get("messages");
	}

	private static List<Long> ids(Browser browser, String path) throws Exception {
		// Each message id is cast to Long, which is the type JSONUtil gives to JSON integers.
		List<Long> ids = new java.util.ArrayList<Long>();
		for (Map<?, ?> message : messages(browser, path)) {
			ids.add((Long) message.get("id"));
		}
		return ids;
	}

	private static List<?> qusers(Browser browser, String path) throws Exception {
		return (List<?>) json(browser.get(path)).get("qusers");
	}

	private static void assertError(int status, Browser browser) throws Exception {
		// The body is also used as the failure text. The error answer must still be a JSON object
		// whose errors array holds objects starting with errorCode.
		assertEquals(browser.body, status, browser.status);
		assertTrue(browser.body, JSONUtil.deserialize(browser.body) instanceof Map
				&& browser.body.contains("\"errors\":[{\"errorCode\""));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(Browser browser) throws Exception {
		// Any status other than 200 fails here, with the body shown, before the JSON is parsed.
		assertEquals(browser.body, 200, browser.status);
		return (Map<String, Object>) JSONUtil.deserialize(browser.body);
	}

	private static MultipartEntity file(byte[] data) {
		MultipartEntity entity = new MultipartEntity();
		// The part is named "file" and carries the name chart.png, which the download's
		// Content-Disposition header is checked against.
		entity.addPart("file", new ByteArrayBody(data, "image/png", "chart.png"));
		return entity;
	}

	/** A 256x128 PNG: its thumbnail is 128x64. */
	private static byte[] png() throws IOException {
		// A new 256x128 RGB image is encoded as PNG in memory, so the test needs no image file.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(256, 128, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
