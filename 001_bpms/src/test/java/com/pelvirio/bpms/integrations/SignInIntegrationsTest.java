package com.pelvirio.bpms.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.oauth.DatabaseConsumerDetailsService;
import com.pelvirio.bpms.oauth.StoredConsumerDetails;
import com.pelvirio.bpms.stubs.google.GoogleServer;
import com.pelvirio.bpms.stubs.saml.SamlIdpServer;
import com.pelvirio.bpms.system.ApiAccessTest;
import com.pelvirio.bpms.user.UserSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Log-in through the outside sign-in services, in the web app in Tomcat: a password checked by an
 * LDAP server (UnboundID's in-memory directory), SAML single sign-on and logout with the stand-in
 * identity provider, and the Google Apps (OpenID) log-in with the Google stand-in.
 */
public class SignInIntegrationsTest extends WebAppTestSupport {

	private static InMemoryDirectoryServer ldap;
	private static String google;
	private static String idp;

	/** The servers, and the settings that name them, before the app starts. */
	@ClassRule
	public static final ExternalResource servers = new ExternalResource() {
		@Override
		protected void before() throws Exception {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
			ldap = new InMemoryDirectoryServer(config);
			ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
			ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
			ldap.add("dn: uid=admin,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: admin", "cn: Admin",
					"sn: Admin", "mail: admin@example.com", "userPassword: directory-secret");
			ldap.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob",
					"sn: Brown", "mail: bob@example.com", "userPassword: directory-secret");
			ldap.add("dn: uid=carol,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carol", "cn: Carol",
					"sn: Clark", "mail: carol@example.com", "userPassword: directory-secret");
			ldap.startListening();
			System.setProperty("qbpms.ldap.url", "ldap://localhost:" + ldap.getListenPort() + "/dc=example,dc=com");
			System.setProperty("qbpms.ldap.userSearchBase", "ou=people");

			google = "http://127.0.0.1:" + GoogleServer.start(0, "example.com", "consumer-secret",
					Arrays.asList("user:admin:google-secret:Ada:Admin:admin", "user:frank:google-secret:Frank:Field")).getAddress().getPort();
			System.setProperty("qbpms.google.login.url", google);
			idp = "http://127.0.0.1:" + SamlIdpServer.start(0, Arrays.asList("admin@example.com:idp-secret",
					"dave@example.com:idp-secret")).getAddress().getPort();

			// the SAML endpoints of this service provider are absolute URLs: the port is chosen before the start
			int port = freePort();
			System.setProperty("qbpms.test.port", String.valueOf(port));
			System.setProperty("qbpms.contextPath", "http://localhost:" + port + "/userweb");
			// the edition that has the Google Apps admin screen
			System.setProperty("qbpms.edition", "Customized");
		}
	};

	/**
	 * A password that the database refuses but the directory entry of that e-mail accepts logs in
	 * the user of that e-mail; the database password still works; a password neither accepts gets
	 * the login page's message.
	 */
	@Test
	public void directoryPasswordLogsInTheUserOfItsEmail() throws Exception {
		Browser browser = new Browser().login(ADMIN, "directory-secret");
		assertTrue(browser.location, browser.location.contains("/User/Top"));
		assertTrue(browser.follow().body.contains("Administrator"));

		assertTrue(new Browser().login(ADMIN, ADMIN_PASSWORD).location.contains("/User/Top"));

		browser = new Browser().login(ADMIN, "neither");
		assertTrue(browser.location, browser.location.contains("/Login_show"));
		assertTrue(browser.follow().body.contains("The user name or password is wrong."));
	}

	/**
	 * A directory password logs in only a user of the app: an e-mail the app does not know gets the
	 * login page's message (401 over Basic), and while only system administrators may log in with a
	 * password, a user who is none is refused.
	 */
	@Test
	public void directoryPasswordOfNoAppUserOrOfANonAdministratorIsRefused() throws Exception {
		Browser browser = new Browser().login("carol@example.com", "directory-secret");
		assertTrue(browser.location, browser.location.contains("/Login_show"));
		assertTrue(browser.follow().body.contains("The user name or password is wrong."));
		Browser program = new Browser();
		program.http.getCredentialsProvider().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials("carol@example.com", "directory-secret"));
		assertEquals(401, program.get("/API/PE/Workitem/statistics").status);

		UserSeed.user(spring(), "bob@example.com", "Bob", "bob-secret");
		Browser admin = admin();
		admin.post("/Admin/GoogleAppsDomain/update", "domain", "example.com", "OAuthConsumerSecret", "consumer-secret",
				"disablePasswordAuthentication", "true");
		try {
			browser = new Browser().login("bob@example.com", "directory-secret");
			assertTrue(browser.location, browser.location.contains("/Login_show"));
			assertTrue(browser.follow().body.contains("Password login is disabled."));
		} finally {
			admin.post("/Admin/GoogleAppsDomain/update", "domain", "example.com", "OAuthConsumerSecret", "consumer-secret");
		}
		assertTrue(new Browser().login("bob@example.com", "directory-secret").location.contains("/User/Top"));
	}

	/** A consumer that a user logged in by directory password allowed gets its access token. */
	@Test
	public void consumerAllowedAfterADirectoryLogInGetsItsAccessToken() throws Exception {
		spring().getBean(DatabaseConsumerDetailsService.class).add("Directory client", "directory-client", "s3cret",
				StoredConsumerDetails.TYPE_OF_SECRET_SHARED);
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, "directory-client", "s3cret", null));
		Browser client = new Browser();
		ApiAccessTest.signed(client, accessor, "POST", "/OAuth/request_token", "oauth_callback", "directory-client:back");
		Map<String, String> token = OAuth.newMap(OAuth.decodeForm(client.body));
		accessor.requestToken = token.get("oauth_token");
		accessor.tokenSecret = token.get("oauth_token_secret");

		Browser user = new Browser().login(ADMIN, "directory-secret");
		user.post("/OAuth/authorize", "requestToken", accessor.requestToken);
		String verifier = user.location.substring(user.location.indexOf("oauth_verifier=") + "oauth_verifier=".length());
		ApiAccessTest.signed(client, accessor, "POST", "/OAuth/access_token", "oauth_token", accessor.requestToken,
				"oauth_verifier", verifier);
		assertEquals(client.body, 200, client.status);
	}

	/**
	 * With the identity provider set on the admin screen, the login page offers single sign-on: the
	 * AuthnRequest goes to the provider, its signed Response logs in the user of the NameID's e-mail,
	 * and /saml/logout logs out at the provider and here. A user the provider knows but the app does
	 * not, or a Response signed by another key than the certificate set, gets the login page's single
	 * sign-on message.
	 */
	@Test
	public void samlSingleSignOnAndLogout() throws Exception {
		String metadata = new Browser().get(idp + "/metadata").body;
		String certificate = metadata.replaceAll("(?s).*<ds:X509Certificate>(.*)</ds:X509Certificate>.*", "$1");
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(getClass().getResourceAsStream("/saml/keystore.jks"), "qbpmssaml".toCharArray());
		String otherCertificate = new String(Base64.encodeBase64(keyStore.getCertificate("qbpms").getEncoded()), "US-ASCII");
		Browser admin = admin();
		admin.post("/Admin/Saml/edit", "enable", "true", "entityId", idp + "/metadata", "ssoUrl", idp + "/sso", "logoutUrl",
				idp + "/slo", "certificate", otherCertificate);
		Browser browser = new Browser().get("/saml/login").follow();
		submit(browser, "email", "admin@example.com", "password", "idp-secret");
		submit(browser);
		assertTrue(browser.location, browser.location.endsWith("/Login_show"));
		assertTrue(browser.follow().body.contains("Single sign-on failed."));

		admin.post("/Admin/Saml/edit", "enable", "true", "entityId", idp + "/metadata", "ssoUrl", idp + "/sso", "logoutUrl",
				idp + "/slo", "certificate", certificate);
		assertTrue(admin.body.contains("value=\"" + idp + "/sso\""));
		browser = new Browser().get("/Login_show");
		assertTrue(browser.body.contains("/saml/login"));
		browser.get("/saml/login");
		assertTrue(browser.location, browser.location.startsWith(idp + "/sso?SAMLRequest="));
		browser.follow();
		assertTrue(browser.body, browser.body.contains("Sign in to http://localhost:"));
		submit(browser, "email", "admin@example.com", "password", "wrong");
		assertTrue(browser.body.contains("Wrong e-mail or password."));
		submit(browser, "email", "admin@example.com", "password", "idp-secret");
		submit(browser);
		assertTrue(browser.location, browser.location.endsWith("/User/Top"));
		assertTrue(browser.follow().body.contains("Administrator"));

		browser.get("/saml/logout");
		assertTrue(browser.location, browser.location.startsWith(idp + "/slo?SAMLRequest="));
		browser.follow();
		assertTrue(browser.location, browser.location.startsWith(base + "/saml/SingleLogout?SAMLResponse="));
		browser.follow();
		assertTrue(browser.location, browser.location.endsWith("/Login_show"));
		assertTrue(browser.get("/User/Top").location.endsWith("/Login_show"));

		browser = new Browser().get("/saml/login").follow();
		submit(browser, "email", "dave@example.com", "password", "idp-secret");
		submit(browser);
		assertTrue(browser.location, browser.location.endsWith("/Login_show"));
		assertTrue(browser.follow().body.contains("Single sign-on failed."));
	}

	/**
	 * With the Google Apps domain set on the admin screen, the login page offers the Google Apps
	 * log-in: the provider's sign-in page, then back here as the user of the e-mail the provider
	 * returns. Cancelling there, or an account of the domain the app does not know, gets the login
	 * page's OpenID message.
	 */
	@Test
	public void googleAppsLogIn() throws Exception {
		admin().post("/Admin/GoogleAppsDomain/update", "domain", "example.com", "OAuthConsumerSecret", "consumer-secret");

		Browser browser = new Browser().get("/Login_show");
		assertTrue(browser.body.contains("Log in with Google Apps (example.com)"));
		submit(browser);
		assertTrue(browser.location, browser.location.startsWith(google + "/accounts/o8/ud?"));
		browser.follow();
		assertTrue(browser.body.contains("with your example.com account"));
		submit(browser, "Email", "admin@example.com", "Passwd", "google-secret", "allow", "Sign in");
		assertTrue(browser.location, browser.location.startsWith(base + "/j_spring_openid_security_check?"));
		browser.follow();
		assertTrue(browser.location, browser.location.endsWith("/User/Top"));
		assertTrue(browser.follow().body.contains("Administrator"));

		browser = new Browser().get("/Login_show");
		submit(browser);
		browser.follow();
		submit(browser, "cancel", "Cancel");
		browser.follow();
		assertTrue(browser.location, browser.location.endsWith("/Login_show"));
		assertTrue(browser.follow().body.contains("OpenID login failed."));

		browser = new Browser().get("/Login_show");
		submit(browser);
		browser.follow();
		submit(browser, "Email", "frank@example.com", "Passwd", "google-secret", "allow", "Sign in");
		browser.follow();
		assertTrue(browser.location, browser.location.endsWith("/Login_show"));
		assertTrue(browser.follow().body.contains("OpenID login failed."));
	}

	/**
	 * Posts the last form of the page the browser shows, its hidden fields with the fields given
	 * (name, value, ...).
	 */
	static Browser submit(Browser browser, String... fields) throws Exception {
		String page = browser.body;
		int form = page.lastIndexOf("<form ");
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page.substring(form));
		action.find();
		String url = StringEscapeUtils.unescapeHtml(action.group(1));
		List<String> params = new ArrayList<String>();
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page.substring(form));
		while (hidden.find()) {
			params.add(StringEscapeUtils.unescapeHtml(hidden.group(1)));
			params.add(StringEscapeUtils.unescapeHtml(hidden.group(2)));
		}
		params.addAll(Arrays.asList(fields));
		return browser.post(url.startsWith("/userweb") ? url.substring(8) : url, params.toArray(new String[params.size()]));
	}
}
