package com.pelvirio.bpms.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelvirio.bpms.api.ApiKeyService;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.model.AbstractTrigger.TriggerType;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.core.service.QuserTriggerService;
import com.pelvirio.bpms.web.ProcessSeed;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The process engine's own work, from instances seeded at a task (with no licence no process
 * starts): the token and event queues, time limits, trigger mails, delegation and reallocation
 * mails, message throw events and their error mails. Bob, a second member of the root group, has
 * mail triggers on offer, allocation, team allocation and an hour before a team task's limit.
 */
public class ProcessEngineJobsTest extends BackgroundTestSupport {

	private static final List<String> posts = new ArrayList<String>();

	@BeforeClass
	public static void setUp() {
		web.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				IOUtils.copy(exchange.getRequestBody(), body);
				posts.add(exchange.getRequestURI().getPath() + "\n" + body.toString("UTF-8"));
				boolean ok = exchange.getRequestURI().getPath().equals("/ok");
				exchange.sendResponseHeaders(ok ? 200 : 500, -1);
				exchange.close();
			}
		});
		addBob();
		Quser bob = ProcessSeed.login(spring(), BOB);
		QuserTriggerService triggers = spring().getBean(QuserTriggerService.class);
		triggers.updateQuserTriggers(bob, Arrays.asList(
				triggers.createQuserTrigger(bob, TriggerType.OFFER, Swimlane.Type.NORMAL),
				triggers.createQuserTrigger(bob, TriggerType.ALLOCATE, Swimlane.Type.NORMAL),
				triggers.createQuserTrigger(bob, TriggerType.ALLOCATE, Swimlane.Type.TEAM),
				triggers.createQuserTrigger(bob, TriggerType.TIME_LIMIT_1HOUR_BEFORE, Swimlane.Type.TEAM)));
	}

	/**
	 * A submitted Task 1 is carried on by the token queue through the Route gateway's conditions:
	 * 50 to the end, 5000 through a parallel split to Task 2 and a terminate end, which ends the
	 * whole instance and fails the Task 2 of that branch, 500 to Task 2 (offered). Each instance
	 * is submitted once the one before has moved.
	 */
	@Test
	public void tokenQueueMovesThroughGatewaysToTaskTerminateOrEnd() throws Exception {
		ProcessSeed seed = seed("routing");
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		long small = seed.instanceAtTask(admin, 1);
		long large = seed.instanceAtTask(admin, 1);
		long middle = seed.instanceAtTask(admin, 1);
		JdbcTemplate jdbc = spring().getBean(JdbcTemplate.class);
		String ends = "select log_type from process_log where process_instance_id = ? and log_type in (10002, 10003)";

		submit(seed, small, "50");
		for (int i = 0; i < 60 && jdbc.queryForList(ends, Integer.class, small).isEmpty(); i++) {
			Thread.sleep(500);
		}
		assertEquals(Arrays.asList(10002), jdbc.queryForList(ends, Integer.class, small));
		submit(seed, large, "5000");
		for (int i = 0; i < 60 && jdbc.queryForList(ends, Integer.class, large).isEmpty(); i++) {
			Thread.sleep(500);
		}
		assertEquals(Arrays.asList(10003), jdbc.queryForList(ends, Integer.class, large));
		assertEquals(1, jdbc.queryForInt("select state from process_instance where id = ?", large));
		submit(seed, middle, "500");
		for (int i = 0; i < 60 && openTask(middle) == null; i++) {
			Thread.sleep(500);
		}
		assertEquals("Task 2", openTask(middle));
		// the split's Task 2 failed as TERMINATED (2)
		assertEquals(Arrays.asList(2), jdbc.queryForList("select fail_type from workitem where process_instance_id = ?"
				+ " and state = 6", Integer.class, large));
	}

	/**
	 * Task 2 offered to the root group mails the group (its process trigger) and Bob (his trigger);
	 * Bob's acceptance mails him (allocation trigger); his delegation to the administrator mails
	 * the administrator; the administrator's reallocation back to Bob mails both.
	 */
	@Test
	public void triggerDelegateAndReallocationMails() throws Exception {
		ProcessSeed seed = seed("routing");
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		long pi = seed.instanceAtTask(admin, 1);
		submit(seed, pi, "500");
		assertEquals("root@example.com", to(awaitMail("[Routing] On offer: Order")));
		assertEquals(BOB, to(awaitMail("[Routing] On offer: Task 2")));

		Quser bob = ProcessSeed.login(spring(), BOB);
		PeQbpmContext pe = spring().getBean(PeQbpmContext.class);
		pe.acceptWorkitem(seed.workitemOf(pi), false);
		assertEquals(BOB, to(awaitMail("[Routing] On allocation: Task 2")));
		pe.delegate(seed.workitemOf(pi), membership(admin).getId(), false);
		MimeMessage delegated = awaitMail("Tasks delegated to you by Bob Member");
		assertEquals(ADMIN, to(delegated));
		assertTrue(body(delegated), body(delegated).contains("- [Routing] Order: Task 2"));

		ProcessSeed.login(spring(), ADMIN);
		spring().getBean(PimQbpmContext.class).reallocateWorkitem(seed.workitemOf(pi), membership(bob), false);
		assertEquals(BOB, to(awaitMail("Tasks reallocated to you")));
		assertEquals(ADMIN, to(awaitMail("Your tasks were reallocated to Bob Member")));
	}

	/**
	 * Task 2, a team task with 30 minutes, mails Bob on team allocation and, at once (less than an
	 * hour left), on its time limit; its deadline job waits on the scheduler. Task 1's time limit is
	 * its creation: the deadline job runs its actions (a mail to the root group, the task failed
	 * as TIMEOUT), the time-limit process trigger mails the group too, and the reminder job left
	 * (due 30 s later, when the task has failed) is taken off here.
	 */
	@Test
	public void timeLimitActionsAndTriggers() throws Exception {
		ProcessSeed seed = seed("limits");
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		Scheduler scheduler = spring().getBean("scheduler", Scheduler.class);
		int hours = awaitMails("[Limits] 1 hour before the deadline: Task 2", 0).size();
		long team = seed.instanceAtTask(admin, 2);
		assertEquals(BOB, to(awaitMail("[Limits] On allocation: Task 2")));
		MimeMessage hour = awaitMails("[Limits] 1 hour before the deadline: Task 2", hours + 1).get(hours);
		assertEquals(BOB, to(hour));
		assertTrue(body(hour), body(hour).contains("The time limit of this task is in 29 minutes."));
		String teamJobs = "WORKITEM_JOB:" + seed.workitemOf(team);
		assertEquals(Arrays.asList("TIMELIMIT:" + seed.workitemOf(team)), Arrays.asList(scheduler.getJobNames(teamJobs)));

		int deadlines = awaitMails("[Limits] At the deadline: Order", 0).size();
		long late = seed.instanceAtTask(admin, 1);
		List<MimeMessage> limits = awaitMails("[Limits] At the deadline: Order", deadlines + 2);
		assertEquals("root@example.com", to(limits.get(deadlines)));
		assertEquals("root@example.com", to(limits.get(deadlines + 1)));
		JdbcTemplate jdbc = spring().getBean(JdbcTemplate.class);
		long workitem = jdbc.queryForLong("select id from workitem where process_instance_id = ?", late);
		assertEquals(Arrays.asList(6, 1), jdbc.queryForList("select state from workitem where id = ?"
				+ " union all select fail_type from workitem where id = ?", Integer.class, workitem, workitem));
		String lateJobs = "WORKITEM_JOB:" + workitem;
		assertEquals(Arrays.asList("QUSER_TRIGGER_1DAY_1HOUR_BEFORE:" + workitem), Arrays.asList(scheduler.getJobNames(lateJobs)));
		scheduler.deleteJob("QUSER_TRIGGER_1DAY_1HOUR_BEFORE:" + workitem, lateJobs);
	}

	/**
	 * A deadline (Task 1's, due at once) and a 1-hour-before trigger job (Task 2's, due at once with less than
	 * an hour left), set while the scheduler stands by, are kept across a restart and run after it.
	 */
	@Test
	public void timeLimitJobsRunAfterARestart() throws Exception {
		ProcessSeed seed = seed("limits");
		int deadlines = awaitMails("[Limits] At the deadline: Order", 0).size();
		int hours = awaitMails("[Limits] 1 hour before the deadline: Task 2", 0).size();
		spring().getBean("scheduler", Scheduler.class).standby();
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		long late = seed.instanceAtTask(admin, 1);
		seed.instanceAtTask(admin, 2);

		restartWebApp();
		awaitMails("[Limits] At the deadline: Order", deadlines + 2);
		assertEquals(BOB, to(awaitMails("[Limits] 1 hour before the deadline: Task 2", hours + 1).get(hours)));
		assertEquals(6, spring().getBean(JdbcTemplate.class).queryForInt("select state from workitem"
				+ " where process_instance_id = ?", late));
	}

	/**
	 * After Task 1, the event queue runs four message throw events: a POST of the process id and
	 * data that the server takes, one it refuses (error mail with the status), a mail to the
	 * initiator and a mail with no recipient (error mail); the token then reaches Task 2, which
	 * no user matches (allocation error mail).
	 */
	@Test
	public void messageThrowEventsAndErrorMails() throws Exception {
		ProcessSeed seed = seed("messages");
		spring().getBean(JdbcTemplate.class).update("update event set event_detail = replace(event_detail,"
				+ " 'http://localhost:1/', ?)", webBase() + "/");
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		long pi = seed.instanceAtTask(admin, 1);
		submit(seed, pi, "42");

		MimeMessage order = awaitMail("Order 42");
		assertEquals(ADMIN, to(order));
		assertEquals("Order 42 of process " + pi + ".", body(order).trim());
		MimeMessage refused = awaitMail("[Messages] A message could not be sent: Post again");
		assertTrue(body(refused), body(refused).contains("HTTP status: 500"));
		MimeMessage nobody = awaitMail("[Messages] A message could not be sent: Mail nobody");
		assertTrue(body(nobody), body(nobody).contains("Mail error: The mail has no recipients."));
		assertEquals(ADMIN, to(awaitMail("[Messages] No user to offer or allocate: Task 2")));

		assertEquals(2, posts.size());
		assertTrue(posts.get(0), posts.get(0).startsWith("/ok\n"));
		assertTrue(posts.get(0), posts.get(0).matches("(?s).*name=\"pid\".*\r\n\r\n" + pi + "\r\n.*"));
		assertTrue(posts.get(0), posts.get(0).matches("(?s).*name=\"subject\".*\r\n\r\n42\r\n.*"));
		assertTrue(posts.get(1), posts.get(1).startsWith("/refused\n"));
		// ENDED 1, FAILED 2, in the order the events ran
		assertEquals(Arrays.asList(1, 2, 1, 2), spring().getBean(JdbcTemplate.class).queryForList(
				"select state from event_instance where process_instance_id = ? order by id", Integer.class, pi));
	}

	/**
	 * A message of another program that starts nothing (no such model) and one that reaches no
	 * instance are answered with their errors (the system area's requests) and mailed to the
	 * administrator with those errors.
	 */
	@Test
	public void messageStartAndReceiveErrorMails() throws Exception {
		String key = spring().getBean(ApiKeyService.class).getKey();
		Browser program = new Browser();
		program.post("/System/MessageStartEvent/start", "key", key, "processModelInfoId", "999999", "nodeNumber", "1");
		assertEquals(500, program.status);
		MimeMessage start = awaitMail("A process could not be started by a message:");
		assertEquals(ADMIN, to(start));
		assertTrue(body(start), body(start).contains("Error: processModelInfoId not found"));

		program.post("/System/IntermediateMessageReceiveEvent/receive", "key", key, "processInstanceId", "999999",
				"nodeNumber", "1");
		assertEquals(500, program.status);
		MimeMessage receive = awaitMail("A message could not be received:");
		assertEquals(ADMIN, to(receive));
		assertTrue(body(receive), body(receive).contains("Error: active token not found processInstanceId=999999"));
	}

	private static ProcessSeed seed(String model) throws IOException {
		ProcessModel processModel = Models.importAndActivate(spring(), ADMIN, model);
		return ProcessSeed.of(spring(), processModel.getId());
	}

	/** Fills the first field of the instance's open task with input and submits it. */
	private static void submit(ProcessSeed seed, long processInstanceId, String input) {
		PeQbpmContext pe = spring().getBean(PeQbpmContext.class);
		long workitem = seed.workitemOf(processInstanceId);
		WorkitemForm form = new WorkitemForm();
		pe.executeWorkitem(workitem, form);
		form.getData().get("0").setInput(input);
		pe.saveInputData(workitem, form);
	}

	/** The name of the instance's offered task, null if none. */
	private static String openTask(long processInstanceId) {
		List<String> names = spring().getBean(JdbcTemplate.class).queryForList("select n.name from workitem w"
				+ " join activity a on a.id = w.activity_id join node n on n.id = a.node_id"
				+ " where w.process_instance_id = ? and w.state = 1", String.class, processInstanceId);
		return names.isEmpty() ? null : names.get(0);
	}

	private static Membership membership(Quser quser) {
		return spring().getBean(MembershipDao.class).findByQuser(quser).get(0);
	}
}
