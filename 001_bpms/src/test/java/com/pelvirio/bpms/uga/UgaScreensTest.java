/*
 * Drives the user and group administration pages of the running web app and checks each outcome in
 * the database. The static helpers write users, groups and memberships straight through the app's
 * DAOs from the Spring context, then read them back by email or name. Each test acts through a
 * logged-in Browser: it posts form fields, then checks the status, the rendered messages or the
 * redirect location, and finally the stored rows. The database is shared across tests, so each
 * test that seeds users ends by deleting them through the delete page, which leaves the
 * administrator as the only user the licence allows.
 */
package com.pelvirio.bpms.uga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;

import org.junit.Test;

/**
 * User and group administration through the web app in Tomcat. Without a licence no second user can be created, so
 * the users these jobs act on are written to the database by the tests, through the app's DAOs.
 */
public class UgaScreensTest extends WebAppTestSupport {

	/**
	 * The password is fixed to "password1", which tests use to log in as the seeded user. The user
	 * is persisted before the Membership that refers to it. The role is passed through as given,
	 * and the tests pass null for a plain membership.
	 */
	static Quser seedUser(String email, String name, Qgroup qgroup, String role) {
		Quser quser = spring().getBean(QuserService.class).createQuser(email, name, "password1");
		spring().getBean(QuserDao.class).persist(quser);
		spring().getBean(MembershipDao.class).persist(new Membership(quser, qgroup, role));
		return quser;
	}

	/**
	 * The new group gets an empty email and the given parent. The tests pass root() as the parent.
	 */
	static Qgroup seedGroup(String name, Qgroup parent) {
		Qgroup qgroup = new Qgroup(name, "", parent);
		spring().getBean(QgroupDao.class).persist(qgroup);
		return qgroup;
	}

	/** Deletes the users a test seeded, so that the next ones find the administrator alone (the licence's one user). */
	static void deleteUsers(Browser admin, Quser... qusers) throws Exception {
		// Each delete must answer with a 302 redirect, so a refused delete fails the test here
		// rather than silently leaving the user in the database.
		for (Quser quser : qusers) {
			assertEquals(302, admin.post("/UGA/Quser/delete", "quserId", "" + quser.getId()).status);
		}
	}

	/**
	 * Each query goes to the database anew, so assertions see what the app wrote rather than a
	 * copy held by the test.
	 */
	static Qgroup root() {
		return spring().getBean(QgroupDao.class).queryRootGroup();
	}

	/**
	 * The tests use a null result here to prove that a user was not created or was removed.
	 */
	static Quser quser(String email) {
		return spring().getBean(QuserDao.class).queryByEmail(email);
	}

	static Qgroup qgroup(String name) {
		return spring().getBean(QgroupDao.class).queryByName(name);
	}

