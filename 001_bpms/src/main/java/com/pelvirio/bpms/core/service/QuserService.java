/*
 * Manages user accounts and the records tied to them: it looks up and caches process and system
 * authorities, searches and pages users, creates, updates and deletes users with uniqueness
 * checks, and hashes passwords. Authority lookups go through caches keyed by user id. On a miss
 * the caches are filled from the DAOs, and the result is then set on the Quser, so later check
 * calls on that object skip the lookup. Adding a user takes a pessimistic lock before the license
 * and duplicate checks run. Deleting a user first hands its open work to a delegate membership,
 * then removes its dependent records, and removes the user last.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.cache.ProcessAuthorityCache;
import com.pelvirio.bpms.cache.SystemAuthorityCache;
import com.pelvirio.bpms.core.dao.ExecutingQuserDao;
import com.pelvirio.bpms.core.dao.LockDao;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.OfferedQuserDao;
import com.pelvirio.bpms.core.dao.ProcessAuthorityDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.StartableQuserDao;
import com.pelvirio.bpms.core.dao.SwimlaneInstanceDao;
import com.pelvirio.bpms.core.dao.SystemAuthorityDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.exception.DelegateIsSameWithDeletingQuserException;
import com.pelvirio.bpms.core.exception.MembershipExistsException;
import com.pelvirio.bpms.core.exception.NeedDelegateException;
import com.pelvirio.bpms.core.exception.NoneSystemAdministratorException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.core.exception.QuserExistsException;
import com.pelvirio.bpms.core.exception.QuserNameExistsException;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.ExecutingQuser;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.OfferedQuser;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.StartableQuser;
import com.pelvirio.bpms.core.model.SwimlaneInstance;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.validator.ProcessModelGroupChecker;
import com.pelvirio.bpms.jpa.JpaUtils;
import com.pelvirio.bpms.oauth.DatabaseProviderTokenServices;
import com.pelvirio.bpms.util.SearchResult;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.LockModeType;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * A singleton Spring component. Apart from the injected collaborators, its only field state is the
 * password encoder, which is configured once in the constructor and shared by every caller.
 */
@Component
@Scope("singleton")
/**
 * A service provider of users.
 * 
 */
public class QuserService {

	private final static Logger log = LoggerFactory.getLogger(QuserService.class);

    @Autowired
	private ProcessAuthorityDao processAuthorityDao;

    @Autowired
	private SystemAuthorityDao systemAuthorityDao;

    @Autowired
	private QuserDao quserDao;

    @Autowired
	private QgroupDao qgroupDao;

    @Autowired
	private MembershipDao membershipDao;

	@Autowired
	private OfferedQuserDao offeredQuserDao;

	@Autowired
	private StartableQuserDao startableQuserDao;

	@Autowired
	private ExecutingQuserDao executingQuserDao;

	@Autowired
	private ProcessInstanceDao processInstanceDao;

	@Autowired
	private SwimlaneInstanceDao swimlaneInstanceDao;

	@Autowired
	private WorkitemDao workitemDao;

    @Autowired
	private ProcessModelInfoDao processModelInfoDao;

    @Autowired
	private ProcessModelDao processModelDao;

    @Autowired
    private ProcessModelService processModelService;

    @Autowired
    private AllocationService allocationService;

	@Autowired
	private LocaleInitializingService localeInitializingService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DatabaseProviderTokenServices databaseProviderTokenServices;

	@Autowired
	private ProcessAuthorityCache processAuthorityCache;

	@Autowired
	private SystemAuthorityCache systemAuthorityCache;

    /**
     * SHA-256 encoder. The constructor switches its output from Base64 to hex, so every stored
     * hash and every checkPassword comparison must use that same format.
     */
    private ShaPasswordEncoder shaPasswordEncoder = new ShaPasswordEncoder(256);

	@Autowired
	private ProcessModelGroupChecker processModelGroupChecker;

	@Autowired
	private DbFileService dbFileService;

	@Autowired
	private LockDao lockDao;

	@Autowired
	private QgroupService qgroupService;

	@Autowired
	private StarService starService;

	public QuserService()
    {
        // Changing this back to Base64 would make every stored hash stop matching newly encoded
        // passwords.
        shaPasswordEncoder.setEncodeHashAsBase64(false);
    }

