package com.pelvirio.bpms.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvirio.bpms.background.BackgroundTestSupport;
import com.pelvirio.bpms.core.dao.EventDao;
import com.pelvirio.bpms.core.dao.FlowDao;
import com.pelvirio.bpms.core.dao.NodeDao;
import com.pelvirio.bpms.core.dao.ProcessDataAccessibilityDao;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.event.DataParameterConfiguration;
import com.pelvirio.bpms.core.model.event.MessageThrowIntermediateEventDetail;
import com.pelvirio.bpms.core.service.MetadataService;
import com.pelvirio.bpms.dataspider.ScriptConfiguration;
import com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer;
import com.pelvirio.bpms.stubs.google.GoogleServer;
import com.pelvirio.bpms.stubs.yammer.YammerServer;
import com.pelvirio.bpms.pe.ProcessExecutionApiTest;
import com.pelvirio.bpms.web.ProcessSeed;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient4.HttpClient4;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.AbstractProtocol;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.subethamail.wiser.WiserMessage;

/**
 * The outside services the app calls, in the web app in Tomcat: files kept on a WebDAV server
 * (Tomcat's WebDAV servlet), and the Google and Yammer stand-ins reached through the settings.
 */
public class ServicesIntegrationsTest extends BackgroundTestSupport {

	private static File dav;
	private static Tomcat davServer;
	private static String google;
	private static String yammer;
	private static int scriptRunnerPort;

	/** The servers, and the settings that name them, before the app starts. */
	@ClassRule
	public static final ExternalResource services = new ExternalResource() {
		@Override
		protected void before() throws Exception {
			dav = new File("target/webdav-test").getAbsoluteFile();
			FileUtils.deleteDirectory(dav);
			dav.mkdirs();
			Tomcat tomcat = davServer = new Tomcat();
			tomcat.setBaseDir(new File("target/webdav-tomcat").getAbsolutePath());
			tomcat.setPort(0);
			tomcat.getConnector();
			Context context = tomcat.addContext("/dav", dav.getPath());
			Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
			servlet.addInitParameter("readonly", "false");
			servlet.setLoadOnStartup(1);
			context.addServletMappingDecoded("/*", "webdav");
			tomcat.start();
			System.setProperty("qbpms.fileRepository.type", "webdav");
			System.setProperty("qbpms.webdav.url", "http://localhost:" + tomcat.getConnector().getLocalPort() + "/dav/");

			google = "http://127.0.0.1:" + GoogleServer.start(0, "example.com", "consumer-secret", Arrays.asList(
					"user:admin:google-secret:Ada:Admin:admin", "user:bob:google-secret:Bob:Brown", "user:carol:google-secret:Carol:Clark",
					"group:root:Root:bob,carol:carol", "group:sales:Sales:bob")).getAddress().getPort();
			for (String service : new String[] { "login", "apps", "calendar", "docs" }) {
				System.setProperty("qbpms.google." + service + ".url", google);
			}
			yammer = "http://127.0.0.1:" + YammerServer.start(0, "yammer-key", "yammer-secret",
					Collections.singletonList(ADMIN + ":yammer-password")).getAddress().getPort();
			System.setProperty("qbpms.yammer.url", yammer);
			System.setProperty("qbpms.edition", "Customized");

			scriptRunnerPort = freePort();
			ScriptRunnerServer.main(new String[] { String.valueOf(scriptRunnerPort), "ds", "ds-secret", "claims/register" });
			System.setProperty("qbpms.profile", "zenlatix");
		}
	};