	@Test
	public void listViewEditAndPasswordOfAUser() throws Exception {
		// With Alice and Ann added there are more users than the licence's one, so the list page
		// shows the licence notice. Ann's email is used below to trigger the duplicate check.
		Quser alice = seedUser("alice@example.com", "Alice", root(), null);
		seedUser("ann@example.com", "Ann", root(), null);
		Browser admin = admin();

		String list = admin.get("/UGA/Quser/list").body;
		assertTrue(list, list.contains("The license does not allow more users.") && list.contains(">Alice<"));
		assertTrue(admin.get("/UGA/Quser/view?quserId=" + alice.getId()).body.contains("alice@example.com"));
		// 9999 is an id the seeded data does not reach, so the view answers 404.
		assertEquals(404, admin.get("/UGA/Quser/view?quserId=9999").status);
		assertTrue(admin.get("/UGA/QuserEdit/edit?quserId=" + alice.getId()).body.contains("value=\"Alice\""));

		// The three updates are checked in turn: a taken email, then an empty name, then valid
		// values, which redirect to the view page and change the stored name.
		admin.post("/UGA/QuserEdit/update", "quserId", "" + alice.getId(), "email", "ann@example.com", "name", "Alice");
		assertTrue(admin.body.contains("This email address is already used."));
		admin.post("/UGA/QuserEdit/update", "quserId", "" + alice.getId(), "email", "alice@example.com", "name", "");
		assertTrue(admin.body.contains("This field is required."));
		admin.post("/UGA/QuserEdit/update", "quserId", "" + alice.getId(), "email", "alice@example.com", "name", "Alice Smith");
		assertTrue(admin.location, admin.location.endsWith("/UGA/Quser/view?quserId=" + alice.getId()));
		assertEquals("Alice Smith", quser("alice@example.com").getName());

		assertTrue(admin.get("/UGA/QuserPasswordEdit/edit?quserId=" + alice.getId()).body.contains("alice@example.com"));
		// "short" has 5 characters, which is below the 8 to 16 range, so the form is shown again
		// with the error.
		admin.post("/UGA/QuserPasswordEdit/update", "quserId", "" + alice.getId(), "password", "short");
		assertTrue(admin.body.contains("The password must be 8 to 16 characters."));
		admin.post("/UGA/QuserPasswordEdit/update", "quserId", "" + alice.getId(), "password", "secret123");
		assertEquals(302, admin.status);
		// A fresh Browser logging in with the new password and landing on /User/Top proves the
		// password was stored.
		assertTrue(new Browser().login("alice@example.com", "secret123").location.contains("/User/Top"));
		// Ann is looked up by email because her seeded object was not kept.
		deleteUsers(admin, alice, quser("ann@example.com"));
	}

	@Test
	public void onlyAUserGroupAdministratorReachesThePages() throws Exception {
		// Eve's only membership is a plain one in the root group, so the administration pages
		// refuse her with 403.
		Quser seeded = seedUser("eve@example.com", "Eve", root(), null);
		Browser eve = new Browser();
		eve.login("eve@example.com", "password1");
		eve.get("/UGA/Quser/list");
		assertEquals(403, eve.status);
		assertTrue(eve.body.contains("You are not allowed to use this page."));
		deleteUsers(admin(), seeded);
	}

	@Test
	public void addingAUserIsRefusedWithoutALicence() throws Exception {
		Browser admin = admin();
		assertTrue(admin.get("/UGA/QuserEdit/input").body.contains("name=\"password\""));
		// The empty password fails field validation before the licence is checked. The valid
		// attempt then renders the licence refusal with status 200 and stores no user.
		admin.post("/UGA/QuserEdit/add", "email", "bob@example.com", "name", "Bob", "password", "");
		assertTrue(admin.body.contains("This field is required."));
		admin.post("/UGA/QuserEdit/add", "email", "bob@example.com", "name", "Bob", "password", "password1");
		assertEquals(200, admin.status);
		assertTrue(admin.body.contains("The license does not allow more users."));
		assertNull(quser("bob@example.com"));
	}

	@Test
	public void deletingAUserWithTasksNeedsADelegateAndTheLastAdministratorStays() throws Exception {
		Quser frank = seedUser("frank@example.com", "Frank", root(), null);
		// Frank was seeded with exactly one membership, so get(0) is that membership. It is used
		// below as the invalid delegate.
		Membership franks = spring().getBean(MembershipDao.class).findByQuser(frank).get(0);
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		// The administrator's first membership becomes the valid delegate that takes over Frank's
		// work item.
		Membership admins = spring().getBean(MembershipDao.class).findByQuser(admin).get(0);
		ProcessSeed seed = ProcessSeed.model(spring(), "Seeded process");
		// This gives Frank an allocated work item, so deleting him requires a delegate.
		long instance = seed.instanceAtTask(frank, 1);

		Browser browser = admin();
		// the administrator deleting himself, the last system administrator
		browser.post("/UGA/Quser/delete", "quserId", "" + admin.getId());
		assertTrue(browser.body.contains("At least one system administrator must remain."));
		assertNotNull(quser(ADMIN));

		String id = "" + frank.getId();
		// The delete steps run in order: with no delegate the page asks for one; with editDelegate
		// but no id the field is required; with Frank's own membership it is refused; with the
		// administrator's membership it succeeds and redirects to the list.
		browser.post("/UGA/Quser/delete", "quserId", id);
		assertTrue(browser.body.contains("Choose a membership of another user to take over the tasks of this user."));
		browser.post("/UGA/Quser/delete", "quserId", id, "editDelegate", "true");
		assertTrue(browser.body.contains("This field is required."));
		browser.post("/UGA/Quser/delete", "quserId", id, "editDelegate", "true", "delegateMembershipId", "" + franks.getId());
		assertTrue(browser.body.contains("The delegate cannot be the user being deleted."));
		browser.post("/UGA/Quser/delete", "quserId", id, "editDelegate", "true", "delegateMembershipId", "" + admins.getId());
		assertTrue(browser.location, browser.location.endsWith("/UGA/Quser/list"));
		assertNull(quser("frank@example.com"));
		// The work item's allocation has moved to the administrator. Frank is already deleted
		// here, so no cleanup call follows.
		assertEquals(admin.getId(), spring().getBean(WorkitemDao.class).find(seed.workitemOf(instance)).getAllocatedQuserId());
	}

