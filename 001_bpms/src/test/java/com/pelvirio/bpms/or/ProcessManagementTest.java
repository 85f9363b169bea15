/*
 * Drives the process management pages and their JSON and XML API through a browser logged in as
 * the administrator, over models seeded once for the class, and checks what a manager may see and
 * do against what a process history viewer and a user with no authority get. The seed stores model
 * and instance ids in static fields that every test reads. Purchases instances are never changed,
 * so its counts stay at two, while tests that stop, delete, correct or reallocate start their own
 * Repairs instances. Row ids are compared with the ids and list helpers of RecordsTest, and
 * criteria builds the search XML that both pages and API take.
 */
package com.pelvirio.bpms.or;

import static com.pelvirio.bpms.or.RecordsTest.ids;
import static com.pelvirio.bpms.or.RecordsTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.ProcessAuthorityDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.ProcessAuthorityService;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;

/**
 * Process management (/PIM and /API/PIM): the processes of the models the user manages, searched,
 * viewed, stopped, deleted, their data corrected and reported, their tasks reallocated. The
 * administrator imports the models and so manages them, except "Audits", where the setup leaves
 * the administrator a process history viewer only, and "Secret", where it leaves no authority.
 */
public class ProcessManagementTest extends WebAppTestSupport {

	/**
	 * The administrator as a user record, handed to ProcessSeed so that the seeded tasks are
	 * allocated to that user.
	 */
	private static Quser admin;
	/** Purchases: two instances that the tests only read. */
	private static long purchases, allocated, offered;
	/** Repairs: instances that the tests stop, delete, correct and reallocate. */
	private static ProcessSeed repairs;
	/**
	 * Model ids (audits, secret) and one instance at task 1 of each (audited, secretInstance),
	 * kept to check the history-viewer-only and the no-authority cases.
	 */
	private static long audits, audited, secret, secretInstance;

	@BeforeClass
	public static void seed() throws Exception {
		// Order matters here: the instances are all started while the administrator still holds
		// the authorities the import gives, and the authorities are taken away only after that.
		admin = ProcessSeed.login(spring(), ADMIN);
		ProcessSeed seed = ProcessSeed.model(spring(), "Purchases");
		// One Purchases instance with task 1 allocated to the administrator and one with task 1
		// only offered, so the lists hold two instances in different task states.
		allocated = seed.instanceAtTask(admin, 1);
		offered = seed.offeredAtTask(1);
		// Both instances belong to the same model, so the model id is read through either one.
		purchases = modelOf(allocated);
		repairs = ProcessSeed.model(spring(), "Repairs");
		audited = ProcessSeed.model(spring(), "Audits").instanceAtTask(admin, 1);
		audits = modelOf(audited);
		secretInstance = ProcessSeed.model(spring(), "Secret").instanceAtTask(admin, 1);
		secret = modelOf(secretInstance);
		// Removal runs before the viewer authority is added, because removeAuthorities drops every
		// authority of the model and would take the new one as well.
		removeAuthorities(audits);
		removeAuthorities(secret);
		spring().getBean(ProcessAuthorityService.class).addProcessAuthority(audits,
				ProcessAuthority.Type.PROCESS_HISTORY_VIEWER, ADMIN);
	}