	/**
	 * With qbpms.fileRepository.type webdav, a file uploaded on the task form's file field is put on
	 * the WebDAV server under its id and name and downloaded from there; the repository measures it
	 * there without leaving the connection open, copies and deletes it there, and a file the server no longer has reads as none, cannot be
	 * copied and has no size.
	 */
	@Test
	public void filesAreKeptOnTheWebDavServer() throws Exception {
		Browser browser = admin();
		long qfileId = upload(browser, 41, "report q1.txt", "quarterly report");
		// the adapter sends the path form-encoded: a space reaches the server as "+"
		assertEquals("quarterly report", FileUtils.readFileToString(new File(dav, qfileId + "_report+q1.txt"), "UTF-8"));
		browser.get("/PE/File/download?id=" + qfileId + "&processDataInstanceId=41");
		assertEquals("quarterly report", browser.body);

		FileRepository repository = spring().getBean("fileRepository", FileRepository.class);
		Qfile qfile = spring().getBean(QfileDao.class).findOrException(qfileId);
		AbstractProtocol<?> davProtocol = (AbstractProtocol<?>) davServer.getConnector().getProtocolHandler();
		long open = davProtocol.getConnectionCount();
		for (int i = 0; i < 5; i++) {
			assertEquals(16, repository.getRealSize(qfile));
		}
		// measuring leaves no connection open on the server
		for (int i = 0; i < 50 && davProtocol.getConnectionCount() > open; i++) {
			Thread.sleep(100);
		}
		assertTrue(davProtocol.getConnectionCount() <= open);
		final Qfile copy = repository.copyFile(qfile, null, null);
		assertEquals("quarterly report", FileUtils.readFileToString(new File(dav, copy.getId() + "_report+q1.txt"), "UTF-8"));
		inTransaction(new Callable<Void>() {
			public Void call() {
				spring().getBean("fileRepository", FileRepository.class).removeFiles(
						Collections.singletonList(spring().getBean(QfileDao.class).findOrException(copy.getId())));
				return null;
			}
		});
		assertFalse(new File(dav, copy.getId() + "_report+q1.txt").exists());

		assertNull(repository.getFile(copy));
		assertNull(repository.copyFile(copy, null, null));
		try {
			repository.getRealSize(copy);
			fail();
		} catch (FileRepositoryIOException e) {
			assertEquals("invalid responce: 404", e.getMessage());
		}
	}

	/**
	 * On the import screens, with the Google Apps domain set on the admin screen: an administrator's
	 * e-mail and password list the domain's users not yet here, with their memberships of the app's
	 * groups of the same name (owners as leaders), whose addition the licence refuses; a refused
	 * password gets the screen's message. By OAuth, the groups the app lacks are listed with the
	 * access token an administrator grants at Google, and added.
	 */
	@Test
	public void usersAndGroupsAreImportedFromGoogleApps() throws Exception {
		Browser admin = admin();
		admin.post("/Admin/GoogleAppsDomain/update", "domain", "example.com", "OAuthConsumerSecret", "consumer-secret");
		assertTrue(admin.get("/UGA/QuserImport/input").body.contains("value=\"googleClientLogin\""));
		assertTrue(admin.get("/UGA/QgroupImport/input").body.contains("/UGA/QgroupImport/confirm?type=googleOAuth"));

		admin.post("/UGA/QuserImport/confirm", "type", "googleClientLogin", "email", "admin@example.com", "password", "google-secret");
		assertTrue(admin.body, admin.body.contains("New users: 2, updated users: 0"));
		assertTrue(admin.body, admin.body.contains("<td>Brown Bob</td><td>bob@example.com</td>") && admin.body.contains("<td>Root</td>")
				&& admin.body.contains("<td>Clark Carol</td><td>carol@example.com</td>") && admin.body.contains("<td>!Root</td>"));
		admin.post("/UGA/QuserImport/update", "entries[0].checked", "true", "entries[1].checked", "true");
		assertTrue(admin.body, admin.body.contains("The license does not allow this many users. You can add 0 more."));

		admin.post("/UGA/QuserImport/confirm", "type", "googleClientLogin", "email", "admin@example.com", "password", "wrong");
		assertTrue(admin.body, admin.body.contains("Google authentication failed."));

		admin.get("/UGA/QgroupImport/confirm?type=googleOAuth");
		assertTrue(admin.location, admin.location.startsWith(google + "/accounts/OAuthAuthorizeToken?oauth_token="));
		admin.follow();
		assertTrue(admin.body, admin.body.contains("asks for access to https://apps-apis.google.com/a/feeds/"));
		SignInIntegrationsTest.submit(admin, "Email", "admin@example.com", "Passwd", "google-secret");
		assertTrue(admin.location, admin.location.startsWith(base + "/UGA/QgroupImport/confirm?type=googleOAuth&oauth_token="));
		admin.follow();
		assertTrue(admin.body, admin.body.contains("<td>Sales</td><td>sales@example.com</td>") && !admin.body.contains("<td>Root</td>"));
		admin.post("/UGA/QgroupImport/update", "entries[0].checked", "true");
		assertTrue(admin.location, admin.location.endsWith("/UGA/Qgroup/list"));
		assertTrue(admin.follow().body.contains("Sales"));
	}

