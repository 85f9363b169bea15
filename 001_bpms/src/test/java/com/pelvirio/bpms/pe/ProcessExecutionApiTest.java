/*
 * Drives the running web app over HTTP to check the process execution API (/API/PE) and the calls
 * that a task form's scripts make, using models seeded once for the class. The setup seeds two
 * models by name. In one transaction it then adds four process data fields to the second model
 * through addField, which persists each definition and gives the node named Task 1 read-write
 * access to it. Each test starts its own instance at a task through ProcessSeed, so tests share
 * only the seeded models, the admin user and the Category definition id. Requests go through
 * Browser, whose body, status and cookie store the assertions read. Dwr wraps a Browser to post
 * DWR plain calls under a script session that it opens in its constructor.
 */
package com.pelvirio.bpms.pe;

import static com.pelvirio.bpms.pe.ProcessExecutionTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvirio.bpms.core.dao.ProcessDataAccessibilityDao;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.processdata.SimpleSelectDetail;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.user.UserSeed;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;

/**
 * The API of process execution (/API/PE) and what the task form's scripts call: the XML form with the workitem's key,
 * the live discussion (DWR) and its API, files of process data, the choices of a select field.
 */
public class ProcessExecutionApiTest extends WebAppTestSupport {

	/**
	 * The logged-in admin user, passed to instanceAtTask whenever a test needs a new instance at a
	 * task.
	 */
	private static Quser admin;
	/**
	 * The unchanged Expense claim model. The tests fill its Task 1 form as data[0] (Subject,
	 * required) and data[1], a number that is shown back with two decimals.
	 */
	private static ProcessSeed seed;
	/**
	 * The Field claim model, extended by the setup. The tests post its added fields at the same
	 * indexes as the numbers given to addField: Notes 2, Receipts 3, Category 4 and Fare 5.
	 */
	private static ProcessSeed fields;
	/**
	 * Id of the Category SELECT definition, which /PE/Item/list needs. It is written inside the
	 * setup's transaction and read by selectChoicesComeFromTheQuery.
	 */
	private static long categoryDefinition;

	/**
	 * The test model, and a copy whose Task 1 also has a discussion (Notes), shared files (Receipts), a choice from a
	 * query (Category) and a dollar amount (Fare), as a model with these fields leaves them
	 */
	@BeforeClass
	public static void seedModels() throws Exception {
		// Log in first, so that the returned user exists for every seeded instance.
		admin = ProcessSeed.login(spring(), ADMIN);
		seed = ProcessSeed.model(spring(), "Expense claim");
		// The Field claim seed must exist before the transaction below looks it up by name.
		fields = ProcessSeed.model(spring(), "Field claim");
		// The lookup, the walk over the nodes in addField and all the persists run inside this one
		// transaction.
		inTransaction(new Callable<Void>() {
			public Void call() {
				// findByName returns a list, and get(0) throws if no model has that name. Only the
				// latest version of the model gets the new fields.
				ProcessModel model = spring().getBean(ProcessModelInfoDao.class).findByName("Field claim").get(0).getLatestProcessModel();
				addField(model, 2, "Notes", ProcessDataDefinition.DataType.DISCUSSION, null, null);
				addField(model, 3, "Receipts", ProcessDataDefinition.DataType.FILE2, null, null);
				// Fare is a dollar amount, so the form shows and posts it as a whole part
				// (data[5].input) and a fraction part (data[5].fraction).
				addField(model, 5, "Fare", ProcessDataDefinition.DataType.CURRENCY, ProcessDataDefinition.SubType.CURRENCY_DOLLAR, null);
				// A fixed list of three items, so the query test can see one item matched and
				// others left out.
				SimpleSelectDetail items = new SimpleSelectDetail();
				items.getItemList().add(new Item("T", "Travel"));
				items.getItemList().add(new Item("M", "Meals"));
				items.getItemList().add(new Item("B", "Books"));
				// Only the Category id is kept, because only the choice list request needs a
				// definition id.
				categoryDefinition = addField(model, 4, "Category", ProcessDataDefinition.DataType.SELECT, null, items);
				return null;
			}
		});
	}

