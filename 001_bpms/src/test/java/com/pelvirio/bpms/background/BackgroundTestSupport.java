package com.pelvirio.bpms.background;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

import com.pelvirio.bpms.web.WebAppTestSupport;
import com.sun.net.httpserver.HttpServer;

/**
 * The web app with an SMTP server and a web server on this machine: the app mails through the SMTP
 * server (its queue worked every second), and the tests serve what the app fetches or posts to.
 */
public abstract class BackgroundTestSupport extends WebAppTestSupport {

	protected static final String BOB = "bob@example.com";

	protected static Wiser smtp;
	protected static HttpServer web;

	@ClassRule
	public static final ExternalResource servers = new ExternalResource() {
		@Override
		protected void before() throws Throwable {
			int port = freePort();
			smtp = new Wiser();
			smtp.setHostname("localhost");
			smtp.setPort(port);
			smtp.start();
			System.setProperty("qbpms.smtp.host", "localhost");
			System.setProperty("qbpms.smtp.port", String.valueOf(port));
			System.setProperty("qbpms.smtp.interval", "1000");
			web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			web.start();
		}

		@Override
		protected void after() {
			web.stop(0);
			smtp.stop();
		}
	};

	protected static String webBase() {
		return "http://localhost:" + web.getAddress().getPort();
	}

	/**
	 * A second user, Bob Member of the root group, written to the database as the test's own state
	 * (with no licence the app creates no second user).
	 */
	protected static synchronized void addBob() {
		JdbcTemplate jdbc = spring().getBean(JdbcTemplate.class);
		if (jdbc.queryForInt("select count(*) from quser where email = ?", BOB) > 0) {
			return;
		}
		jdbc.update("insert into quser (id, email, name, encoded_password, primary_qgroup_id) select next value for"
				+ " quser_id_seq, ?, ?, '', g.id from qgroup g where g.parent_qgroup_id is null", BOB, "Bob Member");
		jdbc.update("insert into membership (id, quser_id, qgroup_id, role) select next value for membership_id_seq,"
				+ " u.id, g.id, '' from quser u, qgroup g where u.email = ? and g.parent_qgroup_id is null", BOB);
	}

	/** The received mails with this subject, waiting up to 30 s for the first count of them (none: at once). */
	protected static List<MimeMessage> awaitMails(String subject, int count) throws Exception {
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		for (int i = 0; i < 60 && (i == 0 || mails.size() < count); i++) {
			Thread.sleep(i == 0 ? 0 : 500);
			mails.clear();
			for (WiserMessage message : new ArrayList<WiserMessage>(smtp.getMessages())) {
				if (subject.equals(message.getMimeMessage().getSubject())) {
					mails.add(message.getMimeMessage());
				}
			}
		}
		if (mails.size() < count) {
			List<String> subjects = new ArrayList<String>();
			for (WiserMessage message : smtp.getMessages()) {
				subjects.add(message.getMimeMessage().getSubject());
			}
			throw new AssertionError(count + " mails \"" + subject + "\" expected, received: " + subjects);
		}
		return mails;
	}

	protected static MimeMessage awaitMail(String subject) throws Exception {
		return awaitMails(subject, 1).get(0);
	}

	protected static String to(MimeMessage mail) throws Exception {
		return mail.getAllRecipients()[0].toString();
	}

	/** The text of a mail as the app builds it (its first part). */
	protected static String body(MimeMessage mail) throws Exception {
		return (String) ((Multipart) mail.getContent()).getBodyPart(0).getContent();
	}
}
