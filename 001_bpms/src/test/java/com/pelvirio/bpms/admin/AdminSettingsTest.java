/*
 * The test drives the administration screens through a Browser from admin() and checks the status
 * code, the redirect location or text in the returned page. A successful post answers with a
 * redirect, and follow() loads the page it points to, where the result message is read. The tests
 * also reach into the application's Spring context through spring() to seed data or fill caches
 * directly. settingsOfEachEdition switches the shared QbpmConfiguration bean to SaaS and sets it
 * back to Download in a finally block, so the other tests keep seeing the Download edition.
 */
package com.pelvirio.bpms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.processdata.HttpSelectDetail;
import com.pelvirio.bpms.core.select.ItemProviderFinder;
import com.pelvirio.bpms.oauth.DatabaseProviderTokenServices;
import com.pelvirio.bpms.web.WebAppTestSupport;
import com.pelvirio.bpms.yammer.YammerService;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;

/**
 * The administrator's customisation and integration settings under /Admin through the web app in
 * Tomcat: system files (message overrides, select lists) and the choice cache, the logo, SAML,
 * OAuth consumers and tokens, and the settings only some editions offer.
 */
public class AdminSettingsTest extends WebAppTestSupport {

	/**
	 * A null fileName leaves out the "fileName" field, as the logo form has none. Empty data under
	 * an empty part name stands for a file input left empty.
	 */
	private static MultipartEntity upload(String fileName, byte[] data, String contentType, String name) throws Exception {
		MultipartEntity entity = new MultipartEntity();
		if (fileName != null) {
			entity.addPart("fileName", new StringBody(fileName, Charset.forName("UTF-8")));
		}
		entity.addPart("file", new ByteArrayBody(data, contentType, name));
		return entity;
	}

	/**
	 * An uploaded message/ file overrides texts key by key until it is deleted; an uploaded select/
	 * file replaces the cached choices of its URL.
	 */
	@Test
	public void systemFilesAndChoiceCache() throws Exception {
		Browser admin = admin();
		// The overridden label shows up on the list page after the redirect, so the upload takes
		// effect without a restart.
		admin.post("/Admin/SystemFile/upload", upload("message/admin.txt", "label.admin.License=Licence keys\n".getBytes("UTF-8"), "text/plain", "admin.txt"));
		assertEquals(302, admin.status);
		admin.follow();
		assertTrue(admin.body.contains("message/admin.txt"));
		assertTrue(admin.body.contains(">Licence keys</a>"));
		admin.get("/Admin/SystemFile/download?fileName=message/admin.txt");
		// The download must return exactly the uploaded bytes, trailing newline included.
		assertEquals("label.admin.License=Licence keys\n", admin.body);

		// A rejected upload answers 200 with the form and its errors instead of redirecting.
		admin.post("/Admin/SystemFile/upload", upload("message/x.txt", new byte[0], "text/plain", ""));
		assertEquals(200, admin.status);
		assertTrue(admin.body.contains("This field is required."));
		// Only the message/ and select/ folders are accepted, so a name under other/ fails
		// validation.
		admin.post("/Admin/SystemFile/upload", upload("other/x.txt", "x".getBytes("UTF-8"), "text/plain", "x.txt"));
		assertTrue(admin.body.contains("The value is not valid."));

		admin.post("/Admin/SystemFile/delete", "fileName", "message/admin.txt");
		// With the override deleted, the label falls back to its default text.
		assertFalse(admin.follow().body.contains("message/admin.txt"));
		assertTrue(admin.body.contains(">Licenses</a>"));

		// The test expects this URL to read the uploaded select/colors.xml, as the Red choice in
		// the cache shows.
		String url = "file:///select/colors.xml";
		admin.post("/Admin/SystemFile/upload", upload("select/colors.xml", "<items><item value=\"r\" display=\"Red\"/></items>".getBytes("UTF-8"), "text/xml", "colors.xml"));
		HttpSelectDetail detail = new HttpSelectDetail();
		detail.setUrl(url);
		// Calling the finder directly loads the choices into the cache that ItemCache/list shows.
		spring().getBean(ItemProviderFinder.class).findItems(detail, null);
		admin.get("/Admin/ItemCache/list");
		assertTrue(admin.body.contains(url));
		assertTrue(admin.body.contains("Red"));
		admin.post("/Admin/SystemFile/upload", upload("select/colors.xml", "<items><item value=\"g\" display=\"Green\"/></items>".getBytes("UTF-8"), "text/xml", "colors.xml"));
		// Uploading the file again drops its cached choices, so Green appears only after the next
		// findItems.
		assertTrue(admin.get("/Admin/ItemCache/list").body.contains("No choices are cached."));
		spring().getBean(ItemProviderFinder.class).findItems(detail, null);
		assertTrue(admin.get("/Admin/ItemCache/list").body.contains("Green"));
		// The cache key is the URL and the item, value and display XPaths of the detail, joined by
		// single spaces.
		admin.post("/Admin/ItemCache/remove", "url", url + " " + detail.getItemXpath() + " " + detail.getValueXpath() + " " + detail.getDisplayXpath());
		assertTrue(admin.follow().body.contains("No choices are cached."));
	}