	@Test
	public void addEditMoveAndDeleteGroups() throws Exception {
		Browser admin = admin();
		// Ids are turned into strings because every form value is posted as a string.
		String root = "" + root().getId();
		assertTrue(admin.get("/UGA/QgroupEdit/input").body.contains("name=\"parentQgroupId\""));
		admin.post("/UGA/QgroupEdit/add", "name", "Sales", "email", "sales@example.com", "parentQgroupId", root);
		String sales = "" + qgroup("Sales").getId();
		assertTrue(admin.location, admin.location.endsWith("/UGA/Qgroup/view?qgroupId=" + sales));
		// A second group named Sales is refused even with a different (empty) email.
		admin.post("/UGA/QgroupEdit/add", "name", "Sales", "email", "", "parentQgroupId", root);
		assertTrue(admin.body.contains("This group name is already used."));
		admin.post("/UGA/QgroupEdit/add", "name", "East", "email", "", "parentQgroupId", sales);
		String east = "" + qgroup("East").getId();
		// The filter "ast" still lists East, so the name search matches part of a name.
		assertTrue(admin.get("/UGA/Qgroup/list?groupName=ast").body.contains(">East<"));
		// both trees show each group under its parent: East under Sales under Root
		String nested = "qgroupId=" + sales + "\">Sales</a>\n<ul><li><a href=\"/userweb/UGA/Qgroup/view?qgroupId=" + east + "\">East</a>";
		for (String tree : new String[] {"/UGA/Qgroup/tree", "/UGA/QorgTree/view"}) {
			assertTrue(admin.get(tree).body, admin.body.contains(">Root</a>\n<ul><li>") && admin.body.contains(nested));
		}
		assertTrue(admin.get("/UGA/Qgroup/view?qgroupId=" + sales).body.contains(">East<"));

		// a new parent in the edit form is confirmed first
		assertTrue(admin.get("/UGA/QgroupEdit/edit?qgroupId=" + east).body.contains("value=\"East\""));
		// Changing the parent through the edit form only shows a confirmation. The same post with
		// confirm=true moves the group and redirects.
		admin.post("/UGA/QgroupEdit/update", "qgroupId", east, "name", "East", "email", "", "parentQgroupId", root);
		assertTrue(admin.body.contains("Move East under Root."));
		admin.post("/UGA/QgroupEdit/update", "qgroupId", east, "name", "East", "email", "", "parentQgroupId", root, "confirm", "true");
		assertEquals(302, admin.status);
		assertEquals(root().getId(), qgroup("East").getParentQgroup().getId());

		// moving: the choices leave out the group, its parent and its subgroups; a loop is refused
		assertTrue(admin.get("/UGA/QgroupParentEdit/edit?qgroupId=" + east).body.contains("<option value=\"" + sales + "\">"));
		// Root has no group it may be moved under, so the page says there is no choice.
		assertTrue(admin.get("/UGA/QgroupParentEdit/edit?qgroupId=" + root).body.contains("There is no group to move this group under."));
		admin.post("/UGA/QgroupParentEdit/confirm", "qgroupId", east, "parentQgroupId", sales);
		assertTrue(admin.body.contains("Move East under Sales."));
		// Here update moves East without any confirm field. The confirm page above only shows the
		// message.
		admin.post("/UGA/QgroupParentEdit/update", "qgroupId", east, "parentQgroupId", sales);
		assertEquals(qgroup("Sales").getId(), qgroup("East").getParentQgroup().getId());
		// Sales is now East's parent, so putting Sales under East would make a loop and is
		// refused.
		admin.post("/UGA/QgroupParentEdit/update", "qgroupId", sales, "parentQgroupId", east);
		assertTrue(admin.body.contains("A group cannot be placed under itself or its subgroups."));

		// deleting: not the root, not a parent
		admin.post("/UGA/Qgroup/delete", "qgroupId", root);
		assertTrue(admin.body.contains("The root group cannot be deleted."));
		admin.post("/UGA/Qgroup/delete", "qgroupId", sales);
		assertTrue(admin.body.contains("A group with subgroups cannot be deleted."));
		// East has no subgroups, so it can be deleted and the page redirects to the list.
		admin.post("/UGA/Qgroup/delete", "qgroupId", east);
		assertTrue(admin.location, admin.location.endsWith("/UGA/Qgroup/list"));
		assertNull(qgroup("East"));
	}

