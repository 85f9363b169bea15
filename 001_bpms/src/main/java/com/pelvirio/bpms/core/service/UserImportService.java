/*
 * Turns user and group lists, read from CSV text or fetched from a Google Apps domain, into
 * UserEntry and GroupEntry rows, and then writes the checked rows to the database. Rows not yet
 * stored get negative temporary ids, taken from the CSV row index or from a counter that counts
 * down. Rows that already exist carry their database id. New groups point at their parents through
 * these temporary ids, so validateGroups checks the parent chains and updateGroups then replaces
 * them with real ids, persisting each parent before its children. For users, diffUsers splits the
 * import against the stored users, and updateUsers creates, updates and soft-deletes them in one
 * transaction after a license check on the number of new users.
 */
package com.pelvirio.bpms.core.service;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gdata.data.appsforyourdomain.AppsForYourDomainException;
import com.google.gdata.data.appsforyourdomain.generic.GenericEntry;
import com.google.gdata.data.appsforyourdomain.generic.GenericFeed;
import com.google.gdata.data.appsforyourdomain.provisioning.UserFeed;
import com.google.gdata.util.ServiceException;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.MembershipExistsException;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.core.exception.QuserExistsException;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.google.AppsForYourDomainClient;
import com.pelvirio.bpms.spring.MessageSourceBeanValidator;
import com.pelvirio.bpms.spring.UserLocaleMessageSource;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no per-call state in fields; the parse and Apps retrieval methods each rebuild their group
 * name-to-id lookup from qgroupDao.findAll() on every call.
 */
public class UserImportService {

	private static final Logger log = LoggerFactory
			.getLogger(UserImportService.class);

	@Autowired
	private QgroupDao qgroupDao;

	@Autowired
	private QuserDao quserDao;

	@Autowired
	private MembershipDao membershipDao;

	@Autowired
	private QuserService quserService;

	@Autowired
	private QgroupService qgroupService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private UserLocaleMessageSource userLocaleMessageSource;

	@Autowired
	private MessageSourceBeanValidator validator;

	/**
	 * Put in front of a user's name to mark a soft deletion; updateUsers checks startsWith so a
	 * user removed twice is not prefixed twice.
	 */
	static final String REMOVED_PREFIX = "(*)";

	/**
	 * Each row is name, email, password (may be empty), then any number of group names; a group
	 * name starting with "!" marks the user as leader of that group.
	 */
	public List<UserEntry> parseUserText(String text) throws ParseException {
		return parseUser(parseCsvText(text));
	}

	/**
	 * Each row is either name, name and email, or name, email and parent name; only groups that
	 * are neither stored nor repeated earlier in the text are returned.
	 */
	public List<GroupEntry> parseGroupText(final String text)
			throws ParseException {
		return parseGroup(parseCsvText(text));
	}
	
	/**
	 * Stored groups come back with their real ids, in the order findAllSorted gives; their parent
	 * ids stay at the default 0.
	 */
	public List<GroupEntry> getCurrentGroupEntries(){
		List<GroupEntry> groups = new ArrayList<GroupEntry>();
		for(Qgroup qgroup : this.qgroupService.findAllSorted()){
			groups.add(new GroupEntry(qgroup.getId(), qgroup.getName(), qgroup.getEmail()));
		}
		return groups;
	}

