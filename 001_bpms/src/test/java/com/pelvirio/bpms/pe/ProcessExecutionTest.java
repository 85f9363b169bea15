/*
 * Drives the process execution screens, their smartphone versions under /SP and a few PIM pages
 * over HTTP. It checks pages, redirects, statuses, and stored state that is read through DAOs
 * inside transactions. The setup seeds three models and changes two of them. Colour claim gains a
 * file field and a select on Task 1 that Task 2 may only read, plus an HTML design for Task 1.
 * Team claim's first swimlane becomes a team. Tests start their own instances with ProcessSeed and
 * wait with nextWorkitem, because the next task appears only after a delay;
 * ProcessExecutionApiTest also uses find and nextWorkitem.
 */
package com.pelvirio.bpms.pe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.ProcessDataAccessibilityDao;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.file.FileCounter;
import com.pelvirio.bpms.core.file.FileRepositoryManager;
import com.pelvirio.bpms.core.file.LocalFileStoreAdapter;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.processdata.SimpleSelectDetail;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;

/**
 * The process execution screens (/PE, /SP/PE) through the web app in Tomcat: with no licence a start is refused;
 * the jobs after a start run on instances the setup seeds at a task (ProcessSeed).
 */
public class ProcessExecutionTest extends WebAppTestSupport {

	/**
	 * The logged-in admin user, passed to instanceAtTask to start instances as that user.
	 */
	private static Quser admin;
	/**
	 * The unchanged Expense claim model, with Subject as data[0] and a number as data[1] on its
	 * Task 1 form.
	 */
	private static ProcessSeed seed;
	/**
	 * The Colour claim model. Its form posts Attachments as data[3].selects and Colour as
	 * data[4].selects, matching the numbers given to addField.
	 */
	private static ProcessSeed fields;
	/**
	 * The Team claim model, whose first swimlane the setup turns into a team.
	 */
	private static ProcessSeed team;

	/**
	 * The test model; a copy whose Task 1 also writes shared files (Attachments) and a choice (Colour) that Task 2
	 * reads, with an HTML design of Task 1 that has no style and places only Subject and Colour; and a copy whose
	 * swimlane is a team
	 */
	@BeforeClass
	public static void seedModel() throws Exception {
		// Log in first, so that the returned user exists when the seeds start instances.
		admin = ProcessSeed.login(spring(), ADMIN);
		seed = ProcessSeed.model(spring(), "Expense claim");
		fields = ProcessSeed.model(spring(), "Colour claim");
		team = ProcessSeed.model(spring(), "Team claim");
		// One transaction covers the lookup by name, the added fields, their Task 2 access, the
		// design and the swimlane change.
		inTransaction(new Callable<Void>() {
			public Void call() {
				// findByName returns a list, and get(0) throws if the seed did not create the
				// model. Only the latest version is changed.
				ProcessModel model = spring().getBean(ProcessModelInfoDao.class).findByName("Colour claim").get(0).getLatestProcessModel();
				SimpleSelectDetail colours = new SimpleSelectDetail();
				colours.getItemList().add(new Item("R", "Red"));
				colours.getItemList().add(new Item("G", "Green"));
				// addField gives each field read-write access on Task 1. The loop then adds
				// read-only access on Task 2, so Task 2 shows both fields but cannot change them.
				for (long definition : new long[] { ProcessExecutionApiTest.addField(model, 3, "Attachments", ProcessDataDefinition.DataType.FILE2, null, null),
						ProcessExecutionApiTest.addField(model, 4, "Colour", ProcessDataDefinition.DataType.SELECT, null, colours) }) {
					ProcessDataAccessibility readOnly = new ProcessDataAccessibility();
					readOnly.setNode(fields.node("Task 2"));
					// The definition is loaded again by id, because addField returns only the id.
					readOnly.setProcessDataDefinition(spring().getBean(ProcessDataDefinitionDao.class).findOrException(definition));
					readOnly.setAccessibility(ProcessDataAccessibility.Accessibility.READONLY);
					spring().getBean(ProcessDataAccessibilityDao.class).persist(readOnly);
				}
				// With this design in place, the view of Task 1 redirects to the HTML form, as
				// designWithoutStyleHasAnEmptyStyle checks. It places the elements data-0 and
				// data-4.
				ActivityFormDesign design = new ActivityFormDesign();
				design.setProcessModel(model);
				// The design is tied to the node by its number, taken from the seed's Task 1 node.
				design.setNodeNumber(fields.node("Task 1").getNodeNumber());
				design.setType(ActivityFormDesign.Type.HTML);
				design.setDetail("<html><body><div id=\"data-0\"></div><div id=\"data-4\"></div></body></html>");
				spring().getBean(ActivityFormDesignDao.class).persist(design);
				// Only the first swimlane of the latest version becomes a team, and no persist
				// call follows.
				spring().getBean(ProcessModelInfoDao.class).findByName("Team claim").get(0).getLatestProcessModel().getSwimlanes().get(0)
						.setSwimlaneType(Swimlane.Type.TEAM);
				return null;
			}
		});
	}