	@Test
	public void addEditAndDeleteMemberships() throws Exception {
		Qgroup ops = seedGroup("Ops", root());
		Quser gina = seedUser("gina@example.com", "Gina", root(), null);
		Browser admin = admin();
		String group = "" + ops.getId();

		// The user is named in mailbox form, "Name" <email>. The role "_leader" stores a
		// membership whose isLeader() is true.
		admin.post("/UGA/MembershipAdd/add", "qgroupId", group, "quserMailbox", "\"Gina\" <gina@example.com>", "role", "_leader");
		assertTrue(admin.location, admin.location.endsWith("/UGA/Qgroup/view?qgroupId=" + group));
		Membership membership = spring().getBean(MembershipDao.class).queryByQuserAndQgroup(gina, ops);
		assertTrue(membership.isLeader());
		// On failure the add redirects, and the error appears on the followed page: first a
		// duplicate membership, then a mailbox that resolves to no user.
		admin.post("/UGA/MembershipAdd/add", "qgroupId", group, "quserMailbox", "\"Gina\" <gina@example.com>");
		assertTrue(admin.follow().body.contains("The membership with Gina already exists."));
		admin.post("/UGA/MembershipAdd/add", "qgroupId", group, "quserMailbox", "gina");
		assertTrue(admin.follow().body.contains("The user does not exist."));
		// When quserId is sent, the redirect goes to that user's view instead of the group's view.
		// Group 9999 does not exist, so an error is shown there.
		admin.post("/UGA/MembershipAdd/add", "quserId", "" + gina.getId(), "qgroupId", "9999");
		assertTrue(admin.location, admin.location.endsWith("/UGA/Quser/view?quserId=" + gina.getId()));
		assertTrue(admin.follow().body.contains("The group does not exist."));

		admin.post("/UGA/Quser/updatePrimaryQgroup", "quserId", "" + gina.getId(), "primaryQgroupId", group);
		assertEquals(ops.getId(), quser("gina@example.com").getPrimaryQgroupId());

		// leader=false turns Gina's membership into a plain member, which the group page then
		// shows as "Member".
		admin.post("/UGA/MembershipEdit/edit", "qgroupId", group, "membershipIds", "" + membership.getId(), "leader", "false");
		membership = spring().getBean(MembershipDao.class).queryByQuserAndQgroup(gina, ops);
		assertTrue(admin.follow().body.contains(">Member<"));
		// Because quserId is sent, the delete returns to Gina's page. The membership row is then
		// gone.
		admin.post("/UGA/MembershipDelete/delete", "quserId", "" + gina.getId(), "membershipIds", "" + membership.getId());
		assertTrue(admin.location, admin.location.endsWith("/UGA/Quser/view?quserId=" + gina.getId()));
		assertNull(spring().getBean(MembershipDao.class).queryByQuserAndQgroup(gina, ops));
		deleteUsers(admin, gina);
	}