	/**
	 * Persists a process data definition and uses the given number both as its definition number
	 * and as its view order. It then grants read-write access to that definition to every node of
	 * the model named Task 1, and returns the definition's id. A non-null detail makes the field a
	 * select filled from a query. Both this class and ProcessExecutionTest call it inside
	 * inTransaction.
	 */
	public static long addField(ProcessModel model, long number, String name, ProcessDataDefinition.DataType type,
			ProcessDataDefinition.SubType subType, SimpleSelectDetail detail) {
		ProcessDataDefinition definition = new ProcessDataDefinition();
		definition.setProcessModel(model);
		definition.setProcessModelInfo(model.getProcessModelInfo());
		definition.setProcessDataDefinitionNumber(number);
		// The view order equals the number, so the fields are shown in the order of their numbers.
		definition.setViewOrder(number);
		definition.setName(name);
		definition.setDataType(type);
		definition.setSubType(subType);
		// Only a detail switches the form type to SELECT_QUERY. Fields without one keep their
		// default form type.
		if (detail != null) {
			definition.setFormType(ProcessDataDefinition.FormType.SELECT_QUERY);
			definition.setDetail(detail);
		}
		spring().getBean(ProcessDataDefinitionDao.class).persist(definition);
		// Each node named Task 1 gets the access. If no node has that name, the field is defined
		// but no task can reach it.
		for (Node node : model.getNodes()) {
			if ("Task 1".equals(node.getName())) {
				ProcessDataAccessibility accessibility = new ProcessDataAccessibility();
				accessibility.setNode(node);
				accessibility.setProcessDataDefinition(definition);
				accessibility.setAccessibility(ProcessDataAccessibility.Accessibility.READWRITE);
				spring().getBean(ProcessDataAccessibilityDao.class).persist(accessibility);
			}
		}
		return definition.getId();
	}

	/**
	 * Reads an instance, its XML, the model list and its XML, the organisation and the task lists
	 * as the admin. It checks that a bad id gives 400 with a typed error and that a missing login
	 * gives 401. The last part sends one request with a Basic Authorization header from a fresh
	 * Browser.
	 */
	@Test
	public void apiGivesMyProcessItsModelTheOrganisationAndMyTasks() throws Exception {
		long pi = seed.instanceAtTask(admin, 1);
		long wi = seed.workitemOf(pi);
		Browser browser = admin();
		browser.get("/API/PE/ProcessInstance/view?processInstanceId=" + pi);
		assertTrue(browser.body, browser.body.contains("\"processInstanceId\":" + pi) && browser.body.contains("\"processModelInfoName\":\"Expense claim\""));
		// A non-numeric id is refused with 400 and the error type InvalidProcessInstanceId in the
		// body.
		browser.get("/API/PE/ProcessInstance/view?processInstanceId=x");
		assertEquals(400, browser.status);
		assertTrue(browser.body, browser.body.contains("\"type\":\"InvalidProcessInstanceId\""));
		browser.get("/API/PE/ProcessInstance/viewXml?processInstanceId=" + pi);
		assertTrue(browser.body, browser.body.startsWith("<?xml") && browser.body.contains("<tokens><token>"));
		browser.get("/API/PE/ProcessModel/list?option=category");
		// find fails the test if Expense claim is missing from the category list. The [^}]* keeps
		// the id and the name within one JSON object.
		long processModelId = Long.parseLong(find(browser.body, "\"processModelId\":(\\d+),[^}]*\"processModelInfoName\":\"Expense claim\""));
		// The categoryNone option leaves out this model.
		browser.get("/API/PE/ProcessModel/list?option=categoryNone");
		assertFalse(browser.body, browser.body.contains("Expense claim"));
		browser.get("/API/PE/ProcessModel/viewXml?processModelId=" + processModelId);
		assertTrue(browser.body, browser.body.contains("Subject") && browser.body.contains("Task 2"));
		// An id that no model has is answered with 400.
		browser.get("/API/PE/ProcessModel/viewXml?processModelId=-1");
		assertEquals(400, browser.status);
		browser.get("/API/PE/Qorganization/viewXml");
		assertTrue(browser.body, browser.body.contains("Root") && browser.body.contains("admin@example.com"));

		// An offered workitem of a second instance, used to tell the offered list apart from the
		// allocated one.
		long offered = seed.workitemOf(seed.offeredAtTask(1));
		browser.get("/API/PE/Workitem/listOffered");
		// The comma after wi stops a longer id that starts with the same digits from counting as
		// wi.
		assertTrue(browser.body, browser.body.contains("\"id\":" + offered) && !browser.body.contains("\"id\":" + wi + ","));
		browser.get("/API/PE/Workitem/statistics?options=OFFERED");
		// Asking only for OFFERED fills the offered count (here at least one) and leaves allocated
		// null.
		assertTrue(browser.body, browser.body.matches("\\{.*\"offered\":[1-9].*\\}") && browser.body.contains("\"allocated\":null"));
		// A Browser that has not logged in gets 401.
		assertEquals(401, new Browser().get("/API/PE/Workitem/statistics").status);

		// a program with Basic authentication (its session ends the browser's: one session a user)
		Browser program = new Browser();
		HttpGet get = new HttpGet(base + "/API/PE/Workitem/listAllocated");
		// Basic credentials are user:password in UTF-8, encoded as base64. trim drops any
		// whitespace that the encoder leaves at the end.
		get.setHeader("Authorization", "Basic " + Base64.encodeBase64String((ADMIN + ":" + ADMIN_PASSWORD).getBytes("UTF-8")).trim());
		program.send(get);
		assertTrue(program.body, program.body.contains("\"id\":" + wi) && program.body.contains("\"count\":"));
		// An empty cookie store shows that the server set no cookie on the Basic request.
		assertTrue(program.http.getCookieStore().getCookies().isEmpty());
	}