	@Transactional(readOnly = true)
	public void findAndSetProcessAuthority(Quser quser){
		// A null from the cache means a miss. Whatever the DAO returns, including an empty list,
		// is put into the cache under the user id.
		List<ProcessAuthority> processAuthorities = processAuthorityCache.get(quser.getId());
		if(processAuthorities==null) {
			processAuthorities = processAuthorityDao.findByQuser(quser);
			if (processAuthorities.size() != 0) {
				Set<ProcessModelInfo> processModelInfos = new HashSet<ProcessModelInfo>();
				for(ProcessAuthority pa: processAuthorities){
					processModelInfos.add(pa.getProcessModelInfo());
				}
				// preload
				processModelDao.findLatestByProcessModelInfos(processModelInfos);
				for(ProcessModelInfo pmi : processModelInfos){
					pmi.getLatestProcessModel();
				}
			}
			processAuthorityCache.put(quser.getId(), processAuthorities);
		}
		quser.setProcessAuthorities(processAuthorities);
	}

    /**
     * Same cache-then-DAO pattern as the process variant, but without its own transaction
     * annotation.
     */
    public void findAndSetSystemAuthority(Quser quser){
		List<SystemAuthority> systemAuthorities = systemAuthorityCache.get(quser.getId());
		if(systemAuthorities==null) {
			systemAuthorities = systemAuthorityDao.findByQuser(quser);
			systemAuthorityCache.put(quser.getId(), systemAuthorities);
		}
		quser.setSystemAuthorities(systemAuthorities);
	}

	@Transactional
	public Quser findWithPrimaryQgroup(Long quserId) {
		Quser quser = quserDao.find(quserId);
		if (quser == null) {
			return null;
		}
		setPrimaryQgroup(quser);
		return quser;
	}

	private void setPrimaryQgroup(Quser quser) {
		// Sets each group's primary flag by comparing ids with primaryQgroupId. If the user still
		// reports no primary group after that, the group with the lowest id is chosen, flagged and
		// saved. Example: groups 7, 3 and 12 with primaryQgroupId 99 flag nothing, so group 3
		// becomes primary and the user is merged with id 3.
		List<Qgroup> qgroups = quser.getQgroups();
		if (qgroups.isEmpty()) {
			return;
		}
		for (Qgroup qgroup : qgroups) {
			if (qgroup.getId().equals(quser.getPrimaryQgroupId())) {
				qgroup.setPrimary(true);
			} else {
				qgroup.setPrimary(false);
			}
		}
		//fail safe process
		if (quser.getPrimaryQgroup() == null) {
			Qgroup qgroup = Collections.min(qgroups, new Comparator<Qgroup>() {
				@Override
				public int compare(Qgroup o1, Qgroup o2) {
					// Compares the ids as long values, so the minimum is the numerically smallest
					// group id.
					return new CompareToBuilder().append(o1.getId().longValue(), o2.getId().longValue()).toComparison();
				}
			});
			quser.setPrimaryQgroupId(qgroup.getId());
			qgroup.setPrimary(true);
			quserDao.merge(quser);
		}
	}

    /**
     * Loads authorities lazily if needed. It gathers the infos whose authority type is in types
     * into a set, so an info granted by several matching types appears once, then sorts them by
     * their natural order. An empty types array gives an empty list.
     */
    public List<ProcessModelInfo> findProcessModelInfos(Quser quser, ProcessAuthority.Type[] types){
		if(quser.getProcessAuthorities()==null) findAndSetProcessAuthority(quser);
		Set<ProcessModelInfo> processModelInfos = new HashSet<ProcessModelInfo>();
		for(ProcessAuthority pa: quser.getProcessAuthorities()){
			if( ArrayUtils.contains(types, pa.getAuthority())){
				processModelInfos.add(pa.getProcessModelInfo());
			}
		}
		List<ProcessModelInfo> infoList = new LinkedList<ProcessModelInfo>(processModelInfos);
		if(infoList.size()!=0){
			Collections.sort(infoList);
		}
		return infoList;
    }

