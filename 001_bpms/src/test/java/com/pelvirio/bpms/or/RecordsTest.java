/*
 * Drives the My records pages and API over three Orders instances that seed starts: one moved past
 * task 1 by executing and saving its task through PeQbpmContext, one with task 1 allocated to the
 * administrator and one offered. Because the engine moves the token only after the commit, seed
 * polls workitemOf until the first instance shows a new task. The tests only read these instances,
 * so counts such as three processes and four tasks hold whatever order they run in. The static
 * helpers ids, list, contentType and utf16 are shared with ProcessManagementTest.
 */
package com.pelvirio.bpms.or;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.user.UserSeed;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;

/**
 * My records (/OR and /API/OR): the processes and tasks the user took part in, searched, sorted,
 * paged and exported, and the statistics of them. The setup seeds three instances of one model:
 * one whose first task the administrator finished (now at task 2), one at task 1 allocated to the
 * administrator, and one offered to the root group.
 */
public class RecordsTest extends WebAppTestSupport {

	/**
	 * Id of the Orders model, read through an instance since the seed gives instance ids.
	 */
	private static long modelId;
	/**
	 * Instance whose task 1 the seed completes; after seeding it waits at task 2.
	 */
	private static long finished;
	private static long allocated;
	/**
	 * Instance whose task 1 is offered to the root group, not allocated.
	 */
	private static long offered;

	@BeforeClass
	public static void seed() throws Exception {
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		ProcessSeed seed = ProcessSeed.model(spring(), "Orders");
		// Instances are started in this order; lists run newest first by default, so pages show
		// offered, allocated, finished.
		finished = seed.instanceAtTask(admin, 1);
		allocated = seed.instanceAtTask(admin, 1);
		offered = seed.offeredAtTask(1);
		modelId = spring().getBean(ProcessInstanceDao.class).find(allocated).getProcessModelInfo().getId();

		// task1 is read before the task runs, so the loop below can tell when a different task has
		// appeared.
		long task1 = seed.workitemOf(finished);
		PeQbpmContext pe = spring().getBean(PeQbpmContext.class);
		WorkitemForm form = new WorkitemForm();
		// The form goes through executeWorkitem before its data entry "0" is read and set;
		// saveInputData then stores Chairs for the same task.
		pe.executeWorkitem(task1, form);
		form.getData().get("0").setInput("Chairs");
		pe.saveInputData(task1, form);
		// the engine moves the token on to task 2 after the commit
		long next = task1;
		// Up to 40 tries 250 ms apart, about ten seconds; workitemOf throws IllegalStateException
		// while the instance has no task to give, and the loop ends once it gives one other than
		// task1. If none appears in time the seed returns without an error and the later counts
		// show it.
		for (int i = 0; i < 40 && next == task1; i++) {
			Thread.sleep(250);
			try {
				next = seed.workitemOf(finished);
			} catch (IllegalStateException e) {
				// task 2 is not there yet
			}
		}
	}