	private List<GroupEntry> parseGroup(List<String[]> allCsv)
			throws ParseException {

		List<GroupEntry> newParsedGroups = new ArrayList<GroupEntry>();

		// New groups get temporary negative ids
		Map<String, Long> groupIds = new HashMap<String, Long>();
		// newGroupIds holds the temporary ids of names first seen in this text, while groupIds
		// holds the ids of stored groups.
		Map<String, Long> newGroupIds = new HashMap<String, Long>();
		// Parent names are kept by child name and resolved only after every row has been read, so
		// a parent may appear on a later row than its child.
		Map<String, String> parentsBychildName = new HashMap<String, String>();

		// Load groups
		for (Qgroup group : qgroupDao.findAll()) {
			groupIds.put(group.getName(), group.getId());
		}

		for (int line = 0; line < allCsv.size(); line++) {
			String[] tokens = allCsv.get(line);
			trim(tokens);

			final String groupName, groupMail;
			if (tokens.length == 1) {
				// Group name
				groupName = tokens[0];
				groupMail = "";
			} else if (tokens.length == 2) {
				// Group name and its email
				groupName = tokens[0];
				groupMail = tokens[1];
			} else if (tokens.length == 3) {
				// Group name, its email and its parent name
				groupName = tokens[0];
				groupMail = tokens[1];
				parentsBychildName.put(tokens[0], tokens[2]);
			} else {
				// The ParseException offset is the zero-based row index, not a character position.
				throw new ParseException(userLocaleMessageSource.getMessage(
						"validation.csv.columns"), line);
			}

			if (!groupIds.containsKey(groupName)
					&& !newGroupIds.containsKey(groupName)) {
				// Row 0 gets -1 and row 4 gets -5, so each row's id is distinct and below zero,
				// which is how validateGroups and updateGroups tell new groups from stored ones.
				GroupEntry entry = new GroupEntry(-1 - line, groupName,
						groupMail);
				newGroupIds.put(entry.getName(), entry.getId());

				String message = validator.validate(entry);
				if (message != null) {
					throw new ParseException(message, line);
				}

				newParsedGroups.add(entry);
			}
		}

		// A parent is looked up first among stored groups, then among new groups; an unknown
		// parent name, like a missing one, falls back to the root group instead of failing.
		long rootId = qgroupDao.queryRootGroup().getId();

		for (GroupEntry g : newParsedGroups) {
			String childName = g.getName();
			if (parentsBychildName.containsKey(childName)) {
				String parentName = parentsBychildName.get(childName);

				if (groupIds.containsKey(parentName)) {
					g.setParentGroupId(groupIds.get(parentName));
				} else if (newGroupIds.containsKey(parentName)) {
					g.setParentGroupId(newGroupIds.get(parentName));
				} else {
					g.setParentGroupId(rootId);
				}
			} else {
				g.setParentGroupId(rootId);
			}
		}

		return newParsedGroups;
	}

	private List<UserEntry> parseUser(final List<String[]> allCsv)
			throws ParseException {

		List<UserEntry> users = new ArrayList<UserEntry>();

		// Only the first row for each email is used; later rows with the same email are dropped
		// completely, group columns included.
		Set<String> emails = new HashSet<String>();

		Map<String, Long> groupIds = new HashMap<String, Long>();

		for (Qgroup group : qgroupDao.findAll()) {
			groupIds.put(group.getName(), group.getId());
		}

		for (int line = 0; line < allCsv.size(); line++) {
			String[] tokens = allCsv.get(line);
			trim(tokens);

			// A row with fewer than three columns rejects the whole text; any columns after the
			// third are group names.
			if (tokens.length < 3) {
				throw new ParseException(userLocaleMessageSource.getMessage(
						"validation.csv.columns"), line);
			}

			String userName = tokens[0];
			String email = tokens[1];
			// An empty password becomes null, and bean validation ignores null for @Size and
			// @Pattern. An existing user then keeps the stored password, because updateQuser skips
			// blank ones, while a new user gets a generated password below.
			String pass = (tokens[2].length() > 0) ? tokens[2] : null;

			if (!emails.contains(email)) {
				emails.add(email);

				// The temporary id is replaced by the stored id when the email matches an existing
				// user.
				UserEntry user = new UserEntry(-1 - line, userName, email, pass);

				Quser u = quserDao.queryByEmail(email);
				if (u != null) {
					// The updated flag makes updateUsers call updateQuser for this row instead of
					// creating a user.
					user.setUpdated(true);
					user.setId(u.getId());
				} else {
					if (pass == null) {
						//set auto generated password
						String generatePassword = quserService.generatePassword();						
						user.setPassword(generatePassword);
					}
				}

				// Validation runs after password generation, so a generated password is checked
				// against the same length and character rules.
				String message = validator.validate(user);
				if (message != null) {
					throw new ParseException(message, line);
				}

				// Group names are matched after the "!" is stripped; unknown names are ignored
				// without error, and a group listed twice keeps only the last membership, since
				// the map is keyed by group id.
				for (int i = 3; i < tokens.length; i++) {
					GroupMembership membership = new GroupMembership(
							tokens[i]);
					Long id = groupIds.get(membership.getName());
					if (id != null) {
						user.getGroups().put(id, membership);
					}
				}

				users.add(user);
			}
		}

		return users;
	}