	/**
	 * With no licence for running processes, every start path is refused. The list and model pages
	 * still offer the start, but these all answer with the licence message, or error 30004 from
	 * the API: start, batch start, the smartphone confirm and start, and start with reused data.
	 * The count must rise by exactly one: the instance that ProcessSeed creates in the middle.
	 */
	@Test
	public void startIsRefusedWithTheLicenceMessageAndCreatesNothing() throws Exception {
		Browser browser = admin();
		browser.get("/PE/ProcessModel/listView");
		assertTrue(browser.body, browser.body.contains("id=\"instanceExceeding\""));
		// The list page loads its models from the API list.
		assertTrue(browser.body, browser.body.contains("/API/PE/ProcessModel/list"));
		browser.get("/API/PE/ProcessModel/list");
		// The activity id and the model id are taken from the same JSON object of Expense claim.
		long activityId = Long.parseLong(find(browser.body, "\"id\":(\\d+),[^}]*\"processModelInfoName\":\"Expense claim\""));
		long processModelId = Long.parseLong(find(browser.body, "\"processModelId\":(\\d+),[^}]*\"processModelInfoName\":\"Expense claim\""));
		assertTrue(browser.body, browser.body.contains("\"nodeName\":\"Task 1\""));
		browser.get("/PE/ProcessModel/view?processModelId=" + processModelId);
		assertTrue(browser.body, browser.body.contains("Task 1") && browser.body.contains("name=\"activityId\" value=\"" + activityId + "\""));
		// The instance count before any start.
		long instances = count();

		browser.post("/PE/ProcessInstance/start", "activityId", String.valueOf(activityId));
		assertTrue(browser.body, browser.body.contains("The license does not allow more running processes."));
		// The message carries the limit, 0, and the current count.
		assertTrue(browser.body, browser.body.contains("limit=0 current="));
		// activityIds is repeated once per id. 999999 gets the other refusal, so each id gets its
		// own Not started line.
		browser.post("/PE/ProcessInstance/batchStart", "activityIds", String.valueOf(activityId), "activityIds", "999999");
		assertTrue(browser.body, browser.body.contains("Not started: The license does not allow more running processes."));
		assertTrue(browser.body, browser.body.contains("Not started: You cannot start this process."));
		browser.get("/SP/PE/ProcessInstance/startConfirm?activityId=" + activityId);
		assertTrue(browser.body, browser.body.contains("The license does not allow more running processes."));
		browser.post("/SP/PE/ProcessInstance/start", "activityId", String.valueOf(activityId));
		assertTrue(browser.body, browser.body.contains("The license does not allow more running processes."));
		// The seed's own start still creates an instance, which the final count accounts for.
		long seeded = seed.instanceAtTask(admin, 1);
		browser.post("/PE/ProcessInstance/startAndReuseProcessData", "activityId", String.valueOf(activityId),
				"processInstanceId", String.valueOf(seeded));
		assertTrue(browser.body, browser.body.contains("The license does not allow more running processes."));
		browser.post("/API/PE/ProcessInstance/start", "activityId", String.valueOf(activityId));
		assertEquals(400, browser.status);
		// The API answers 400 with the licence refusal as its error code.
		assertTrue(browser.body, browser.body.contains("\"errorCode\":\"30004\""));
		assertEquals(instances + 1, count());
	}

	/**
	 * Stopping a running instance redirects and marks it Failed, and the stop action is no longer
	 * shown. A second stop is refused, and an unknown instance gives 404.
	 */
	@Test
	public void myProcessInstanceIsShownAndStoppedOnce() throws Exception {
		long pi = seed.instanceAtTask(admin, 1);
		Browser browser = admin();
		browser.get("/PE/ProcessInstance/view?processInstanceId=" + pi);
		assertTrue(browser.body, browser.body.contains("Expense claim") && browser.body.contains("Task 1"));
		assertTrue(browser.body, browser.body.contains("<td id=\"state\">Started</td>"));
		assertTrue(browser.body, browser.body.contains("Subject"));

		browser.post("/PE/ProcessInstance/stop", "processInstanceId", String.valueOf(pi));
		// A successful stop answers with a redirect back to the instance view.
		assertEquals(302, browser.status);
		browser.follow();
		assertTrue(browser.body, browser.body.contains("<td id=\"state\">Failed</td>"));
		assertFalse(browser.body, browser.body.contains("/PE/ProcessInstance/stop"));
		// Posting stop again to the failed instance gives a message, not a redirect.
		browser.post("/PE/ProcessInstance/stop", "processInstanceId", String.valueOf(pi));
		assertTrue(browser.body, browser.body.contains("cannot be stopped"));

		browser.get("/PE/ProcessInstance/view?processInstanceId=987654");
		assertEquals(404, browser.status);
	}