	/**
	 * Check whether a quser has a given authority.
	 * 
	 * @param quser
	 * @param target
	 * @param types
	 * @return
	 * @throws AuthorityViolationException
	 */
    public ProcessAuthority.Type[] checkProcessAuthority(Quser quser, ProcessModelInfo target, ProcessAuthority.Type... types) throws AuthorityViolationException{
		if(quser.getProcessAuthorities()==null) findAndSetProcessAuthority(quser);
    	// results holds those requested types that the user has on target. An empty array means
    	// none, which is reported as an AuthorityViolationException rather than returned.
    	ProcessAuthority.Type[] results = quser.checkProcessAuthority(target, types);
    	if(results.length==0){
    		throw new AuthorityViolationException();
    	}
    	return results;
    }

    /**
     * Same as the method above, but checks the types without naming a target model.
     */
    public ProcessAuthority.Type[] checkProcessAuthority(Quser quser, ProcessAuthority.Type[] types) throws AuthorityViolationException{
		if(quser.getProcessAuthorities()==null) findAndSetProcessAuthority(quser);
    	ProcessAuthority.Type[] results = quser.checkProcessAuthority(types);
    	if(results.length==0){
    		throw new AuthorityViolationException();
    	}
    	return results;
    }

    /**
     * Loads system authorities lazily and throws when the user has none of the requested types.
     * Otherwise it returns the matching subset.
     */
    public SystemAuthority.Type[] checkSystemAuthority(Quser quser, SystemAuthority.Type[] types) throws AuthorityViolationException {
		if(quser.getSystemAuthorities()==null) findAndSetSystemAuthority(quser);
    	SystemAuthority.Type[] results = quser.checkSystemAuthority(types);
    	if(results.length==0){
    		throw new AuthorityViolationException();
    	}
    	return results;
    }
    
	/**
	 * This method returns sorted users by name.
	 * 
	 * @param userName
	 * @param group
	 * @return
	 */
    @Transactional(readOnly = true)
    public List<Quser> findQusers(String userName, Qgroup group){
    	// Passes the name through JpaUtils.encodeLikeExpression and wraps it in % on both sides,
    	// so it matches anywhere in the user name. The result list is then sorted in memory by
    	// Quser's natural order.
    	String queryUserName = new StringBuilder("%").append(JpaUtils.encodeLikeExpression(userName)).append("%").toString();
    	List<Quser> qusers = quserDao.findByNameAndQgroup(queryUserName, group);
		Collections.sort(qusers);
    	return qusers;
    }

    @Transactional(readOnly = true)
    public List<Quser> findQusers(String userName){
    	String queryUserName = new StringBuilder("%").append(JpaUtils.encodeLikeExpression(userName)).append("%").toString();
    	List<Quser> qusers = quserDao.findByName(queryUserName);
		Collections.sort(qusers);
    	return qusers;
    }

	/**
	 * Clamps paging arguments before use: start -5 and limit 0 become 0 and 1. It then picks one
	 * of four DAO query pairs, based on whether query is blank and whether qgroup is null. Each
	 * pair returns one page plus the total count for that same filter.
	 */
	public SearchResult<Quser> pageFindQusers(int start, int limit, String query, Qgroup qgroup) {
		start = Math.max(start, 0);
		limit = Math.max(limit, 1);

		if (StringUtils.isBlank(query) && qgroup == null) {
			SearchResult<Quser> result = new SearchResult<Quser>(quserDao.pageFindAllSorted(start, limit));
			Long count = quserDao.queryCountAll();
			result.setResultCount(count);
			return result;
		}
		if (StringUtils.isBlank(query)) {
			SearchResult<Quser> result = new SearchResult<Quser>(quserDao.pageFindByQgroup(start, limit, qgroup));
			Long count = quserDao.queryCountByQgroup(qgroup);
			result.setResultCount(count);
			return result;
		}
		// From here on the query is non-blank. It is encoded and wrapped in %, and matched against
		// name or email when there is no group, or against name within the group otherwise.
		query = new StringBuilder("%").append(JpaUtils.encodeLikeExpression(query)).append("%").toString();
		if (qgroup == null) {
			SearchResult<Quser> result = new SearchResult<Quser>(quserDao.pageFindByNameOrEmail(start, limit, query));
			Long count = quserDao.queryCountByNameOrEmail(query);
			result.setResultCount(count);
			return result;
		}
		SearchResult<Quser> result = new SearchResult<Quser>(quserDao.pageFindByNameAndQgroup(start, limit, query, qgroup));
		Long count = quserDao.queryCountByNameAndQgroup(query, qgroup);
		result.setResultCount(count);
		return result;
	}