	/**
	 * Builds a client from admin credentials; the OAuth variant below builds one from OAuth
	 * values, and both then take the same private path.
	 */
	public List<UserEntry> retrieveAppsUsers(String adminEmail,
			String adminPass, String domain) throws Exception {
		AppsForYourDomainClient client = new AppsForYourDomainClient(adminEmail,
				adminPass, domain);

		return retrieveAppsUsers(client, domain);
	}

	public List<UserEntry> retrieveAppsUsersByOAuth(
			String domain, String consumerKey, String consumerSecret,
			String oauthToken) throws Exception {
		AppsForYourDomainClient client = new AppsForYourDomainClient(domain,
				consumerKey, consumerSecret, oauthToken);
		return retrieveAppsUsers(client, domain);
	}

	/**
	 * Every Apps user becomes a new entry with a generated password and a count-down id. The entry
	 * is never marked updated, so diffUsers is what removes users who already exist.
	 */
	private List<UserEntry> retrieveAppsUsers(AppsForYourDomainClient client,
			String domain) throws AppsForYourDomainException, ServiceException,
			IOException {

		Map<String, Long> groupIds = new HashMap<String, Long>();

		for (Qgroup group : qgroupDao.findAll()) {
			groupIds.put(group.getName(), group.getId());
		}

		UserFeed feed = client.retrieveAllUsers();

		List<UserEntry> users = new ArrayList<UserEntry>();

		long id = -1;
		for (com.google.gdata.data.appsforyourdomain.provisioning.UserEntry apps : feed
				.getEntries()) {
			// The email is the login joined to the domain with "@"; the name is the family name, a
			// space, then the given name.
			String email = apps.getLogin().getUserName() + "@" + domain;
			String userName = apps.getName().getFamilyName() + " "
					+ apps.getName().getGivenName();

			UserEntry user = new UserEntry(id--, userName, email);
			//set auto generated password
			String generatePassword = quserService.generatePassword();						
			user.setPassword(generatePassword);

			// This makes one groups request per user and one isOwner request per matched group, so
			// remote calls grow with users times groups.
			GenericFeed memberships = client.getGroupService()
					.retrieveGroups(apps.getLogin().getUserName(), true);
			for (GenericEntry m : memberships.getEntries()) {
				String groupName = m.getProperty("groupName");
				String group_id = m.getProperty("groupId");
				// Only Apps groups whose name equals a stored group name become memberships; an
				// Apps owner becomes a leader.
				Long l = groupIds.get(groupName);
				if (l != null) {
					user.getGroups().put(
							l,
							new GroupMembership(groupName, client
									.getGroupService().isOwner(group_id, email)));
				}
			}
			users.add(user);
		}

		return users;
	}