	@Test
	public void logoUploadAndDelete() throws Exception {
		Browser admin = admin();
		assertTrue(admin.get("/Admin/StyleLogo/view").body.contains("No logo is set."));
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
		admin.post("/Admin/StyleLogo/upload", upload(null, png, "image/png", "logo.png"));
		assertTrue(admin.body.contains("Uploaded the logo."));
		assertTrue(admin.body.contains("A logo is set."));
		admin.post("/Admin/StyleLogo/upload", upload(null, "text".getBytes("UTF-8"), "text/plain", "logo.txt"));
		// Content that does not pass as an image under the text/plain type gets the image-type
		// message.
		assertTrue(admin.body.contains("The logo must be a PNG, GIF or JPEG image."));
		admin.post("/Admin/StyleLogo/upload", upload(null, new byte[0], "image/png", ""));
		assertTrue(admin.body.contains("This field is required."));
		admin.post("/Admin/StyleLogo/delete");
		assertTrue(admin.follow().body.contains("Deleted the logo."));
		assertTrue(admin.body.contains("No logo is set."));
	}

	/** Enabled, every field is required; the saved settings are shown again. */
	@Test
	public void samlSettings() throws Exception {
		Browser admin = admin();
		assertTrue(admin.get("/Admin/Saml/view").body.contains("name=\"entityId\" size=\"60\" value=\"\""));
		admin.post("/Admin/Saml/edit", "enable", "true", "entityId", "https://idp.example/");
		// Splitting on the message and counting the gaps gives three: enabled with only entityId,
		// the other three fields are each reported as required.
		assertEquals(3, admin.body.split("This field is required.").length - 1);
		// This post has no enable field; the test expects the four values to be saved and shown
		// again by view.
		admin.post("/Admin/Saml/edit", "entityId", "https://idp.example/", "ssoUrl", "https://idp.example/sso",
				"logoutUrl", "https://idp.example/slo", "certificate", "MIIC");
		assertTrue(admin.body.contains("Saved."));
		admin.get("/Admin/Saml/view");
		assertTrue(admin.body.contains("value=\"https://idp.example/sso\""));
		assertTrue(admin.body.contains(">MIIC</textarea>"));
	}