	@Test
	public void myProcessesAreSearchedSortedPagedAndExported() throws Exception {
		Browser browser = admin();
		browser.get("/OR/ProcessInstance/listView?processModelInfoId=" + modelId);
		assertEquals(200, browser.status);
		assertTrue(browser.body.contains("Orders"));
		assertTrue(browser.body.contains("process-instance-criteria"));

		// No criteria posted: the list covers all my processes, newest first, two per page, with a
		// Next link to start 2.
		browser.post("/OR/ProcessInstance/list", "limit", "2");
		assertTrue(browser.body, browser.body.contains("3 found."));
		assertEquals(list(offered, allocated), ids(browser.body));
		assertTrue(browser.body.contains("start=2\">Next</a>"));
		browser.post("/OR/ProcessInstance/list", "limit", "2", "start", "2");
		assertEquals(list(finished), ids(browser.body));
		assertTrue(browser.body.contains(">Previous</a>"));
		// sort and dir apply to posted criteria, as the page posts them
		browser.post("/OR/ProcessInstance/list", "criteria", "<process-instance-criteria/>", "limit", "5", "dir", "ASC");
		assertEquals(list(finished, allocated, offered), ids(browser.body));

		// the criteria choose: no instance has ended
		String ended = "<process-instance-criteria><states><state>ENDED</state></states></process-instance-criteria>";
		browser.post("/OR/ProcessInstance/list", "criteria", ended, "limit", "5");
		// No instance has ended, so the ENDED state matches nothing.
		assertTrue(browser.body.contains("0 found."));

		// The export is fetched raw to read its Content-Type header.
		assertTrue(contentType(browser, "/OR/ProcessInstance/listAllCsv").startsWith("text/csv"));
		browser.get("/OR/ProcessInstance/listAllCsv?processModelInfoId=" + modelId);
		String[] lines = browser.body.split("\r?\n");
		// Header plus one line per instance.
		assertEquals(4, lines.length);
		assertTrue(lines[0].startsWith("\"Process Model ID\",\"Process Model\""));
		browser.post("/OR/ProcessInstance/listCsv", "criteria", "<process-instance-criteria/>", "limit", "1", "dir", "ASC");
		lines = browser.body.split("\r?\n");
		assertEquals(2, lines.length);
		// Ascending with limit 1 leaves only the oldest instance, finished, still Started since it
		// only left task 1.
		assertTrue(lines[1], lines[1].startsWith(modelId + ",\"Orders\",1," + finished + ",\"Started\","));

		// The UTF-16 export separates fields with tabs and has the same header and three rows.
		String tsv = utf16(browser, "/OR/ProcessInstance/listCsvUtf16?limit=5");
		assertEquals(4, tsv.split("\r?\n").length);
		assertTrue(tsv.startsWith("\"Process Model ID\"\t\"Process Model\"\t"));

		browser.get("/OR/ProcessInstance/statistics?processModelInfoId=" + modelId);
		assertEquals(200, browser.status);
		assertTrue(browser.body.contains("Orders"));
	}

	@Test
	public void aSearchTheCodeRefusesShowsWhy() throws Exception {
		Browser browser = admin();
		// Each refused input gives 400 and a message naming the rule or echoing the input.
		browser.post("/OR/ProcessInstance/list", "limit", "0");
		assertEquals(400, browser.status);
		assertTrue(browser.body.contains("The number per page must be 1 or more."));
		browser.post("/OR/ProcessInstance/list", "criteria", "no xml", "limit", "5");
		assertEquals(400, browser.status);
		assertTrue(browser.body.contains("criteria: no xml"));
		// criteria that parse but fail validation: a data criterion without its method
		String noMethod = "<process-instance-criteria><data><string><data-definition-number>0</data-definition-number></string></data></process-instance-criteria>";
		browser.post("/OR/ProcessInstance/list", "criteria", noMethod, "limit", "5");
		assertEquals(400, browser.status);
		// The page shows the refused criteria escaped inside the message.
		assertTrue(browser.body, browser.body.contains("<li>The search criteria are not valid. (criteria: &lt;process-instance-criteria&gt;"));
		browser.get("/API/OR/ProcessInstance/list?limit=5&criteria=" + URLEncoder.encode(noMethod, "UTF-8"));
		// The API reports the same failure as JSON naming the parameter and the Validation type.
		assertTrue(browser.body, browser.body.contains("\"param\":\"criteria\",\"type\":\"Validation\""));
		browser.post("/OR/Workitem/list", "start", "-1", "limit", "5");
		assertEquals(400, browser.status);
		assertTrue(browser.body.contains("The start must be 0 or more."));
		// An unknown model id on the list view ends in 500 rather than 400.
		assertEquals(500, browser.get("/OR/ProcessInstance/listView?processModelInfoId=99999").status);
	}

