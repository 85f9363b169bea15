/*
 * Drives the /Admin screens over HTTP with Browser sessions, as the administrator and as a seeded
 * member of the root group, and checks status codes and page text. seed runs once before any test:
 * it writes the member and their root membership in one transaction, then imports new.qar as the
 * administrator and keeps the model info id that everyModelAndItsAuthorities builds its URLs from.
 * The helpers read ids, paths and counts out of the returned HTML with regular expressions, so
 * they depend on its exact markup. All tests share one database, and
 * systemAuthoritiesGrantAndDelete takes the member's grant away again before it ends, so
 * userWithoutSystemAdministratorIsRefused holds whatever the run order.
 */
package com.pelvirio.bpms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.TokenDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.service.ProcessArchiveLoader;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The system administrator's screens under /Admin through the web app in Tomcat: licences, database
 * backup, system authorities, every model's authorities, logs and the running state. Besides the
 * administrator, a member of the root group (written with the DAOs: with no licence the screens
 * can't add a second user) and a model imported from the bundled new.qar.
 */
public class SystemAdministrationTest extends WebAppTestSupport {

	private static final String MEMBER = "member@example.com";
	/**
	 * The mailbox form the authority screens look users up by; the bare address in MEMBER is
	 * answered with "The user does not exist."
	 */
	private static final String MEMBER_MAILBOX = "\"Member\" <member@example.com>";
	/**
	 * Static because it is set once in seed and read by the tests.
	 */
	private static long processModelInfoId;

	@BeforeClass
	public static void seed() {
		// Gives the current context the test's Spring context before the DAOs and the loader run.
		QbpmConfiguration.getCurrentQbpmContext().setApplicationContext(spring());
		// The user and its root membership are written in one transaction, so a failure leaves
		// neither behind.
		new TransactionTemplate(spring().getBean(PlatformTransactionManager.class)).execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				Qgroup root = spring().getBean(QgroupDao.class).queryRootGroup();
				Quser member = new Quser(MEMBER, "Member");
				// Encoded with the app's own passwordEncoder bean and a null salt, so the login in
				// member() with "member" matches.
				member.setEncodedPassword(spring().getBean("passwordEncoder", PasswordEncoder.class).encodePassword("member", null));
				member.setPrimaryQgroupId(root.getId());
				spring().getBean(QuserDao.class).persist(member);
				spring().getBean(MembershipDao.class).persist(new Membership(member, root, null));
			}
		});
		// Runs after the member's transaction has committed; the administrator owns the imported
		// model.
		Quser admin = spring().getBean(QuserDao.class).queryByEmail(ADMIN);
		processModelInfoId = spring().getBean(ProcessArchiveLoader.class).loadAndImport(admin, "new.qar")
				.getProcessModelInfo().getId();
	}

	/**
	 * Each call opens and logs in a new session.
	 */
	private static Browser member() throws Exception {
		return new Browser().login(MEMBER, "member");
	}

	/**
	 * Needs both the 403 and the app's refusal text; the path is the assertion message, so a
	 * failure names the page.
	 */
	private static void assertRefused(Browser browser, String path) throws Exception {
		browser.get(path);
		assertEquals(path, 403, browser.status);
		assertTrue(browser.body.contains("You are not allowed to use this page."));
	}

	@Test
	public void userWithoutSystemAdministratorIsRefused() throws Exception {
		Browser member = member();
		assertRefused(member, "/Admin/License/list");
		assertRefused(member, "/Admin/SystemAuthority/list");
		assertRefused(member, "/Admin/SystemLog/data");
		assertEquals(403, member.get("/Refresh").status);
		// The administrator's 200 on the same page shows the refusals above come from the missing
		// authority.
		assertEquals(200, admin().get("/Admin/License/list").status);
	}

	/** No licence is installed and none can be made: the list shows the limits in force. */
	@Test
	public void licenceListAndInvalidKeyRefused() throws Exception {
		Browser admin = admin();
		admin.get("/Admin/License/list");
		assertTrue(admin.body.contains("No license is registered."));
		// The administrator and the seeded member make 2 users against the limit of 1 shown with
		// no licence.
		assertTrue(admin.body, admin.body.contains("Users: 2 of 1, running processes: 0 of 0."));

		// A bad key leaves the form on screen (200, no redirect) with the error.
		admin.post("/Admin/License/add", "licenseText", "0123456789abcdef", "userInfo", "ACME");
		assertEquals(200, admin.status);
		assertTrue(admin.body.contains("The license key is not valid."));
		// Each empty field gets its own message, whatever the other field holds.
		assertTrue(admin.post("/Admin/License/add", "licenseText", "", "userInfo", "ACME").body.contains("Enter the license key."));
		assertTrue(admin.post("/Admin/License/add", "licenseText", "0123", "userInfo", "").body.contains("Enter the user information."));
		// None of the refused attempts stored a licence.
		assertTrue(admin.get("/Admin/License/list").body.contains("No license is registered."));
	}

	/** Each backup is a new zip of the database's SQL script in backup/h2, which the console restores. */
	@Test
	public void databaseBackupAndList() throws Exception {
		Browser admin = admin();
		File dir = new File(home, "backup/h2");
		// Two backups straight after each other; the second's name ends in -1.zip, and both are
		// listed below.
		String first = backupFile(admin.post("/Admin/Database/backup"));
		String second = backupFile(admin.post("/Admin/Database/backup"));
		// The backup is written directly in backup/h2: its path is that folder plus its own file
		// name.
		assertEquals(new File(dir, new File(first).getName()).getPath(), first);
		assertTrue(second, second.endsWith("-1.zip"));
		ZipFile zip = new ZipFile(first);
		try {
			// The first zip entry, read as UTF-8, holds the administrator's address, so the script
			// carries the user data; the zip is closed even when the assertion fails.
			assertTrue(IOUtils.toString(zip.getInputStream(zip.entries().nextElement()), "UTF-8").contains("admin@example.com"));
		} finally {
			zip.close();
		}
		admin.get("/Admin/Database/list");
		assertTrue(admin.body.contains(new File(first).getName()));
		assertTrue(admin.body.contains(new File(second).getName()));
	}

	private static String backupFile(Browser browser) {
		// The greedy group takes the path up to the last ".</p>", so dots inside the path are
		// kept.
		Matcher m = Pattern.compile("Backed up the database to (.+)\\.</p>").matcher(browser.body);
		assertTrue(browser.body, m.find());
		return m.group(1);
	}

	/**
	 * Granting to a user by mailbox or to a group, the checks on the form, and deleting: the
	 * administrator's own authority (the last system administrator) is refused.
	 */
	@Test
	public void systemAuthoritiesGrantAndDelete() throws Exception {
		Browser admin = admin();
		Browser member = member();
		admin.get("/Admin/SystemAuthority/list");
		// Deleting the administrator's own authority is refused; the list still loads and still
		// shows it.
		admin.post("/Admin/SystemAuthority/delete", "systemAuthorityId", authorityId(admin.body, "SYSTEM_ADMINISTRATOR", "User: Administrator"));
		assertTrue(admin.body.contains("You cannot remove your own system administrator authority."));
		assertEquals(200, admin.get("/Admin/SystemAuthority/list").status);
		assertNotNull(authorityId(admin.body, "SYSTEM_ADMINISTRATOR", "User: Administrator"));

		// Type 0 to a user is the SYSTEM_ADMINISTRATOR authority looked up at the end; success
		// redirects (302) and the message is on the followed page.
		admin.post("/Admin/SystemAuthorityEdit/add", "authorityTypeId", "0", "toQuser", "1", "quserMailbox", MEMBER_MAILBOX);
		assertEquals(302, admin.status);
		assertTrue(admin.follow().body.contains("Added the authority."));
		// The member's session opened earlier gets in at once, without logging in again.
		assertEquals(200, member.get("/Admin/License/list").status);
		admin.post("/Admin/SystemAuthorityEdit/add", "authorityTypeId", "0", "toQuser", "1", "quserMailbox", MEMBER_MAILBOX);
		// A duplicate grant also redirects, with its own message.
		assertTrue(admin.follow().body.contains("The authority is already granted."));
		// An unknown mailbox and a bare address both leave the form on screen with the same error.
		admin.post("/Admin/SystemAuthorityEdit/add", "authorityTypeId", "0", "toQuser", "1", "quserMailbox", "\"Nobody\" <nobody@example.com>");
		assertTrue(admin.body.contains("The user does not exist."));
		admin.post("/Admin/SystemAuthorityEdit/add", "authorityTypeId", "0", "toQuser", "1", "quserMailbox", MEMBER);
		assertTrue(admin.body.contains("The user does not exist."));
		// Type 1 to a group needs a group id.
		admin.post("/Admin/SystemAuthorityEdit/add", "authorityTypeId", "1", "toQgroup", "1", "qgroupId", "");
		assertTrue(admin.body.contains("This field is required."));
		long root = spring().getBean(QgroupDao.class).queryRootGroup().getId();
		// Granted to the root group's leaders, which the list shows as "Group leaders: Root" under
		// PROCESS_MODEL_CREATOR.
		admin.post("/Admin/SystemAuthorityEdit/add", "authorityTypeId", "1", "toQgroup", "1", "qgroupId", String.valueOf(root), "leader", "true");
		assertNotNull(authorityId(admin.follow().body, "PROCESS_MODEL_CREATOR", "Group leaders: Root"));

		// The id is read from the page followed after the group grant.
		admin.post("/Admin/SystemAuthority/delete", "systemAuthorityId", authorityId(admin.body, "SYSTEM_ADMINISTRATOR", "User: Member"));
		assertTrue(admin.follow().body.contains("Removed the authority."));
		assertFalse(admin.body.contains("User: Member"));
		// The member's same session is refused again once the grant is gone.
		assertRefused(member, "/Admin/License/list");
	}

	/** The id in the delete form of the authority of type whose target reads target. */
	private static String authorityId(String body, String type, String target) {
		// Cuts the page down to the table marked with the type, up to its </table>; if no such
		// table is there, indexOf gives -1 and substring throws rather than returning null.
		String table = body.substring(body.indexOf("data-type=\"" + type + "\""));
		table = table.substring(0, table.indexOf("</table>"));
		// DOTALL with a lazy match runs from the target's cell to the first delete form after it;
		// \w+AuthorityId matches both systemAuthorityId and processAuthorityId.
		Matcher m = Pattern.compile(Pattern.quote(target) + "</td>.*?name=\"\\w+AuthorityId\" value=\"(\\d+)\"", Pattern.DOTALL).matcher(table);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void everyModelAndItsAuthorities() throws Exception {
		Browser admin = admin();
		admin.get("/Admin/ProcessModel/list");
		assertTrue(admin.body.contains("New process"));
		String list = "/Admin/ProcessAuthority/list?processModelInfoId=" + processModelInfoId;
		// The model list links to the imported model's authority list by its id.
		assertTrue(admin.body.contains("ProcessAuthority/list?processModelInfoId=" + processModelInfoId));

		admin.get(list);
		assertTrue(admin.body.contains("Users holding it: Administrator"));
		assertEquals(200, admin.get("/Admin/ProcessAuthority/input?processModelInfoId=" + processModelInfoId + "&authorityTypeId=1").status);
		// Type 1 here is the PROCESS_INSTANCE_MANAGER authority read back below; success redirects
		// to the model's authority list.
		admin.post("/Admin/ProcessAuthority/add", "processModelInfoId", String.valueOf(processModelInfoId), "authorityTypeId", "1",
				"toQuser", "1", "quserMailbox", MEMBER_MAILBOX);
		assertTrue(admin.location, admin.location.endsWith(list));
		admin.follow();
		assertTrue(admin.body.contains("Added the authority."));
		String id = authorityId(admin.body, "PROCESS_INSTANCE_MANAGER", "User: Member");

		// an unknown user returns to the form
		admin.post("/Admin/ProcessAuthority/add", "processModelInfoId", String.valueOf(processModelInfoId), "authorityTypeId", "1",
				"toQuser", "1", "quserMailbox", "\"Nobody\" <nobody@example.com>");
		// An unknown user leaves the form on screen (200), with the mailbox field and the error.
		assertEquals(200, admin.status);
		assertTrue(admin.body.contains("name=\"quserMailbox\""));
		assertTrue(admin.body.contains("The user does not exist."));

		admin.post("/Admin/ProcessAuthority/delete", "processAuthorityId", id);
		assertTrue(admin.location, admin.location.endsWith(list));
		admin.follow();
		assertTrue(admin.body.contains("Removed the authority."));
		// After the delete the row is gone, so authorityId finds nothing and returns null.
		assertNull(authorityId(admin.body, "PROCESS_INSTANCE_MANAGER", "User: Member"));
	}

	/** A page of the log, newest first, and the count of all; limit 0 gives every entry. */
	@Test
	public void systemAndProcessLogPages() throws Exception {
		Browser admin = admin();
		assertTrue(admin.get("/Admin/SystemLog/list").body.contains("name=\"limit\""));
		admin.get("/Admin/SystemLog/data?start=0&limit=1");
		int count = count(admin.body);
		// At least the startup and the administrator's login are logged, so the count is 2 or
		// more.
		assertTrue(count >= 2);
		assertEquals(1, rows(admin.body));
		// Newest first: the single row is the administrator's login made by admin().
		assertTrue(admin.body.contains("Login: admin@example.com"));
		admin.get("/Admin/SystemLog/data?start=0&limit=0");
		// With limit 0 the page holds every entry, as many rows as the count says.
		assertEquals(count, rows(admin.body));
		assertTrue(admin.body.contains("System started"));

		admin.get("/Admin/ProcessLog/data?start=0&limit=10");
		assertEquals(200, admin.status);
		// The process log may have fewer than 10 entries, so the page holds the smaller of 10 and
		// the count.
		assertEquals(Math.min(10, count(admin.body)), rows(admin.body));
	}

	private static int count(String body) {
		Matcher m = Pattern.compile("(\\d+) entries in all.").matcher(body);
		assertTrue(body, m.find());
		return Integer.parseInt(m.group(1));
	}

	private static int rows(String body) {
		// Splitting on "<tr>" gives one piece more than the rows; minus 2 drops the text before
		// the first row and the header row, e.g. a header and 3 rows give 5 pieces and 3.
		return body.split("<tr>").length - 2;
	}

	/**
	 * The scheduler's jobs, the database statistics, and a stuck token: one left EXECUTING, as a
	 * lost queue message leaves it, is listed and run again from the list; an unknown one is
	 * ignored.
	 */
	@Test
	public void runningState() throws Exception {
		Browser admin = admin();
		assertTrue(admin.get("/Admin/Scheduler/list").body.contains("The scheduled jobs were written to the server log."));
		assertTrue(admin.get("/Admin/SystemStatistics/view").body.contains("SecondLevelCache hit="));
		// Holds only while no test has left a token EXECUTING.
		assertTrue(admin.get("/Admin/Token/listLeft").body.contains("There are no stuck tokens."));

		Quser quser = ProcessSeed.login(spring(), ADMIN);
		final long pi = ProcessSeed.model(spring(), "Stuck process").instanceAtTask(quser, 1);
		final TokenDao tokenDao = spring().getBean(TokenDao.class);
		// Finds the instance's TASK_WAITING token and sets it EXECUTING inside the transaction, so
		// the list below shows it as stuck; no such token fails the test with the instance id.
		long tokenId = new TransactionTemplate(spring().getBean(PlatformTransactionManager.class)).execute(new TransactionCallback<Long>() {
			public Long doInTransaction(TransactionStatus status) {
				for (Token token : tokenDao.findByState(Token.State.TASK_WAITING)) {
					if (token.getProcessInstance().getId() == pi) {
						token.setState(Token.State.EXECUTING);
						return token.getId();
					}
				}
				throw new IllegalStateException("no token of " + pi);
			}
		});
		admin.get("/Admin/Token/listLeft");
		// Takes the token id and the node id from the hidden inputs of the stuck token's form, in
		// the order the markup writes them.
		Matcher form = Pattern.compile("name=\"tokenId\" value=\"(\\d+)\"><input type=\"hidden\" name=\"nodeId\" value=\"(\\d+)\"").matcher(admin.body);
		assertTrue(admin.body, form.find());
		assertEquals(String.valueOf(tokenId), form.group(1));
		admin.post("/Admin/Token/execute", "tokenId", form.group(1), "nodeId", form.group(2));
		assertTrue(admin.follow().body.contains("There are no stuck tokens."));
		// Running it again brings the token back to TASK_WAITING and empties the list.
		assertEquals(Token.State.TASK_WAITING, tokenDao.find(tokenId).getState());

		// An unknown token id just redirects back to the list.
		admin.post("/Admin/Token/execute", "tokenId", "999999", "nodeId", "1");
		assertTrue(admin.location, admin.location.endsWith("/Admin/Token/listLeft"));
	}
}
