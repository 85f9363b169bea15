/*
 * Administers users, groups and memberships behind Spring-injected DAOs and services. Each public
 * method first resolves ids or emails to entities through the DAOs, then hands the change to the
 * user, group, import or export service, under a transaction annotation. Eighteen of the methods
 * also carry a user-and-group-administrator authority annotation. The only state it touches
 * outside the database is the logged-in Quser of the current QbpmContext, which two updateQuser
 * overloads patch so the session reflects an edit of one's own record. User import runs in stages:
 * parse or retrieve entries, diff them, then apply them with updateUsers or updateGroups.
 */
package com.pelvirio.bpms.core;

import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.DelegateIsSameWithDeletingQuserException;
import com.pelvirio.bpms.core.exception.LoopedOrganizationException;
import com.pelvirio.bpms.core.exception.MembershipExistsException;
import com.pelvirio.bpms.core.exception.NeedDelegateException;
import com.pelvirio.bpms.core.exception.ParentQgroupUndeletableException;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.core.exception.QgroupDoesNotExistException;
import com.pelvirio.bpms.core.exception.QgroupExistsException;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.core.exception.QuserExistsException;
import com.pelvirio.bpms.core.exception.RootQgroupUndeletableException;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.security.SystemAuthorized;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.core.service.SystemAdministratorChecked;
import com.pelvirio.bpms.core.service.UserExportService;
import com.pelvirio.bpms.core.service.UserImportService;
import com.pelvirio.bpms.core.service.UserImportService.GroupEntry;
import com.pelvirio.bpms.core.service.UserImportService.UserEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * User and Group Administration QbpmContext for complex operations
 */
public class UgaQbpmContext {

    /**
     * The DAOs load entities by id or email, and the services below make the actual changes.
     */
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
    private LicenseService licenseService;

    @Autowired
    private UserImportService userImportService;

    @Autowired
    private UserExportService userExportService;

    /**
     * Looked up on every call instead of being stored in a field, so each call uses the context
     * that is current at that moment.
     */
    private QbpmContext getQbpmContext() {
        return QbpmConfiguration.getCurrentQbpmContext();
    }

    /*
     * User
     */