	@Test
	public void myTasksAreFilteredByTheQuickOptionsAndExported() throws Exception {
		Browser browser = admin();
		browser.get("/OR/Workitem/listView?processModelInfoId=" + modelId);
		assertEquals(200, browser.status);
		assertTrue(browser.body.contains("<option value=\"" + modelId + "\" selected>Orders</option>"));
		// Without an option the task list view preselects END, shown as Finished.
		assertTrue(browser.body.contains("<option value=\"END\" selected>Finished</option>"));
		assertTrue(browser.body.contains("workitem-criteria"));

		// open tasks: task 1 allocated, task 1 offered, task 2 of the finished one
		browser.post("/OR/Workitem/list", "option", "OPERATING", "limit", "10");
		assertTrue(browser.body, browser.body.contains("3 found."));
		// END with the model finds the one finished task, task 1 of finished; ids reads that
		// instance's id from the row.
		browser.post("/OR/Workitem/list", "option", "END", "limit", "10", "processModelInfoId", String.valueOf(modelId));
		assertTrue(browser.body.contains("1 found."));
		assertEquals(list(finished), ids(browser.body));
		// No task has a time limit that has passed.
		browser.post("/OR/Workitem/list", "option", "TIMELIMIT_PAST", "limit", "10");
		assertTrue(browser.body.contains("0 found."));

		browser.post("/OR/Workitem/listCsv", "option", "OPERATING", "limit", "10");
		String[] lines = browser.body.split("\r?\n");
		// Header plus the three open tasks; the header ends with the start and end columns.
		assertEquals(4, lines.length);
		assertTrue(lines[0].endsWith("\"Started\",\"Ended\""));
		// This month's finished tasks: the header and the task finished during seeding.
		assertEquals(2, utf16(browser, "/OR/Workitem/listCsvUtf16?option=END_THIS_MONTH&limit=10").split("\r?\n").length);
		browser.get("/OR/Workitem/listAllCsv?processModelInfoId=" + modelId);
		// All four tasks of the model, three open and one finished, plus the header.
		assertEquals(5, browser.body.split("\r?\n").length);

		assertEquals(200, browser.get("/OR/Workitem/statistics?processModelInfoId=" + modelId).status);
		// The statistics page offers the root group as a choice.
		assertTrue(browser.body.contains("<option value=\"" + spring().getBean(QgroupDao.class).queryRootGroup().getId() + "\">"));

		browser.get("/OR/ProcessModel/list");
		assertTrue(browser.body.contains("processModelInfoId=" + modelId));
		// A category option that matches no model leaves Orders out.
		browser.get("/OR/ProcessModel/list?option=categoryNoSuchCategory");
		assertFalse(browser.body.contains("processModelInfoId=" + modelId));
	}

	@Test
	public void theApiGivesMyRecordsAsJson() throws Exception {
		Browser browser = admin();
		browser.get("/API/OR/ProcessInstance/list?limit=10&processModelInfoId=" + modelId);
		assertEquals(200, browser.status);
		// The JSON count covers all three instances, and the list follows it.
		assertTrue(browser.body, browser.body.startsWith("{\"count\":3,\"processInstances\":[{"));
		assertTrue(browser.body.contains("\"processInstanceState\":\"STARTED\""));
		browser.get("/API/OR/Workitem/list?option=END&limit=10");
		assertTrue(browser.body, browser.body.startsWith("{\"count\":1,\"workitems\":[{"));
		assertTrue(browser.body.contains("\"nodeName\":\"Task 1\""));
		browser.get("/API/OR/ProcessModel/list");
		assertTrue(browser.body.contains("\"processModelInfoName\":\"Orders\""));

		Calendar now = Calendar.getInstance();
		// Calendar months count from 0, so one is added for the API's month.
		browser.get("/API/OR/ProcessModel/statistics?year=" + now.get(Calendar.YEAR) + "&month=" + (now.get(Calendar.MONTH) + 1));
		assertTrue(browser.body, browser.body.contains("\"count\":1") && browser.body.contains("\"processModelInfoName\":\"Orders\""));
		browser.get("/API/OR/ProcessModel/statistics?year=2000&month=1");
		assertEquals("{\"stats\":[]}", browser.body);
		browser.get("/API/OR/WorkitemStatistics/daily");
		assertTrue(browser.body, browser.body.contains("\"count\":1"));
		browser.get("/API/OR/ColleagueStatistics/mytasks?qgroupId=" + spring().getBean(QgroupDao.class).queryRootGroup().getId());
		assertTrue(browser.body, browser.body.startsWith("{\"statistics\":[{"));

		browser.get("/API/OR/Workitem/list?limit=x");
		assertEquals(400, browser.status);
		// A limit that doesn't parse gives 400 and an error JSON with its code, input, parameter
		// and type.
		assertEquals("{\"errors\":[{\"errorCode\":\"10013\",\"input\":\"x\",\"param\":\"limit\",\"type\":\"InvalidLimit\"}]}", browser.body);
		// A browser that has not logged in gets 401 from the API.
		assertEquals(401, new Browser().get("/API/OR/ProcessModel/list").status);
	}

