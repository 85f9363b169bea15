package com.pelvirio.bpms.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.model.feed.TopicStatistics;
import com.pelvirio.bpms.core.service.feed.MessageService;
import com.pelvirio.bpms.core.service.feed.TopicService;
import com.pelvirio.bpms.core.service.ProcessModelService;
import com.pelvirio.bpms.core.timer.TimerEventSchedulerService;
import com.pelvirio.bpms.oauth.DatabaseProviderTokenServices;
import com.pelvirio.bpms.web.WebAppTestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The work the web app does by itself on its scheduler, against an SMTP server and a news feed on
 * this machine: the mail queue is worked every second here (qbpms.smtp.interval), the other jobs
 * keep their wiring and are fired through the scheduler.
 */
public class ScheduledJobsTest extends WebAppTestSupport {

	private static final String BOB = "bob@example.com";

	private static Wiser smtp;
	private static HttpServer web;

	@ClassRule
	public static final ExternalResource servers = new ExternalResource() {
		@Override
		protected void before() throws Throwable {
			ServerSocket socket = new ServerSocket(0);
			int port = socket.getLocalPort();
			socket.close();
			smtp = new Wiser();
			smtp.setHostname("localhost");
			smtp.setPort(port);
			smtp.start();
			System.setProperty("qbpms.smtp.host", "localhost");
			System.setProperty("qbpms.smtp.port", String.valueOf(port));
			System.setProperty("qbpms.smtp.interval", "1000");
			web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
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
			web.start();
		}

		@Override
		protected void after() {
			web.stop(0);
			smtp.stop();
		}
	};

	/**
	 * A model with a timer start event, once active, has its cron job on the scheduler; when it
	 * fires, the start is refused (no licence): no instance, a START_TIMER_EVENT_FAIL system log
	 * and the timer-start error mail to the administrator, sent by the queue worker. refreshAll
	 * (run at start) schedules the active model again, and a stopped model's job is gone.
	 */
	@Test
	public void timerStartIsRefusedLoggedAndMailed() throws Exception {
		ProcessModel model = Models.importAndActivate(spring(), ADMIN, "timer");
		Scheduler scheduler = spring().getBean("scheduler", Scheduler.class);
		String group = ProcessModelInfo.class.getCanonicalName() + model.getProcessModelInfo().getId();
		assertEquals(1, scheduler.getJobNames(group).length);

		MimeMessage mail = awaitMail("A process could not be started by its timer: Every 2 seconds");
		assertEquals(ADMIN, mail.getAllRecipients()[0].toString());
		JdbcTemplate jdbc = spring().getBean(JdbcTemplate.class);
		assertTrue(jdbc.queryForInt("select count(*) from system_log where log_type = 300001") > 0);
		assertEquals(0, jdbc.queryForInt("select count(*) from process_instance"));

		TimerEventSchedulerService timers = spring().getBean(TimerEventSchedulerService.class);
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
		JdbcTemplate jdbc = spring().getBean(JdbcTemplate.class);
		String base = "http://localhost:" + web.getAddress().getPort();
		jdbc.update("insert into feed (id, name, url) values (1, 'news', ?)", base + "/news.rss");
		jdbc.update("insert into feed (id, name, url) values (2, 'gone', ?)", base + "/gone.rss");
		Browser admin = admin();
		admin.get("/User/Top");
		assertFalse(admin.body, admin.body.contains("Release 7"));

		spring().getBean("scheduler", Scheduler.class).triggerJob("rssFetchJobDetail", Scheduler.DEFAULT_GROUP);
		for (int i = 0; i < 20 && !admin.get("/User/Top").body.contains("Release 7"); i++) {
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
		JdbcTemplate jdbc = spring().getBean(JdbcTemplate.class);
		jdbc.update("insert into quser (id, email, name, encoded_password, primary_qgroup_id) select next value for"
				+ " quser_id_seq, ?, ?, '', g.id from qgroup g where g.parent_qgroup_id is null", BOB, "Bob Member");
		jdbc.update("insert into membership (id, quser_id, qgroup_id, role) select next value for membership_id_seq,"
				+ " u.id, g.id, '' from quser u, qgroup g where u.email = ? and g.parent_qgroup_id is null", BOB);
		MessageService messages = spring().getBean(MessageService.class);
		Quser bob = Models.login(spring(), BOB);
		Quser admin = Models.login(spring(), ADMIN);
		Message message = messages.addMessage(admin, "Release 7 is out, @[Bob Member] #release", null);
		MimeMessage mention = awaitMail("Administrator mentioned you");
		assertEquals(BOB, mention.getAllRecipients()[0].toString());

		messages.addComment(bob, "Great news", message.getId());
		Scheduler scheduler = spring().getBean("scheduler", Scheduler.class);
		scheduler.triggerJob("feedCommentJob", Scheduler.DEFAULT_GROUP);
		MimeMessage comments = awaitMail("New comments on your posts");
		assertEquals(ADMIN, comments.getAllRecipients()[0].toString());
		assertTrue(body(comments), body(comments).contains("Comments by: Bob Member"));

		TopicService topics = spring().getBean(TopicService.class);
		scheduler.triggerJob("topicStatisticsJob", Scheduler.DEFAULT_GROUP);
		for (int i = 0; i < 20 && topics.getStatistics() == null; i++) {
			Thread.sleep(500);
		}
		TopicStatistics release = topics.getStatistics().get(0);
		assertEquals("release", release.getTopic().getName());
		assertEquals(1, release.getMessageCount());
		assertEquals(1, release.getCommentCount());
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

	private static String body(MimeMessage mail) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mail.writeTo(out);
		return out.toString("UTF-8");
	}

	private static MimeMessage awaitMail(String subject) throws Exception {
		for (int i = 0; i < 60; i++) {
			for (WiserMessage message : smtp.getMessages()) {
				if (subject.equals(message.getMimeMessage().getSubject())) {
					return message.getMimeMessage();
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("no mail \"" + subject + "\" in " + Arrays.toString(subjects()));
	}

	private static String[] subjects() throws Exception {
		String[] subjects = new String[smtp.getMessages().size()];
		for (int i = 0; i < subjects.length; i++) {
			subjects[i] = smtp.getMessages().get(i).getMimeMessage().getSubject();
		}
		return subjects;
	}
}