	/**
	 * With the domain and consumer secret set on the admin screen, a task's time limit goes to the
	 * user's Google Calendar from the task page, and a record list and a stored file go to the user's
	 * Google Docs (the list as a spreadsheet, from the list page's button with the page's search and
	 * limit): the OAuth consumer first has the user grant access at Google, once a session for each
	 * feed. A consumer secret that Google refuses gets a refusal (403).
	 */
	@Test
	public void taskToGoogleCalendarAndListAndFileToGoogleDocs() throws Exception {
		Browser browser = admin();
		browser.post("/Admin/GoogleAppsDomain/update", "domain", "example.com", "OAuthConsumerSecret", "consumer-secret");
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		ProcessSeed seed = ProcessSeed.model(spring(), "Calendar claim");
		long pi = seed.instanceAtTask(admin, 1);

		browser.get("/PE/WorkitemForm/normal?workitemId=" + seed.workitemOf(pi));
		assertTrue(browser.body, browser.body.contains("<a href=\"/userweb/PE/GoogleCalendar/addWorkitem?workitemId=" + seed.workitemOf(pi) + "\">"));
		browser.get("/PE/GoogleCalendar/addWorkitem?workitemId=" + seed.workitemOf(pi));
		grantAtGoogle(browser, "https://www.google.com/calendar/feeds/");
		assertTrue(browser.location, browser.location.startsWith(base + "/PE/GoogleCalendar/addWorkitem?workitemId="));
		browser.follow();
		assertTrue(browser.body, browser.body.contains("Added to your Google Calendar at example.com:"));
		String event = new Browser().get(link(browser.body)).body;
		assertTrue(event, event.contains("admin@example.com") && event.contains("[Deadline] Calendar claim")
				&& event.contains(base + "/PE/Workitem/list?processInstanceId=" + pi));
		browser.get("/PE/GoogleCalendar/addWorkitem?workitemId=" + seed.workitemOf(seed.instanceAtTask(admin, 2)));
		assertTrue(browser.body, browser.body.contains("Added to your Google Calendar at example.com:"));

		String list = browser.get("/OR/ProcessInstance/listView").body;
		assertTrue(list, list.contains("formaction=\"/userweb/OR/ProcessInstance/exportGoogleSpreadsheets\""));
		String criteria = StringEscapeUtils.unescapeHtml(list.replaceAll("(?s).*<textarea name=\"criteria\"[^>]*>([^<]*)</textarea>.*", "$1"));
		browser.post("/OR/ProcessInstance/exportGoogleSpreadsheets", "criteria", criteria, "sort", "processInstanceStartDatetime", "dir", "DESC",
				"start", "0", "limit", "2");
		assertTrue(browser.location, browser.location.endsWith("/PE/GoogleDocs/upload?fileName=processInstances.csv"));
		browser.follow();
		grantAtGoogle(browser, "https://docs.google.com/feeds/");
		browser.follow();
		assertTrue(browser.body, browser.body.contains("Uploaded to your Google Docs at example.com:") && browser.body.contains(">processInstances.csv</a>"));
		String document = new Browser().get(link(browser.body)).body;
		assertTrue(document, document.contains("spreadsheet") && document.contains("Calendar claim"));
		// a heading and the two rows of the limit
		assertEquals(document, 3, document.replaceAll("(?s).*<dt>Content</dt><dd><pre>(.*)</pre>.*", "$1").trim().split("\n").length);

		browser.get("/PE/File/googleDocs?id=" + upload(browser, 41, "minutes.txt", "minutes of the meeting") + "&processDataInstanceId=41");
		browser.follow();
		assertTrue(browser.body, browser.body.contains(">minutes.txt</a>"));
		document = new Browser().get(link(browser.body)).body;
		assertTrue(document, document.contains("text/plain") && document.contains("minutes of the meeting") && !document.contains("spreadsheet"));

		browser.post("/Admin/GoogleAppsDomain/update", "domain", "example.com", "OAuthConsumerSecret", "refused");
		Browser other = admin().get("/PE/GoogleCalendar/addWorkitem?workitemId=" + seed.workitemOf(pi));
		assertEquals(403, other.status);
		browser.post("/Admin/GoogleAppsDomain/update", "domain", "example.com", "OAuthConsumerSecret", "consumer-secret");
	}