	/**
	 * Changes the given list: entries whose email matches a stored user are removed, leaving only
	 * new users. It returns the stored users missing from the import, already checked through the
	 * three-argument constructor, as candidates for soft deletion. If two entries share an email,
	 * the map keeps only the last one, so only that one is removed.
	 */
	public List<UserEntry> diffUsers(List<UserEntry> users) {
		// Retrieve current users (which will be soft-deleted)
		List<UserEntry> removedUsers = new ArrayList<UserEntry>();

		// Map key is user's email
		Map<String, UserEntry> importeds = new HashMap<String, UserEntry>();
		for (UserEntry user : users) {
			importeds.put(user.getEmail(), user);
		}

		for (Quser quser : quserDao.findAll()) {
			if (importeds.containsKey(quser.getEmail())) {
				// The user already exists, drop it from the import list
				users.remove(importeds.get(quser.getEmail()));
			} else {
				// Will be soft-deleted
				removedUsers.add(new UserEntry(quser.getId(), quser.getName(),
						quser.getEmail()));
			}
		}

		return removedUsers;
	}

	/**
	 * Gives the root group, as a plain member, to every entry that has no group.
	 */
	@SuppressWarnings("unused")
	private void complementGroup(List<UserEntry> userList) {
		Qgroup root = qgroupDao.queryRootGroup();
		for (UserEntry user : userList) {
			if (user.getGroups().size() == 0) {
				user.getGroups().put(root.getId(),
						new GroupMembership(root.getName()));
			}
		}
	}

	public List<GroupEntry> retrieveAppsGroups(String adminEmail,
			String adminPass, String domain) throws Exception {
		AppsForYourDomainClient client = new AppsForYourDomainClient(adminEmail,
				adminPass, domain);

		return retrieveAppsGroups(client);
	}

	public List<GroupEntry> retrieveAppsGroupsByOAuth(String domain,
			String consumerKey, String consumerSecret, String oauthToken)
			throws Exception {
		AppsForYourDomainClient client = new AppsForYourDomainClient(domain,
				consumerKey, consumerSecret, oauthToken);

		return retrieveAppsGroups(client);
	}

	/**
	 * Returns the Apps groups whose names match no stored group, with duplicates removed by name,
	 * each placed under the root group and given ids counting down from -1.
	 */
	private List<GroupEntry> retrieveAppsGroups(AppsForYourDomainClient client)
			throws ServiceException, IOException {
		Set<String> qgroups = new HashSet<String>();
		Set<String> groupNames = new HashSet<String>();

		// Load groups
		for (Qgroup group : qgroupDao.findAll()) {
			qgroups.add(group.getName());
		}

		GenericFeed feed = client.getGroupService().retrieveAllGroups();
		List<GroupEntry> newGroups = new ArrayList<GroupEntry>();

		long id = -1;
		final long rootId = qgroupDao.queryRootGroup().getId();

		for (GenericEntry e : feed.getEntries()) {
			String groupId = e.getProperty("groupId");
			String groupName = e.getProperty("groupName");

			if (!qgroups.contains(groupName) && !groupNames.contains(groupName)) {
				// The apps group id is used as the group email
				GroupEntry entry = new GroupEntry(id--, groupName, groupId);
				entry.setParentGroupId(rootId);
				newGroups.add(entry);
				groupNames.add(groupName);
			}
		}

		return newGroups;
	}