	/**
	 * One allocated and one offered workitem must appear in the right section of the task list
	 * page, in the offered and allocated data fragments, in the JSON and in the Atom feed.
	 */
	@Test
	public void myTasksListOfferedAndAllocatedAsPageJsonAndAtom() throws Exception {
		long allocated = seed.workitemOf(seed.instanceAtTask(admin, 1));
		long offered = seed.workitemOf(seed.offeredAtTask(2));
		Browser browser = admin();
		browser.get("/PE/Workitem/list");
		// Cuts the page between the offered and allocated section ids, which needs offered to come
		// first. A missing id gives -1, and then substring throws.
		String offeredPart = browser.body.substring(browser.body.indexOf("id=\"offered\""), browser.body.indexOf("id=\"allocated\""));
		assertTrue(offeredPart, offeredPart.contains("/PE/Workitem/accept?workitemId=" + offered));
		assertTrue(browser.body, browser.body.contains("/PE/WorkitemForm/view?workitemId=" + allocated));

		browser.get("/PE/Workitem/dataOffered");
		// The offered fragment lists only offered workitems, by data-id.
		assertTrue(browser.body, browser.body.contains("data-id=\"" + offered + "\"") && !browser.body.contains("data-id=\"" + allocated + "\""));
		browser.get("/PE/Workitem/dataAllocated?mime=JSON");
		// The allocated data as JSON is an array whose items carry only the node name, not the
		// swimlane instance.
		assertTrue(browser.body, browser.body.startsWith("[") && browser.body.contains("\"id\":" + allocated));
		assertTrue(browser.body, browser.body.contains("\"node\":{\"name\":\"Task 1\"}"));
		assertFalse(browser.body, browser.body.contains("swimlaneInstance"));

		// The Atom feed is asked for by user id and lists both kinds of workitem.
		browser.get("/PE/Workitem/listAtom?quserId=" + admin.getId());
		assertTrue(browser.body, browser.body.contains("<feed xmlns=\"http://www.w3.org/2005/Atom\">"));
		assertTrue(browser.body, browser.body.contains("workitemId=" + offered) && browser.body.contains("workitemId=" + allocated));
	}

	/**
	 * Walks through accept, return, start, delegate and batch accept, and reads the workitem
	 * states through the DAO after each step. Repeating an action on a finished workitem is
	 * answered with a refusal.
	 */
	@Test
	public void tasksAreAcceptedReturnedDelegatedAndStarted() throws Exception {
		Browser browser = admin();
		// returned is the instance and offered is its workitem. After a return, workitemOf gives
		// the instance's new workitem.
		long returned = seed.offeredAtTask(1);
		long offered = seed.workitemOf(returned);
		browser.get("/PE/Workitem/accept?workitemId=" + offered);
		assertEquals(302, browser.status);
		// Accept redirects straight to the task's form.
		assertTrue(browser.location, browser.location.endsWith("/PE/WorkitemForm/view?workitemId=" + offered));
		// Accepting the same workitem again is refused with a message.
		browser.get("/PE/Workitem/accept?workitemId=" + offered);
		assertTrue(browser.body, browser.body.contains("The task can no longer be accepted."));
		// With the admin as the only member, a return has no target.
		browser.post("/PE/Workitem/returnWorkitem", "workitemId", String.valueOf(offered));
		assertTrue(browser.body, browser.body.contains("There is nobody to return the task to."));

		// Adds a second member to the root group, giving return and delegate a target.
		long bobMembership = addBob();
		browser.post("/PE/Workitem/returnWorkitem", "workitemId", String.valueOf(offered));
		assertTrue(browser.body, browser.body.contains("Returned the task."));
		// The returned workitem fails, and the instance gets a new offered workitem.
		assertEquals(Workitem.State.FAILED, state(offered));
		assertEquals(Workitem.State.OFFERED, state(seed.workitemOf(returned)));

		long allocated = seed.workitemOf(seed.instanceAtTask(admin, 1));
		// Start answers with a redirect and moves the workitem to STARTED.
		browser.get("/PE/Workitem/start?workitemId=" + allocated);
		assertEquals(302, browser.status);
		assertEquals(Workitem.State.STARTED, state(allocated));
		browser.get("/PE/Workitem/executingUsers?workitemId=" + allocated);
		assertEquals(200, browser.status);

		browser.get("/PE/Workitem/delegateEdit?workitemId=" + allocated);
		// The delegation page lists the other member and not the admin.
		assertTrue(browser.body, browser.body.contains("name=\"membershipId\" value=\"" + bobMembership + "\">Bob"));
		assertFalse(browser.body, browser.body.contains(">Administrator</label>"));
		browser.post("/PE/Workitem/delegate", "workitemId", String.valueOf(allocated), "membershipId", String.valueOf(bobMembership));
		assertTrue(browser.body, browser.body.contains("Delegated the task."));
		// The delegated workitem fails, and its delegation page refuses any further delegation.
		assertEquals(Workitem.State.FAILED, state(allocated));
		browser.get("/PE/Workitem/delegateEdit?workitemId=" + allocated);
		assertTrue(browser.body, browser.body.contains("The task can no longer be delegated."));
		// The other member now sees Task 1 in their task list.
		Browser bob = new Browser().login("bob@example.com", "bobpassword");
		bob.get("/PE/Workitem/list");
		assertTrue(bob.body, bob.body.contains("Task 1"));

		long first = seed.workitemOf(seed.offeredAtTask(1));
		long second = seed.workitemOf(seed.offeredAtTask(2));
		// workitemIds is repeated once per id. Each result carries its workitemId, and none may
		// report success false.
		browser.post("/API/PE/Workitem/batchAccept", "workitemIds", String.valueOf(first), "workitemIds", String.valueOf(second));
		assertTrue(browser.body, browser.body.contains("\"workitemId\":" + first) && !browser.body.contains("\"success\":false"));
		assertEquals(Workitem.State.ALLOCATED, state(second));
		// A batch with no ids gives 400 with the type InvalidId.
		browser.post("/API/PE/Workitem/batchAccept");
		assertEquals(400, browser.status);
		assertTrue(browser.body, browser.body.contains("\"type\":\"InvalidId\""));
	}