	@Test
	public void managedProcessesAreListedViewedAndExported() throws Exception {
		Browser browser = admin();
		browser.get("/PIM/ProcessModel/list");
		// The model list shows Audits, where the only authority is history viewer, and leaves out
		// Secret, where there is none.
		assertTrue(browser.body.contains(">Purchases<") && browser.body.contains(">Audits<"));
		assertFalse(browser.body.contains(">Secret<"));

		browser.get("/PIM/ProcessInstance/listView?processModelInfoId=" + purchases);
		assertEquals(200, browser.status);
		assertTrue(browser.body.contains("Purchases") && browser.body.contains("&lt;process-model-info-id&gt;" + purchases));
		// With limit 1 the count still reports both instances but the page holds one row;
		// ascending order puts allocated, created before offered, first.
		browser.post("/PIM/ProcessInstance/list", "criteria", criteria(purchases, ""), "limit", "1", "dir", "ASC");
		assertTrue(browser.body, browser.body.contains("2 found."));
		assertEquals(list(allocated), ids(browser.body));
		assertTrue(browser.body.contains("/PIM/ProcessInstance/view?processInstanceId=" + allocated));
		// Empty criteria cover every model the user may see: the Audits instance is listed, the
		// Secret one is not.
		browser.post("/PIM/ProcessInstance/list", "criteria", "<process-instance-criteria/>", "limit", "20");
		assertTrue(browser.body.contains(">p" + audited + "</a>"));
		assertFalse(browser.body.contains(">p" + secretInstance + "</a>"));

		browser.get("/PIM/ProcessInstance/listAllCsv?processModelInfoId=" + purchases);
		// Splitting on an optional carriage return counts CRLF and LF line ends alike; the three
		// lines are the header and one per Purchases instance.
		String[] lines = browser.body.split("\r?\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].startsWith("\"Process Model ID\",\"Process Model\""));
		assertTrue(lines[1], lines[1].startsWith(purchases + ",\"Purchases\",1,") && lines[1].contains(",\"Started\","));
		// listCsv with limit 5 also gives the header and two rows, since only two instances match.
		browser.post("/PIM/ProcessInstance/listCsv", "criteria", criteria(purchases, ""), "limit", "5");
		assertEquals(3, browser.body.split("\r?\n").length);

		// A manager's view shows the state, a process data row, the task with its state and user,
		// and a link to the data correction form.
		browser.get("/PIM/ProcessInstance/view?processInstanceId=" + allocated);
		assertTrue(browser.body.contains("<td class=\"state\">Started</td>"));
		assertTrue(browser.body.contains("<tr class=\"processData\"><th>Subject</th>"));
		assertTrue(browser.body.contains("<tr class=\"workitem\"><td>Task 1</td><td>Allocated</td><td>Administrator</td>"));
		assertTrue(browser.body.contains("/PIM/ProcessInstanceForm/view?processInstanceId=" + allocated));

