package com.pelvirio.bpms.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.service.ProcessModelService;
import com.pelvirio.bpms.core.timer.TimerEventSchedulerService;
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
				public void handle(HttpExchange exchange) throws java.io.IOException {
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
		ProcessModel model = Models.importAndActivate(spring(), ADMIN, "/background/timer.qar");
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
