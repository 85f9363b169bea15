/*
 * Logs in and out with Browser sessions against the running web app and checks redirects, status
 * codes and page text, including pages that answer without login. The last test checks that the
 * user of an earlier logged-in request appears neither in later anonymous pages nor in the log
 * entry of a failed login.
 */
package com.pelvirio.bpms.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Log in and out, the top page, the error page and Ping, through the web app in Tomcat.
 */
public class LoginTest extends WebAppTestSupport {

	@Test
	public void goodPasswordLandsOnTopPageAndLogoutEndsTheSession() throws Exception {
		Browser browser = new Browser().login(ADMIN, ADMIN_PASSWORD);
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.contains("/User/Top"));
		browser.follow();
		assertEquals(200, browser.status);
		assertTrue(browser.body.contains("Administrator"));

		// After logout the same cookies no longer authenticate, so /User/Top redirects to the
		// login page.
		browser.get("/Login_logout");
		browser.get("/User/Top");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.contains("/Login_show"));
	}

	@Test
	public void wrongPasswordOrEmptyFieldReturnsToLoginWithMessage() throws Exception {
		Browser browser = new Browser().login(ADMIN, "wrong");
		assertTrue(browser.location, browser.location.contains("/Login_show"));
		browser.follow();
		assertTrue(browser.body.contains("The user name or password is wrong."));
		// The login form keeps the email that was typed.
		assertTrue(browser.body, browser.body.contains("value=\"admin@example.com\""));

		browser.login("", "");
		assertTrue(browser.location, browser.location.contains("/Login_show"));
		assertTrue(browser.follow().body.contains("The user name or password is wrong."));
	}

	@Test
	public void pingAnswersActiveWithoutLogin() throws Exception {
		Browser browser = new Browser().get("/Ping");
		assertEquals(200, browser.status);
		assertTrue(browser.body.contains("active"));
	}

	@Test
	public void errorPageAnswersProgramsWith401() throws Exception {
		Browser browser = new Browser();
		org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet(base + "/Error");
		// With an x-client header the error page answers 401, while a plain browser request for
		// the same page gets 200.
		get.setHeader("x-client", "test");
		browser.send(get);
		assertEquals(401, browser.status);
		assertTrue(browser.body.contains("/Error"));
		assertEquals(200, new Browser().get("/Error").status);
	}

	@Test
	public void requestsWithoutLoginSeeNoUserOfAnEarlierRequestOnTheThread() throws Exception {
		Browser admin = admin();
		// Many requests on each side make it likely that anonymous requests reuse server threads
		// that served the administrator; each anonymous page is checked for the signed-in user
		// marker.
		for (int i = 0; i < 20; i++) {
			admin.get("/User/Top");
		}
		Browser anonymous = new Browser();
		for (int i = 0; i < 20; i++) {
			assertFalse(anonymous.get("/Login_show").body.contains("class=\"user\""));
			assertFalse(anonymous.get("/Error").body.contains("class=\"user\""));
		}
		new Browser().login("nobody@example.com", "wrong");
		String log = admin.get("/Admin/SystemLog/data?start=0&limit=1").body;
		// Only the log table is searched, so text before it, such as the viewing administrator's
		// own name, is not matched.
		log = log.substring(log.indexOf("<table class=\"log\">"));
		assertTrue(log, log.contains("nobody@example.com"));
		assertFalse(log, log.contains("Administrator"));
	}
}