	/**
	 * Builds an unsaved user with a hashed password and the default locale. Persisting it is left
	 * to addQuser.
	 */
	public Quser createQuser(String email, String name, String password) {
		Quser quser = new Quser(email, name);
		setEncodedPassword(quser, password);

		//default locale
		quser.setLocale(localeInitializingService.getLocale());

		return quser;
	}

	public boolean checkPassword(Quser quser, String password) {
		// Hashes the candidate the same way setEncodedPassword does, with no salt, and compares it
		// to the stored hash. StringUtils.equals gives false rather than throwing when the stored
		// value is null.
		String encodedPassword = shaPasswordEncoder.encodePassword(password, null);
		return StringUtils.equals(encodedPassword, quser.getPassword());
	}

    public String setEncodedPassword(Quser quser, String password) {
    	// salt disabled
        String encodedPassword = shaPasswordEncoder.encodePassword(password, null);
        quser.setEncodedPassword(encodedPassword);
        return encodedPassword;
    }

	@Transactional
	public void addQuser(Quser quser) throws QuserExistsException, UserNumberExceedingException, QuserNameExistsException {
		// The write lock on the USER_MANAGEMENT row holds until the transaction ends. Concurrent
		// adds therefore run the license, email and name checks one at a time, and two of them
		// cannot both pass before either persists.
		lockDao.lock("USER_MANAGEMENT", LockModeType.PESSIMISTIC_WRITE);

		licenseService.throwExceptionOnExceedingUserLimit();

		if (quserDao.queryByEmail(quser.getEmail()) != null) {
			throw new QuserExistsException(quser.getEmail());
		}
		// The name is encoded but not wrapped in %, so unlike findQusers this looks for a name
		// matching the whole expression.
		if (quserDao.findByName(JpaUtils.encodeLikeExpression(quser.getName())).size() != 0) {
			throw new QuserNameExistsException(quser.getName());
		}
		quserDao.persist(quser);
	}

	/**
	 * Every membership must belong to quser, which needs an id. Memberships are persisted without
	 * flushing. Then StartableQuser rows are added for each startable activity whose swimlane
	 * matches a membership, and OfferedQuser rows for each OFFERED workitem whose swimlane
	 * instance matches. A ParseException from allocation matching is rethrown wrapped in an Error.
	 */
	void persistMembershipStartableOfferedQusr(Quser quser, List<Membership> memberships) throws Error {
		for (Membership membership : memberships) {
			// The ids are compared as long values, because != on two Long objects would compare
			// references.
			if (membership.getQuser().getId().longValue() != quser.getId().longValue()) {
				throw new IllegalArgumentException("membership does not match quser " + membership + "::" + quser);
			}
			membershipDao.persist(membership, false);
		}
		// create StartableQuser without flush
		for (Activity activity : processModelService.findStartableActivities()) {
			try {
				for (Membership membership : allocationService.findMatchQusers(activity.getNode().getSwimlane(), memberships)) {
					StartableQuser startableQuser = new StartableQuser(activity, membership);
					startableQuserDao.persist(startableQuser, false);
				}
			} catch (ParseException e) {
				throw new Error(e);
			}
		}
		// create OfferedQuser without flush
		for (Workitem workitem : workitemDao.findByState(Workitem.State.OFFERED)) {
			try {
				for (Membership membership : allocationService.findMatchQusers(workitem.getSwimlaneInstance().getSwimlane(), workitem.getProcessInstance(), memberships)) {
					OfferedQuser offeredQuser = new OfferedQuser(membership, workitem.getProcessInstance(), workitem);
					offeredQuserDao.persist(offeredQuser, false);
				}
			} catch (ParseException e) {
				throw new Error(e);
			}
		}
	}