	@Test
	public void importUsersAndGroupsFromCsvAndExportUsers() throws Exception {
		Browser admin = admin();

		assertTrue(admin.get("/UGA/QgroupImport/input").body.contains("name=\"csvText\""));
		admin.post("/UGA/QgroupImport/confirm", "type", "csv", "csvText", "Support,support@example.com\nBad,not an email");
		assertTrue(admin.body.contains("Line 2: Enter a valid email address."));
		// In these lines the third column names the parent group: Support-1 goes under Support,
		// and Support-2 goes under Support-1.
		admin.post("/UGA/QgroupImport/confirm", "type", "csv", "csvText", "Support,support@example.com\nSupport-1,,Support\nSupport-2,,Support-1");
		assertTrue(admin.body.contains(">Support-2<"));
		// Support-1 left out leaves Support-2 without its parent
		admin.post("/UGA/QgroupImport/update", "__checkbox_entries[0].checked", "true", "entries[0].checked", "true",
				"__checkbox_entries[1].checked", "true", "__checkbox_entries[2].checked", "true", "entries[2].checked", "true");
		assertTrue(admin.body.contains("The parent group is not valid."));
		// With all three entries checked, the chain of parents can be resolved and the import
		// redirects to the list.
		admin.post("/UGA/QgroupImport/update", "__checkbox_entries[0].checked", "true", "entries[0].checked", "true",
				"__checkbox_entries[1].checked", "true", "entries[1].checked", "true",
				"__checkbox_entries[2].checked", "true", "entries[2].checked", "true");
		assertTrue(admin.location, admin.location.endsWith("/UGA/Qgroup/list"));
		assertEquals(qgroup("Support-1").getId(), qgroup("Support-2").getParentQgroup().getId());

		// the users: the administrator (its memberships become those of the line) and a new user
		admin.post("/UGA/QuserImport/confirm", "type", "csv", "csvText", "Admin,admin@example.com,,Root\nIrma,irma@example.com");
		assertTrue(admin.body.contains("Line 2: The number of columns is wrong."));
		// The administrator already exists and Irma does not, so the preview counts one new user
		// and one updated user.
		admin.post("/UGA/QuserImport/confirm", "type", "csv", "csvText", "Admin,admin@example.com,,!Root,Support\nIrma,irma@example.com,,Support");
		assertTrue(admin.body.contains("New users: 1, updated users: 1"));
		String[] both = { "__checkbox_entries[0].checked", "true", "entries[0].checked", "true",
				"__checkbox_entries[1].checked", "true", "entries[1].checked", "true" };
		// Importing both lines would add a second user, so the licence refuses it. Leaving Irma
		// unchecked imports only the administrator's line.
		admin.post("/UGA/QuserImport/update", both);
		assertTrue(admin.body.contains("The license does not allow this many users."));
		admin.post("/UGA/QuserImport/update", "__checkbox_entries[0].checked", "true", "entries[0].checked", "true",
				"__checkbox_entries[1].checked", "true");
		assertTrue(admin.location, admin.location.endsWith("/UGA/Quser/list"));
		assertNull(quser("irma@example.com"));
		assertEquals("Admin", quser(ADMIN).getName());

		assertTrue(admin.get("/UGA/QuserExport/list").body.contains("/UGA/QuserExport/listCsv"));
		// The CSV export quotes every field and writes the membership columns as they were
		// imported, including "!Root".
		assertTrue(admin.get("/UGA/QuserExport/listCsv").body.contains("\"Admin\",\"admin@example.com\",\"\",\"!Root\",\"Support\""));
		admin.get("/UGA/QuserExport/listCsvUtf16");
		// The UTF-16 export begins with a byte order mark and separates fields with tabs instead
		// of commas.
		assertTrue(admin.body.startsWith("\uFEFF") && admin.body.contains("\"Admin\"\t\"admin@example.com\""));
	}
}
