/*
 * Exposes user, group, membership and organization-tree operations as entry and view objects for
 * the API layer. Each mutating method validates its entry with the EntryValidator first. It then
 * loads the users and groups it refers to through the DAOs, turning a null lookup into a matching
 * "does not exist" exception. The change itself goes to QuserService or QgroupService, and the
 * resulting model is wrapped in a view. Mutations run in transactions rolled back on
 * QbpmException, and most lookups run read-only. The private find helpers are shared by the
 * membership methods and by the delegate lookup in deleteQuser.
 */
package com.pelvirio.bpms.api.user;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.DelegateDoesNotExistException;
import com.pelvirio.bpms.core.exception.DelegateIsSameWithDeletingQuserException;
import com.pelvirio.bpms.core.exception.LoopedOrganizationException;
import com.pelvirio.bpms.core.exception.MembershipDoesNotExistException;
import com.pelvirio.bpms.core.exception.MembershipExistsException;
import com.pelvirio.bpms.core.exception.NeedDelegateException;
import com.pelvirio.bpms.core.exception.ParentQgroupDoesNotExistException;
import com.pelvirio.bpms.core.exception.ParentQgroupUndeletableException;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.core.exception.QgroupDoesNotExistException;
import com.pelvirio.bpms.core.exception.QgroupExistsException;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.core.exception.QuserExistsException;
import com.pelvirio.bpms.core.exception.RootQgroupUndeletableException;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.security.SystemAuthorized;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.util.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class QuserApiService {
	private static final Logger log = LoggerFactory
			.getLogger(QuserApiService.class);

	@Autowired
	private QuserDao quserDao;

	@Autowired
	private QgroupDao qgroupDao;

	@Autowired
	private MembershipDao membershipDao;

	@Autowired
	private QuserService quserService;

	@Autowired
	private QgroupService qgroupService;

	@Autowired
	private EntryValidator entryValidator;

	// Quser

	@Transactional(rollbackFor = QbpmException.class)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public QuserEntryView addQuser(QuserNewEntry entry)
			throws ValidationException, QuserExistsException,
			UserNumberExceedingException {
		// Validation comes before any DAO access, so a malformed entry is rejected before anything
		// is read or written.
		entryValidator.validate(entry);

		// Building the user and persisting it are separate service calls. The returned view wraps
		// the same instance that was passed to addQuser.
		Quser quser = quserService.createQuser(entry.getEmail(),
				entry.getName(), entry.getPassword());
		quserService.addQuser(quser);

		return new QuserEntryView(quser);
	}

	@Transactional(rollbackFor = QbpmException.class)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public void deleteQuser(QuserDeleteEntry entry)
			throws ValidationException, QuserDoesNotExistException,
			DelegateDoesNotExistException,
			DelegateIsSameWithDeletingQuserException,
			NeedDelegateException {
		entryValidator.validate(entry);

		// The user to delete is resolved first, so a missing user is reported before any delegate
		// is looked at.
		Quser quser = findQuser(entry.getIdAsLong());

		// This stays null unless both delegate ids are present. QuserDeleteEntry's validation
		// rules require the two ids together, so null here means no delegate was supplied, and
		// null is passed on to deleteQuser as is.
		Membership delegateMembership = null;
		// Any QbpmException from the lookup, whether the delegate user, the group or the
		// membership linking them is missing, is reported the same way as
		// DelegateDoesNotExistException.
		try {
			if (entry.getDelegateQuserIdAsLong() != null
					&& entry.getDelegateQgroupIdAsLong() != null) {
				delegateMembership = findMembership(
						entry.getDelegateQuserIdAsLong(),
						entry.getDelegateQgroupIdAsLong());
			}
		} catch (QbpmException qe) {
			throw new DelegateDoesNotExistException();
		}

		quserService.deleteQuser(quser, delegateMembership);
	}

	@Transactional(rollbackFor = QbpmException.class)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public QuserEntryView updateQuser(QuserUpdateEntry entry)
			throws ValidationException, QuserDoesNotExistException,
			QuserExistsException {
		entryValidator.validate(entry);

		Quser quser = quserDao.find(entry.getIdAsLong());
		if (quser == null) {
			throw new QuserDoesNotExistException(entry.getId());
		}

		// The duplicate check runs before merge, while quser still holds its stored email. An
		// absent email skips the check entirely.
		if (entry.getEmail() != null) {
			quserService.checkDuplicateEmail(quser, entry.getEmail());
		}

		// merge copies only a non-null name and email. The password is never copied by merge; it
		// is set only through setEncodedPassword below.
		entry.merge(quser);

		if (entry.getPassword() != null) {
			quserService.setEncodedPassword(quser, entry.getPassword());
		}

		// Writes the merged and re-passworded entity back through the DAO.
		quserDao.merge(quser);

		return new QuserEntryView(quser);
	}

	@Transactional(readOnly = true)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public List<QuserEntryView> listQuser() {
		List<Quser> qusers = quserDao.findAll();
		List<QuserEntryView> results = new ArrayList<QuserEntryView>();
		for (Quser quser : qusers) {
			results.add(new QuserEntryView(quser));
		}

		// QuserEntryView inherits compareTo from QuserEntry, so the list comes back in ascending
		// numeric id order.
		Collections.sort(results);

		return results;
	}

	@Transactional(readOnly = true)
	public SearchResult<QuserEntryView> pageFindQusers(final int start,
			final int limit, String query, final Long qgrupId)
			throws QgroupDoesNotExistException {
		Qgroup qgroup = null;
		// A null or negative id means no group filter, and qgroup stays null for the service. Zero
		// and positive ids must name an existing group.
		if (qgrupId != null && qgrupId >= 0) {
			qgroup = qgroupDao.find(qgrupId);
			if (qgroup == null) {
				throw new QgroupDoesNotExistException(qgrupId.toString());
			}
		}

		// The service does the paging. Its result count is copied over below unchanged, so callers
		// see the service's total rather than the size of this page.
		SearchResult<Quser> result = quserService.pageFindQusers(start, limit,
				query, qgroup);

		// Lists.newArrayList copies the lazy Iterables.transform view into a concrete list, so
		// each Quser is converted exactly once.
		List<QuserEntryView> views = Lists.newArrayList(Iterables.transform(
				result.getResults(), new Function<Quser, QuserEntryView>() {
					@Override
					public QuserEntryView apply(Quser quser) {
						return new QuserEntryView(quser);
					}
				}));

		SearchResult<QuserEntryView> transformed = new SearchResult<QuserEntryView>(
				views);
		transformed.setResultCount(result.getResultCount());

		return transformed;
	}

	@Transactional(readOnly = true)
	public QuserEntryView findQuserByEmail(EmailEntry entry)
			throws ValidationException, QuserDoesNotExistException {
		entryValidator.validate(entry);

		Quser quser = quserDao.queryByEmail(entry.getEmail());
		if (quser == null) {
			throw new QuserDoesNotExistException(entry.getEmail());
		}

		return new QuserEntryView(quser);
	}

	public QuserEntryView findQuserById(GenericIdEntry entry)
			throws ValidationException, QuserDoesNotExistException {
		entryValidator.validate(entry);

		// Same lookup as findQuserByEmail but by numeric id, with the raw id string in the
		// exception message.
		Quser quser = quserDao.find(entry.getIdAsLong());
		if (quser == null) {
			throw new QuserDoesNotExistException(entry.getId());
		}

		return new QuserEntryView(quser);
	}

	@Transactional(readOnly = true)
	public QuserEntryView findSelfQuser() {
		// The context user is reloaded by email, so the view reflects stored data rather than the
		// cached context object.
		Quser quser = QbpmConfiguration.getCurrentQbpmContext().getQuser();
		try {
			return findQuserByEmail(new EmailEntry(quser.getEmail()));
		} catch (ValidationException e) {
			log.error(e.getMessage(), e);
		} catch (QuserDoesNotExistException e) {
			log.error(e.getMessage(), e);
		}

		// Reached only after one of the two exceptions was logged, so callers must handle a null
		// result.
		return null;
	}

	// Qgroup

	@Transactional(rollbackFor = QbpmException.class)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public QgroupEntry addQgroup(QgroupNewEntry entry)
			throws ValidationException, ParentQgroupDoesNotExistException,
			IllegalArgumentException, QgroupExistsException {
		entryValidator.validate(entry);

		// asQgroup builds the group from the entry, but the parent is resolved separately because
		// the entry carries only its id.
		Qgroup qgroup = entry.asQgroup();

		// A missing parent fails here, before qgroupService.addQgroup saves anything.
		Qgroup parent = qgroupDao.find(entry.getParentQgroupIdAsLong());
		if (parent == null) {
			throw new ParentQgroupDoesNotExistException(
					entry.getParentQgroupId());
		}

		qgroup.setParentQgroup(parent);

		qgroupService.addQgroup(qgroup);

		QgroupEntry result = new QgroupEntry(qgroup);

		return result;
	}

	@Transactional(rollbackFor = QbpmException.class)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public QgroupEntry updateQgroup(QgroupUpdateEntry entry)
			throws ValidationException, QgroupDoesNotExistException,
			QgroupExistsException, ParentQgroupDoesNotExistException,
			LoopedOrganizationException {
		entryValidator.validate(entry);

		Qgroup qgroup = qgroupDao.find(entry.getIdAsLong());
		if (qgroup == null) {
			throw new QgroupDoesNotExistException(entry.getId());
		}

		// Fields left null in the entry keep their stored values. For example, an entry with name
		// "Sales" and no email renames the group and keeps its email. Guava's firstNonNull throws
		// NullPointerException when both values are null.
		String name = Objects.firstNonNull(entry.getName(), qgroup.getName());
		String email = Objects.firstNonNull(entry.getEmail(),
				qgroup.getEmail());
		// The parent defaults to the current one. A supplied parent id replaces it only after it
		// is confirmed to exist, and the loop check is left to the service.
		Qgroup parent = qgroup.getParentQgroup();
		if (entry.getParentQgroupId() != null) {
			parent = qgroupDao.find(entry.getParentQgroupIdAsLong());
			if (parent == null) {
				throw new ParentQgroupDoesNotExistException(
						entry.getParentQgroupId());
			}
		}

		// The service receives the id and the resolved values, not the loaded entity, and its
		// returned group is the one wrapped.
		qgroup = qgroupService.updateQgroup(entry.getIdAsLong(), name, email, parent);

		return new QgroupEntry(qgroup);
	}

	@Transactional(rollbackFor = QbpmException.class)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public void deleteQgroup(GenericIdEntry entry)
			throws ValidationException, QgroupDoesNotExistException,
			RootQgroupUndeletableException, ParentQgroupUndeletableException {
		entryValidator.validate(entry);

		Qgroup qgroup = qgroupDao.find(entry.getIdAsLong());
		if (qgroup == null) {
			throw new QgroupDoesNotExistException(entry.getId());
		}

		// The root and parent deletion rules are enforced inside qgroupService.deleteQgroup, and
		// its exceptions pass straight through.
		qgroupService.deleteQgroup(qgroup);
	}

	@Transactional(readOnly = true)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public List<QgroupEntry> listQgroup() {
		List<Qgroup> qgroups = qgroupDao.findAll();
		List<QgroupEntry> results = new ArrayList<QgroupEntry>();
		for (Qgroup qgroup : qgroups) {
			results.add(new QgroupEntry(qgroup));
		}

		// Sorted by QgroupEntry's natural order.
		Collections.sort(results);

		return results;
	}

	@Transactional(readOnly = true)
	public List<QgroupEntry> searchQgroup(String query) {
		// Unlike listQgroup, the results keep the order the service returns.
		List<Qgroup> qgroups = qgroupService.findQgroupsLikeName(query);
		List<QgroupEntry> results = new ArrayList<QgroupEntry>();
		for (Qgroup qgroup : qgroups) {
			results.add(new QgroupEntry(qgroup));
		}

		return results;
	}

	@Transactional(readOnly = true)
	public SearchResult<QgroupEntry> pageFindQgroups(final int start,
			final int limit, String query) {
		SearchResult<Qgroup> result = qgroupService.pageFindQgroups(start,
				limit, query);

		// Same materialisation as in pageFindQusers, with the service's total copied over
		// unchanged.
		ArrayList<QgroupEntry> views = Lists.newArrayList(Iterables.transform(
				result.getResults(), new Function<Qgroup, QgroupEntry>() {
					@Override
					public QgroupEntry apply(Qgroup qgroup) {
						return new QgroupEntry(qgroup);
					}
				}));

		SearchResult<QgroupEntry> transformed = new SearchResult<QgroupEntry>(
				views);
		transformed.setResultCount(result.getResultCount());

		return transformed;
	}

	@Transactional(readOnly = true)
	public QgroupEntry findQgroupByName(NameEntry entry)
			throws ValidationException, QgroupDoesNotExistException {
		entryValidator.validate(entry);

		Qgroup qgroup = qgroupDao.queryByName(entry.getName());
		if (qgroup == null) {
			throw new QgroupDoesNotExistException(entry.getName());
		}

		return new QgroupEntry(qgroup);
	}

	@Transactional(readOnly = true)
	public QgroupEntry findQgroupById(GenericIdEntry entry)
			throws ValidationException, QgroupDoesNotExistException {
		entryValidator.validate(entry);

		Qgroup qgroup = qgroupDao.find(entry.getIdAsLong());
		if (qgroup == null) {
			throw new QgroupDoesNotExistException(entry.getId());
		}

		return new QgroupEntry(qgroup);
	}

	// Membership

	@Transactional(readOnly = true)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public List<MembershipEntryView> listMembershipByQuser(
			GenericIdEntry entry) throws ValidationException,
			QuserDoesNotExistException {
		entryValidator.validate(entry);

		Quser quser = quserDao.find(entry.getIdAsLong());
		if (quser == null) {
			throw new QuserDoesNotExistException(entry.getId());
		}

		List<Membership> memberships = membershipDao.findByQuser(quser);

		List<MembershipEntryView> results = new ArrayList<MembershipEntryView>();
		for (Membership membership : memberships) {
			results.add(new MembershipEntryView(membership));
		}

		// Ordered by group id here; listMembershipByQgroup orders by user id instead.
		Collections.sort(results, new MembershipEntryView.QgroupIdComparator());

		return results;
	}

	@Transactional(rollbackFor = QbpmException.class)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public MembershipEntryView addMembership(MembershipEntry entry)
			throws ValidationException, QuserDoesNotExistException,
			QgroupDoesNotExistException, MembershipExistsException {
		entryValidator.validate(entry);

		// Both ends are resolved first, so a missing user or group is reported as such rather than
		// as a membership error.
		Quser quser = findQuser(entry.getQuserIdAsLong());
		Qgroup qgroup = findQgroup(entry.getQgroupIdAsLong());

		// Creates the link with the requested role. A duplicate is reported by the service as
		// MembershipExistsException.
		Membership membership = qgroupService.addMembership(qgroup, quser,
				entry.getRole());

		MembershipEntryView result = new MembershipEntryView(membership);

		return result;
	}

	@Transactional(rollbackFor = QbpmException.class)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public MembershipEntryView updateMembership(MembershipEntry entry)
			throws QuserDoesNotExistException, QgroupDoesNotExistException,
			MembershipDoesNotExistException, ValidationException {
		entryValidator.validate(entry);

		Quser quser = findQuser(entry.getQuserIdAsLong());
		Qgroup qgroup = findQgroup(entry.getQgroupIdAsLong());

		// The membership must already exist. The object returned by updateMembershipRole is the
		// one wrapped.
		Membership membership = findMembership(quser, qgroup);
		membership = quserService.updateMembershipRole(membership,
				entry.getRole());

		MembershipEntryView result = new MembershipEntryView(membership);

		return result;
	}

	@Transactional(rollbackFor = QbpmException.class)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public void deleteMembership(MembershipEntry entry)
			throws QuserDoesNotExistException, QgroupDoesNotExistException,
			MembershipDoesNotExistException, ValidationException {
		entryValidator.validate(entry);

		Quser quser = findQuser(entry.getQuserIdAsLong());
		Qgroup qgroup = findQgroup(entry.getQgroupIdAsLong());

		Membership membership = findMembership(quser, qgroup);
		quserService.deleteMembership(membership);
	}

	@Transactional(readOnly = true)
	@SystemAuthorized(types = SystemAuthority.Type.USER_GROUP_ADMINISTRATOR)
	public List<MembershipEntryView> listMembershipByQgroup(
			GenericIdEntry entry) throws ValidationException,
			QgroupDoesNotExistException {
		entryValidator.validate(entry);

		Qgroup qgroup = qgroupDao.find(entry.getIdAsLong());
		if (qgroup == null) {
			throw new QgroupDoesNotExistException(entry.getId());
		}

		// Runs only after the group is confirmed, so an unknown id raises an exception instead of
		// yielding an empty list.
		List<Membership> memberships = membershipDao.findByQgroupId(qgroup
				.getId());
		List<MembershipEntryView> results = new ArrayList<MembershipEntryView>();
		for (Membership membership : memberships) {
			results.add(new MembershipEntryView(membership));
		}

		Collections.sort(results, new MembershipEntryView.QuserIdComparator());

		return results;
	}

	// Utils

	private Membership findMembership(Long quserId, Long qgroupId)
			throws QuserDoesNotExistException, QgroupDoesNotExistException,
			MembershipDoesNotExistException {
		// Used by deleteQuser for the delegate pair. It checks for a missing user, then a missing
		// group, then a missing membership, in that order.
		Quser quser = findQuser(quserId);
		Qgroup qgroup = findQgroup(qgroupId);

		return findMembership(quser, qgroup);
	}

	private Membership findMembership(Quser quser, Qgroup qgroup)
			throws MembershipDoesNotExistException {
		// A null from the DAO becomes MembershipDoesNotExistException, so callers never receive
		// null.
		Membership membership = membershipDao.queryByQuserAndQgroup(quser,
				qgroup);
		if (membership == null) {
			throw new MembershipDoesNotExistException();
		}

		return membership;
	}

	private Quser findQuser(Long quserId) throws QuserDoesNotExistException {
		Quser quser = quserDao.find(quserId);
		if (quser == null) {
			throw new QuserDoesNotExistException(quserId.toString());
		}

		return quser;
	}

	private Qgroup findQgroup(Long qgroupId)
			throws QgroupDoesNotExistException {
		Qgroup qgroup = qgroupDao.find(qgroupId);
		if (qgroup == null) {
			throw new QgroupDoesNotExistException(qgroupId.toString());
		}
		return qgroup;
	}

	// Organization

	public List<QorgEntry> searchQorg(Long qgrupId, boolean groupOnly) {

		// A null id returns a list holding only the root group, or an empty list if there is none.
		// Otherwise the sorted child groups come first and, unless groupOnly is set, the sorted
		// memberships follow. For example, group 7 with two subgroups and three members yields
		// five entries, groups first.
		List<QorgEntry> list = Lists.newArrayList();
		if (qgrupId == null) {
			Qgroup root = qgroupDao.queryRootGroup();
			if (root != null)
				list.add(new QorgEntry(root));
			return list;
		}

		// Display children Qgroup list.
		List<Qgroup> qgroups = qgroupDao.findByParentQgroupId(qgrupId);
		// Sorts the DAO's list in place by Qgroup's natural order.
		Collections.sort(qgroups);
		for (Qgroup qgroup : qgroups) {
			list.add(new QorgEntry(qgroup));
		}
		if (groupOnly) {
			return list;
		}

		// Display child User list.
		List<Membership> memberships = membershipDao.findByQgroupId(qgrupId);
		Collections.sort(memberships);
		for (Membership membership : memberships) {
			list.add(new QorgEntry(membership));
		}
		return list;
	}
}