	/** A consumer is added with its checks; an access token issued to it is listed and revoked. */
	@Test
	public void oAuthConsumersAndTokens() throws Exception {
		Browser admin = admin();
		admin.post("/Admin/OAuthConsumer/add", "name", "Reporter", "consumerKey", "reporter-key", "consumerSecret", "s3cret", "typeOfSecret", "shared");
		assertTrue(admin.follow().body.contains("Added the consumer Reporter."));
		assertTrue(admin.body.contains("reporter-key"));
		// A second consumer may not reuse a key, even under a different name.
		admin.post("/Admin/OAuthConsumer/add", "name", "Other", "consumerKey", "reporter-key", "consumerSecret", "x", "typeOfSecret", "shared");
		assertTrue(admin.body.contains("This consumer key is already registered."));
		admin.post("/Admin/OAuthConsumer/add", "name", "", "consumerKey", "", "consumerSecret", "", "typeOfSecret", "shared");
		// Empty name, key and secret each give the required message.
		assertEquals(3, admin.body.split("This field is required.").length - 1);

		Quser quser = spring().getBean(QuserDao.class).queryByEmail(ADMIN);
		// The token is stored directly through the token services, with no OAuth exchange. Its
		// consumer key ties it to Reporter, and its user authentication ties it to the
		// administrator, whose name the list shows.
		OAuthProviderTokenImpl token = new OAuthProviderTokenImpl();
		token.setValue("access-1");
		token.setSecret("token-secret");
		token.setConsumerKey("reporter-key");
		token.setAccessToken(true);
		token.setTimestamp(System.currentTimeMillis());
		token.setUserAuthentication(new UsernamePasswordAuthenticationToken(quser, null, quser.getAuthorities()));
		spring().getBean(DatabaseProviderTokenServices.class).storeToken("access-1", token);
		admin.get("/Admin/OAuthToken/list");
		assertTrue(admin.body.contains("<td>Administrator</td>"));
		assertTrue(admin.body.contains("<td>Reporter</td>"));
		admin.post("/Admin/OAuthToken/delete", "tokenValue", "access-1");
		// Revoking by token value names both the user and the consumer in the message.
		assertTrue(admin.follow().body.contains("Revoked the access token of Administrator for Reporter."));
		assertTrue(admin.body.contains("No access tokens are issued."));

		// The consumer is deleted after its token is revoked.
		admin.post("/Admin/OAuthConsumer/delete", "consumerKey", "reporter-key");
		assertTrue(admin.follow().body.contains("Deleted the consumer Reporter."));
		assertFalse(admin.body.contains("reporter-key"));
	}

	/**
	 * The Download edition offers the licences but not the Google Apps, Yammer and file repository
	 * screens; SaaS the other way round.
	 */
	@Test
	public void settingsOfEachEdition() throws Exception {
		Browser admin = admin();
		// Under the Download edition these screens answer 403.
		assertEquals(403, admin.get("/Admin/GoogleAppsDomain/view").status);
		assertEquals(403, admin.get("/Admin/YammerOAuth/input").status);
		assertEquals(403, admin.get("/Admin/FileRepository/view").status);
		QbpmConfiguration configuration = spring().getBean(QbpmConfiguration.class);
		// The edition is changed on the live bean, so the very next requests see SaaS.
		configuration.setEdition(QbpmConfiguration.Edition.SaaS);
		try {
			assertEquals(403, admin.get("/Admin/License/input").status);
			// The repository starts empty; the 100 MB limit is what the view reports.
			assertTrue(admin.get("/Admin/FileRepository/view").body.contains("0 files, 0 bytes of 100 MB used."));

			// The domain is saved trimmed, and the checkbox comes back checked.
			admin.post("/Admin/GoogleAppsDomain/update", "domain", " example.com ", "OAuthConsumerSecret", "secret", "disablePasswordAuthentication", "true");
			admin.follow();
			assertTrue(admin.body.contains("Saved the Google Apps domain."));
			assertTrue(admin.body.contains("value=\"example.com\""));
			assertTrue(admin.body.contains("value=\"secret\""));
			assertTrue(admin.body.contains("value=\"true\" checked"));
			// A blank domain clears the settings. disablePasswordAuthentication is left out, so it
			// ends up unchecked.
			admin.post("/Admin/GoogleAppsDomain/update", "domain", " ", "OAuthConsumerSecret", "");
			assertTrue(admin.follow().body.contains("Cleared the Google Apps domain."));
			assertFalse(admin.body.contains("checked"));

			assertEquals(200, admin.get("/Admin/YammerOAuth/input").status);
			admin.post("/Admin/YammerOAuth/update", "consumerKey", "yammer-key", "consumerSecret", "yammer-secret");
			// The post redirects back to the input form; the location is passed as the message so
			// a failure shows where it went.
			assertTrue(admin.location, admin.location.endsWith("/Admin/YammerOAuth/input"));
			// The saved key and secret make the service report a consumer.
			assertTrue(spring().getBean(YammerService.class).hasOAuthConsumer());
		} finally {
			configuration.setEdition(QbpmConfiguration.Edition.Download);
		}
	}
}