	@Test
	public void xmlFormOpensAndSavesWithTheWorkitemsKeyWithoutLogin() throws Exception {
		long pi = seed.instanceAtTask(admin, 1);
		long wi = seed.workitemOf(pi);
		Browser browser = admin();
		browser.get("/PE/WorkitemForm/normal?workitemId=" + wi);
		// The key is read from the viewXml link in the form page, where the ampersand appears as
		// &amp;. The group runs up to the closing quote.
		String key = find(browser.body, "/API/PE/WorkitemForm/viewXml\\?workitemId=" + wi + "&amp;key=([^\"]+)\"");

		// A Browser with no login: the key alone must open the form.
		Browser nobody = new Browser();
		nobody.get("/API/PE/WorkitemForm/viewXml?workitemId=" + wi + "&key=" + key);
		assertTrue(nobody.body, nobody.body.contains("<workitem-form ") && nobody.body.contains("<name>Subject</name>"));
		// A wrong key is answered in the XML with success="false" and the message for a task that
		// can no longer be processed, not with an HTTP error.
		nobody.get("/API/PE/WorkitemForm/viewXml?workitemId=" + wi + "&key=wrong");
		assertTrue(nobody.body, nobody.body.contains("This task can no longer be processed.") && nobody.body.contains("success=\"false\""));
		// With no workitemId, the XML names the field and reports it as required.
		browser.get("/API/PE/WorkitemForm/viewXml");
		assertTrue(browser.body, browser.body.contains("workitemId") && browser.body.contains("This field is required."));

		// An empty data[0] (Subject) fails the required check, even with a valid key.
		nobody.post("/API/PE/WorkitemForm/save", "workitemId", String.valueOf(wi), "key", key, "data[0].input", "");
		assertTrue(nobody.body, nobody.body.contains("success=\"false\"") && nobody.body.contains("This field is required."));
		// A full save submits the task, since no saveOnly is posted.
		nobody.post("/API/PE/WorkitemForm/save", "workitemId", String.valueOf(wi), "key", key, "data[0].input", "Hotel", "data[1].input", "80");
		assertTrue(nobody.body, nobody.body.contains("success=\"true\""));
		// nextWorkitem waits until the instance has a different open workitem, which shows that
		// the submit moved the process on.
		assertTrue(ProcessExecutionTest.nextWorkitem(seed, pi, wi) != wi);
		browser.get("/PE/ProcessInstance/view?processInstanceId=" + pi);
		// The amount posted as 80 is shown as 80.00.
		assertTrue(browser.body, browser.body.contains("Hotel") && browser.body.contains("80.00"));
	}