	@Test
	public void theStatisticsApiAnswersEachRequestForItself() throws Exception {
		// A second user, created here after the seed, so none of the seeded processes are theirs.
		UserSeed.user(spring(), "bob@example.com", "Bob", "bobpass01");
		Browser bob = new Browser().login("bob@example.com", "bobpass01");
		long root = spring().getBean(QgroupDao.class).queryRootGroup().getId();
		assertTrue(bob.get("/API/OR/ColleagueStatistics/mytasks?qgroupId=" + root).body.startsWith("{\"statistics\":[{"));
		// Without a group the colleague statistics are empty.
		assertEquals("{\"statistics\":[]}", bob.get("/API/OR/ColleagueStatistics/mytasks").body);

		// the daily counts too are the request's own: a request at the same time gets an action of its own
		assertEquals("request", ((ConfigurableApplicationContext) spring()).getBeanFactory()
				.getBeanDefinition("api-or-workitemStatisticsAction").getScope());
	}

	/** The process instance ids of a page, in order. */
	static List<Long> ids(String body) {
		List<Long> ids = new ArrayList<Long>();
		// Matches the first cell of each processInstance or workitem row, with or without a link
		// and a p prefix; on task lists that cell also holds the instance id, as the tests compare
		// it with instance ids. For <tr class="processInstance"><td><a href="x">p12 it yields 12.
		Matcher m = Pattern.compile("<tr class=\"(?:processInstance|workitem)\">\\s*<td>(?:<a [^>]*>)?p?(\\d+)").matcher(body);
		while (m.find()) {
			ids.add(Long.valueOf(m.group(1)));
		}
		return ids;
	}

	/**
	 * Boxes the longs into a list so it can be compared with the result of ids by equals.
	 */
	static List<Long> list(long... values) {
		List<Long> list = new ArrayList<Long>();
		for (long v : values) {
			list.add(v);
		}
		return list;
	}

	/**
	 * Sends a plain GET on the browser's HTTP client and returns the Content-Type header; the body
	 * is consumed so the connection is freed for the next request.
	 */
	static String contentType(Browser browser, String path) throws Exception {
		HttpResponse response = browser.http.execute(new HttpGet(base + path));
		EntityUtils.consume(response.getEntity());
		return response.getFirstHeader("Content-Type").getValue();
	}

	/** A tab-separated export: UTF-16LE after its byte order mark. */
	static String utf16(Browser browser, String path) throws Exception {
		HttpResponse response = browser.http.execute(new HttpGet(base + path));
		byte[] bytes = EntityUtils.toByteArray(response.getEntity());
		// Bytes are signed in Java, so each is masked before comparing with 0xFF and 0xFE, the
		// UTF-16 little-endian byte order mark.
		assertEquals(0xFF, bytes[0] & 0xFF);
		assertEquals(0xFE, bytes[1] & 0xFF);
		// Decodes from offset 2 so the byte order mark is not part of the text.
		return new String(bytes, 2, bytes.length - 2, "UTF-16LE");
	}
}