	/**
	 * The plain form: view redirects to the normal form, and a submit with an empty Subject fails
	 * but keeps the other input. A draft with an empty Subject is saved, a full submit moves to
	 * Task 2, and submitting Task 2 ends the instance.
	 */
	@Test
	public void taskFormRefusesAnEmptyRequiredFieldSavesADraftAndSubmitMovesTheProcessOn() throws Exception {
		long pi = seed.instanceAtTask(admin, 1);
		String wi = String.valueOf(seed.workitemOf(pi));
		Browser browser = admin();
		browser.get("/PE/WorkitemForm/view?workitemId=" + wi);
		assertTrue(browser.location, browser.location.endsWith("/PE/WorkitemForm/normal?workitemId=" + wi));
		browser.follow();
		assertTrue(browser.body, browser.body.contains("Subject *") && browser.body.contains("name=\"data[1].input\""));

		browser.post("/PE/WorkitemForm/save", "workitemId", wi, "title", "Trip", "data[0].input", "", "data[1].input", "12.5",
				"data[1].accessibility", "NONE", "saveOnly", "false");
		assertTrue(browser.body, browser.body.contains("data-field=\"data[0].input\">This field is required."));
		assertTrue(browser.body, browser.body.contains("name=\"data[1].input\" value=\"12.5\""));
		// saveOnly true skips the required check: the draft is kept and redirected, and 12.5 comes
		// back as 12.50 with the title.
		browser.post("/PE/WorkitemForm/save", "workitemId", wi, "title", "Trip", "data[0].input", "", "data[1].input", "12.5", "saveOnly", "true");
		assertTrue(browser.location, browser.location.endsWith("/PE/WorkitemForm/normal?workitemId=" + wi));
		browser.follow();
		assertTrue(browser.body, browser.body.contains("name=\"title\" value=\"Trip\"") && browser.body.contains("value=\"12.50\""));

		// A full submit redirects to the task list.
		browser.post("/PE/WorkitemForm/save", "workitemId", wi, "title", "Trip", "data[0].input", "Taxi", "data[1].input", "12.5", "saveOnly", "false");
		assertTrue(browser.location, browser.location.endsWith("/PE/Workitem/list"));
		// Waits for Task 2's workitem, which appears only after a delay.
		String next = String.valueOf(nextWorkitem(seed, pi, Long.parseLong(wi)));
		browser.get("/PE/WorkitemForm/normal?workitemId=" + next);
		assertTrue(browser.body, browser.body.contains("<h1>Task 2</h1>") && browser.body.contains("Taxi"));
		// Task 2 shows the Subject but offers no input for it.
		assertFalse(browser.body, browser.body.contains("name=\"data[0].input\""));
		browser.post("/PE/WorkitemForm/save", "workitemId", next, "data[1].input", "20", "saveOnly", "false");
		// Polls up to 40 times, 500 ms apart (about 20 seconds), until the instance view shows
		// Ended.
		for (int i = 0; i < 40 && !browser.body.contains("<td id=\"state\">Ended</td>"); i++) {
			Thread.sleep(500);
			browser.get("/PE/ProcessInstance/view?processInstanceId=" + pi);
		}
		assertTrue(browser.body, browser.body.contains("<td id=\"state\">Ended</td>") && browser.body.contains("20.00"));
		// The finished Task 1 workitem can no longer be processed.
		browser.get("/PE/WorkitemForm/view?workitemId=" + wi);
		assertTrue(browser.body, browser.body.contains("This task can no longer be processed."));
	}

	@Test
	public void designedTaskFormShowsTheModelsHtmlDesignAndItsStyle() throws Exception {
		// final, so that the anonymous Callable can read it.
		final long pi = seed.instanceAtTask(admin, 2);
		long wi = seed.workitemOf(pi);
		// Adds an HTML design with a style block to the Task 2 node of this workitem's model, and
		// returns the model id for the design view below.
		long processModelId = inTransaction(new Callable<Long>() {
			public Long call() {
				Workitem workitem = spring().getBean(WorkitemDao.class).findOrException(seed.workitemOf(pi));
				ActivityFormDesign design = new ActivityFormDesign();
				design.setProcessModel(workitem.getProcessInstance().getProcessModel());
				design.setNodeNumber(workitem.getActivity().getNode().getNodeNumber());
				design.setType(ActivityFormDesign.Type.HTML);
				design.setDetail("<html><head><style>#data-1 { color: red; }</style></head>"
						+ "<body><p>Designed claim</p><div id=\"data-title\"></div><div id=\"data-1\"></div></body></html>");
				spring().getBean(ActivityFormDesignDao.class).persist(design);
				return design.getProcessModel().getId();
			}
		});
		Browser browser = admin();
		browser.get("/PE/WorkitemForm/view?workitemId=" + wi);
		// With a design, view redirects to the HTML form instead of the normal one.
		assertTrue(browser.location, browser.location.endsWith("/PE/WorkitemForm/html?workitemId=" + wi));
		browser.follow();
		// The design's body is placed inside a design div, with no head.
		assertTrue(browser.body, browser.body.contains("<div id=\"design\"><p>Designed claim</p><div id=\"data-title\"></div>"));
		// The page's script knows the workitem id and saves through the API.
		assertTrue(browser.body, browser.body.contains("var workitemId = " + wi + ";") && browser.body.contains("/API/PE/WorkitemForm/save"));
		browser.get("/PE/WorkitemForm/style?workitemId=" + wi);
		// The style page serves only the content of the design's style element.
		assertEquals("#data-1 { color: red; }", browser.body);
		// type=1 returns the stored design HTML in full.
		browser.get("/PE/ActivityFormDesign/view?processModelId=" + processModelId + "&nodeNumber=" + nodeNumber(wi) + "&type=1");
		assertTrue(browser.body, browser.body.startsWith("<html><head><style>"));
		browser.get("/PE/ActivityFormDesign/view?processModelId=" + processModelId + "&nodeNumber=" + nodeNumber(wi));
		// Without type, the design view answers an empty body.
		assertEquals("", browser.body);
	}

