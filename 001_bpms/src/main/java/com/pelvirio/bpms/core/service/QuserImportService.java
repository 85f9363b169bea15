/*
 * Imports users and groups into the BPMS from CSV text or from a Google Apps domain. Each CSV row
 * or remote record becomes an Entry, and checked entries are later written to the database. Rows
 * not yet stored get negative temporary ids, so they stay distinct from stored ids and from each
 * other. The usual path is a parse or retrieve call, then optionally diffUsers or validateGroups,
 * then updateQusers or updateGroups. These later calls read the ids, parent ids and checked flags
 * that the parse step left on the entries, and update some of them in place.
 */
package com.pelvirio.bpms.core.service;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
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
import com.pelvirio.bpms.core.exception.QuserNameExistsException;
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
import java.util.Iterator;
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
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class QuserImportService {
	private final static Logger log = LoggerFactory.getLogger(QuserImportService.class);
	@Autowired private QgroupDao qgroupDao;
	@Autowired private QuserDao quserDao;
	@Autowired private MembershipDao membershipDao;
	@Autowired private QuserService quserService;
	@Autowired private QgroupService qgroupService;
	@Autowired private LicenseService licenseService;
	@Autowired private UserLocaleMessageSource userLocaleMessageSource;
	@Autowired private MessageSourceBeanValidator validator;
	
	/**
	 * Prepended to a user's name in updateQusers instead of deleting the user. Names that already
	 * start with it are skipped, so repeated imports never stack the prefix.
	 */
	static final String REMOVED_PREFIX = "(*)";
	
	/**
	 * Common row data for users and groups. The id is negative for rows not yet stored and a real
	 * database id otherwise. The update methods only act on entries whose checked flag is true.
	 * Name rules (required, at most 64 characters) are checked through the injected validator,
	 * which returns a message or null.
	 */
	public static class Entry {
		private long id;
		private String email;
		
		@Size(message="validation.Name.length", max=64)
		@NotEmpty(message="validation.Name.required")
		private String name;
		
		/**
		 * Only the four-argument constructor sets this. The no-argument constructors leave it
		 * false, so such entries are ignored by updateQusers and updateGroups until it is set.
		 */
		private boolean checked;
		
		// 親グループのID範囲が不正
		private boolean invalidParentGroup;
		
		public Entry() { }

		public Entry(long id, String name, String email, boolean checked) {
			this.id = id;
			this.name = name;
			this.email = email;
			this.checked = checked;
		}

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
	
	/**
	 * A group row. parentGroupId holds either a stored group's id or another entry's negative
	 * temporary id. It stays 0 until one of the parse or retrieve methods assigns it.
	 */
	public static class GroupEntry extends Entry {
		private long parentGroupId;
		
		public GroupEntry() {}

		public GroupEntry(long id, String name, String email) {
			super(id, name, email, true);
		}
		
		@Override
		@Size(message="validation.Email.length", max=256)
		@Pattern(regexp="(?:[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@"+
				"[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*|)",
				message="validation.Email.format")
		public String getEmail() {
			return super.getEmail();
		}

		public long getParentGroupId() {
			return parentGroupId;
		}

		public void setParentGroupId(long parentGroupId) {
			this.parentGroupId = parentGroupId;
		}
	}
	
	/**
	 * Pairs a group name with a leader flag. updateQusers and updateQuser turn the flag into the
	 * role "_leader", and into a null role when it is false.
	 */
	public static class GroupMembership {
		private String name;
		private boolean isLeader;
		
		public GroupMembership(String name, boolean isLeader) {
			this.name = name;
			this.isLeader = isLeader;
		}
		
		/**
		 * A leading "!" marks the user as the group leader.
		 */
		public GroupMembership(String name) {
			// Example: "!Sales" gives name "Sales" and leader true, while "Sales" gives leader
			// false. The name must not be null, since startsWith is called on it.
			this(name, false);
			if (name.startsWith("!")) {
				this.name = name.substring(1);
				this.isLeader = true;
			}
		}
		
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
	
	public static class UserEntry extends Entry {
		@Size(min=8, max=16, message="validation.Password.length")
		@Pattern(regexp = "(?:^[!-~]+$|)", message = "validation.Password.character")
		private String password;
		
		// groupID => membership
		private Map<Long, GroupMembership> groups = new TreeMap<>();		
		
		private Long reliefMembershipId;
		// existing user to be updated
		private boolean updated = false;
		
		// primary Qgroup
		private Long primaryQgroupId;

		public UserEntry() {
		}
		/**
		 * Data from google.
		 */
		public UserEntry(long id, String name, String email) {
			// Sets checked to true, so remote users are selected by default.
			super(id, name, email, true);
		}
		
		/**
		 * Data from user input.
		 */
		public UserEntry(long id, String name, String email, String password) {
			this(id, name, email);
			this.password = password;
		}
		
		/**
		 * Unlike groups, a user's email is required, and it also has to match the address pattern.
		 */
		@Override
		@Size(message="validation.Email.length", max=256)
		@NotEmpty(message="validation.Email.required")
		@Pattern(regexp="(?:[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@"+
				"[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*|)",
				message="validation.Email.format")
		public String getEmail() {
			return super.getEmail();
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
		
		public Long getPrimaryQgroupId() {
			return primaryQgroupId;
		}
		public void setPrimaryQgroupId(Long primaryQgroupId) {
			this.primaryQgroupId = primaryQgroupId;
		}
	}

	/**
	 * Parse csv text and create User entries.
	 * @param csvText
	 * @return
	 * @throws ParseException 
	 */
	public List<UserEntry> parseUserText(String csvText) throws ParseException {
		// Splits the text into rows with parseCsvText and hands them to parseUser. A read failure
		// therefore yields an empty list rather than an exception.
		List<String[]> userTextList = parseCsvText(csvText);
		return parseUser(userTextList);
	}
	

	/**
	 * Parse csv text and create Group entries.
	 * @param csvText
	 * @return
	 * @throws ParseException 
	 */
	public List<GroupEntry> parseGroupText(String csvText) throws ParseException {
		List<String[]> userTextList = parseCsvText(csvText);
		return parseGroup(userTextList);
	}
	/**
	 * Get current group entries.
	 * @return
	 */
	public List<GroupEntry> getCurrentGroupEntries() {
		// Wraps every stored group in a checked entry with its real id, in the order findAllSorted
		// returns them. parentGroupId is left at 0.
		List<GroupEntry> list = new ArrayList<>();
		Iterator<Qgroup> it = qgroupService.findAllSorted().iterator();
		while (it.hasNext()) {
			Qgroup g = it.next();
			list.add(new GroupEntry(g.getId(), g.getName(), g.getEmail()));
		}
		return list;
	}
	
	/**
	 * Parse group text.
	 * @param groupTextList
	 * @return
	 * @throws ParseException 
	 */
	private List<GroupEntry> parseGroup(List<String[]> groupTextList) throws ParseException {
		// Accepts rows of 1 to 3 columns: name, then name and email, then name, email and parent
		// name. Any other count throws ParseException, with the 0-based row index as the offset.
		// Rows naming a stored group, or repeating an earlier row's name, are skipped. Parent
		// names are resolved only after every row is read, so a parent may appear later in the
		// text than its child.
		String[] g;
		List<GroupEntry> entries = new ArrayList<>();
		GroupEntry entry;
		Map<String, Long> currentGroups = new HashMap<String, Long>();
		Map<String, Long> newGroups = new HashMap<String, Long>();
		Map<String, String> newGroupsParent  = new HashMap<String, String>();

		for (Qgroup qgroup: qgroupDao.findAll()) {
			currentGroups.put(qgroup.getName(), qgroup.getId());
		}
		
		String email;
		String error;
		for (int i = 0; i < groupTextList.size(); i++) {
			g = groupTextList.get(i);
			trim(g);
			if (g.length == 1) {
				email = "";
			} else if (g.length == 2) {
				email = g[1];
			} else if (g.length == 3){
				email = g[1];
				// Recorded even for rows skipped below, so a later three-column row with the same
				// name replaces the parent stored for that name.
				newGroupsParent.put(g[0], g[2]);
			} else {
				throw new ParseException(userLocaleMessageSource.getMessage("validation.csv.columns"), i); 
			}
			
			//本当に今グループを追加しようとしているのかチェックする
			if (!currentGroups.containsKey(g[0]) && !newGroups.containsKey(g[0])) {
				// Gives row i the id -1-i, which keeps temporary ids unique and negative. Example:
				// row 0 gets -1 and row 2 gets -3.
				entry = new GroupEntry(-1 - i, g[0], email); 
				newGroups.put(entry.getName(), entry.getId());
				// validate
				error = validator.validate(entry);
				if (error != null) {
					throw new ParseException(error, i);
				}
				entries.add(entry);
			}
		}
	
		//グループの親情報の整理
		long rootGroupId = qgroupDao.queryRootGroup().getId();
		String name;
		String parentName;
		// A parent is looked up first among stored groups, then among new groups, and otherwise
		// falls back to root. Example: rows "A" and "B,,A" give A id -1 and B id -2, with B's
		// parent set to -1.
		for (GroupEntry g2: entries){
			name = g2.getName();
			if (newGroupsParent.containsKey(name)){
				parentName = newGroupsParent.get(name);
				if (currentGroups.containsKey(parentName)) {
					g2.setParentGroupId(currentGroups.get(parentName));
				} else if (newGroups.containsKey(parentName)) {
					g2.setParentGroupId(newGroups.get(parentName));
				} else {
					g2.setParentGroupId(rootGroupId);
				}
			}
			else{
				g2.setParentGroupId(rootGroupId);
			}
		}

		return entries;
	}
	
	/**
	 * Parse user text.
	 * @param userTextList
	 * @return
	 * @throws ParseException 
	 */
	private List<UserEntry> parseUser(List<String[]> userTextList) throws ParseException {
		// Needs at least three columns: name, email and password. Each further column names a
		// group, optionally prefixed with "!" to mark the user as leader. Within the text, the
		// first row wins when an email matches exactly or a name matches case-insensitively. Each
		// violation throws ParseException with the row index.
		String[] u;
		List<UserEntry> entries = new ArrayList<>();
		UserEntry entry;
		Set<String> newUserEmail  = Sets.newHashSet();
		Set<String> newUserName = Sets.newHashSet();
		Map<String, Long> currentGroups = Maps.newHashMap();
		
		
		for (Qgroup qgroup: qgroupDao.findAll()) {
			currentGroups.put(qgroup.getName(), qgroup.getId());
		}

		String name;
		String email;
		String error;
		String password;
		Quser currentQuser;
		for (int i = 0; i < userTextList.size(); i++) {
			u = userTextList.get(i);
			trim(u);
			if (u.length < 3) {
				throw new ParseException(userLocaleMessageSource.getMessage("validation.csv.columns"), i); 
			}
			name = u[0];
			email = u[1];
			// An empty password becomes null. For an existing user that passes validation and
			// keeps the stored password in updateQuser; for a new user a generated password is
			// filled in below.
			password = u[2].length() > 0 ? u[2] : null;
			//今新しいユーザを追加してるかチェック
			// new user?
			if (newUserEmail.contains(email) || newUserName.contains(name.toLowerCase())) {
				// Later duplicates are dropped without any error.
				continue; // already listed
			}
			// Names are stored lowercased, so "Ann" and "ann" count as the same user.
			newUserEmail.add(email);
			newUserName.add(name.toLowerCase());
			
			// The temporary id -1-i is replaced by the stored id when the email already exists.
			entry = new UserEntry(- 1 - i, name, email, password);
			
			//ユーザ情報を取得 nullなら新しく作ることになる
			currentQuser = quserDao.queryByEmail(email);
			// Existing users are matched by email only. They are flagged as updated, so
			// updateQusers routes them to updateQuser rather than creating them.
			if (currentQuser != null) {
				//updated user?
				entry.setUpdated(true);
				entry.setId(currentQuser.getId());
			} else { // new user
				//パスワードが無いなら生成する。
				if (password == null) {
					entry.setPassword(quserService.generatePassword());
				}
			}
			
			// validate
			error = validator.validate(entry);
			// Runs after a password has been generated, so a new user's blank password never fails
			// the length rule.
			if (error != null) {
				throw new ParseException(error, i);
			}

			// duplicate Name ?
			// if in the database.
			if (currentQuser != null) {
				// An existing user passes itself to checkDuplicateName, and a new one passes only
				// the name to checkDuplidateName. In both cases QuserNameExistsException becomes a
				// ParseException for this row.
				try {
					quserService.checkDuplicateName(entry.getName(), currentQuser);
				} catch (QuserNameExistsException e) {
					throw new ParseException(userLocaleMessageSource.getMessage("validation.Quser.QuserNameExistsException"), i);
				}
			} else {
				try {
					quserService.checkDuplidateName(entry.getName());
				} catch (QuserNameExistsException e) {
					throw new ParseException(userLocaleMessageSource.getMessage("validation.Quser.QuserNameExistsException"), i);
				}
			}
			
			//ここでグループ情報登録
			GroupMembership member;
			Long gid;
			
			// Group columns start at index 3, and names that match no stored group are dropped
			// silently. The primary group is taken only from the fourth column: if that name is
			// unknown, no primary group is set even when later columns match.
			for (int j = 3; j < u.length; j++) {
				member = new GroupMembership(u[j]);
				gid = currentGroups.get(member.getName());
				
				if (gid != null) {
					entry.getGroups().put(gid, member);
					//primaryグループ(最初の要素)設定
					if(j == 3){
						entry.setPrimaryQgroupId(gid);
					}
				}
			}
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Retrieving users using a login account.
	 * @param email
	 * @param password
	 * @param domain
	 * @return
	 * @throws Exception
	 */
	public List<UserEntry> retrieveAppsUsers(String email, String password, String domain) throws Exception {
		// Connects with an account login and delegates to the shared client-based retrieval.
		AppsForYourDomainClient client = new AppsForYourDomainClient(email, password, domain);
		return retrieveAppsUsers(client, domain);
	}
	
	/**
	 * Retrieving users using a OAuth access token.
	 * @param domain
	 * @param consumerSecret
	 * @param token
	 * @param tokenSecret
	 * @return
	 * @throws Exception
	 */
	public List<UserEntry> retrieveAppsUsersByOAuth(String domain, String consumerSecret,
			String token, String tokenSecret) throws Exception {
		// Same retrieval as above, but the client authenticates with OAuth credentials.
		AppsForYourDomainClient client = new AppsForYourDomainClient(domain, consumerSecret, token, tokenSecret);
		return retrieveAppsUsers(client, domain);
	}
	
	/**
	 * Retrieve users from apps.
	 * @param client
	 * @param domain
	 * @return
	 * @throws AppsForYourDomainException
	 * @throws ServiceException
	 * @throws IOException
	 */
	private List<UserEntry> retrieveAppsUsers(AppsForYourDomainClient client, String domain) throws AppsForYourDomainException, ServiceException, IOException {
		// Builds one entry per Apps user, with email login@domain, name "family given" and a
		// freshly generated password. Temporary ids run -1, -2, and so on. Memberships are added
		// only for Apps groups whose name matches a stored group, and isOwner decides the leader
		// flag. Entries are neither matched against stored users nor flagged as updated, so
		// callers use diffUsers to drop users that already exist.
		Map<String, Long> currentGroups = new HashMap<String, Long>();
		Iterator<GenericEntry> groupsEntryIterator;
		Long gid;
		String userEmail, name, groupName, groupId;
		
		for (Qgroup qgroup: qgroupDao.findAll()) {
			currentGroups.put(qgroup.getName(), qgroup.getId());
		}
		UserFeed users = client.retrieveAllUsers();
		List<UserEntry> entries = new ArrayList<>();
		UserEntry entry;
		int tmpid = - 1;
		GenericFeed groupsFeed;
		GenericEntry groupEntry;
		for (com.google.gdata.data.appsforyourdomain.provisioning.UserEntry userEntry: users.getEntries()) {
			userEmail = userEntry.getLogin().getUserName() + "@" + domain;
			name = userEntry.getName().getFamilyName() + " " + userEntry.getName().getGivenName();
			entry = new UserEntry(tmpid--, name, userEmail);
			entry.setPassword(quserService.generatePassword());
			
			// Makes one remote group lookup per user, plus one isOwner call per matching group.
			groupsFeed =  client.getGroupService().retrieveGroups(userEntry.getLogin().getUserName(), true);
			groupsEntryIterator = groupsFeed.getEntries().iterator();
			while (groupsEntryIterator.hasNext()) {
				groupEntry = groupsEntryIterator.next();
				groupName = groupEntry.getProperty("groupName");
				groupId = groupEntry.getProperty("groupId");
				gid = currentGroups.get(groupName);
				if (gid != null) {
					entry.getGroups().put(gid, new GroupMembership(groupName, 
									client.getGroupService().isOwner(groupId, userEmail)));
				}
			}
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Find users to be removed.
	 * Users that already exist are removed from newUsers.
	 * @param newUsers
	 * @return removedUsers
	 */
	public List<UserEntry> diffUsers(List<UserEntry> newUsers) {
		// Changes its argument: entries whose email matches a stored user are removed from
		// newUsers. Every stored user absent from the list is returned as a checked entry with its
		// real id. Example: newUsers [a, b] with stored [b, c] leaves newUsers as [a] and returns
		// [c]. Emails are compared exactly. When two entries share an email, only the later one is
		// removed.
		List<UserEntry> toBeRemoved = new ArrayList<>();
		
		Map<String, UserEntry> newUserMap = new HashMap<String, UserEntry>();
		
		for (UserEntry entry: newUsers) {
			newUserMap.put(entry.getEmail(), entry);
		}

		for (Quser quser: quserDao.findAll()) {
			if (newUserMap.containsKey(quser.getEmail())) {
				newUsers.remove(newUserMap.get(quser.getEmail()));
			} else {
				toBeRemoved.add(new UserEntry(quser.getId(), quser.getName(), quser.getEmail()));
			}
		}
		return toBeRemoved;
	}
	
	/**
	 * If no group is specified, we are in the root.
	 * @param users
	 */
	private void complementGroup(List<UserEntry> users) {
		Qgroup root = qgroupDao.queryRootGroup();
		for (UserEntry entry: users) {
			if (entry.getGroups().size() == 0) {
				entry.getGroups().put(root.getId(), new GroupMembership(root.getName()));
			}
			
		}
	}
	
	/**
	 * Retrieve a list of groups from Apps using a login account.
	 * @param email
	 * @param password
	 * @param domain
	 * @return
	 * @throws Exception
	 */
	public List<GroupEntry> retrieveAppsGroups(String email, String password, String domain) throws Exception {
		// Connects with an account login and delegates to the client-based group retrieval.
		AppsForYourDomainClient client = new AppsForYourDomainClient(email, password, domain);
		return retrieveAppsGroups(client);
	}
	
	/**
	 * Retrieve a list of groups from Apps using a OAuth access token.
	 * @param domain
	 * @param consumerSecret
	 * @param token
	 * @param tokenSecret
	 * @return
	 * @throws Exception
	 */
	public List<GroupEntry> retrieveAppsGroupsByOAuth(String domain, String consumerSecret,
			String token, String tokenSecret) throws Exception {
		// Same group retrieval as above, but the client authenticates with OAuth credentials.
		AppsForYourDomainClient client = new AppsForYourDomainClient(domain, consumerSecret, token, tokenSecret);
		return retrieveAppsGroups(client);
	}
	
	/**
	 * Retrieve a list of groups from Apps.
	 * @param client
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	private List<GroupEntry> retrieveAppsGroups(AppsForYourDomainClient client) throws ServiceException, IOException {
		// Returns only groups whose name is neither stored nor already listed. The entry's email
		// field is filled with the Apps groupId property, and every parent starts at the root
		// group.
		Set<String> currentGroups = new HashSet<String>();
		Set<String> newGroups = new HashSet<String>();
		Iterator<GenericEntry> groupsEntryIterator;
		
		for (Qgroup qgroup: qgroupDao.findAll()) {
			currentGroups.add(qgroup.getName());
		}
		GenericFeed groupsFeed = client.getGroupService().retrieveAllGroups();
		List<GroupEntry> entries = new ArrayList<>();
		GroupEntry entry;
		GenericEntry groupEntry;
		String id, name;
		int tmpid = - 1; // temporary negative IDs for groups not yet created
		long rootGroupId = qgroupDao.queryRootGroup().getId();
		for (groupsEntryIterator = groupsFeed.getEntries().iterator(); groupsEntryIterator.hasNext();) {
			
			groupEntry = groupsEntryIterator.next();
			id = groupEntry.getProperty("groupId");
			name = groupEntry.getProperty("groupName");
			//今新しくグループを作ろうとしているのかチェック。
			if (!currentGroups.contains(name) && !newGroups.contains(name)){
				entry = new GroupEntry(tmpid--, name, id);
				
				//ここで初期状態の親を入れる。
				entry.setParentGroupId(rootGroupId);
				entries.add(entry);
				newGroups.add(name);
			}
		}
		return entries;
	}

	
	/**
	 * Validate group entries.
	 * @param groups
	 * @throws IllegalArgumentException 
	 */
	public void validateGroups(List<GroupEntry> groups) throws IllegalArgumentException {
		// Finds, by repeated passes, every checked entry whose parent chain reaches a stored
		// group. A group counts as valid when its parent id is non-negative or belongs to an
		// already valid temporary id. Example: B(-2, parent -1) then A(-1, parent 5): B fails
		// first, then A passes, the scan restarts and B passes.
		int n = groups.size();
		GroupEntry group;
		long gid, pgid;
		Set<Long> validTmpIdSet = new HashSet<Long>();
		// collect groups whose parent exists or is itself valid
		for(int i = 0; i < n; i++) {
			group = groups.get(i);
			gid = group.getId();
			if (!validTmpIdSet.contains(gid) && group.isChecked()) {
				pgid = group.getParentGroupId();
				if (pgid >= 0 || validTmpIdSet.contains(pgid)) {
					group.setInvalidParentGroup(false);
					validTmpIdSet.add(gid);
					//Setに追加してからiを０に戻して再探索。
					i = -1;
				}
			}
		}
		
		boolean invalid = false;
		for (int i = 0; i < n; i++) {
			if (!groups.get(i).isChecked()) {
				continue;
			}
			pgid = groups.get(i).getParentGroupId();
			// A negative parent must be in the valid set, and a non-negative one must exist in the
			// database. Every failing checked entry is flagged before the single
			// IllegalArgumentException is thrown, so the caller can show all of them.
			if ((pgid < 0 && !validTmpIdSet.contains(pgid)) || 
					(pgid >= 0 && qgroupDao.find(pgid) == null) ) {
				invalid = true;
				groups.get(i).setInvalidParentGroup(true);
			}
		}
		if (invalid) {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Update quser service.
	 * @param users
	 * @param removedUsers
	 * @throws UserNumberExceedingException 
	 */
	@Transactional(rollbackFor = QbpmException.class)
	public void updateQusers(List<UserEntry> users, List<UserEntry> removedUsers) throws UserNumberExceedingException {
		// Counts only checked new users, before any write, so the license check sees the whole
		// batch. The count includes users that are skipped later because they already exist.
		// Updated entries go to updateQuser. Checked removed users are renamed with REMOVED_PREFIX
		// rather than deleted, and missing or already prefixed users are left alone.
		int count = 0;
		for (UserEntry entry: users) {
			if (entry.isChecked() && ! entry.isUpdated()) {
				count++;
			}
		}
		licenseService.throwExceptionOnExceedingUserLimit(count);
		
		Quser quser;
		Qgroup qgroup;
		String role;
		for (UserEntry entry: users) {
			if (! entry.isChecked()) {
				continue;
			} else if (entry.isUpdated()) {
				updateQuser(entry);
				continue;
			}
			//ココ以降は新規登録時の処理
			//新しくユーザを追加する。
			quser = quserService.createQuser(entry.getEmail(), entry.getName(), entry.getPassword());
			// The primary group id comes from parseUser, and can be null when the fourth column
			// named no stored group.
			quser.setPrimaryQgroupId(entry.getPrimaryQgroupId());
			try {
				quserService.addQuser(quser);
			} catch (QuserExistsException e) {
				// A new user whose email or name already exists is logged and skipped along with
				// its memberships, and the rest of the batch continues.
				log.warn("skip user:" + quser.getEmail());
				continue;
			} catch (QuserNameExistsException e) {
				log.warn("skip user:" + quser.getName());
				continue;
			}
			for (long groupId: entry.getGroups().keySet()) {
				// Group ids were taken from stored groups at parse time. role stays null unless
				// the membership is flagged as leader.
				qgroup = qgroupDao.find(groupId);
				role = null;
				if (entry.getGroups().get(groupId).isLeader()) {
					role = "_leader";
				}
				try {
					qgroupService.addMembership(qgroup, quser, role);
				} catch (MembershipExistsException e) {
					log.warn(e.getMessage());
				}
			}
		}
		if (removedUsers != null) {
			for (UserEntry entry : removedUsers) {
				if (!entry.isChecked()) {
					continue;
				}
				// Looked up by the entry's real id. Entries from diffUsers carry stored ids.
				quser = quserDao.find(entry.getId());
				//削除済みには何もしない
				if (quser == null || quser.getName().startsWith(REMOVED_PREFIX)) {
					continue;
				}
				quser.setName(REMOVED_PREFIX + quser.getName());
				quserDao.merge(quser);
			}
		}
		
	}
	/**
	 * Update quser 
	 * @param entry - New Version of quser
	 */
	void updateQuser(UserEntry entry) {
		//まずQuser自体の情報を変更
		Quser quser = quserDao.find(entry.getId());
		// The entry's id must be a stored user id, as set by parseUser for updated rows. The name
		// is always overwritten. The password and primary group change only when they are present,
		// so a blank CSV password keeps the old one.
		quser.setName(entry.getName());
		if(!StringUtils.isBlank(entry.getPassword())){
			quserService.setEncodedPassword(quser, entry.getPassword());
		}
		if(entry.getPrimaryQgroupId() != null){
			quser.setPrimaryQgroupId(entry.getPrimaryQgroupId());
		}
		quserDao.merge(quser);
		
		
		//associated groupの情報を変更
		Map<Long, Membership> currentMemberships = Maps.newHashMap();
		// Memberships are keyed by group id. Whatever remains in this map after the loop below is
		// deleted, so an entry with no groups loses every membership.
		List<Membership> memberships = membershipDao.findByQuser(quser);
		
		for (Membership m: memberships) {
			currentMemberships.put(m.getQgroup().getId(), m);
		}
		
		//新しい情報を元に所属グループの権限を更新していく。
		for (Map.Entry<Long, GroupMembership> newMembershipEntry: entry.getGroups().entrySet()) {
			Long groupId = newMembershipEntry.getKey();
			final GroupMembership newMembership = newMembershipEntry.getValue();
			
			if (currentMemberships.containsKey(newMembershipEntry.getKey())) {
				Membership currentMembership = currentMemberships.get(groupId);
				// The role is rewritten only when leader status flips: a non-empty role without
				// the leader flag, or an empty role with it. Example: a stored role "_leader" with
				// a new plain membership becomes null.
				if ((StringUtils.isNotEmpty(currentMembership.getRole()) && !newMembership.isLeader()) ||
						(StringUtils.isEmpty(currentMembership.getRole()) && newMembership.isLeader())) {
					quserService.updateMembershipRole(currentMembership, newMembership.isLeader() ? "_leader" : null);
				}
				// Removed here so that this group is kept by the deletion that follows the loop.
				currentMemberships.remove(groupId);
			} else {
				try {
					// A group new to this user is added, and MembershipExistsException is ignored.
					qgroupService.addMembership(qgroupDao.find(groupId), quser, newMembership.isLeader() ? "_leader" : null);
				} catch (MembershipExistsException e) {
					// already a member
				}
			}
		}
		//新しい情報に含まれていないMembership情報をぜんぶ削除
		quserService.deleteMemberships(Lists.newArrayList(currentMemberships.values()));
	}
	
	/**
	 * Update group service.
	 * @param groups
	 */
	@Transactional
	public void updateGroups(List<GroupEntry> groups) {
		// Before any write, checks that every positive parent id exists; findOrException fails
		// otherwise. Then it repeatedly creates checked, unstored groups whose parent is already
		// stored. Each time it rewrites children that pointed at the temporary id and restarts the
		// scan. Example: A(-1, parent 1) and B(-2, parent -1): A is stored as 10, B's parent
		// becomes 10, and B is stored next.
		int n = groups.size();
		GroupEntry entry;
		
		//親に存在しないIDがある場合
		for (GroupEntry g: groups){
			if(g.getParentGroupId() > 0){
				qgroupDao.findOrException(g.getParentGroupId());
			}
		}
		long tmpId, newId;
		Qgroup qgroup;
		
		for (int i = 0; i < n; i++) {
			entry = groups.get(i);
			if (entry.getId() > 0) {
				// already created
			} else if(!entry.isChecked()){
				//チェックされてないやつ無視
			} else if(entry.getParentGroupId() < 0){
				// parent not created yet
			} else {
				//追加対象のグループ
				tmpId = entry.getId(); //-1とか -2
				qgroup = new Qgroup();
				qgroup.setEmail(groups.get(i).getEmail());
				qgroup.setName(groups.get(i).getName());
				//こいつの親ってdbにすでに入ってる
				qgroup.setParentQgroup(qgroupDao.find(groups.get(i).getParentGroupId()));
				qgroupDao.persist(qgroup);
				newId = qgroup.getId();
				//作成済みにする
				groups.get(i).setId(newId);
				//こいつの子供達の親をかきかえる
				for (int j = 0; j < n; j++){
					if(groups.get(j).getParentGroupId() == tmpId) {
						groups.get(j).setParentGroupId(newId);
					}
				}
				//最初からやりなおし
				i = -1;
			}
		}
		
		//完了済みチェック
		for(int i = 0; i < n; i++) {
			// A checked group still holding a negative id had an unchecked or unreachable parent.
			// The runtime exception rolls back this call's inserts under Spring's default rule,
			// but the entries keep the ids they were given in memory.
			if (groups.get(i).isChecked() && groups.get(i).getId() < 0) {
				throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Trim array elements.
	 * @param array
	 */
	private void trim(String[] array) {
		// Trims in place, so callers see the trimmed values in their own arrays.
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].trim();
		}
	}

	/**
	 * Parse CSV text.
	 * @param text
	 * @return
	 */
	List<String[]> parseCsvText(String text) {
		// Uses CSVReader's default comma separator and quote character, returning one array per
		// line. An IOException yields an empty list, so the parse methods then return no entries
		// instead of failing.
		CSVReader csvReader = new CSVReader(new StringReader(text));
		try {
			return csvReader.readAll();
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}
}