	/**
	 * Validates the parent groups of the checked group entries. Entries whose
	 * parent group cannot be resolved are marked as invalid.
	 */
	public void validateGroups(List<GroupEntry> groupList)
			throws IllegalArgumentException {
		// Validate for group loop and tree status.
		final int len = groupList.size();

		Set<Long> validGroupIds = new HashSet<Long>();

		// A checked group becomes valid when its parent id is non-negative or is already valid,
		// and each success restarts the scan through line = -1. With B(-2, parent -1) listed
		// before A(-1, parent 1), the first pass accepts only A, and the restart then accepts B.
		for (int line = 0; line < len; line++) {
			GroupEntry g = groupList.get(line);
			Long id = g.getId();
			if (!validGroupIds.contains(id) && g.isChecked()) {
				Long groupId = g.getParentGroupId();
				if (groupId >= 0 || validGroupIds.contains(groupId)) {
					g.setInvalidParentGroup(false);
					validGroupIds.add(id);
					// Re-scan
					line = -1;
				}
			}
		}
		// A negative parent must have become valid above and a non-negative one must exist in the
		// database; groups in a cycle such as -1 under -2 and -2 under -1 never become valid and
		// are flagged here.
		boolean ng = false;
		for (int line = 0; line < len; line++) {
			if (groupList.get(line).isChecked()) {
				Long id = groupList.get(line).getParentGroupId();
				if ((id < 0 && !validGroupIds.contains(id))
						|| (id >= 0 && qgroupDao.find(id) == null)
						) {
					ng = true;
					// Failed to find parent and just report
					groupList.get(line).setInvalidParentGroup(true);
				}
			}
		}

		// It throws only after every bad row has been flagged, so the caller can show all of them
		// at once.
		if (ng) {
			// Some checked groups have invalid parent groups
			throw new IllegalArgumentException();
		}
	}

	@Transactional(rollbackFor = QbpmException.class)
	public void updateUsers(List<UserEntry> userList, List<UserEntry> removeList)
			throws UserNumberExceedingException {
		// Only checked rows that are not updates count as new users, and the license check runs
		// before anything is written.
		int newUserNum = 0;
		for (UserEntry user : userList) {
			if (user.isChecked() && !user.isUpdated()) {
				newUserNum += 1;
			}
		}
		licenseService.throwExceptionOnExceedingUserLimit(newUserNum);

		for (UserEntry user : userList) {
			if (!user.isChecked()) {
				continue;
			}

			if (user.isUpdated()) {
				updateQuser(user);
			} else {
				Quser quser = quserService.createQuser(user.getEmail(),
						user.getName(), user.getPassword());

				try {
					// When the user already exists the warning is logged, but the loop below still
					// adds memberships for the quser built here.
					quserService.addQuser(quser);
				} catch (QuserExistsException e) {
					// just a safeguard
					log.warn("skip user:" + quser.getEmail());
				}

				for (long id : user.getGroups().keySet()) {
					Qgroup qgroup = qgroupDao.find(id);
					// A leader gets the "_leader" role; any other member gets a null role.
					String role = user.getGroups().get(id).isLeader() ? "_leader"
							: null;
					try {
						qgroupService.addMembership(qgroup, quser, role);
					} catch (MembershipExistsException e) {
						// just a safeguard
						log.warn(e.getMessage());
					}
				}
			}
		}

		// Soft-delete for user name in a list at the last transaction
		if (removeList != null) {
			// Soft deletion runs after all creations and updates. Only checked rows are handled,
			// and a user that cannot be found is skipped.
			for (UserEntry removeUser : removeList) {
				if (!removeUser.isChecked()) {
					continue;
				}

				Quser removeQuser = quserDao.find(removeUser.getId());
				if (removeQuser != null
						&& !removeQuser.getName().startsWith(REMOVED_PREFIX)) {
					// Add prefix instead of erasing the user
					removeQuser.setName(REMOVED_PREFIX + removeQuser.getName());

					quserDao.merge(removeQuser);
				}
			}
		}
	}