	/** Uploads a text file as the task form's file field does (for that process data); returns its id. */
	private static long upload(Browser browser, long processDataInstanceId, String name, String text) throws Exception {
		MultipartEntity upload = new MultipartEntity();
		upload.addPart("files", new ByteArrayBody(text.getBytes("UTF-8"), "text/plain", name));
		upload.addPart("processDataInstanceId", new StringBody(String.valueOf(processDataInstanceId)));
		browser.post("/PE/File/upload", upload);
		return Long.parseLong(browser.body.replaceAll("(?s).*\"id\":(\\d+).*", "$1"));
	}

	/** Follows the consumer's redirect to Google, where the user grants access to the feed, back to the app. */
	private static void grantAtGoogle(Browser browser, String feed) throws Exception {
		assertTrue(browser.location, browser.location.startsWith(google + "/accounts/OAuthAuthorizeToken?oauth_token="));
		browser.follow();
		assertTrue(browser.body, browser.body.contains("asks for access to " + feed));
		SignInIntegrationsTest.submit(browser, "Email", "admin@example.com", "Passwd", "google-secret");
	}

	private static String link(String page) {
		return page.replaceAll("(?s).*<p><a href=\"([^\"]*)\">.*", "$1").replace("&amp;", "&");
	}

	/**
	 * With the consumer key and secret set on the admin screen, the user connects the Yammer account
	 * on the profile page: the app's request token, allowed at Yammer, and the verifier Yammer shows,
	 * entered back on the page, give the user's access token; a wrong verifier is refused. A file of
	 * a task form then offers Yammer, and is posted there with a message, as that user; a file named
	 * with another process data than its own is refused. Disconnected, the file no longer offers it.
	 */
	@Test
	public void yammerAccountIsConnectedAndFileIsPostedToYammer() throws Exception {
		Browser browser = admin();
		browser.post("/Admin/YammerOAuth/update", "consumerKey", "yammer-key", "consumerSecret", "yammer-secret");
		assertEquals(302, browser.status);

		assertTrue(browser.get("/User/Profile/edit").body.contains("action=\"/userweb/User/Yammer/authorize\""));
		browser.post("/User/Yammer/connect", "verifier", "wrong");
		assertTrue(browser.follow().body, browser.body.contains("Yammer did not accept the code."));
		browser.post("/User/Yammer/authorize");
		assertTrue(browser.location, browser.location.startsWith(yammer + "/oauth/authorize?oauth_token="));
		Browser yammerPage = new Browser().get(browser.location);
		SignInIntegrationsTest.submit(yammerPage, "email", ADMIN, "password", "yammer-password");
		String verifier = yammerPage.body.replaceAll("(?s).*<code>(.*)</code>.*", "$1");
		browser.post("/User/Yammer/connect", "verifier", verifier);
		assertTrue(browser.follow().body, browser.body.contains("Your Yammer account is connected."));

		final Quser quser = ProcessSeed.login(spring(), ADMIN);
		final ProcessSeed seed = ProcessSeed.model(spring(), "Yammer claim");
		inTransaction(new Callable<Void>() {
			public Void call() {
				ProcessExecutionApiTest.addField(spring().getBean(ProcessModelInfoDao.class).findByName("Yammer claim").get(0)
						.getLatestProcessModel(), 3, "Receipts", ProcessDataDefinition.DataType.FILE2, null, null);
				return null;
			}
		});
		String wi = String.valueOf(seed.workitemOf(seed.instanceAtTask(quser, 1)));
		browser.get("/PE/WorkitemForm/normal?workitemId=" + wi);
		long receipts = Long.parseLong(browser.body.replaceAll("(?s).*<span class=\"files\" data-instance=\"(\\d+)\">.*", "$1"));
		long qfile = upload(browser, receipts, "minutes.txt", "minutes of the meeting");
		browser.post("/PE/WorkitemForm/save", "workitemId", wi, "data[0].input", "Minutes", "data[3].selects", String.valueOf(qfile), "saveOnly", "true");
		String link = "/PE/Yammer/download?id=" + qfile + "&processDataInstanceId=" + receipts;
		assertTrue(browser.follow().body, browser.body.contains("<a href=\"/userweb" + link.replace("&", "&amp;") + "\" onclick=\"return peYammer(this)\">"));
		browser.post(link, "message", "Minutes attached");
		assertEquals(204, browser.status);
		String messages = IOUtils.toString(signed(yammer + "/api/v1/messages.json", quser));
		assertTrue(messages, messages.contains("\"sender\":\"" + ADMIN + "\"") && messages.contains("\"plain\":\"Minutes attached\"")
				&& messages.contains("\"name\":\"minutes.txt\"") && messages.contains("\"content\":\"minutes of the meeting\""));

		browser.get("/PE/Yammer/download?id=" + qfile + "&processDataInstanceId=" + (receipts + 1) + "&message=Minutes");
		assertEquals(403, browser.status);

		browser.post("/User/Yammer/disconnect");
		assertTrue(browser.follow().body, browser.body.contains("Disconnected your Yammer account.") && browser.body.contains("/User/Yammer/authorize"));
		assertFalse(browser.get("/PE/WorkitemForm/normal?workitemId=" + wi).body.contains("/PE/Yammer/download"));
	}