	/**
	 * Saves a file and the colour Red, then checks that both instance views show the file as a
	 * download link and the choice by its display name, not an object's default text. After a
	 * submit, Task 2's read-only form shows the same, and its download link works.
	 */
	@Test
	public void filesAndChoicesAreShownByNameWithTheFilesLinks() throws Exception {
		long pi = fields.instanceAtTask(admin, 1);
		String wi = String.valueOf(fields.workitemOf(pi));
		Browser browser = admin();
		String[] file = attachRedFileAndColour(browser, wi);
		// The expected link, with the ampersand escaped as in HTML and the /userweb context path
		// in front.
		String link = "<a href=\"/userweb/PE/File/download?id=" + file[0] + "&amp;processDataInstanceId=" + file[1] + "\">red.png</a>";
		browser.get("/PE/ProcessInstance/view?processInstanceId=" + pi);
		assertTrue(browser.body, browser.body.contains(link) && browser.body.contains("<td>Red") && !browser.body.contains("Qfile@"));
		browser.get("/PIM/ProcessInstance/view?processInstanceId=" + pi);
		assertTrue(browser.body, browser.body.contains(link) && browser.body.contains("<td>Red") && !browser.body.contains("Qfile@"));

		// Submits Task 1 with the same values, so that Task 2 opens.
		browser.post("/PE/WorkitemForm/save", "workitemId", wi, "data[0].input", "Paint", "data[3].selects", file[0], "data[4].selects", "R",
				"saveOnly", "false");
		browser.get("/PE/WorkitemForm/normal?workitemId=" + nextWorkitem(fields, pi, Long.parseLong(wi)));
		assertTrue(browser.body, browser.body.contains(link) && browser.body.contains("Red") && !browser.body.contains("Item@"));
		// Takes the path after /userweb, because Browser paths are given without it, and turns
		// &amp; back into & before following the link.
		browser.get(find(browser.body, "href=\"/userweb(/PE/File/download[^\"]+)\"").replace("&amp;", "&"));
		assertEquals(200, browser.status);
	}

	/**
	 * The HTML form shows the stored file checked and Red selected, and a save through the API
	 * that posts them by id keeps them.
	 */
	@Test
	public void designedTaskFormPostsItsFilesAndChoicesByTheirIdsAndKeepsThem() throws Exception {
		long pi = fields.instanceAtTask(admin, 1);
		String wi = String.valueOf(fields.workitemOf(pi));
		Browser browser = admin();
		String[] file = attachRedFileAndColour(browser, wi);
		browser.get("/PE/WorkitemForm/html?workitemId=" + wi);
		// the normal form's inputs: the files by their ids, the choice by its value
		assertTrue(browser.body, browser.body.contains("name=\"data[3].selects\" value=\"" + file[0] + "\" checked>")
				&& browser.body.contains("<option value=\"R\" selected>Red</option>"));

		// what it posts for a changed text: every text box, the files and the choices by their ids
		browser.post("/API/PE/WorkitemForm/save", "workitemId", wi, "saveOnly", "true", "data[0].input", "Red paint", "data[1].input", "",
				"data[3].selects", file[0], "data[4].selects", "R");
		// The API answers in XML, with success="true".
		assertTrue(browser.body, browser.body.contains("success=\"true\""));
		browser.get("/PE/ProcessInstance/view?processInstanceId=" + pi);
		// The new Subject, the file link and the choice all show on the instance.
		assertTrue(browser.body, browser.body.contains("Red paint") && browser.body.contains(">red.png</a>") && browser.body.contains("<td>Red"));
	}

	/**
	 * Fields that the design does not place are rendered in a hidden fields div, so the FormData
	 * built from the whole form still sends them.
	 */
	@Test
	public void designedTaskFormSendsTheFieldsItsDesignDoesNotPlaceWithTheirValues() throws Exception {
		String wi = String.valueOf(fields.workitemOf(fields.instanceAtTask(admin, 1)));
		Browser browser = admin();
		String[] file = attachRedFileAndColour(browser, wi);
		browser.get("/PE/WorkitemForm/html?workitemId=" + wi);
		// the design places Subject and Colour only: Amount and the stored file are in the form too, hidden, to be sent
		String hidden = find(browser.body, "(?s)<div id=\"fields\" hidden>(.*)<ul id=\"errors\"");
		assertTrue(hidden, hidden.contains("name=\"data[1].input\"") && hidden.contains("name=\"data[3].selects\" value=\"" + file[0] + "\" checked>"));
		// The page builds the post from the whole workitemForm element.
		assertTrue(browser.body, browser.body.contains("new FormData(document.getElementById(\"workitemForm\"))"));
	}

