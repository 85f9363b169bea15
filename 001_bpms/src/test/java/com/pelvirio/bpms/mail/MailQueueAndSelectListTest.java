package com.pelvirio.bpms.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.core.model.processdata.HttpSelectDetail;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.core.select.ItemCache;
import com.pelvirio.bpms.core.select.ItemProviderFinder;
import com.pelvirio.bpms.core.service.DbFileService;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.subethamail.wiser.Wiser;

/**
 * The mail queue against a real SMTP server on a free local port, and a select list read from a
 * stored file, in the app's own Spring context on a fresh database.
 */
public class MailQueueAndSelectListTest {

	private static final String REFUSED = "refused@example.com";

	private static Wiser smtp;
	private static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		smtp = new Wiser() {
			@Override
			public boolean accept(String from, String recipient) {
				return !REFUSED.equals(recipient);
			}
		};
		smtp.setHostname("localhost");
		smtp.setPort(port);
		smtp.start();
		System.setProperty("qbpms.smtp.host", "localhost");
		System.setProperty("qbpms.smtp.port", String.valueOf(port));
		System.setProperty("qbpms.home", new File("target/mail-test-home-" + System.nanoTime()).getAbsolutePath());
		context = new ClassPathXmlApplicationContext("applicationContext.xml", "applicationContext-security.xml");
		// the test runs the queue worker itself, not the scheduler's timer
		context.getBean("scheduler", Scheduler.class).standby();
	}

	@AfterClass
	public static void stop() {
		context.close();
		smtp.stop();
	}

	/**
	 * A mail from a template, with a Japanese name in its subject, is queued encoded, sent once,
	 * and marked sent; one the server refuses stays unsent and is tried attemptCount (3) times in
	 * all.
	 */
	@Test
	public void queuedMailIsSentOnceAndMarkedSent() throws Exception {
		EmailMessageProducer producer = context.getBean(EmailMessageProducer.class);
		EmailService emailService = context.getBean("emailService", EmailService.class);
		EmailQueueWorker worker = context.getBean("emailService", EmailQueueWorker.class);
		Map<String, Object> arguments = Collections.<String, Object>singletonMap("senderName", "山田 花子");
		EmailMessage message = producer.produce("feedOnMentioned", Locale.ENGLISH, MailFormat.PLAIN, arguments);
		message.addRecipient(new EmailAddress(EmailAddressType.To, "bob@example.com"));
		emailService.enqueue(message);
		message = producer.produce("feedOnMentioned", Locale.ENGLISH, MailFormat.PLAIN, arguments);
		message.addRecipient(new EmailAddress(EmailAddressType.To, REFUSED));
		emailService.enqueue(message);
		assertEquals(2, worker.findUnsent().size());

		worker.run();
		worker.run();
		worker.run();
		worker.run();

		assertEquals(1, smtp.getMessages().size());
		MimeMessage received = smtp.getMessages().get(0).getMimeMessage();
		assertEquals("山田 花子 mentioned you", received.getSubject());
		assertEquals("bob@example.com", received.getAllRecipients()[0].toString());
		assertEquals("qbpms@localhost", received.getFrom()[0].toString());
		JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
		assertEquals(Collections.singletonList(true),
				jdbc.queryForList("select sent from encoded_email_message where attempt_count = 1", Boolean.class));
		assertEquals(Collections.singletonList(false),
				jdbc.queryForList("select sent from encoded_email_message where attempt_count = 3", Boolean.class));
		assertEquals(0, worker.findUnsent().size());
	}

	/**
	 * An XML list uploaded as select/&lt;name&gt; is read by the file:/// URL of an HTTP select
	 * detail and kept in the item cache under that URL and the detail's XPaths, so a detail with
	 * other XPaths on the same file reads its own items; a missing file gives no items and is not
	 * cached.
	 */
	@Test
	public void selectListFromStoredFile() throws Exception {
		File file = new File("target/mail-test-colors.xml");
		FileUtils.writeStringToFile(file, "<items><item value=\"r\" display=\"Red\"/>"
				+ "<item value=\"g\" display=\"Green\"/></items>", "UTF-8");
		context.getBean(DbFileService.class).put(file, "select/colors.xml", "text/xml");
		ItemProviderFinder finder = context.getBean(ItemProviderFinder.class);
		HttpSelectDetail detail = new HttpSelectDetail();
		detail.setUrl("file:///select/colors.xml");

		LinkedHashMap<String, Item> items = finder.findItems(detail, null);
		assertEquals("[r, g]", items.keySet().toString());
		assertEquals("Green", items.get("g").getDisplay());
		ItemCache cache = context.getBean(ItemCache.class);
		assertEquals(items, cache.get("file:///select/colors.xml " + detail.getItemXpath() + " "
				+ detail.getValueXpath() + " " + detail.getDisplayXpath()));
		HttpSelectDetail byName = new HttpSelectDetail();
		byName.setUrl("file:///select/colors.xml");
		byName.setValueXpath("/item/@display");
		assertEquals("[Red, Green]", finder.findItems(byName, null).keySet().toString());

		detail.setUrl("file:///select/missing.xml");
		assertTrue(finder.findItems(detail, null).isEmpty());
		assertNull(cache.get("file:///select/missing.xml"));
	}
}