		assertTrue(browser.get("/PIM/ProcessInstance/statistics?processModelInfoId=" + purchases).body.contains("Purchases"));
		// Statistics and the full CSV export of a model without authority answer 403, not an empty
		// result.
		assertEquals(403, browser.get("/PIM/ProcessInstance/statistics?processModelInfoId=" + secret).status);
		assertEquals(403, browser.get("/PIM/ProcessInstance/listAllCsv?processModelInfoId=" + secret).status);
	}

	@Test
	public void aManagerStopsAndDeletesProcessesAHistoryViewerOnlySeesThem() throws Exception {
		Browser browser = admin();
		// New Repairs instances, one at task 1 and one at task 2, are started here so that
		// stopping and deleting leave the shared Purchases data alone.
		long stopped = repairs.instanceAtTask(admin, 1);
		long deleted = repairs.instanceAtTask(admin, 2);
		// Stop answers with a redirect; following it lands on the instance view, where the state
		// is Failed and neither the stop button nor the correction link is offered any more.
		browser.post("/PIM/ProcessInstance/stop", "processInstanceId", String.valueOf(stopped));
		assertEquals(302, browser.status);
		browser.follow();
		assertTrue(browser.body.contains("<td class=\"state\">Failed</td>"));
		assertFalse(browser.body.contains("/PIM/ProcessInstance/stop\""));
		assertFalse(browser.body.contains("ProcessInstanceForm/view"));

		browser.post("/PIM/ProcessInstance/delete", "processInstanceId", String.valueOf(deleted));
		// The model id is read through the stopped instance because the deleted one can no longer
		// be found: find now gives null, and modelOf on it would fail.
		assertTrue(browser.location, browser.location.endsWith("/PIM/ProcessInstance/listView?processModelInfoId=" + modelOf(stopped)));
		assertEquals(null, spring().getBean(ProcessInstanceDao.class).find(deleted));

		// a history viewer sees the instance, without its data, and may not stop it
		browser.get("/PIM/ProcessInstance/view?processInstanceId=" + audited);
		// A history viewer gets the view page with status 200 but no process data rows, and 403
		// for stop and delete; an instance of Secret is refused outright.
		assertEquals(200, browser.status);
		assertFalse(browser.body.contains("class=\"processData\""));
		assertEquals(403, browser.post("/PIM/ProcessInstance/stop", "processInstanceId", String.valueOf(audited)).status);
		assertEquals(403, browser.post("/PIM/ProcessInstance/delete", "processInstanceId", String.valueOf(audited)).status);
		assertEquals(403, browser.get("/PIM/ProcessInstance/view?processInstanceId=" + secretInstance).status);
	}

	@Test
	public void processDataIsCorrectedAndAWrongValueIsRefused() throws Exception {
		Browser browser = admin();
		long corrected = repairs.instanceAtTask(admin, 1);
		// The correction form has one input per data definition: data[0] is Subject and data[1] is
		// Amount, as the view rows below show.
		browser.get("/PIM/ProcessInstanceForm/view?processInstanceId=" + corrected);
		assertEquals(200, browser.status);
		assertTrue(browser.body.contains("name=\"data[0].input\""));
		assertTrue(browser.body.contains("name=\"data[1].input\""));

		// A non-number for Amount is refused: the form comes back with status 200, the field
		// marked and the entered text kept, and nothing is stored, since Subject stays empty
		// though Roof was sent with it.
		browser.post("/PIM/ProcessInstanceForm/save", "processInstanceId", String.valueOf(corrected),
				"data[0].input", "Roof", "data[1].input", "many");
		assertEquals(200, browser.status);
		assertTrue(browser.body, browser.body.contains("data-field=\"data[1].input\""));
		assertTrue(browser.body.contains("value=\"many\""));
		assertTrue(browser.get("/PIM/ProcessInstance/view?processInstanceId=" + corrected).body
				.contains("<tr class=\"processData\"><th>Subject</th><td></td>"));

		// A valid save redirects to the view, where Amount is shown with two decimals, 1200 as
		// 1200.00.
		browser.post("/PIM/ProcessInstanceForm/save", "processInstanceId", String.valueOf(corrected),
				"data[0].input", "Roof", "data[1].input", "1200");
		assertEquals(302, browser.status);
		browser.follow();
		assertTrue(browser.body, browser.body.contains("<tr class=\"processData\"><th>Subject</th><td>Roof</td>"));
		assertTrue(browser.body, browser.body.contains("<th>Amount</th><td>1200.00</td>"));

		// the data search finds it, and the process data list shows it
		browser.post("/PIM/ProcessData/list", "processModelInfoId", String.valueOf(modelOf(corrected)),
				"criteria", criteria(modelOf(corrected), "<data><string><data-definition-number>0</data-definition-number><contains/><value>roof</value></string></data>"),
				"limit", "10");
		// The contains criterion on data 0 finds Roof from roof, so this search matches without
		// regard to case.
		assertEquals(list(corrected), ids(browser.body));

		// The correction form of an instance the user only sees as history viewer is refused.
		assertEquals(403, browser.get("/PIM/ProcessInstanceForm/view?processInstanceId=" + audited).status);
	}

	@Test
	public void processDataListsKeepTheirCriteriaInTheSession() throws Exception {
		Browser browser = admin();
		// Opening the list view stores criteria for this model in the session.
		browser.get("/PIM/ProcessData/listView?processModelInfoId=" + purchases);
		assertEquals(200, browser.status);
		assertTrue(browser.body.contains("&lt;process-model-info-id&gt;" + purchases));
		// no criteria and no model sent: the ones in the session
		browser.get("/PIM/ProcessData/list?limit=10");
		assertTrue(browser.body, browser.body.contains("2 found."));
		// Default order is descending, so the later offered instance comes before allocated.
		assertEquals(list(offered, allocated), ids(browser.body));
		// another model starts new criteria
		browser.get("/PIM/ProcessData/list?limit=10&processModelInfoId=" + audits);
		assertTrue(browser.body.contains("1 found."));
		// After the Audits list, the list view shows Audits in its criteria, so the session now
		// holds the new ones.
		assertTrue(browser.get("/PIM/ProcessData/listView").body.contains("&lt;process-model-info-id&gt;" + audits));
		// A limit that is not a number is refused and the limit field is marked on the page.
		browser.get("/PIM/ProcessData/list?limit=many");
		assertTrue(browser.body.contains("data-field=\"limit\""));
	}

	@Test
	public void reportsAreSavedViewedListedAndDeleted() throws Exception {
		Browser browser = admin();
		String criteria = criteria(purchases, "");
		// Save answers with the report id alone as the body; saving again with reportId changes
		// the same report, renaming it here, and returns the same id.
		browser.post("/API/PIM/ProcessInstanceReport/save", "name", "Open purchases", "criteria", criteria, "share", "true");
		assertEquals(200, browser.status);
		String id = browser.body;
		assertTrue(id, id.matches("\\d+"));
		browser.post("/API/PIM/ProcessInstanceReport/save", "reportId", id, "name", "Purchases", "criteria", criteria);
		assertEquals(id, browser.body);
		browser.get("/API/PIM/ProcessInstanceReport/view?reportId=" + id);
		// The stored criteria come back as XML holding the model id.
		assertTrue(browser.body, browser.body.contains("<process-model-info-id>" + purchases + "</process-model-info-id>"));

		browser.get("/PIM/ProcessInstanceReport/list");
		// The report list links each report with its id and model id, under its new name.
		assertTrue(browser.body.contains("reportId=" + id + "&processModelInfoId=" + purchases + "\">Purchases</a>"));
		browser.get("/PIM/ProcessInstance/listView?reportId=" + id + "&processModelInfoId=" + purchases);
		assertTrue(browser.body.contains("Report: Purchases"));

		browser.post("/PIM/ProcessInstanceReport/delete", "reportId", id);
		browser.follow();
		assertTrue(browser.body.contains("Deleted the report."));
		assertFalse(browser.body.contains("reportId=" + id));
		// Once deleted the report can't be viewed (500), and criteria that are not XML are refused
		// with a JSON error body.
		assertEquals(500, browser.get("/API/PIM/ProcessInstanceReport/view?reportId=" + id).status);
		assertEquals(500, browser.post("/API/PIM/ProcessInstanceReport/save", "name", "Bad", "criteria", "no xml").status);
		assertTrue(browser.body.contains("\"errorCode\":\"00000\""));
	}

	@Test
	public void reportsThatAreNotSharedAreSavedPrivate() throws Exception {
		Browser browser = admin();
		browser.get("/PIM/ProcessInstance/listView?processModelInfoId=" + purchases);
		// The page sends a hidden __checkbox_share field beside the Shared box, so a form with the
		// box unticked still says that there was a checkbox.
		assertTrue(browser.body.contains("<input type=\"hidden\" name=\"__checkbox_share\" value=\"true\">"));
		// the form with "Shared" unticked
		browser.post("/API/PIM/ProcessInstanceReport/save", "name", "Mine", "__checkbox_share", "true", "criteria", criteria(purchases, ""));
		String id = browser.body;
		browser.get("/PIM/ProcessInstanceReport/list");
		// The report row shows the model name and No in the column after it, as the report was
		// saved without share.
		assertTrue(browser.body, browser.body.contains("reportId=" + id + "&processModelInfoId=" + purchases + "\">Mine</a></td>\n<td>Purchases</td><td>No</td>"));
	}

	@Test
	public void tasksAreListedAndReallocated() throws Exception {
		Browser browser = admin();
		browser.get("/PIM/Workitem/listView?processModelInfoId=" + purchases + "&option=OPERATING");
		assertTrue(browser.body.contains("<option value=\"" + purchases + "\" selected>Purchases</option>"));
		// the search criteria box, sent as shown
		Matcher shown = Pattern.compile("<textarea name=\"criteria\"[^>]*>([^<]+)</textarea>").matcher(browser.body);
		assertTrue(browser.body, shown.find());
		// The textarea shows the criteria HTML-escaped, so they are unescaped before being posted
		// back, as a browser would send them.
		browser.post("/PIM/Workitem/list", "criteria", StringEscapeUtils.unescapeHtml(shown.group(1)), "sort", "offerDatetime", "dir", "DESC", "start", "0", "limit", "20");
		assertEquals(200, browser.status);
		assertTrue(browser.body, browser.body.contains("2 found."));
		// The quick option OPERATING with a model id finds the same two open tasks without any
		// criteria XML.
		browser.post("/PIM/Workitem/list", "option", "OPERATING", "processModelInfoId", String.valueOf(purchases), "limit", "10");
		assertTrue(browser.body.contains("2 found."));
		browser.get("/PIM/Workitem/listAllCsv?processModelInfoId=" + purchases);
		// Header plus one line for each of the two tasks.
		assertEquals(3, browser.body.split("\r?\n").length);
		assertEquals(200, browser.get("/PIM/Workitem/statistics?processModelInfoId=" + purchases).status);

		// The offered instance's task is found through a seed handle for Purchases; its offered
		// users include the administrator.
		long offeredTask = ProcessSeed.model(spring(), "Purchases").workitemOf(offered);
		browser.get("/PIM/Workitem/offeredUsers?workitemId=" + offeredTask);
		assertTrue(browser.body.contains("<li class=\"offeredQuser\">Administrator (Root)</li>"));

		long pi = repairs.instanceAtTask(admin, 1);
		long task = repairs.workitemOf(pi);
		browser.get("/PIM/Workitem/reallocateEdit?workitemId=" + task);
		assertTrue(browser.body.contains("name=\"membershipId\""));
		// Reallocating without a membership keeps the form and marks membershipId as required.
		browser.post("/PIM/Workitem/reallocate", "workitemId", String.valueOf(task));
		assertTrue(browser.body.contains("data-field=\"membershipId\""));
		assertTrue(browser.body.contains("This field is required."));

		// The administrator's first membership is the target of the reallocation.
		long membership = spring().getBean(MembershipDao.class).findByQuser(admin).get(0).getId();
		browser.post("/PIM/Workitem/reallocate", "workitemId", String.valueOf(task), "membershipId", String.valueOf(membership));
		// Reallocation ends the old task as Failed and adds a new Task 1 allocated to the
		// administrator, then redirects to the instance view.
		assertTrue(browser.location, browser.location.endsWith("/PIM/ProcessInstance/view?processInstanceId=" + pi));
		browser.follow();
		assertTrue(browser.body.contains("<td>Task 1</td><td>Failed</td>"));
		assertTrue(browser.body.contains("<td>Task 1</td><td>Allocated</td><td>Administrator</td>"));
		// the replaced task can't be reallocated again
		browser.post("/PIM/Workitem/reallocate", "workitemId", String.valueOf(task), "membershipId", String.valueOf(membership));
		assertTrue(browser.body.contains("The task Task 1 cannot be reallocated: it is Failed."));
	}

	@Test
	public void theApiGivesManagedProcessesAsJsonAndXml() throws Exception {
		Browser browser = admin();
		browser.get("/API/PIM/ProcessInstance/list?limit=10&criteria=" + URLEncoder.encode(criteria(purchases,
				"<data><string><data-definition-number>0</data-definition-number><view/></string></data>"), "UTF-8"));
		// The view data criterion adds each instance's data to the JSON, keyed by data definition
		// number, here "0".
		assertTrue(browser.body, browser.body.startsWith("{\"count\":2,\"processInstances\":[{"));
		assertTrue(browser.body.contains("\"data\":{\"0\":{"));
		browser.get("/API/PIM/ProcessInstance/view?processInstanceId=" + allocated);
		assertTrue(browser.body, browser.body.contains("\"processInstanceId\":" + allocated) && browser.body.contains("\"data\":{"));
		browser.get("/API/PIM/ProcessInstance/view?processInstanceId=" + audited);
		// For a history viewer the data field is present but null.
		assertTrue(browser.body.contains("\"data\":null"));
		browser.get("/API/PIM/ProcessInstance/viewXml?processInstanceId=" + allocated);
		assertTrue(browser.body, browser.body.startsWith("<?xml"));

		browser.get("/API/PIM/ProcessModel/list");
		assertTrue(browser.body, browser.body.contains("\"processModelInfoName\":\"Audits\"") && !browser.body.contains("Secret"));
		// Each model carries the user's authorities on it; Audits has only the history viewer one.
		assertTrue(browser.body.contains("\"authorities\":[\"PROCESS_HISTORY_VIEWER\"]"));
		browser.get("/API/PIM/ProcessModel/viewXml?processModelInfoId=" + purchases);
		assertTrue(browser.body, browser.body.startsWith("<?xml"));
		browser.get("/API/PIM/ProcessModel/statistics?year=2000&month=1");
		// No process was seeded in that month, so the statistics list is empty.
		assertEquals("{\"stats\":[]}", browser.body);
		browser.get("/API/PIM/ProcessDataDefinition/list?processModelInfoId=" + purchases);
		assertTrue(browser.body, browser.body.contains("\"name\":\"Subject\"") && browser.body.contains("\"name\":\"Amount\""));
		browser.get("/API/PIM/Workitem/errorList");
		assertEquals("{\"count\":0,\"workitems\":[]}", browser.body);

		// An id that parses but has no instance gives an error code in the body; one that doesn't
		// parse gives 400 with the parameter's error type, a model without authority 403, and a
		// missing id 500.
		browser.get("/API/PIM/ProcessInstance/view?processInstanceId=99999");
		assertTrue(browser.body, browser.body.contains("\"errorCode\":\"20016\""));
		assertEquals(400, browser.get("/API/PIM/ProcessInstance/view?processInstanceId=abc").status);
		assertTrue(browser.body.contains("\"type\":\"InvalidProcessInstanceId\""));
		assertEquals(403, browser.get("/API/PIM/ProcessModel/viewXml?processModelInfoId=" + secret).status);
		assertEquals(500, browser.get("/API/PIM/ProcessInstance/viewXml").status);
	}

	/**
	 * Wraps the model id and a data fragment into process instance criteria XML; data goes in as
	 * is, so it must be well-formed XML, and an empty string leaves criteria on the model alone.
	 */
	private static String criteria(long model, String data) {
		return "<process-instance-criteria><process-model-info-id>" + model + "</process-model-info-id>" + data
				+ "</process-instance-criteria>";
	}

	/**
	 * Reads the model of an instance through the DAO; the instance must exist, since find gives
	 * null for one that doesn't.
	 */
	private static long modelOf(long processInstanceId) {
		return spring().getBean(ProcessInstanceDao.class).find(processInstanceId).getProcessModelInfo().getId();
	}

	/**
	 * Drops every authority on the model inside one transaction from the transactionManager bean,
	 * so the lookup and each remove share it; model is final because the anonymous callback reads
	 * it.
	 */
	private static void removeAuthorities(final long model) {
		new TransactionTemplate(spring().getBean("transactionManager", PlatformTransactionManager.class))
				.execute(new TransactionCallbackWithoutResult() {
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						ProcessAuthorityDao dao = spring().getBean(ProcessAuthorityDao.class);
						for (ProcessAuthority authority : dao.findByProcessModelInfo(
								spring().getBean(ProcessModelInfoDao.class).find(model))) {
							dao.remove(authority);
						}
					}
				});
	}
}