	/*
	Name is unique, E-Mail is unique.
	*/
	@Transactional
	public Quser updateQuser(Long quserId, String name, String email, String password) throws QuserDoesNotExistException, QuserExistsException, QuserNameExistsException {
		Quser quser = quserDao.find(quserId);
		if (quser == null) {
			throw new QuserDoesNotExistException(quserId.toString());
		}

		if(email != null){
			checkDuplicateEmail(quser, email);
			quser.setEmail(email);
		}
		if(name != null){
			checkDuplicateName(name, quser);
			quser.setName(name);
		}
		if(password != null){
			setEncodedPassword(quser, password);
		}
		return quserDao.merge(quser);
	}


	@Transactional
	public void updateQuser(Quser quser, String name, Long primaryQgroupId) throws QuserNameExistsException{
		// Unlike the id-based overload, name is always checked and set here. primaryQgroupId is
		// stored as given.
		checkDuplicateName(name, quser);
		quser.setName(name);
		quser.setPrimaryQgroupId(primaryQgroupId);
		quserDao.merge(quser);
	}

	@Transactional
	public void updateQuser(Quser quser) {
		quserDao.merge(quser);
	}

	//for editing quser
	public void checkDuplicateName(String name, Quser quser) throws QuserNameExistsException{
		List<Quser> duplicates = quserDao.findByName(JpaUtils.encodeLikeExpression(name));
		if(duplicates.size() != 0){
			if(quser == null){
				throw new QuserNameExistsException(name);
			}
			if(!duplicates.contains(quser)){
				throw new QuserNameExistsException(name);
			}
		}
	}

	//for new quser
	public void checkDuplidateName(String name) throws QuserNameExistsException{
		checkDuplicateName(name, null);
	}

	public void checkDuplicateEmail(Quser quser, String email) throws QuserExistsException {
		Quser duplicate = quserDao.queryByEmail(email);
		// Finding the user's own record by this email is not a conflict. Only a different id
		// throws.
		if (duplicate != null && !duplicate.getId().equals(quser.getId())) {
			throw new QuserExistsException(email);
		}
	}
	
	@SystemAdministratorChecked
	@Transactional
	public void deleteMembership(Membership membership) {
		// Offered and startable rows that reference the membership are removed before the
		// membership itself, which is then removed with flushing enabled.
		offeredQuserDao.removeByMembership(membership);
		startableQuserDao.removeByMembership(membership);
		membershipDao.remove(membership, true);
	}
	
	@SystemAdministratorChecked
	@Transactional
	public void deleteMemberships(List<Membership> memberships) {
		// Same removal order as deleteMembership, but without a flush per item. A single flush
		// after the loop writes all the removals.
		for (Membership membership : memberships) {
			offeredQuserDao.removeByMembership(membership);
			startableQuserDao.removeByMembership(membership);
			membershipDao.remove(membership, false);
		}
		membershipDao.flush();
	}

	@SystemAdministratorChecked
	@Transactional
	public Membership updateMembershipRole(Membership membership, String newRole) {
		Quser quser = membership.getQuser();
		Qgroup qgroup = membership.getQgroup();
		// Changing a role means deleting the membership and adding it again with the new role.
		// Null is returned, and the error logged, if addMembership reports that the membership
		// already exists.
		deleteMembership(membership);
		try {
			return qgroupService.addMembership(qgroup, quser, newRole);
		} catch (MembershipExistsException e) {
			//fail safe.
			log.error("fatal error", e);
		}
		return null;
	}

	/**
	 * rollbackFor makes QbpmException and its subtypes roll back the transaction, which Spring
	 * does not do by default for checked exceptions.
	 */
	@Transactional(rollbackFor = QbpmException.class)
	@SystemAdministratorChecked
	public void deleteQuser(Quser quser, Membership delegate) throws DelegateIsSameWithDeletingQuserException, NeedDelegateException {
		// Rejects a delegate membership that belongs to the user being deleted.
		if (delegate != null && delegate.getQuser().equals(quser)) {
			throw new DelegateIsSameWithDeletingQuserException(quser, delegate);
		}
		// Work is reallocated while the user's memberships and related rows still exist. If it
		// needs a delegate and none was given, this throws before anything is removed.
		delegateOnDeleting(quser, delegate);
		// remove OAuth tokens first
		databaseProviderTokenServices.removeTokens(quser);
		// then the user's relations
		offeredQuserDao.removeByQuser(quser);
		startableQuserDao.removeByQuser(quser);
		processAuthorityDao.removeByQuser(quser);
		systemAuthorityDao.removeByQuser(quser);
		membershipDao.removeByQuser(quser);
		
		// The user's icon file is stored under a path built from the user id.
		dbFileService.delete("usericon/" + quser.getId());
		
		//remove all stars.
		starService.removeByQuserId(quser.getId());
		
		quserDao.remove(quser);

		// Runs after the user is gone, so the group checker sees the organization without them.
		processModelGroupChecker.checkUsingNonExistenceQgroupQuser();
	}

