/*
 * Drives the process model management pages and their XML API over HTTP as the initial
 * administrator, checking rendered HTML, redirects, status codes and downloaded archives. A
 * one-time setup loads the administrator and the root group, fills their ids into the model.xml
 * resource, and grants the creator authority when it is missing, so that every test can reach the
 * pages. Each test makes its own model through the form with createModel and then exercises one
 * area: editing and numbering, XML validation and the version lifecycle, export, archive import,
 * authority grants, form design, and refusal of a plain member. Helpers pull ids out of pages with
 * regular expressions, fetch and unzip archives, post multipart uploads and insert a running
 * process instance straight through the DAO.
 */
package com.pelvirio.bpms.pmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.SystemAuthorityDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.util.CurrentTimestamp;
import com.pelvirio.bpms.web.WebAppTestSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Process model management (/PMM and the editor's /API/PMM) through the web app in Tomcat, as the
 * administrator of the initial data, who is made a process model creator here.
 */
public class ProcessModelManagementTest extends WebAppTestSupport {

	private static Quser admin;
	private static Qgroup root;
	/**
	 * The resource XML with its placeholders replaced by real ids, so that the model's group and
	 * user references point at rows in this database; the import test expects them to map back to
	 * the root group and the administrator.
	 */
	private static String modelXml;

	@BeforeClass
	public static void makeAdministratorCreator() throws IOException {
		admin = spring().getBean(QuserDao.class).queryByEmail(ADMIN);
		root = spring().getBean(QgroupDao.class).queryRootGroup();
		// String.replace substitutes every occurrence, so each placeholder may appear any number
		// of times in the resource.
		modelXml = IOUtils.toString(ProcessModelManagementTest.class.getResourceAsStream("model.xml"), "UTF-8")
				.replace("QGROUP_ID", root.getId().toString()).replace("QUSER_ID", admin.getId().toString());
		inTransaction(new Callable<Object>() {
			@Override
			public Object call() {
				SystemAuthorityDao dao = spring().getBean(SystemAuthorityDao.class);
				// The grant is made only when none exists, so setting up the class again against
				// the same database adds no duplicate authority.
				if (dao.findByTypeQuser(SystemAuthority.Type.PROCESS_MODEL_CREATOR, admin).isEmpty()) {
					SystemAuthority authority = new SystemAuthority();
					authority.setAuthority(SystemAuthority.Type.PROCESS_MODEL_CREATOR);
					authority.setQuser(admin);
					dao.persist(authority);
				}
				return null;
			}
		});
	}

	@Test
	public void creatorCreatesEditsNumbersAndRemovesAModel() throws Exception {
		Browser browser = admin();
		assertTrue(browser.get("/PMM/ProcessModelEdit/input").body.contains("name=\"name\""));
		// A name of only a space counts as empty; the 200 status shows the form was rendered again
		// with errors rather than redirected.
		browser.post("/PMM/ProcessModelEdit/add", "name", " ", "category", "Sales", "viewPriority", "2", "note", "");
		assertEquals(200, browser.status);
		assertTrue(browser.body, browser.body.contains("data-field=\"name\">This field is required."));

		// createModel leaves the browser on the new model's page, and infoIdOf fetches that page
		// again, so the body checked next is the view of the model that has no XML saved yet.
		long infoId = infoIdOf(browser, createModel(browser, "Trip request"));
		assertTrue(browser.body, browser.body.contains("<h1>Trip request</h1>") && browser.body.contains("Not valid"));
		browser.get("/PMM/ProcessModelEdit/edit?processModelInfoId=" + infoId);
		assertTrue(browser.body.contains("value=\"Trip request\""));
		// An empty name and a view priority of 9 are both refused, and the form is shown again
		// with an error on each field.
		browser.post("/PMM/ProcessModelEdit/save", "processModelInfoId", "" + infoId, "name", "", "viewPriority", "9");
		assertTrue(browser.body.contains("data-field=\"name\"") && browser.body.contains("data-field=\"viewPriority\""));
		browser.post("/PMM/ProcessModelEdit/save", "processModelInfoId", "" + infoId, "name", "Trips", "category", "Travel", "viewPriority", "1", "note", "n");
		assertTrue(browser.follow().body.contains("Saved Trips."));
		// List filters are passed as one option value: "category" followed by the category name,
		// or "option" followed by a state; the model is not activated, so the ACTIVATED filter
		// leaves it out.
		assertTrue(browser.get("/PMM/ProcessModel/list?option=categoryTravel").body.contains("Trips"));
		assertFalse(browser.get("/PMM/ProcessModel/list?option=optionACTIVATED").body.contains("Trips"));

		// changeNextValue=true makes the posted nextValue take effect; after the redirect the page
		// shows 100 and MONTHLY as the selected refresh type.
		browser.post("/PMM/ProcessModelSequence/edit", "processModelInfoId", "" + infoId, "nextValue", "100", "changeNextValue", "true", "initValue", "5", "refreshType", "MONTHLY");
		browser.follow();
		assertTrue(browser.body.contains("Saved.") && browser.body.contains("value=\"100\"") && browser.body.contains("value=\"MONTHLY\" selected"));
		// A non-numeric next value gives a field error, and the field is rendered empty instead of
		// echoing the rejected input.
		browser.post("/PMM/ProcessModelSequence/edit", "processModelInfoId", "" + infoId, "nextValue", "abc", "changeNextValue", "true", "initValue", "5", "refreshType", "MONTHLY");
		assertEquals(200, browser.status);
		assertTrue(browser.body, browser.body.contains("data-field=\"nextValue\">") && browser.body.contains("name=\"nextValue\" value=\"\""));

		browser.post("/PMM/ProcessModel/remove", "processModelInfoId", "" + infoId);
		browser.follow();
		// The closing quote in the checked text keeps a longer id that starts with the same digits
		// from counting as a match.
		assertTrue(browser.body.contains("Deleted Trips.") && !browser.body.contains("processModelInfoId=" + infoId + "\""));
	}

	@Test
	public void editorValidatesAndSavesTheXmlAndTheVersionsGoThroughTheirLifecycle() throws Exception {
		Browser browser = admin();
		// modelId is the id of the version being edited, while infoId identifies the model as a
		// whole across its versions.
		long modelId = createModel(browser, "Expense claim");
		long infoId = infoIdOf(browser, modelId);
		assertTrue(browser.get("/PMM/ProcessModelVersion/edit?processModelId=" + modelId).body.contains("<textarea id=\"processModelXml\""));
		assertTrue(browser.get("/API/PMM/ProcessModel/viewXml?processModelInfoId=" + infoId).body.contains("<name>Expense claim</name>"));
		String empty = browser.get("/API/PMM/ProcessModelVersion/viewXml?processModelId=" + modelId).body;
		// The editing version of a new model is reported as version -1 and has no nodes.
		assertTrue(empty, empty.contains("version=\"-1\"") && empty.contains("<nodes></nodes>"));

		// the page refuses to save a model that validateXml finds errors in; the server keeps it as not valid
		browser.post("/API/PMM/ProcessModelVersion/validateXml", "processModelXml", empty);
		assertTrue(browser.body, browser.body.contains("error-code=\"model.startNode\"") && browser.body.contains("The model has no start node."));
		// The update is accepted with status 200 even though validation found errors, but the view
		// then offers no activate form.
		browser.post("/API/PMM/ProcessModelVersion/update", "processModelId", "" + modelId, "processModelXml", empty);
		assertEquals(200, browser.status);
		assertFalse(browser.get("/PMM/ProcessModel/view?processModelId=" + modelId).body.contains("ProcessModelVersion/activate"));

		browser.post("/API/PMM/ProcessModelVersion/validateXml", "processModelXml", modelXml);
		// Both error lists being empty is how validateXml reports a valid model.
		assertTrue(browser.body, browser.body.contains("<model-errors/><node-errors/>"));
		browser.post("/API/PMM/ProcessModelVersion/update", "processModelId", "" + modelId, "processModelXml", modelXml);
		assertEquals(200, browser.status);
		assertTrue(browser.get("/API/PMM/ProcessModelVersion/viewXml?processModelId=" + modelId).body.contains("<name>Apply</name>"));
		// a failed call answers an errorContainer
		browser.post("/API/PMM/ProcessModelVersion/update", "processModelId", "" + modelId, "processModelXml", "<processModel");
		// Unparseable XML, and an info id that has no model, each answer status 500 with a JSON
		// error body.
		assertEquals(500, browser.status);
		assertTrue(browser.body, browser.body.startsWith("{\"errors\":[{\"errorCode\":\"00000\""));
		assertEquals(500, browser.get("/API/PMM/ProcessModel/viewXml?processModelInfoId=999999").status);
		assertTrue(browser.body, browser.body.startsWith("{\"errors\":[{\"errorCode\":\"00000\""));
		// An allocation rule naming the root group matches the administrator among its users.
		browser.post("/API/PMM/Qorganization/viewMatchQusersXml", "allocationRuleXml", "<allocation-rule><or><group id=\"" + root.getId() + "\"/></or></allocation-rule>");
		assertTrue(browser.body, browser.body.contains("<email>admin@example.com</email>"));

		browser.post("/PMM/ProcessModelVersion/activate", "processModelId", "" + modelId);
		assertTrue(browser.follow().body.contains("Activated Expense claim."));
		// Activation makes a separate active version whose id differs from the editing one; it is
		// read from the hidden field of that version's stop form.
		long activeId = Long.parseLong(find(browser.body, "ProcessModelVersion/stop\"><input type=\"hidden\" name=\"processModelId\" value=\"(\\d+)\""));
		// The archive filename is built from the info id and the active version number, here 1.
		byte[] qar = download(browser, "/PMM/ProcessModelVersion/archive?processModelId=" + activeId, "filename=\"model" + infoId + "ver1.qar\"");
		assertTrue(entries(qar).contains("model.xml"));

		// stopping asks first when processes are running, and can stop them too
		browser.post("/PMM/ProcessModelVersion/stop", "processModelId", "" + activeId);
		// With no processes running, stop redirects straight away with its message.
		assertTrue(browser.follow().body.contains("Stopped the process model."));
		browser.post("/PMM/ProcessModelVersion/restart", "processModelId", "" + activeId);
		assertTrue(browser.follow().body.contains("Restarted the process model."));
		// Inserts a STARTED instance for the active version so that the next stop has a running
		// process to report.
		long instanceId = startedInstance(activeId);
		browser.post("/PMM/ProcessModelVersion/stop", "processModelId", "" + activeId);
		// Without the stopProcessInstance flag, stop answers a page listing the running process
		// ids instead of stopping.
		assertTrue(browser.body, browser.body.contains("has 1 running processes.") && browser.body.contains("<td>" + instanceId + "</td>"));
		// With stopProcessInstance=true the version stops and the running instance is set to
		// FAILED, as checked next.
		browser.post("/PMM/ProcessModelVersion/stop", "processModelId", "" + activeId, "stopProcessInstance", "true");
		assertTrue(browser.follow().body.contains("Stopped the process model."));
		assertEquals(ProcessInstance.State.FAILED, spring().getBean(ProcessInstanceDao.class).find(instanceId).getState());

		// Undo on the editing version discards the XML saved after activation and returns to the
		// active version 1.
		browser.post("/PMM/ProcessModelVersion/undo", "processModelId", "" + modelId);
		assertTrue(browser.follow().body.contains("Discarded the edits. The current version is 1."));
		browser.post("/PMM/ProcessModelVersion/copy", "processModelId", "" + activeId);
		// Copying the active version creates a new model whose name is prefixed with "Copy of".
		assertTrue(browser.follow().body.contains("Created Copy of Expense claim as a copy."));
	}

	@Test
	public void exportingLeavesTheStoredModelAsItWas() throws Exception {
		Browser browser = admin();
		long modelId = createModel(browser, "Travel");
		browser.post("/API/PMM/ProcessModelVersion/update", "processModelId", "" + modelId, "processModelXml", modelXml);
		browser.post("/PMM/ProcessModelVersion/activate", "processModelId", "" + modelId);
		final long activeId = Long.parseLong(find(browser.follow().body, "ProcessModelVersion/stop\"><input type=\"hidden\" name=\"processModelId\" value=\"(\\d+)\""));
		// The archive is downloaded before the stored model is read, so the checks below show what
		// exporting left behind.
		download(browser, "/PMM/ProcessModelVersion/archive?processModelId=" + activeId, "filename=\"model" + infoIdOf(browser, activeId) + "ver1.qar\"");

		// The form design page lists the nodes of the active version by their node number,
		// starting at 1.
		assertTrue(browser.get("/PMM/ActivityFormDesign/edit?processModelId=" + activeId).body, browser.body.contains("nodeNumber=1\""));
		// Joins each node number and each data definition's activated flag into one string; a "-"
		// would mean a negative node number and "false" an inactive definition.
		String stored = inTransaction(new Callable<String>() {
			@Override
			public String call() {
				ProcessModel model = spring().getBean(ProcessModelDao.class).find(activeId);
				StringBuilder numbersAndFlags = new StringBuilder();
				for (Node node : model.getNodes()) {
					numbersAndFlags.append(node.getNodeNumber()).append(' ');
				}
				for (ProcessDataDefinition definition : model.getProcessDataDefinitions()) {
					numbersAndFlags.append(definition.isActivated()).append(' ');
				}
				return numbersAndFlags.toString();
			}
		});
		assertFalse(stored, stored.contains("-") || stored.contains("false"));
	}

	@Test
	public void archiveIsImportedWithItsGroupsAndUsersMapped() throws Exception {
		Browser browser = admin();
		long modelId = createModel(browser, "Purchase");
		browser.post("/API/PMM/ProcessModelVersion/update", "processModelId", "" + modelId, "processModelXml", modelXml);
		// An archive of the version being edited is named with "ver_editing" in place of a version
		// number.
		byte[] qar = download(browser, "/PMM/ProcessModelVersion/archive?processModelId=" + modelId, "filename=\"model" + infoIdOf(browser, modelId) + "ver_editing.qar\"");

		assertTrue(browser.get("/PMM/ProcessArchive/showUpload").body.contains("name=\"uploadFile\""));
		// An empty byte array makes upload send no file part at all, which the page reports as a
		// missing field.
		assertTrue(upload(browser, new byte[0]).body.contains("data-field=\"uploadFile\">This field is required."));
		assertTrue(upload(browser, "not an archive".getBytes("UTF-8")).body.contains("The file is not a valid process archive."));
		upload(browser, qar);
		// After a valid upload the confirmation form is prefilled with the model's name, its
		// swimlane group and the administrator as the mapped user.
		assertTrue(browser.body, browser.body.contains("value=\"Purchase\"") && browser.body.contains("Swimlane Applicant: members of this group")
				&& browser.body.contains("name=\"userMaps[0].mappedId\" value=\"" + admin.getId() + "\""));
		assertTrue(browser.get("/PMM/ProcessArchive/viewUploadXml").body.contains("<name>Apply</name>"));

		// Leaving the group mapping empty is refused with an error on that field, and nothing is
		// imported.
		browser.post("/PMM/ProcessArchive/commitUpload", "name", "Purchase 2", "viewPriority", "0", "groupMaps[0].mappedId", "", "userMaps[0].mappedId", "" + admin.getId());
		assertTrue(browser.body, browser.body.contains("data-field=\"groupMaps[0].mappedId\""));
		browser.post("/PMM/ProcessArchive/commitUpload", "name", "Purchase 2", "viewPriority", "0", "groupMaps[0].mappedId", "" + root.getId(), "userMaps[0].mappedId", "" + admin.getId());
		browser.follow();
		// The imported model opens on its own page and, holding valid XML, offers activation.
		assertTrue(browser.body, browser.body.contains("Imported the process model.") && browser.body.contains("<h1>Purchase 2</h1>")
				&& browser.body.contains("ProcessModelVersion/activate"));
	}

	@Test
	public void authoritiesAreGrantedToUsersAndGroupsAndRemoved() throws Exception {
		Browser browser = admin();
		long infoId = infoIdOf(browser, createModel(browser, "Leave"));
		assertTrue(browser.get("/PMM/ProcessAuthority/input?processModelInfoId=" + infoId).body.contains(">Process history viewer</option>"));
		String id = "" + infoId;
		// Which of toQuser or toQgroup is sent picks the kind of grantee; the assertions below
		// show type 3 displayed as process history viewer and type 1 as process manager.
		browser.post("/PMM/ProcessAuthority/add", "processModelInfoId", id, "authorityTypeId", "3", "toQuser", "x", "quserMailbox", "\"Administrator\" <admin@example.com>");
		// leader=true grants the authority to the leaders of the group rather than to all its
		// members.
		browser.post("/PMM/ProcessAuthority/add", "processModelInfoId", id, "authorityTypeId", "1", "toQgroup", "x", "qgroupId", "" + root.getId(), "leader", "true");
		browser.follow();
		assertTrue(browser.body, browser.body.contains("<td>Process history viewer</td><td>User: Administrator</td>")
				&& browser.body.contains("<td>Process manager</td><td>Group leaders: Root</td>"));
		// Granting the same authority to the same user again is refused with a message after the
		// redirect.
		browser.post("/PMM/ProcessAuthority/add", "processModelInfoId", id, "authorityTypeId", "3", "toQuser", "x", "quserMailbox", "\"Administrator\" <admin@example.com>");
		assertTrue(browser.follow().body.contains("The authority is already granted."));
		// A bare address and an unknown user are both refused as not existing, so the lookup needs
		// a known user in display-name form.
		for (String mailbox : new String[] {"admin@example.com", "\"Nobody\" <nobody@example.com>"}) {
			browser.post("/PMM/ProcessAuthority/add", "processModelInfoId", id, "authorityTypeId", "3", "toQuser", "x", "quserMailbox", mailbox);
			assertTrue(browser.body.contains("data-field=\"quserMailbox\">The user does not exist."));
		}
		// A group grant without qgroupId is refused as a missing field.
		browser.post("/PMM/ProcessAuthority/add", "processModelInfoId", id, "authorityTypeId", "3", "toQgroup", "x");
		assertTrue(browser.body.contains("data-field=\"qgroupId\">This field is required."));

		browser.get("/PMM/ProcessAuthority/list?processModelInfoId=" + id);
		// Picks the id of the delete form in the table row of the group leaders grant.
		String groupAuthority = find(browser.body, "Group leaders: Root</td>\\s*<td><form [^>]*><input type=\"hidden\" name=\"processAuthorityId\" value=\"(\\d+)\"");
		browser.post("/PMM/ProcessAuthority/delete", "processAuthorityId", groupAuthority);
		browser.follow();
		assertTrue(browser.body.contains("Removed the authority.") && !browser.body.contains("Group leaders: Root"));
		// Removing the group grant leaves the user grant in place.
		assertTrue(browser.body.contains("<td>Process history viewer</td><td>User: Administrator</td>"));
	}

	@Test
	public void taskFormIsDesignedInHtmlAndPreviewed() throws Exception {
		Browser browser = admin();
		long modelId = createModel(browser, "Order");
		browser.post("/API/PMM/ProcessModelVersion/update", "processModelId", "" + modelId, "processModelXml", modelXml);
		// The default template holds an empty div for each data item, such as data-1, and one for
		// the title.
		String template = browser.get("/PMM/ActivityFormDesign/viewDefaultHtml?processModelId=" + modelId).body;
		assertTrue(template, template.contains("<div id=\"data-1\"></div>") && template.contains("<div id=\"data-title\"></div>"));
		assertTrue(browser.get("/PMM/ActivityFormDesign/edit?processModelId=" + modelId).body.contains("<td>Apply</td>"));
		assertTrue(browser.get("/PMM/ActivityFormDesign/editHtml?processModelId=" + modelId).body.contains("name=\"formXml\""));
		// A template without a body element is refused with a field error.
		browser.post("/PMM/ActivityFormDesign/update", "processModelId", "" + modelId, "type", "1", "formXml", "<html><head></head></html>");
		assertTrue(browser.body.contains("data-field=\"formXml\">The template has no body."));
		browser.post("/PMM/ActivityFormDesign/update", "processModelId", "" + modelId, "type", "1", "formXml", template);
		assertTrue(browser.follow().body.contains("Saved the form template."));
		// The view returns exactly the saved template text.
		assertEquals(template, browser.get("/PMM/ActivityFormDesign/view?processModelId=" + modelId + "&type=1").body);
		// The board text of node 1 is empty when none has been saved.
		assertEquals("", browser.get("/PMM/ActivityBoard/view?processModelId=" + modelId + "&nodeNumber=1").body);

		String xml = browser.get("/API/PMM/ProcessModelVersion/viewXml?processModelId=" + modelId).body;
		// Takes the node id of the "Apply" node from the XML; the node number in front of it may
		// be negative, so the pattern allows a minus sign.
		String apply = find(xml, "<node number=\"-?\\d+\" id=\"(\\d+)\"><swimlane-id>\\d+</swimlane-id><name>Apply</name>");
		// The posted XML is kept for the preview, then the redirect target renders the designed
		// template with inputs added next to each data div.
		browser.post("/PMM/WorkitemFormPreview/putProcessModel", "processModelId", "" + modelId, "nodeId", apply, "processModelXml", xml);
		browser.follow();
		assertTrue(browser.body, browser.body.contains("<div id=\"data-1\"></div>") && browser.body.contains("<span data-for=\"data-1\"><input type=\"text\" name=\"data[1].input\""));
		String normal = browser.get("/PMM/WorkitemFormPreview/preview?type=normal&processModelId=" + modelId + "&nodeId=" + apply).body;
		// The normal preview renders the data items as table headers, without the designed form.
		assertTrue(normal, normal.contains("<th>Amount</th>") && normal.contains("<th>Reason</th>") && !normal.contains("formDesign"));
		assertTrue(browser.get("/PMM/WorkitemFormPreview/previewXml?processModelId=" + modelId + "&nodeId=" + apply).body.contains("<task-name>Apply</task-name>"));
	}

	@Test
	public void userWithoutCreatorOrManagerAuthorityIsRefused() throws Exception {
		long modelId = createModel(admin(), "Secret");
		// A member of the root group with neither creator nor manager authority, created only when
		// missing so that a run after an interrupted one still works.
		final Quser member = new Quser("pmm-member@example.com", "Member");
		inTransaction(new Callable<Object>() {
			@Override
			public Object call() {
				if (spring().getBean(QuserDao.class).queryByEmail(member.getEmail()) == null) {
					member.setPrimaryQgroupId(root.getId());
					member.setEncodedPassword("8c6593f8a1ff1d3c4a6870aead131411bc494da333abd10a5a4330c6a65cb04c");
					spring().getBean(QuserDao.class).persist(member);
					spring().getBean(MembershipDao.class).persist(new Membership(member, root, null));
				}
				return null;
			}
		});
		// The member is removed in finally, so a failing assertion still leaves no extra user
		// behind.
		try {
			Browser browser = new Browser().login(member.getEmail(), "admin");
			for (String page : new String[] {"/PMM/ProcessModel/list", "/PMM/ProcessModelEdit/input", "/PMM/ProcessArchive/showUpload",
					"/PMM/ProcessModel/view?processModelId=" + modelId}) {
				// Each page answers 403 with the same refusal text.
				assertEquals(page, 403, browser.get(page).status);
				assertTrue(browser.body.contains("You are not allowed to use this page."));
			}
			// The API refuses with 403 and the JSON error body instead of an HTML page.
			assertEquals(403, browser.get("/API/PMM/ProcessModelVersion/viewXml?processModelId=" + modelId).status);
			assertTrue(browser.body, browser.body.startsWith("{\"errors\":[{\"errorCode\":"));
		} finally {
			// the other test classes that share this web app count one user, as the licence allows
			inTransaction(new Callable<Object>() {
				@Override
				public Object call() {
					Quser stored = spring().getBean(QuserDao.class).queryByEmail(member.getEmail());
					// Memberships of the root group that belong to the member are removed before
					// the user itself.
					for (Membership membership : spring().getBean(MembershipDao.class).findByQgroupId(root.getId())) {
						if (membership.getQuser().getId().equals(stored.getId())) {
							spring().getBean(MembershipDao.class).remove(membership);
						}
					}
					spring().getBean(QuserDao.class).remove(stored);
					return null;
				}
			});
		}
	}

	/** Creates a model through the form and returns the id of its version being edited; the browser is left on its page. */
	private static long createModel(Browser browser, String name) throws IOException {
		// Category and note are sent empty and the view priority as 0.
		browser.post("/PMM/ProcessModelEdit/add", "name", name, "category", "", "viewPriority", "0", "note", "");
		// The id is read from the redirect target before follow, which replaces the browser's
		// location.
		Matcher id = Pattern.compile("/PMM/ProcessModel/view\\?processModelId=(\\d+)$").matcher(browser.location);
		assertTrue(browser.location, id.find());
		browser.follow();
		return Long.parseLong(id.group(1));
	}

	/**
	 * Returns the first capture group of the first match and fails the test with the whole body as
	 * its message when nothing matches.
	 */
	private static String find(String body, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(body);
		assertTrue(body, matcher.find());
		return matcher.group(1);
	}

	private static long infoIdOf(Browser browser, long modelId) throws IOException {
		// The info id is read from the edit link on the model's view page.
		return Long.parseLong(find(browser.get("/PMM/ProcessModel/view?processModelId=" + modelId).body, "ProcessModelEdit/edit\\?processModelInfoId=(\\d+)"));
	}

	private static byte[] download(Browser browser, String path, String disposition) throws IOException {
		// Uses the browser's HTTP client directly so that the status, the Content-Disposition
		// header and the raw bytes can all be checked.
		org.apache.http.HttpResponse response = browser.http.execute(new HttpGet(base + path));
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertEquals(disposition, response.getFirstHeader("Content-Disposition").getValue());
		return EntityUtils.toByteArray(response.getEntity());
	}

	/**
	 * Lists the entry names of the zip, each followed by a space, for containment checks.
	 */
	private static String entries(byte[] zip) throws IOException {
		StringBuilder names = new StringBuilder();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			names.append(entry.getName()).append(' ');
		}
		return names.toString();
	}

	private static Browser upload(Browser browser, byte[] file) throws IOException {
		MultipartEntity entity = new MultipartEntity();
		// An empty array leaves the file part out, so the request carries no upload at all.
		if (file.length > 0) {
			entity.addPart("uploadFile", new ByteArrayBody(file, "model.qar"));
		}
		return browser.post("/PMM/ProcessArchive/upload", entity);
	}

	/** A process of the version, running at its start: the state that starting one (a licensed job) leaves. */
	private static long startedInstance(final long processModelId) {
		// Persists a STARTED instance with the version, its model info and version number, a start
		// time and the administrator as initiator, and returns the id set when it is persisted.
		return inTransaction(new Callable<Long>() {
			@Override
			public Long call() {
				ProcessModel model = spring().getBean(ProcessModelDao.class).find(processModelId);
				ProcessInstance instance = new ProcessInstance();
				instance.setProcessModel(model);
				instance.setProcessModelInfo(model.getProcessModelInfo());
				instance.setProcessModelVersion(model.getVersion());
				instance.setState(ProcessInstance.State.STARTED);
				instance.setStartDatetime(new CurrentTimestamp());
				instance.setInitQuserId(admin.getId());
				instance.setInitQuserName(admin.getName());
				instance.setTitle("Running");
				spring().getBean(ProcessInstanceDao.class).persist(instance);
				return instance.getId();
			}
		});
	}
}
