package com.pelvirio.bpms.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;

import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.model.feed.TopicStatistics;
import com.pelvirio.bpms.core.service.ProcessModelService;
import com.pelvirio.bpms.core.service.feed.FeedNotificationService;
import com.pelvirio.bpms.core.service.feed.MessageService;
import com.pelvirio.bpms.core.service.feed.TopicService;
import com.pelvirio.bpms.core.timer.TimerEventJob;
import com.pelvirio.bpms.core.timer.TimerEventSchedulerService;
import com.pelvirio.bpms.mail.EncodedEmailMessageDao;
import com.pelvirio.bpms.oauth.DatabaseProviderTokenServices;
import com.pelvirio.bpms.web.ProcessSeed;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The work the web app does by itself on its scheduler: timer start events, the news feeds of the
 * top page, the feed mails, the popular topics and the OAuth token clean-up. The mail queue runs on
 * its timer (every second here); the hourly jobs keep their wiring and are fired through the
 * scheduler.
 */
public class ScheduledJobsTest extends BackgroundTestSupport {

	@BeforeClass
	public static void serveNews() {
		web.createContext("/news.rss", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local news</title>"
						+ "<link>http://localhost/</link><description>News</description><item><title>Release 7"
						+ "</title><link>http://localhost/r7</link></item></channel></rss>").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, rss.length);
				OutputStream out = exchange.getResponseBody();
				out.write(rss);
				out.close();
			}
		});
	}

	/**
	 * A model with a timer start event, once active, has its cron job on the scheduler; when it
	 * fires, the start is refused (no licence): no instance, a START_TIMER_EVENT_FAIL system log
	 * and the timer-start error mail to the administrator, sent by the queue worker. The admin's
	 * scheduler page writes the jobs to the server log (standard output): this one and the app's
	 * timers. refreshAll (run at start) schedules the active model again, once whether its job is kept or
	 * gone, and a stopped model's job is gone.
	 */
	@Test
	public void timerStartIsRefusedLoggedAndMailed() throws Exception {
		ProcessModel model = Models.importAndActivate(spring(), ADMIN, "timer");
		Scheduler scheduler = spring().getBean("scheduler", Scheduler.class);
		String group = ProcessModelInfo.class.getCanonicalName() + model.getProcessModelInfo().getId();
		assertEquals(1, scheduler.getJobNames(group).length);

		MimeMessage mail = awaitMail("A process could not be started by its timer: Every 2 seconds");
		assertEquals(ADMIN, to(mail));
		assertTrue(body(mail), body(mail).contains("Error: License limit exceeded"));
		JdbcTemplate jdbc = spring().getBean(JdbcTemplate.class);
		assertTrue(jdbc.queryForInt("select count(*) from system_log where log_type = 300001") > 0);
		assertEquals(0, jdbc.queryForInt("select count(*) from process_instance"));

		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			assertEquals(200, admin().get("/Admin/Scheduler/list").status);
		} finally {
			System.setOut(out);
		}
		for (String job : new String[] { group + "." + scheduler.getJobNames(group)[0] + "':  jobClass: '"
				+ TimerEventJob.class.getName(), "DEFAULT.mailQueueJob'", "DEFAULT.rssFetchJobDetail'",
				"DEFAULT.topicStatisticsJob'", "DEFAULT.feedCommentJob'" }) {
			assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("JobDetail '" + job));
		}

		TimerEventSchedulerService timers = spring().getBean(TimerEventSchedulerService.class);
		timers.refreshAll();
		assertEquals(1, scheduler.getJobNames(group).length);
		scheduler.deleteJob(scheduler.getJobNames(group)[0], group);
		timers.refreshAll();
		assertEquals(1, scheduler.getJobNames(group).length);
		spring().getBean(ProcessModelService.class).stopProcessModel(model.getId());
		timers.refreshAll();
		assertEquals(0, scheduler.getJobNames(group).length);
	}

	/**
	 * The news-feed job, fired through the scheduler, reads the feeds of the feed table (one served
	 * here, one missing: logged and skipped) and the top page lists the served one's entries.
	 */
	@Test
	public void newsFeedsAreFetchedForTheTopPage() throws Exception {
		Scheduler scheduler = spring().getBean("scheduler", Scheduler.class);
		// the job runs one at a time: its own first run, 10 s after the start, is over before this one is fired
		for (int i = 0; i < 60 && scheduler.getTrigger("rssFetchTrigger", Scheduler.DEFAULT_GROUP)
				.getPreviousFireTime() == null; i++) {
			Thread.sleep(500);
		}
		JdbcTemplate jdbc = spring().getBean(JdbcTemplate.class);
		jdbc.update("insert into feed (id, name, url) values (1, 'news', ?)", webBase() + "/news.rss");
		jdbc.update("insert into feed (id, name, url) values (2, 'gone', ?)", webBase() + "/gone.rss");
		Browser admin = admin();
		scheduler.triggerJob("rssFetchJobDetail", Scheduler.DEFAULT_GROUP);
		for (int i = 0; i < 60 && !admin.get("/User/Top").body.contains("Release 7"); i++) {
			Thread.sleep(500);
		}
		assertTrue(admin.body, admin.body.contains("<h2>Local news</h2>"));
		assertTrue(admin.body, admin.body.contains("<a href=\"http://localhost/r7\">Release 7</a>"));
	}

	/**
	 * A post mentioning another user mails that user; a comment by that user is mailed to the
	 * poster by the comment job; the topic job counts the post's topic and its comment.
	 */
	@Test
	public void feedMailsAndPopularTopics() throws Exception {
		addBob();
		MessageService messages = spring().getBean(MessageService.class);
		Quser bob = ProcessSeed.login(spring(), BOB);
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		Message message = messages.addMessage(admin, "Release 7 is out, @[Bob Member] #release", null);
		assertEquals(BOB, to(awaitMail("Administrator mentioned you")));
		// switched off on his settings page, a mention no longer mails him
		FeedNotificationService notifications = spring().getBean(FeedNotificationService.class);
		notifications.setNotification(bob, false, true, true);
		int queued = spring().getBean(EncodedEmailMessageDao.class).findAll().size();
		messages.addMessage(admin, "Release 7.1, @[Bob Member]", null);
		assertEquals(queued, spring().getBean(EncodedEmailMessageDao.class).findAll().size());

		messages.addComment(bob, "Great news", message.getId());
		Scheduler scheduler = spring().getBean("scheduler", Scheduler.class);
		scheduler.triggerJob("feedCommentJob", Scheduler.DEFAULT_GROUP);
		MimeMessage comments = awaitMail("New comments on your posts");
		assertEquals(ADMIN, to(comments));
		assertTrue(body(comments), body(comments).contains("Comments by: Bob Member"));

		TopicService topics = spring().getBean(TopicService.class);
		Timestamp before = topics.getCalcTimestamp();
		scheduler.triggerJob("topicStatisticsJob", Scheduler.DEFAULT_GROUP);
		for (int i = 0; i < 60 && topics.getCalcTimestamp() == before; i++) {
			Thread.sleep(500);
		}
		TopicStatistics release = topics.getStatistics().get(0);
		assertEquals("release", release.getTopic().getName());
		assertEquals(1, release.getMessageCount());
		assertEquals(1, release.getCommentCount());
	}

	/**
	 * The comment job, here every 2 seconds, mails a comment once and not again after a restart (up to the
	 * mail queue's first run after it): the scheduler keeps the job's last run.
	 */
	@Test
	public void commentMailsAreNotRepeatedAfterARestart() throws Exception {
		addBob();
		MessageService messages = spring().getBean(MessageService.class);
		Message message = messages.addMessage(ProcessSeed.login(spring(), ADMIN), "Release 8 is out", null);
		messages.addComment(ProcessSeed.login(spring(), BOB), "Well done", message.getId());
		int mailed = awaitMails("New comments on your posts", 0).size();
		// a new cron trigger's first fire may be scheduled up to a second before it, and the run after that one
		// starts there: the comment is older
		Thread.sleep(1500);
		System.setProperty("qbpms.feed.commentCron", "0/2 * * * * ?");
		try {
			spring().getBean("scheduler", Scheduler.class).rescheduleJob("feedCommentTrigger", Scheduler.DEFAULT_GROUP,
					new CronTrigger("feedCommentTrigger", Scheduler.DEFAULT_GROUP, "feedCommentJob",
							Scheduler.DEFAULT_GROUP, "0/2 * * * * ?"));
			awaitMails("New comments on your posts", mailed + 1);
			// the queue has taken the sent mail off before the restart
			for (int i = 0; i < 20 && !spring().getBean(EncodedEmailMessageDao.class).findAll().isEmpty(); i++) {
				Thread.sleep(500);
			}

			restartWebApp();
			Scheduler scheduler = spring().getBean("scheduler", Scheduler.class);
			for (int i = 0; i < 60 && scheduler.getTrigger("mailQueueTrigger", Scheduler.DEFAULT_GROUP)
					.getPreviousFireTime() == null; i++) {
				Thread.sleep(500);
			}
			Thread.sleep(2000);
			assertEquals(mailed + 1, awaitMails("New comments on your posts", 0).size());
		} finally {
			System.clearProperty("qbpms.feed.commentCron");
		}
	}

	/**
	 * The token services' own clean-up, run every second here, removes the expired token and keeps
	 * the fresh one.
	 */
	@Test
	public void expiredOAuthTokensAreRemoved() throws Exception {
		DatabaseProviderTokenServices tokens = spring().getBean(DatabaseProviderTokenServices.class);
		for (String value : new String[] { "expired", "fresh" }) {
			OAuthProviderTokenImpl token = new OAuthProviderTokenImpl();
			token.setConsumerKey("consumer");
			token.setAccessToken(true);
			token.setTimestamp(value.equals("fresh") ? System.currentTimeMillis() : 0);
			tokens.storeToken(value, token);
		}
		tokens.destroy();
		tokens.setCleanupIntervalSeconds(1);
		tokens.afterPropertiesSet();
		JdbcTemplate jdbc = spring().getBean(JdbcTemplate.class);
		for (int i = 0; i < 20 && jdbc.queryForInt("select count(*) from oauth_provider_token") > 1; i++) {
			Thread.sleep(500);
		}
		assertEquals(Arrays.asList("fresh"), jdbc.queryForList("select value from oauth_provider_token", String.class));
	}
}