    @Transactional(readOnly=true)
    public List<Quser> findQusers(String userName, Long groupId) {
        List<Quser> qusers;
        // A null or negative groupId means no group filter, so -1 searches by name only. 0 is
        // still treated as a real group id.
        if (groupId != null && groupId >= 0L) {
            Qgroup qgroup = qgroupDao.find(groupId);
            qusers = quserService.findQusers(userName, qgroup);
        } else {
            qusers = quserService.findQusers(userName);
        }
        return qusers;
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    public Quser findQuser(long quserId) {
        // findWithPrimaryQgroup signals a missing user with null, which is turned into
        // EntityNotFoundException here.
        Quser quser = quserService.findWithPrimaryQgroup(quserId);
        if (quser == null) {
            throw new EntityNotFoundException();
        }
        return quser;
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional
    public Quser addQuser(String email, String name, String password) throws LicenseException, QuserExistsException {
        // The user is built first and then persisted. The declared LicenseException and
        // QuserExistsException come out of these service calls.
        Quser quser = quserService.createQuser(email, name, password);
        quserService.addQuser(quser);
        return quser;
    }

    /**
     * groupIds and roles are parallel arrays, and roles must be at least as long as groupIds.
     * Every id must resolve through findOrException. For example, ids {3,7} with roles {"_leader",
     * null} yield two memberships for the same user.
     */
    private List<Membership> buildMemberships(Quser quser, long[] groupIds, String[] roles) {
        List<Membership> memberships = new ArrayList<Membership>();
        for (int i = 0; i < groupIds.length; i++) {
            long groupId = groupIds[i];
            Qgroup qgroup = qgroupDao.findOrException(groupId);
            Membership membership = new Membership(quser, qgroup, roles[i]);
            memberships.add(membership);
        }
        return memberships;
    }

    /**
     * Without rollbackFor, Spring would commit on checked exceptions. Listing QbpmException makes
     * the delegate-related exceptions undo any partial deletion.
     */
    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional(rollbackFor={QbpmException.class})
    public Quser deleteQuser(long quserId, Long delegateMembershipId) throws DelegateIsSameWithDeletingQuserException, NeedDelegateException {
        Quser quser = quserDao.findOrException(quserId);
        Membership delegate = null;
        // The delegate is optional and a null value is passed on as is. deleteQuser may then
        // refuse with NeedDelegateException.
        if(delegateMembershipId != null) {
            delegate = membershipDao.findOrException(delegateMembershipId);
        }
        quserService.deleteQuser(quser, delegate);
        return quser;
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @SystemAdministratorChecked
    @Transactional(rollbackFor={QbpmException.class})
    public Quser updateQuser(long quserId, String email, String name) throws QuserExistsException, QuserDoesNotExistException {
        // The duplicate check runs before the setters, so a rejected email never reaches the
        // entity.
        Quser quser = quserDao.findOrException(quserId);
        // not allow to change a quser email to someone else's
        quserService.checkDuplicateEmail(quser, email);
        // set new values
        quser.setEmail(email);
        quser.setName(name);
        quserService.updateQuser(quser);

        // update session
        Quser loginQuser = getQbpmContext().getQuser();
        // When administrators edit their own record, the session copy is patched too, so the new
        // name and email show without logging in again.
        if (loginQuser.getId().longValue() == quserId) {
            loginQuser.setName(name);
            loginQuser.setEmail(email);
        }

        return quser;
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @SystemAdministratorChecked
    @Transactional
    public Quser updateQuser(long quserId, String password) {
        Quser quser = quserDao.findOrException(quserId);
        // The encoded value that is returned is reused for the session copy, so both hold the same
        // encoding.
        String encPassword = quserService.setEncodedPassword(quser, password);
        quserDao.merge(quser);
        // update session
        Quser loginQuser = getQbpmContext().getQuser();
        if (loginQuser.getId().longValue() == quserId) {
            loginQuser.setEncodedPassword(encPassword);
        }
        return quser;
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional
    public Quser updateQuser(long quserId, Long primaryQgroupId) {
        Quser quser = quserService.findWithPrimaryQgroup(quserId);
        if (quser == null) {
            throw new EntityNotFoundException();
        }
        // The primary group changes only if the user already belongs to that group. Otherwise, or
        // if the user has no groups, the user is returned unchanged. A null primaryQgroupId is
        // unboxed in the comparison and throws NullPointerException once the user has any group.
        for (Qgroup qgroup : quser.getQgroups()) {
            if (qgroup.getId().longValue() == primaryQgroupId) {
                quser.setPrimaryQgroupId(primaryQgroupId);
                quserService.updateQuser(quser);
                break;
            }
        }
        return quser;
    }

    /*
     * Group
     */

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional(readOnly=true)
    public Qgroup findQgroup(long qgroupId) {
        // Members are loaded while the read-only transaction is still open.
        Qgroup qgroup = qgroupDao.findOrException(qgroupId);
        qgroup.findMembers();
        // find all children instead of qgroup.findChildQgroups()
        qgroup.setChildQgroups(qgroupDao.findByParentQgroupId(qgroupId));
        // The children come from the DAO query and are sorted by Qgroup's own ordering before the
        // group is returned.
        Collections.sort(qgroup.getChildQgroups());
        return qgroup;
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional(rollbackFor={QbpmException.class})
    public Qgroup addQgroup(String name, String email, long parentQgroupId) throws EntityNotFoundException, QgroupExistsException {
        // The parent must exist, or findOrException stops the call before anything is created.
        Qgroup qgroup = new Qgroup(name, email, qgroupDao.findOrException(parentQgroupId));
        qgroupService.addQgroup(qgroup);
        // get new added Qgroup with long int id
        qgroupDao.refresh(qgroup);
        return qgroup;
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional(rollbackFor={QbpmException.class})
    public Qgroup updateQgroup(long qgroupId, String name, String email,
            Long parentQgroupId) throws LoopedOrganizationException, QgroupExistsException {
        // check parentQgroupId
        Qgroup parent = null;
        // A null parentQgroupId is forwarded as a null parent. Loop detection is left to
        // updateQgroup, which declares LoopedOrganizationException.
        if (parentQgroupId != null) {
            parent = qgroupDao.findOrException(parentQgroupId);
        }
        return qgroupService.updateQgroup(qgroupId, name, email, parent);
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @SystemAdministratorChecked
    @Transactional(rollbackFor={QbpmException.class})
    public Qgroup deleteQgroup(long qgroupId)
    throws RootQgroupUndeletableException, ParentQgroupUndeletableException {
        Qgroup qgroup = qgroupDao.findOrException(qgroupId);
        // The service decides whether the group may go, and reports a root group or a group with
        // children through the declared exceptions.
        qgroupService.deleteQgroup(qgroup);
        return qgroup;
    }

    /*
     * Membership
     */

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional(rollbackFor={QbpmException.class})
    public void addMembership(String quserEmail, long qgroupId, String role)
    throws QuserDoesNotExistException, MembershipExistsException {
        Quser quser = quserDao.queryByEmail(quserEmail);
        // An unknown email becomes a checked QuserDoesNotExistException that carries the email, so
        // callers can report which address failed.
        if(quser == null){
            throw new QuserDoesNotExistException(quserEmail);
        }
        Qgroup qgroup = qgroupDao.findOrException(qgroupId);
        qgroupService.addMembership(qgroup, quser, role);
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional(rollbackFor={QbpmException.class})
    public void addMembership(long quserId, long qgroupId, String role)
    throws MembershipExistsException, QgroupDoesNotExistException {
        // Here the group is looked up with find rather than findOrException, so a missing group
        // raises the checked QgroupDoesNotExistException with the id as text.
        Qgroup qgroup = qgroupDao.find(qgroupId);
        if (qgroup == null) {
            throw new QgroupDoesNotExistException(Long.toString(qgroupId));
        }
        Quser quser = quserDao.findOrException(quserId);
        qgroupService.addMembership(qgroup, quser, role);
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional
    public void deleteMemberships(long[] membershipIds) {
        for(long membershipId: membershipIds){
            // Ids that match no membership are skipped instead of failing the whole batch.
            Membership membership = membershipDao.find(membershipId);
            if (membership != null) {
                quserService.deleteMembership(membership);
            }
        }
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    @Transactional
    public void updateMemberships(long[] membershipIds, boolean leader) {
        // The leader role is the string "_leader" and a plain member has a null role. Only
        // memberships whose leader flag differs are changed. For example, ids {4,5} with leader
        // true, where 4 is already a leader, update only 5.
        String role = leader ? "_leader" : null;
        for(long membershipId: membershipIds){
            Membership membership = membershipDao.find(membershipId);
            if (membership != null && membership.isLeader() != leader) {
                quserService.updateMembershipRole(membership, role);
            }
        }
    }

    /*
     * User Import
     */

    @Transactional(readOnly=true)
    public List<UserEntry> parseQuserList(String text) throws ParseException {
        // Malformed text surfaces as ParseException. Nothing is written at this stage.
        return userImportService.parseUserText(text);
    }

    @Transactional(readOnly=true)
    public List<GroupEntry> parseQgroupList(String text) throws ParseException {
        return userImportService.parseGroupText(text);
    }

    // methods for Google Apps Import

    public List<UserEntry> retrieveAppsUsers(String email,
            String password, String domain) throws Exception {
        // This is a pass-through with no transaction or authority annotation. The credentials go
        // straight to the import service.
        return userImportService.retrieveAppsUsers(email, password, domain);
    }

    public List<UserEntry> retrieveAppsUsersByOAuth(String domain,
            String consumerSecret, String token, String tokenSecret) throws Exception {
        // The OAuth variant takes a domain, a consumer secret and a token pair instead of a login.
        return userImportService.retrieveAppsUsersByOAuth(domain, consumerSecret, token, tokenSecret);
    }

    public List<UserEntry> diffUsers(List<UserEntry> newUsers) {
        // The comparison of retrieved entries is left entirely to the import service.
        return userImportService.diffUsers(newUsers);
    }

    public List<GroupEntry> retrieveAppsGroups(String email,
            String password, String domain) throws Exception {
        // The groups counterpart of retrieveAppsUsers, also without transaction or authority
        // annotations.
        return userImportService.retrieveAppsGroups(email, password, domain);
    }

    public List<GroupEntry> retrieveAppsGroupsByOAuth(String domain,
            String consumerSecret, String token, String tokenSecret) throws Exception {
        return userImportService.retrieveAppsGroupsByOAuth(domain, consumerSecret, token, tokenSecret);
    }

    @Transactional(readOnly=true)
    public List<GroupEntry> getCurrentGroupList() {
        // Returns the existing groups as import entries, read inside a read-only transaction.
        return userImportService.getCurrentGroupEntries();
    }

    @Transactional(rollbackFor={QbpmException.class})
    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    public void updateUsers(List<UserEntry> users, List<UserEntry> removedUsers) throws UserNumberExceedingException {
        // Both lists go to the service in one transaction, and rollbackFor undoes the whole update
        // when a QbpmException is thrown.
        userImportService.updateUsers(users, removedUsers);
    }

    @Transactional
    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    public void updateGroups(List<GroupEntry> groups) {
        // Validation runs first and in the same transaction as the update.
        userImportService.validateGroups(groups);
        userImportService.updateGroups(groups);
    }

    @SystemAuthorized(types = {SystemAuthority.Type.USER_GROUP_ADMINISTRATOR })
    public List<String[]> listForExport() {
        // Each exported row is a String array, produced without a transaction annotation on this
        // method.
        return userExportService.genarateList();
    }

}