	/** A program with Basic authentication as the task's own user needs no key. */
	@Test
	public void xmlFormOpensAndSavesOverBasicAsTheTasksUser() throws Exception {
		long pi = seed.instanceAtTask(admin, 1);
		long wi = seed.workitemOf(pi);
		// final, so that the anonymous interceptor can capture it.
		final String basic = "Basic " + Base64.encodeBase64String((ADMIN + ":" + ADMIN_PASSWORD).getBytes("UTF-8")).trim();
		Browser program = new Browser();
		// The interceptor sets the header on every request of this Browser, so both posts below
		// are authenticated without a key.
		program.http.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) {
				request.setHeader("Authorization", basic);
			}
		});
		// Only workitemId is posted; the Basic user is the task's own user.
		program.post("/API/PE/WorkitemForm/viewXml", "workitemId", String.valueOf(wi));
		assertTrue(program.body, program.body.contains("<workitem-form ") && program.body.contains("<name>Subject</name>"));
		program.post("/API/PE/WorkitemForm/save", "workitemId", String.valueOf(wi), "data[0].input", "Taxi", "data[1].input", "12");
		assertTrue(program.body, program.body.contains("success=\"true\""));
		assertTrue(ProcessExecutionTest.nextWorkitem(seed, pi, wi) != wi);
	}

	@Test
	public void filesUploadedAheadAndAnAmountsFractionAreSavedWithTheForm() throws Exception {
		long pi = fields.instanceAtTask(admin, 1);
		long wi = fields.workitemOf(pi);
		Browser browser = admin();
		browser.get("/PE/WorkitemForm/normal?workitemId=" + wi);
		// The Receipts process data instance id is read from the files span of the form page.
		String receipts = find(browser.body, "<span class=\"files\" data-instance=\"(\\d+)\">");

		// Both files go in one multipart request under the same part name files, with the target
		// data instance as a separate part.
		MultipartEntity upload = new MultipartEntity();
		upload.addPart("files", new ByteArrayBody(png(), "image/png", "receipt.png"));
		upload.addPart("files", new ByteArrayBody("taxi 12.50".getBytes("UTF-8"), "text/plain", "taxi.txt"));
		upload.addPart("processDataInstanceId", new StringBody(receipts));
		browser.post("/PE/File/upload", upload);
		// The JSON answer escapes the slash in content types, hence image\\/png in the pattern.
		// The group is the stored file's id.
		String image = find(browser.body, "\\{\"contentType\":\"image\\\\/png\",\"id\":(\\d+),[^}]*\"name\":\"receipt.png\"");
		String text = find(browser.body, "\\{\"contentType\":\"text\\\\/plain\",\"id\":(\\d+),[^}]*\"name\":\"taxi.txt\"");
		browser.get("/PE/File/download?id=" + text + "&processDataInstanceId=" + receipts);
		assertEquals("taxi 12.50", browser.body);
		// The image gets a thumbnail; 200 is enough here.
		browser.get("/PE/File/downloadThumbnail?id=" + image + "&processDataInstanceId=" + receipts);
		assertEquals(200, browser.status);
		// another user may not see it, also once its thumbnail is made: the file is not found for her
		UserSeed.user(spring(), "carol@example.com", "Carol", "carolpass01");
		Browser carol = new Browser().login("carol@example.com", "carolpass01");
		// A second user with no part in the instance gets 404 for the thumbnail, so its existence
		// is not shown to her.
		assertEquals(404, carol.get("/PE/File/downloadThumbnail?id=" + image + "&processDataInstanceId=" + receipts).status);
		// Pairing the file with another data instance id (the real one plus 1000) is refused with
		// 403.
		browser.get("/PE/File/download?id=" + text + "&processDataInstanceId=" + (Long.parseLong(receipts) + 1000));
		assertEquals(403, browser.status);

		// Only the text file's id is posted in data[3].selects, so the save keeps it and not the
		// image. saveOnly true keeps the task open and redirects back to the form.
		browser.post("/PE/WorkitemForm/save", "workitemId", String.valueOf(wi), "data[0].input", "Taxi", "data[3].selects", text,
				"data[5].input", "12", "data[5].fraction", "50", "saveOnly", "true");
		browser.follow();
		assertTrue(browser.body, browser.body.contains(">taxi.txt</a>") && !browser.body.contains(">receipt.png</a>"));
		// 12 and 50 come back as the whole and fraction inputs of Fare, separated by a dot.
		assertTrue(browser.body, browser.body.contains("name=\"data[5].input\" value=\"12\">.<input type=\"text\" name=\"data[5].fraction\" value=\"50\""));
	}

	@Test
	public void selectChoicesComeFromTheQuery() throws Exception {
		long pi = fields.instanceAtTask(admin, 1);
		Browser browser = admin();
		// The query ea matches Meals, which contains ea, and not Travel.
		browser.get("/PE/Item/list?processDataDefinitionId=" + categoryDefinition + "&processInstanceId=" + pi + "&query=ea");
		assertTrue(browser.body, browser.body.contains("<item value=\"M\" display=\"Meals\"/>"));
		assertFalse(browser.body, browser.body.contains("Travel"));
		// Without a query, all three items are listed.
		browser.get("/PE/Item/list?processDataDefinitionId=" + categoryDefinition + "&processInstanceId=" + pi);
		assertTrue(browser.body, browser.body.contains("Travel") && browser.body.contains("Books"));
		// An id that no definition has is answered with 404.
		browser.get("/PE/Item/list?processDataDefinitionId=987654");
		assertEquals(404, browser.status);

		long wi = fields.workitemOf(pi);
		// data[4] is Category. The key M is posted, not the display name.
		browser.post("/PE/WorkitemForm/save", "workitemId", String.valueOf(wi), "data[0].input", "Lunch", "data[4].selects", "M", "saveOnly", "true");
		browser.follow();
		// The redisplayed form selects the saved key and shows its display name.
		assertTrue(browser.body, browser.body.contains("<option value=\"M\" selected>Meals</option>"));
	}

	@Test
	public void discussionIsLiveThroughDwrAndAddedThroughTheApi() throws Exception {
		long pi = fields.instanceAtTask(admin, 1);
		String wi = String.valueOf(fields.workitemOf(pi));
		Browser browser = admin();
		browser.get("/PE/WorkitemForm/normal?workitemId=" + wi);
		// The Notes data instance id is read from the discussion panel's id.
		String notes = find(browser.body, "<pre class=\"discussion\" id=\"discussion-panel-(\\d+)\">");
		// The page starts the live client with the data instance id and the workitem id, in that
		// order.
		assertTrue(browser.body, browser.body.contains("DiscussionClient.start(" + notes + ", " + wi + ");"));
		// The discussion script is fetched without a login.
		assertTrue(new Browser().get("/js/discussion.js").body.contains("error_maxlength: function()"));
		browser.get("/dwr/interface/DiscussionFacade.js");
		// The generated DWR interface exposes addMessage and shows no debug text.
		assertTrue(browser.body, browser.body.contains("addMessage") && !browser.body.contains("debug"));

		// Opens the script session that the calls below share.
		Dwr dwr = new Dwr(browser);
		// init answers with a script that fills the panel of this data instance.
		assertTrue(dwr.reply, dwr.call("init", notes, wi).contains("DiscussionClient.update_panel(" + notes + ","));
		// The string value is URL-encoded, so %20 comes back as a space in the stored message.
		dwr.call("addMessage", notes, wi, "string:Taxi%20booked");
		// The message is stored under the author's display name, and line breaks appear escaped as
		// \n inside the pushed script.
		assertTrue(dwr.reply, dwr.reply.contains("DiscussionClient.clear_input(" + notes + ")") && dwr.reply.contains("<Administrator>\\nTaxi booked\\n"));
		// An unknown data instance id is answered with the client's error callback.
		assertTrue(dwr.reply, dwr.call("init", "987654", wi).contains("DiscussionClient.error()"));
		// 100001 repetitions of ten digits make 1,000,010 characters after the string: prefix,
		// which addMessage refuses through error_maxlength.
		StringBuilder tooLong = new StringBuilder("string:");
		for (int i = 0; i < 100001; i++) {
			tooLong.append("0123456789");
		}
		assertTrue(dwr.reply, dwr.call("addMessage", notes, wi, tooLong.toString()).contains("DiscussionClient.error_maxlength()"));

		// The API adds a message to the same discussion by workitem and data instance ids.
		browser.post("/API/PE/Discussion/add", "workitemId", wi, "id", notes, "message", "Receipt attached");
		// The JSON value holds both messages, the earlier one first.
		assertTrue(browser.body, browser.body.matches("\\{\"discussion\":\\{\"id\":" + notes + ",\"value\":\".*Taxi booked.*Receipt attached.*\"\\}\\}"));
		// saveOnly false submits the task with a last message in data[2].console, which finishes
		// the workitem.
		browser.post("/PE/WorkitemForm/save", "workitemId", wi, "data[0].input", "Taxi", "data[2].console", "Thanks", "saveOnly", "false");
		// After the submit, refresh tells the client that the discussion is closed for this
		// workitem.
		assertTrue(dwr.call("refresh", notes, wi).contains("DiscussionClient.error_finished()"));
		// Adding through the API to the finished workitem gives 400.
		browser.post("/API/PE/Discussion/add", "workitemId", wi, "id", notes, "message", "Too late");
		assertEquals(400, browser.status);
		browser.get("/PE/ProcessInstance/view?processInstanceId=" + pi);
		// Both the API message and the one posted with the form are kept on the instance.
		assertTrue(browser.body, browser.body.contains("Receipt attached") && browser.body.contains("Thanks"));
	}

	/** The browser's side of DWR: a script session of the page, and plain calls of DiscussionFacade */
	static class Dwr {
		/**
		 * The Browser whose cookie store holds DWRSESSIONID and whose login the calls use.
		 */
		final Browser browser;
		/**
		 * The generated id with /page1 appended; every call sends it.
		 */
		final String scriptSessionId;
		/**
		 * The batch number. generateId uses 0, and call increments the number before each call, so
		 * the calls send 1, 2, 3 and so on.
		 */
		int batch;
		/**
		 * One past the highest handleReverseAjax index seen in a reply. It starts at 0 and is sent
		 * with each call.
		 */
		int nextReverseAjaxIndex;
		/**
		 * The last reply, kept so that assertions can print it.
		 */
		String reply;

		/**
		 * Asks __System for a new id with an empty script session and stores it as the
		 * DWRSESSIONID cookie for localhost under /userweb. It then builds the script session id
		 * from that id. find fails the test if the reply has no handleCallback for batch 0, call
		 * 0.
		 */
		Dwr(Browser browser) throws Exception {
			this.browser = browser;
			String id = find(post("__System.generateId", "callCount", "1", "c0-scriptName", "__System", "c0-methodName", "generateId",
					"c0-id", "0", "batchId", "0", "instanceId", "0", "page", "/userweb/PE/WorkitemForm/normal", "scriptSessionId", "",
					"windowName", ""), "handleCallback\\(\"0\",\"0\",\"([^\"]+)\"\\)");
			// The domain and path must match the app's URL, or the client does not send the cookie
			// with the DWR calls.
			BasicClientCookie cookie = new BasicClientCookie("DWRSESSIONID", id);
			cookie.setDomain("localhost");
			cookie.setPath("/userweb");
			browser.http.getCookieStore().addCookie(cookie);
			scriptSessionId = id + "/page1";
		}

		/**
		 * Calls DiscussionFacade.method with numbers, or values written as DWR writes them ("string:..."); the reply
		 * carries the scripts pushed to this page since the last call, as without active reverse Ajax
		 */
		String call(String method, String... params) throws Exception {
			// Each call is a batch of one call (callCount 1, keys prefixed with c0-), numbered by
			// ++batch.
			List<String> lines = new ArrayList<String>(Arrays.asList("callCount", "1", "c0-scriptName", "DiscussionFacade",
					"c0-methodName", method, "c0-id", "0", "batchId", String.valueOf(++batch), "instanceId", "0",
					"page", "/userweb/PE/WorkitemForm/normal", "scriptSessionId", scriptSessionId, "windowName", "",
					"nextReverseAjaxIndex", String.valueOf(nextReverseAjaxIndex)));
			for (int i = 0; i < params.length; i++) {
				lines.add("c0-param" + i);
				// Values without the string: prefix are sent as number:, so ids go as numbers and
				// any text must carry string: itself.
				lines.add(params[i].startsWith("string:") ? params[i] : "number:" + params[i]);
			}
			reply = post("DiscussionFacade." + method, lines.toArray(new String[0]));
			// Each handleReverseAjax(n, ...) in the reply moves the index to n + 1, and the last
			// one wins: pushes 3 then 4 leave 5.
			Matcher pushed = Pattern.compile("handleReverseAjax\\((\\d+),").matcher(reply);
			while (pushed.find()) {
				nextReverseAjaxIndex = Integer.parseInt(pushed.group(1)) + 1;
			}
			return reply;
		}

		/** Posts the batch as engine.js does: name=value lines, as text */
		private String post(String call, String... nameValues) throws Exception {
			StringBuilder body = new StringBuilder();
			// Reads the values as name and value pairs, so an odd count throws
			// ArrayIndexOutOfBoundsException. Values are written as given, one pair per line, with
			// no encoding.
			for (int i = 0; i < nameValues.length; i += 2) {
				body.append(nameValues[i]).append('=').append(nameValues[i + 1]).append('\n');
			}
			// The path names the script and the method, as DWR's plain call does.
			HttpPost post = new HttpPost(base + "/dwr/call/plaincall/" + call + ".dwr");
			post.setEntity(new StringEntity(body.toString(), "text/plain", "UTF-8"));
			return browser.send(post).body;
		}
	}

	/** A 1x1 PNG image */
	static byte[] png() {
		// Decodes the embedded image on each call, so each caller gets a fresh array.
		return Base64.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	}
}