	/**
	 * The Colour claim design has no style block, so the style page answers 200 with an empty
	 * body.
	 */
	@Test
	public void designWithoutStyleHasAnEmptyStyle() throws Exception {
		String wi = String.valueOf(fields.workitemOf(fields.instanceAtTask(admin, 1)));
		Browser browser = admin();
		browser.get("/PE/WorkitemForm/view?workitemId=" + wi);
		assertTrue(browser.location, browser.location.endsWith("/PE/WorkitemForm/html?workitemId=" + wi));
		browser.follow();
		// The HTML form still links to the style page.
		assertTrue(browser.body, browser.body.contains("/PE/WorkitemForm/style?workitemId=" + wi));
		browser.get("/PE/WorkitemForm/style?workitemId=" + wi);
		assertEquals(200, browser.status);
		assertEquals("", browser.body);
	}

	/**
	 * A team task's normal and smartphone forms link to the executing users but offer neither
	 * return nor delegate. A non-team task form offers both.
	 */
	@Test
	public void teamTaskOffersNeitherReturnNorDelegate() throws Exception {
		long wi = team.workitemOf(team.instanceAtTask(admin, 1));
		Browser browser = admin();
		for (String page : new String[] { "/PE/WorkitemForm/normal", "/SP/PE/WorkitemForm/view" }) {
			browser.get(page + "?workitemId=" + wi);
			assertTrue(browser.body, browser.body.contains("/PE/Workitem/executingUsers?workitemId=" + wi));
			assertFalse(browser.body, browser.body.contains("/Workitem/returnWorkitem") || browser.body.contains("/Workitem/delegateEdit"));
		}
		// The same check on a task of the non-team model, where both actions are present.
		browser.get("/PE/WorkitemForm/normal?workitemId=" + seed.workitemOf(seed.instanceAtTask(admin, 1)));
		assertTrue(browser.body, browser.body.contains("/PE/Workitem/returnWorkitem") && browser.body.contains("/PE/Workitem/delegateEdit"));
	}

	/** Uploads red.png to the task's Attachments and saves it with the colour Red; returns the file's id and the data's */
	static String[] attachRedFileAndColour(Browser browser, String wi) throws Exception {
		// Uploads one copy, so the answer holds a single red.png.
		String attachments = uploadRedFile(browser, wi, 1);
		// The uploaded file's id, taken from the upload answer that uploadRedFile leaves in the
		// body.
		String file = find(browser.body, "\"id\":(\\d+),[^}]*\"name\":\"red.png\"");
		// A draft save posting the file id and the key R, so the task stays open for the caller.
		browser.post("/PE/WorkitemForm/save", "workitemId", wi, "data[0].input", "Paint", "data[3].selects", file, "data[4].selects", "R",
				"saveOnly", "true");
		// A 302 shows the save was accepted and redirected, not redisplayed with errors.
		assertEquals(302, browser.status);
		// Index 0 is the file id, and index 1 is the Attachments data instance id.
		return new String[] { file, attachments };
	}

	/** Uploads red.png, as many times as given, to the task's Attachments, as peUpload does: the answer is the browser's body */
	static String uploadRedFile(Browser browser, String wi, int times) throws Exception {
		// Opens the form to read the Attachments data instance id from its files span.
		browser.get("/PE/WorkitemForm/normal?workitemId=" + wi);
		String attachments = find(browser.body, "<span class=\"files\" data-instance=\"(\\d+)\">");
		MultipartEntity upload = new MultipartEntity();
		// Each copy is a separate files part with the same name.
		for (int i = 0; i < times; i++) {
			upload.addPart("files", new ByteArrayBody(ProcessExecutionApiTest.png(), "image/png", "red.png"));
		}
		upload.addPart("processDataInstanceId", new StringBody(attachments));
		// The upload answer stays in browser.body for the caller to read.
		browser.post("/PE/File/upload", upload);
		return attachments;
	}

	/**
	 * Reads the model info and node numbers from the form's link, updates the task note and reads
	 * it back. Without nodeNumber, the view fails with 500.
	 */
	@Test
	public void taskNotesAreReadAndUpdated() throws Exception {
		long wi = seed.workitemOf(seed.instanceAtTask(admin, 1));
		Browser browser = admin();
		browser.get("/PE/WorkitemForm/normal?workitemId=" + wi);
		// Both numbers come from the same link in the page.
		String processModelInfoId = find(browser.body, "processModelInfoId=(\\d+)&nodeNumber=");
		String nodeNumber = find(browser.body, "processModelInfoId=\\d+&nodeNumber=(\\d+)");
		browser.post("/PE/ActivityBoard/update", "processModelInfoId", processModelInfoId, "nodeNumber", nodeNumber, "comment", "Receipts to Carol");
		// The update answers with the stored comment itself.
		assertEquals("Receipts to Carol", browser.body);
		browser.post("/PE/ActivityBoard/view", "processModelInfoId", processModelInfoId, "nodeNumber", nodeNumber);
		assertEquals("Receipts to Carol", browser.body);
		browser.post("/PE/ActivityBoard/view", "processModelInfoId", processModelInfoId);
		assertEquals(500, browser.status);
	}