	/**
	 * Update existing user.
	 */
	void updateQuser(UserEntry user) {
		// The name is always overwritten, but the password changes only when it is not blank.
		// Memberships are then matched against the entry: those it names are kept and their role
		// fixed if needed, missing ones are added, and the rest are deleted at the end. A row with
		// no group columns therefore removes every membership of an existing user.
		Quser quser = quserDao.find(user.getId());
		quser.setName(user.getName());

		if (!StringUtils.isBlank(user.getPassword())) {
			quserService.setEncodedPassword(quser, user.getPassword());
		}

		quserService.updateQuser(quser);

		// For renew memberships
		Map<Long, Membership> membershipMap = Maps.newHashMap();
		for (Membership membership : membershipDao.findByQuser(quser)) {
			membershipMap.put(membership.getQgroup().getId(), membership);
		}

		for (Map.Entry<Long, GroupMembership> memberEntry : user.getGroups()
				.entrySet()) {
			Long groupId = memberEntry.getKey();
			GroupMembership memberShip = memberEntry.getValue();

			if (membershipMap.containsKey(memberEntry.getKey())) {
				Membership m = membershipMap.get(groupId);
				// Any non-empty stored role counts as leader, so when the entry says leader a role
				// other than "_leader" is left as it is.
				if ((StringUtils.isNotEmpty(m.getRole()) && !memberShip
						.isLeader())
						|| (StringUtils.isEmpty(m.getRole()) && memberShip
								.isLeader())) {

					quserService.updateMembershipRole(m,
							(memberShip.isLeader()) ? "_leader" : null);
				}
				membershipMap.remove(groupId);
			} else {
				try {
					qgroupService.addMembership(qgroupDao.find(groupId), quser,
							(memberShip.isLeader()) ? "_leader" : null);
				} catch (MembershipExistsException e) {
					// ignored
				}
			}
		}

		quserService.deleteMemberships(Lists.newArrayList(membershipMap
				.values()));
	}

	@Transactional
	public void updateGroups(List<GroupEntry> groupEntries) {
		int len = groupEntries.size();

		for (GroupEntry g : groupEntries) {
			// Every positive parent id is looked up through findOrException before any group is
			// persisted.
			if (g.getParentGroupId() > 0) {
				qgroupDao.findOrException(g.getParentGroupId());
			}
		}

		for (int i = 0; i < len; i++) {
			GroupEntry g = groupEntries.get(i);
			// Persists one checked, unsaved entry whose parent is stored, moves the entries that
			// pointed at its temporary id to the new real id, then restarts with i = -1. For A(-1,
			// parent 5) and B(-2, parent -1), A is saved first, B's parent becomes A's new id, and
			// B is saved on the next scan.
			if (g.getId() <= 0 && g.isChecked() && g.getParentGroupId() >= 0) {
				long parentId = g.getId();

				Qgroup qgroup = new Qgroup();
				qgroup.setEmail(groupEntries.get(i).getEmail());
				qgroup.setName(groupEntries.get(i).getName());
				qgroup.setParentQgroup(qgroupDao.find(groupEntries.get(i)
						.getParentGroupId()));
				qgroupDao.persist(qgroup);

				// This relies on persist giving the new group its id right away.
				long newParentId = qgroup.getId();
				groupEntries.get(i).setId(newParentId);

				for (int j = 0; j < len; j++) {
					if (groupEntries.get(j).getParentGroupId() == parentId) {
						groupEntries.get(j).setParentGroupId(newParentId);
					}
				}
				i = -1;
			}
		}

		// A checked entry that still has a negative id never reached a stored ancestor; as a
		// runtime exception this rolls back the groups persisted above under Spring's default
		// rollback rule.
		for (int i = 0; i < len; i++) {
			if (groupEntries.get(i).isChecked()
					&& groupEntries.get(i).getId() < 0) {
				throw new IllegalArgumentException();
			}
		}
	}

	// Defensively trim string before parsing
	private void trim(String[] strs) {
		// Trims in place, so the token arrays held in the caller's list are changed too.
		for (int i = 0; i < strs.length; i++) {
			strs[i] = strs[i].trim();
		}
	}

	List<String[]> parseCsvText(String text) {
		CSVReader reader = new CSVReader(new StringReader(text));
		List<String[]> allCsv;
		try {
			allCsv = reader.readAll();
		} catch (IOException e) {
			// A read failure gives an empty list rather than an exception, so both parsers then
			// return an empty result.
			allCsv = new ArrayList<String[]>();
		}
		return allCsv;
	}