	/*
	Reallocates the deleting quser's work to the delegate.
	*/
	public void delegateOnDeleting(Quser quser, Membership delegate) throws NeedDelegateException {
		// only reallocate the workitems in started instance
		Set<ProcessInstance.State> states = EnumSet.of(ProcessInstance.State.STARTED);
		for (SwimlaneInstance si : swimlaneInstanceDao.findByAllocatedQuserIdAndProcessInstanceStates(quser.getId(), states)) {
			if (delegate == null) {
				throw new NeedDelegateException(quser);
			}
			si.allocate(delegate.getQuser(), delegate.getQgroup());
		}
		for (Workitem workitem : workitemDao.findByAllocatedQuserIdAndStates(quser.getId(), Workitem.State.activeStates)) {
			if (delegate == null) {
				throw new NeedDelegateException(quser);
			}
			// Cancels the current allocation as REALLOCATE first, then lets the workitem's token
			// create a new workitem allocated to the delegate.
			workitem.cancelAllocation(Workitem.FailType.REALLOCATE);
			workitem.getToken().createWorkitemAndReallocate(delegate.getQuser(), Lists.newArrayList(delegate));
		}

		// The delegate's team tasks are loaded once, on the first executing entry, and grown as
		// entries are copied. The delegate therefore gets at most one new entry per workitem, even
		// when the deleted user had several or the delegate already works on it.
		List<Workitem> teamTasks = null;
		for (ExecutingQuser eq : executingQuserDao.findByQuserId(quser.getId())) {
			if (delegate == null) {
				throw new NeedDelegateException(quser);
			}
			if (teamTasks == null) {
				teamTasks = workitemDao.findTeamByQuserId(delegate.getQuser().getId());
			}
			if (!teamTasks.contains(eq.getWorkitem())) {
				ExecutingQuser newEq = new ExecutingQuser(eq.getWorkitem(), delegate);
				executingQuserDao.persist(newEq);
				teamTasks.add(newEq.getWorkitem());
			}
		}
		// Runs after the copying loop, so the old entries are read before they are removed.
		executingQuserDao.removeByQuserId(quser.getId());
	}

    public void checkSystemAdministrator() throws NoneSystemAdministratorException{
			// Passes if at least one user holds SYSTEM_ADMINISTRATOR, and throws otherwise.
			List<Quser> sysAdminQusers = quserDao.findBySystemAuthority(SystemAuthority.Type.SYSTEM_ADMINISTRATOR);
        	if(sysAdminQusers.size() != 0){
	    			return;
	    	}

    		throw new NoneSystemAdministratorException();

    }




	@Transactional(readOnly = true)
	public QorganizationWarning checkQogranization() {
		QorganizationWarning warning = new QorganizationWarning();
		warning.setNoMembershipQusers(quserDao.findByNoMembership());
		warning.setNoLeaderQgroups(qgroupDao.findByNoRoleQuser("_leader"));
		warning.setNoMemberQgroups(qgroupDao.findByNoQuser());
		return warning;
	}


	private static final int PASSWORD_LENGTH = 10;
	// because '1', '0', 'o', 'l' are alike
	private static final String PASSWORD_CHAR = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ";

	/**
	 * Builds a password of PASSWORD_LENGTH characters, each drawn uniformly from PASSWORD_CHAR by
	 * a new SecureRandom created on each call.
	 */
	public String generatePassword() {
		SecureRandom random = new SecureRandom();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			builder.append(PASSWORD_CHAR.charAt(random.nextInt(PASSWORD_CHAR.length())));
		}
		return builder.toString();
	}

}