	/** PIM's data correction sends the stored files by their ids, as the task form does, so a save keeps them */
	@Test
	public void correctingTheProcessDataKeepsTheStoredFiles() throws Exception {
		long pi = fields.instanceAtTask(admin, 1);
		Browser browser = admin();
		String[] file = attachRedFileAndColour(browser, String.valueOf(fields.workitemOf(pi)));
		// The PIM form shows the stored file as a checked input, like the task form.
		browser.get("/PIM/ProcessInstanceForm/view?processInstanceId=" + pi);
		assertTrue(browser.body, browser.body.contains("name=\"data[3].selects\" value=\"" + file[0] + "\" checked>"));
		// Changes the Subject and posts Colour G while sending the file id, which keeps the file.
		browser.post("/PIM/ProcessInstanceForm/save", "processInstanceId", String.valueOf(pi), "data[0].input", "Stew", "data[3].selects", file[0],
				"data[4].selects", "G");
		// follow returns the browser, so the second check reads the followed page too.
		assertTrue(browser.follow().body, browser.body.contains("<td>Stew</td>") && browser.body.contains(">red.png</a>"));
	}

	/**
	 * Past the file repository's size limit (SaaS), an upload ahead answers the refusal that peUpload shows; of two
	 * files, the first, stored while the usage was at the limit, leaves the store and QFILE again
	 */
	@Test
	public void uploadPastTheFileRepositorysLimitIsRefused() throws Exception {
		// Switches to SaaS and fills the usage counter up to the licence limit. Before the upload,
		// it takes the QFILE row count and the number of stored files.
		String wi = String.valueOf(fields.workitemOf(fields.instanceAtTask(admin, 1)));
		QbpmConfiguration configuration = spring().getBean(QbpmConfiguration.class);
		configuration.setEdition(QbpmConfiguration.Edition.SaaS);
		FileCounter usage = spring().getBean(FileRepositoryManager.class).getFileCounter();
		long limit = spring().getBean(LicenseService.class).getFileRepositorySizeLimit();
		// full is the room left: a limit of 100 and a usage of 30 give 70, so the usage becomes
		// exactly the limit.
		long full = limit - usage.getSize();
		usage.add(0, full);
		long files = spring().getBean(QfileDao.class).queryCountAll();
		File store = LocalFileStoreAdapter.getHome();
		// mkdirs ensures the store exists, because File.list returns null for a missing directory.
		store.mkdirs();
		int stored = store.list().length;
		try {
			Browser browser = admin();
			// Two copies in one upload: the refusal must undo the first as well.
			uploadRedFile(browser, wi, 2);
			assertTrue(browser.body, browser.body.contains("<p class=\"error\" id=\"refused\">The license does not allow more stored files.</p>"));
			// The row count, the files in the store and the usage all end as they were before.
			assertEquals(files, spring().getBean(QfileDao.class).queryCountAll().longValue());
			assertEquals(stored, store.list().length);
			assertEquals(limit, usage.getSize());
		} finally {
			usage.add(0, -full);
			configuration.setEdition(QbpmConfiguration.Edition.Download);
		}
	}

	@Test
	public void testDataLoaderIsRefusedItsStartsWithoutLicence() throws Exception {
		Browser browser = admin();
		// The test data page offers a file input for the data.
		browser.get("/PE/ForTest/view");
		assertTrue(browser.body, browser.body.contains("name=\"testDataFile\""));
		long processModelId = inTransaction(new Callable<Long>() {
			public Long call() {
				return spring().getBean(ProcessModelInfoDao.class).findByName("Expense claim").get(0).getLatestProcessModel().getId();
			}
		});
		long rootGroup = inTransaction(new Callable<Long>() {
			public Long call() {
				return spring().getBean(QgroupDao.class).queryRootGroup().getId();
			}
		});
		MultipartEntity setup = new MultipartEntity();
		setup.addPart("processModelId", new StringBody(String.valueOf(processModelId)));
		// A CSV header, then one row naming the admin, the root group, a title and end.
		setup.addPart("testDataFile", new ByteArrayBody(("init user,init group,title,status\n" + admin.getId() + "," + rootGroup + ",Trip,end\n")
				.getBytes("UTF-8"), "text/csv", "claims.csv"));
		long instances = count();
		// The loader refuses with the licence message.
		browser.post("/PE/ForTest/setup", setup);
		assertTrue(browser.body, browser.body.contains("The license does not allow more running processes."));
		// No instance was created.
		assertEquals(instances, count());
	}