	/**
	 * Holds the state shared by user and group rows. The argument constructor used in this class
	 * sets checked to true, while the no-argument constructor leaves it false and the id at 0.
	 */
	public static class Entry {

		public Entry() {
		}

		public Entry(long id, String name, String email, boolean checked) {
			this.id = id;
			this.name = name;
			this.email = email;
			this.checked = checked;
		}

		private long id;
		private String email;

		/**
		 * These annotations are checked by MessageSourceBeanValidator, and their message values
		 * are message keys rather than display text.
		 */
		@Size(max = 64, message = "validation.Name.length")
		@NotEmpty(message = "validation.Name.required")
		private String name;

		private boolean checked;

		/**
		 * Set only by validateGroups, so it reflects the latest validation run.
		 */
		private boolean invalidParentGroup;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public boolean isInvalidParentGroup() {
			return invalidParentGroup;
		}

		public void setInvalidParentGroup(boolean invalidParentGroup) {
			this.invalidParentGroup = invalidParentGroup;
		}
	}

	public static class UserEntry extends Entry {

		@Override
		@Size(max = 256, message = "validation.Email.length")
		@NotEmpty(message = "validation.Email.required")
		@Pattern(regexp = "(?:[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*|)"
		, message = "validation.Email.format")
		public String getEmail() {
			return super.getEmail();
		}

		/**
		 * The password must be 8 to 16 characters when present, and a null password skips both
		 * checks.
		 */
		@Size(min = 8, max = 16, message = "validation.Password.length")
		@Pattern(regexp = "(?:^[!-~]+$|)", message = "validation.Password.character")
		private String password;

		// Key is group's id
		private Map<Long, GroupMembership> groups = new TreeMap<Long, GroupMembership>();

		private Long reliefMembershipId;
		
		/**
		 * True only when parseUser matched the email to a stored user.
		 */
		private boolean updated = false;
		
		public UserEntry() {
			super();
		}

		public UserEntry(long id, String name, String email) {
			super(id, name, email, true);
		}

		public UserEntry(long id, String userName, String email, String pass) {
			this(id, userName, email);
			this.password = pass;
		}

		public Map<Long, GroupMembership> getGroups() {
			return groups;
		}

		public void setGroups(Map<Long, GroupMembership> groups) {
			this.groups = groups;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public Long getReliefMembershipId() {
			return reliefMembershipId;
		}

		public void setReliefMembershipId(Long reliefMembershipId) {
			this.reliefMembershipId = reliefMembershipId;
		}

		public void setUpdated(boolean updated) {
			this.updated = updated;
		}

		public boolean isUpdated() {
			return updated;
		}
	}

	public static class GroupEntry extends Entry {

		public GroupEntry() {
			super();
		}

		public GroupEntry(long id, String name, String Email) {
			super(id, name, Email, true);
		}

		@Override
		@Size(max = 256, message = "validation.Email.length")
		@Pattern(regexp = "(?:[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*|)"
		, message = "validation.Email.format")
		public String getEmail() {
			return super.getEmail();
		}

		// Long for group
		private long parentGroupId;

		public long getParentGroupId() {
			return parentGroupId;
		}

		public void setParentGroupId(long parentGroupId) {
			this.parentGroupId = parentGroupId;
		}
	}

	public static class GroupMembership {

		public GroupMembership(String name, boolean isLeader) {
			this.name = name;
			this.isLeader = isLeader;
		}

		/**
		 * A leading "!" is stripped and marks a leader, so "!Sales" gives the name "Sales" with
		 * the leader flag set.
		 */
		public GroupMembership(String name) {
			this(name, false);

			if (name.startsWith("!")) {
				this.name = name.substring(1);
				this.isLeader = true;
			}
		}

		private String name;

		private boolean isLeader;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isLeader() {
			return isLeader;
		}

		public void setLeader(boolean isLeader) {
			this.isLeader = isLeader;
		}

	}

}