	/** What Yammer shows the user, read with the user's token. */
	private static InputStream signed(String url, Quser quser) throws Exception {
		MetadataService metadata = spring().getBean(MetadataService.class);
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, "yammer-key", "yammer-secret", null));
		accessor.accessToken = metadata.getQuserMetadataString(quser, "yammer_oauth_token");
		accessor.tokenSecret = metadata.getQuserMetadataString(quser, "yammer_oauth_token_secret");
		return new OAuthClient(new HttpClient4()).invoke(accessor, "GET", url, null)
				.getBodyAsStream();
	}

	/**
	 * With the "zenlatix" profile, sending the task form of Task 1 of a model whose next step is a
	 * DataSpider event runs the event's script on the script runner: the Subject and the title are
	 * sent, what comes back is written into the process data with the exit status, and the process
	 * goes on to Task 2.
	 * A refused password, or a script the runner does not have, fails the event: the error goes into
	 * the process data, the process's administrators get the error mail, and the process goes on.
	 */
	@Test
	public void dataSpiderEventRunsTheScript() throws Exception {
		final Quser admin = ProcessSeed.login(spring(), ADMIN);
		final ProcessSeed seed = ProcessSeed.model(spring(), "DataSpider claim");
		final ScriptConfiguration script = new ScriptConfiguration();
		script.setHost("127.0.0.1");
		script.setPort(String.valueOf(scriptRunnerPort));
		script.setUser("ds");
		script.setPassword("ds-secret");
		script.setServiceName("claims");
		script.setScriptName("register");
		final long event = inTransaction(new Callable<Long>() {
			public Long call() {
				return addDataSpiderEvent(script);
			}
		});
		Browser browser = admin();

		long pi = runToEvent(seed, admin, browser, "Trip to Osaka");
		String view = waitFor(browser, pi, "Task 2");
		assertTrue(view, view.contains("<th>Subject</th><td>Trip to Osaka</td>") && view.contains("<th>Amount</th><td>0.00</td>")
				&& view.contains("<th>Error</th><td></td>") && view.contains("<td>Task 2</td><td>Allocated</td>"));

		script.setPassword("wrong");
		setDetail(event, script);
		pi = runToEvent(seed, admin, browser, "Trip to Kyoto");
		view = waitFor(browser, pi, "<td>Task 2</td>");
		assertTrue(view, view.contains("Could not log in to the script runner.") && view.contains("<th>Amount</th><td></td>"));

		script.setPassword("ds-secret");
		script.setScriptName("unknown");
		setDetail(event, script);
		pi = runToEvent(seed, admin, browser, "Trip to Nara");
		view = waitFor(browser, pi, "<td>Task 2</td>");
		assertTrue(view, view.contains("script not found: claims/unknown") && view.contains("<th>Amount</th><td>1.00</td>"));

		long until = System.currentTimeMillis() + 20000;
		while (smtp.getMessages().size() < 2 && System.currentTimeMillis() < until) {
			Thread.sleep(200);
		}
		StringBuilder mails = new StringBuilder();
		for (WiserMessage message : smtp.getMessages()) {
			MimeMessage mail = message.getMimeMessage();
			assertEquals(ADMIN, mail.getAllRecipients()[0].toString());
			assertEquals("[DataSpider claim] A DataSpider script failed: DataSpider", mail.getSubject());
			mails.append(((MimeMultipart) mail.getContent()).getBodyPart(0).getContent());
		}
		assertEquals(2, smtp.getMessages().size());
		assertTrue(mails.toString(), mails.toString().contains("Could not log in to the script runner.")
				&& mails.toString().contains("script not found: claims/unknown"));
	}

	/**
	 * Adds to the seeded model an Error field (shown at the tasks) and, between Task 1 and Task 2, a
	 * DataSpider event that
	 * sends the title and Subject and takes back Subject, the exit status (Amount) and the error.
	 */
	private static long addDataSpiderEvent(ScriptConfiguration script) {
		ProcessModel model = spring().getBean(ProcessModelInfoDao.class).findByName("DataSpider claim").get(0).getLatestProcessModel();
		ProcessDataDefinition error = new ProcessDataDefinition();
		error.setProcessModel(model);
		error.setProcessModelInfo(model.getProcessModelInfo());
		error.setProcessDataDefinitionNumber(2L);
		error.setViewOrder(2L);
		error.setName("Error");
		error.setDataType(ProcessDataDefinition.DataType.STRING);
		spring().getBean(ProcessDataDefinitionDao.class).persist(error);
		for (ProcessDataDefinition definition : model.getProcessDataDefinitions()) {
			if (definition.getName().equals("Subject")) {
				script.getSendParam().getData().add(new DataParameterConfiguration(definition.getId(), "subject"));
				script.getReceiveParam().getData().add(new DataParameterConfiguration(definition.getId(), "subject"));
			} else if (definition.getName().equals("Amount")) {
				script.getReceiveParam().setExitStatus(new DataParameterConfiguration(definition.getId(), "exitStatus"));
			}
		}
		script.getSendParam().setProcessTitle(new DataParameterConfiguration("title"));
		script.getReceiveParam().setError(new DataParameterConfiguration(error.getId(), "error"));
		Node task1 = null;
		Node task2 = null;
		for (Node node : model.getNodes()) {
			if (node.getName().equals("Task 1")) {
				task1 = node;
			} else if (node.getName().equals("Task 2")) {
				task2 = node;
			}
		}
		for (Node task : new Node[] { task1, task2 }) {
			ProcessDataAccessibility accessibility = new ProcessDataAccessibility();
			accessibility.setNode(task);
			accessibility.setProcessDataDefinition(error);
			accessibility.setAccessibility(ProcessDataAccessibility.Accessibility.READONLY);
			spring().getBean(ProcessDataAccessibilityDao.class).persist(accessibility);
		}
		Node node = new Node();
		node.setProcessModel(model);
		node.setSwimlane(task1.getSwimlane());
		node.setName("DataSpider");
		node.setNodeType(Node.Type.EVENT);
		spring().getBean(NodeDao.class).persist(node);
		Event event = new Event();
		event.setNode(node);
		event.setEventType(Event.Type.INTERMEDIATE_EVENT_MESSAGE_THROW);
		MessageThrowIntermediateEventDetail detail = new MessageThrowIntermediateEventDetail();
		detail.setMessageType(MessageThrowIntermediateEventDetail.MessageType.DATA_SPIDER);
		detail.setScriptConfiguration(script);
		event.setDetail(detail);
		spring().getBean(EventDao.class).persist(event);
		node.setEvent(event);
		task1.getOutputFlows().get(0).setToNode(node);
		Flow next = new Flow();
		next.setProcessModel(model);
		next.setFromNode(node);
		next.setToNode(task2);
		spring().getBean(FlowDao.class).persist(next);
		return event.getId();
	}

	private static void setDetail(final long eventId, final ScriptConfiguration script) {
		inTransaction(new Callable<Void>() {
			public Void call() {
				Event event = spring().getBean(EventDao.class).findOrException(eventId);
				MessageThrowIntermediateEventDetail detail = (MessageThrowIntermediateEventDetail) event.getDetail();
				detail.setScriptConfiguration(script);
				event.setDetail(detail);
				return null;
			}
		});
	}

	/** A new instance at Task 1, whose task form its user sends with the Subject given; the event follows. */
	private static long runToEvent(ProcessSeed seed, Quser admin, Browser browser, String subject) throws Exception {
		long pi = seed.instanceAtTask(admin, 1);
		browser.post("/PE/WorkitemForm/save", "workitemId", String.valueOf(seed.workitemOf(pi)), "data[0].input", subject,
				"saveOnly", "false");
		assertTrue(browser.location, browser.location.endsWith("/PE/Workitem/list"));
		return pi;
	}

	/** The instance's page once it shows the text (a task reached, a state), after the event ran. */
	private static String waitFor(Browser browser, long pi, String text) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(300);
			browser.get("/PIM/ProcessInstance/view?processInstanceId=" + pi);
		} while (!browser.body.contains(text) && System.currentTimeMillis() < until);
		return browser.body;
	}
}