	/**
	 * The smartphone screens list models and tasks, save a draft, refuse a submit with an empty
	 * Subject, and submit. Accept redirects to the form, and delegating to an unknown membership
	 * fails.
	 */
	@Test
	public void smartphoneScreensListTasksFillTheFormAndActOnTasks() throws Exception {
		long pi = seed.instanceAtTask(admin, 1);
		String wi = String.valueOf(seed.workitemOf(pi));
		long offered = seed.workitemOf(seed.offeredAtTask(1));
		Browser browser = admin();
		browser.get("/SP/PE/ProcessModel/list");
		assertTrue(browser.body, browser.body.contains("/SP/PE/ProcessInstance/startConfirm?activityId=") && browser.body.contains("Expense claim - Task 1"));
		browser.get("/SP/PE/Workitem/list");
		// (?s) lets the pattern span lines. Both counts must be at least 1.
		assertTrue(browser.body, browser.body.matches("(?s).*<span id=\"offered\">[1-9].*<span id=\"allocated\">[1-9].*"));
		browser.get("/SP/PE/Workitem/listOffered");
		assertTrue(browser.body, browser.body.contains("/SP/PE/Workitem/accept?workitemId=" + offered) && !browser.body.contains("workitemId=" + wi + "\""));
		browser.get("/SP/PE/Workitem/listAllocated");
		assertTrue(browser.body, browser.body.contains("/SP/PE/WorkitemForm/view?workitemId=" + wi));

		browser.get("/SP/PE/WorkitemForm/view?workitemId=" + wi);
		assertTrue(browser.body, browser.body.contains("/SP/PE/WorkitemForm/saveWithValidation") && browser.body.contains("Subject *"));
		// A draft with an empty Subject is kept. The redirect shows Saved., and 7 comes back as
		// 7.00.
		browser.post("/SP/PE/WorkitemForm/saveWithValidation", "workitemId", wi, "data[0].input", "", "data[1].input", "7", "saveOnly", "true");
		assertTrue(browser.location, browser.location.endsWith("/SP/PE/WorkitemForm/view?workitemId=" + wi));
		browser.follow();
		assertTrue(browser.body, browser.body.contains("<div class=\"message\">Saved.</div>") && browser.body.contains("value=\"7.00\""));
		// A submit with an empty Subject redisplays the form with the error.
		browser.post("/SP/PE/WorkitemForm/saveWithValidation", "workitemId", wi, "data[0].input", "", "saveOnly", "false");
		assertTrue(browser.body, browser.body.contains("This field is required.") && browser.body.contains("/SP/PE/WorkitemForm/saveWithValidation"));
		// A full submit redirects to the smartphone task list.
		browser.post("/SP/PE/WorkitemForm/saveWithValidation", "workitemId", wi, "data[0].input", "Lunch", "saveOnly", "false");
		assertTrue(browser.location, browser.location.endsWith("/SP/PE/Workitem/list"));
		// Waits for the process to move on; the new id is not needed.
		nextWorkitem(seed, pi, Long.parseLong(wi));

		browser.get("/SP/PE/Workitem/accept?workitemId=" + offered);
		// Accept redirects to the smartphone form.
		assertTrue(browser.location, browser.location.endsWith("/SP/PE/WorkitemForm/view?workitemId=" + offered));
		browser.get("/SP/PE/Workitem/delegateEdit?workitemId=" + offered);
		assertTrue(browser.body, browser.body.contains("action=\"/userweb/SP/PE/Workitem/delegate\""));
		// A membership id that no membership has gives 500.
		browser.post("/SP/PE/Workitem/delegate", "workitemId", String.valueOf(offered), "membershipId", "987654");
		assertEquals(500, browser.status);
	}

	/**
	 * Loads the workitem inside a transaction and follows it through its activity to its node
	 * number.
	 */
	static long nodeNumber(final long workitemId) {
		return inTransaction(new Callable<Long>() {
			public Long call() {
				return spring().getBean(WorkitemDao.class).findOrException(workitemId).getActivity().getNode().getNodeNumber();
			}
		});
	}

	/** Waits for the token queue (Quartz, a few seconds) to make the instance's next workitem */
	static long nextWorkitem(ProcessSeed seed, long processInstanceId, long previous) throws InterruptedException {
		// Up to 40 tries, 500 ms apart (about 20 seconds), before the test fails.
		for (int i = 0; i < 40; i++) {
			try {
				// workitemOf throwing IllegalStateException counts as no open workitem yet.
				long next = seed.workitemOf(processInstanceId);
				// The same id means the old workitem is still the open one.
				if (next != previous) {
					return next;
				}
			} catch (IllegalStateException e) {
				// no open workitem yet
			}
			Thread.sleep(500);
		}
		// An AssertionError fails the test with the instance id.
		throw new AssertionError("no next task in " + processInstanceId);
	}

	/** A second member of the root group, written as the data a user import leaves; returns the membership id */
	static long addBob() {
		return inTransaction(new Callable<Long>() {
			public Long call() {
				// The new user joins the root group, the group that delegation and return pick
				// from.
				Qgroup root = spring().getBean(QgroupDao.class).queryRootGroup();
				Quser bob = spring().getBean(QuserService.class).createQuser("bob@example.com", "Bob", "bobpassword");
				// The primary group is set before persist, as a user import would leave it.
				bob.setPrimaryQgroupId(root.getId());
				spring().getBean(QuserDao.class).persist(bob);
				// The membership's third argument is left null.
				Membership membership = new Membership(bob, root, null);
				spring().getBean(MembershipDao.class).persist(membership);
				return membership.getId();
			}
		});
	}

	/**
	 * Reads a workitem's current state in a fresh transaction, after the web requests have run.
	 */
	static Workitem.State state(final long workitemId) {
		return inTransaction(new Callable<Workitem.State>() {
			public Workitem.State call() {
				return spring().getBean(WorkitemDao.class).findOrException(workitemId).getState();
			}
		});
	}

	/**
	 * Returns group 1 of the first match of regex in text. When nothing matches, it fails the test
	 * with the pattern and the whole text. Every pattern must have a capture group, or group(1)
	 * throws.
	 */
	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}

	/**
	 * Counts all process instances in a transaction. Tests take it before and after the start
	 * attempts.
	 */
	static long count() {
		return inTransaction(new Callable<Long>() {
			public Long call() {
				return spring().getBean(ProcessInstanceDao.class).queryCountAll();
			}
		});
	}
}
