package com.pelvirio.bpms.core.service;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.inject.internal.Lists;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.OfferedQuserDao;
import com.pelvirio.bpms.core.dao.ProcessAuthorityDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.StartableQuserDao;
import com.pelvirio.bpms.core.dao.SwimlaneInstanceDao;
import com.pelvirio.bpms.core.dao.SystemAuthorityDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.exception.LoopedOrganizationException;
import com.pelvirio.bpms.core.exception.MembershipExistsException;
import com.pelvirio.bpms.core.exception.ParentQgroupUndeletableException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.core.exception.QgroupDoesNotExistException;
import com.pelvirio.bpms.core.exception.QgroupExistsException;
import com.pelvirio.bpms.core.exception.RootQgroupUndeletableException;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.allocation.AllocationRule;
import com.pelvirio.bpms.core.model.allocation.ContainerRule;
import com.pelvirio.bpms.core.model.allocation.DesignationByGroupRule;
import com.pelvirio.bpms.core.validator.ProcessModelGroupChecker;
import com.pelvirio.bpms.jpa.JpaUtils;
import com.pelvirio.bpms.util.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("singleton")
public class QgroupService {

	public static final Logger log = LoggerFactory.getLogger(QgroupService.class);

	@Autowired
	private QgroupDao qgroupDao;

	@Autowired
	private ProcessInstanceDao processInstanceDao;

	@Autowired
	private SwimlaneInstanceDao swimlaneInstanceDao;

	@Autowired
	private WorkitemDao workitemDao;

	@Autowired
	private OfferedQuserDao offeredQuserDao;

	@Autowired
	private StartableQuserDao startableQuserDao;

	@Autowired
	private MembershipDao membershipDao;

	@Autowired
	private QuserDao quserDao;

	@Autowired
	private QuserService quserService;

	@Autowired
	private ProcessAuthorityDao processAuthorityDao;

	@Autowired
	private SystemAuthorityDao systemAuthorityDao;

	@Autowired
	private ProcessModelDao processModelDao;

	@Autowired
	private ProcessModelService processModelService;

	@Autowired
	private ProcessModelGroupChecker processModelGroupChecker;

	/**
	 * Find descendant qgroups of the specified qgroup.
	 * 
	 * @param qgroupId
	 *            parent group id
	 * @return descendant qgroups
	 */
	@Transactional
	public List<Qgroup> findDescendantQgroups( Long qgroupId ) {
		// Breadth-first walk: the loop re-reads size() on each pass, so children appended here are
		// visited too, and an index loop is used because an iterator would fail on the appended
		// items. This needs the DAO list to be modifiable, and it ends only if the parent links
		// form no cycle.
		List<Qgroup> descendantQgroups = qgroupDao.findByParentQgroupId( qgroupId );
		for ( int i = 0; i < descendantQgroups.size(); ++i ) {
			Qgroup childQgroup = descendantQgroups.get( i );
			descendantQgroups.addAll( qgroupDao.findByParentQgroupId( childQgroup.getId() ) );
		}
		return descendantQgroups;
	}

	/**
	 * Is the specified qgroup the descendant.
	 * 
	 * @param targetId
	 *            the ancestor group id.
	 * @param qgroup
	 *            group to be investigated.
	 * @return if {@code qgroup} is a descendant of the group whose ID equals to {@code targetId}.
	 */
	public boolean isDescendantQgroup( Long targetId, Qgroup qgroup ) {
		// Walks up the parent chain, so a group counts as its own descendant, and a null qgroup
		// gives false.
		Qgroup aQgroup = qgroup;
		while ( null != aQgroup ) {
			if ( Objects.equal( targetId, aQgroup.getId() ) ) {
				return true;
			}
			aQgroup = aQgroup.getParentQgroup();
		}
		return false;
	}

	/**
	 * Return the tree of qgroup. The root node is returned.
	 *
	 * @return root qgroup
	 */
	public Qgroup buildQgroupTree() {
		// The tree is built in memory from a single findAll, and every parent id must be among the
		// loaded groups or the map lookup below yields null.
		List<Qgroup> qgroups = qgroupDao.findAll();
		Map<Long, Qgroup> qgroupMap = new HashMap<Long, Qgroup>();
		for ( Qgroup qgroup : qgroups ) {
			qgroupMap.put( qgroup.getId(), qgroup );
		}
		// find the roots; or null if there's none.
		Qgroup rootGroup = null;
		for ( Qgroup qgroup : qgroups ) {
			// If several groups have no parent, the last one met is returned, and null is returned
			// when there are none.
			if ( null == qgroup.getParentQgroup() ) {
				rootGroup = qgroup;
				continue;
			}
			qgroupMap.get( qgroup.getParentQgroup().getId() ).getChildQgroups().add( qgroup );
		}
		for ( Qgroup qgroup : qgroups ) {
			if ( null != qgroup.getChildQgroups() ) {
				Collections.sort( qgroup.getChildQgroups() );
			}
		}
		return rootGroup;
	}

	/**
	 * Return the sorted list of the groups fetching members.
	 *
	 * @return qgroups
	 */
	@Transactional( readOnly = true )
	public List<Qgroup> findQgroupsWithMembers() {
		List<Qgroup> qgroups = qgroupDao.findAll();
		// The quser of every member is read inside this read-only transaction, so callers can use
		// it after the transaction ends.
		Collections.sort( qgroups );
		for ( Qgroup qgroup : qgroups ) {
			for ( Membership membership : qgroup.findMembers() ) {
				@SuppressWarnings( "unused" )
				Quser quser = membership.getQuser(); // to render by jsp
			}
		}
		return qgroups;
	}

	/**
	 * Return the sorted list of all qgroups.
	 *
	 * @return qgroups
	 */
	public List<Qgroup> findAllSorted() {
		List<Qgroup> qgroups = qgroupDao.findAll();
		Collections.sort( qgroups );
		return qgroups;
	}

	/**
	 * Find the qgroups by the given name.
	 * 
	 * @param groupName
	 *            the name.
	 * @return the qgroups whose name matches {@code groupName}.
	 */
	@Transactional( readOnly = true )
	public List<Qgroup> findQgroupsLikeName( String groupName ) {
		// Wildcards in the input are escaped before wrapping, so "ab" becomes "%ab%" and matches
		// it as a literal substring.
		String queryGroupName = new StringBuilder( "%" ).append( JpaUtils.encodeLikeExpression( groupName ) ).append( "%" ).toString();
		List<Qgroup> qgroups = qgroupDao.findByNameLike( queryGroupName );
		Collections.sort( qgroups );
		return qgroups;
	}

	/**
	 * Page query for list of qgroups matching the name.
	 * 
	 * @param start
	 *            0-based index of the first qgroup to query.
	 * @param limit
	 *            the maximum number of qgroups to query.
	 * @param query
	 *            the name condition expression.
	 * @return pages of the qgroups.
	 */
	@Transactional( readOnly = true )
	public SearchResult<Qgroup> pageFindQgroups( int start, int limit, String query ) {
		// Out-of-range paging is clamped, for example start -5 becomes 0 and limit 0 becomes 1.
		start = Math.max( start, 0 );
		limit = Math.max( limit, 1 );
		if ( StringUtils.isBlank( query ) ) {
			SearchResult<Qgroup> result = new SearchResult<Qgroup>( this.qgroupDao.pageFindAllSorted( start, limit ) );
			// The count covers all matches, not just this page.
			result.setResultCount( this.qgroupDao.queryCountAll() );
			return result;
		} else {
			// The page query and the count query must use the same encoded pattern, or the total
			// and the rows disagree.
			query = new StringBuilder( "%" ).append( JpaUtils.encodeLikeExpression( query ) ).append( "%" ).toString();
			SearchResult<Qgroup> result = new SearchResult<Qgroup>( this.qgroupDao.pageFindByNameLike( start, limit, query ) );
			result.setResultCount( this.qgroupDao.queryCountByNameLike( query ) );
			return result;
		}
	}

	/**
	 * Add new qgroup.
	 * 
	 * @param qgroup
	 * @throws QgroupExistsException
	 *             if the qgroup already exists.
	 */
	@Transactional( rollbackFor = { QbpmException.class } )
	public void addQgroup( Qgroup qgroup ) throws IllegalArgumentException, QgroupExistsException {
		// The root group cannot be added, so every new group needs a parent.
		if ( qgroup.getParentQgroup() == null ) {
			throw new IllegalArgumentException( "root qgroup unable to add" );
		}
		List<Qgroup> qgroups = qgroupDao.findByNameEqual( qgroup.getName() );
		if ( qgroups.size() >= 1 ) {
			throw new QgroupExistsException( qgroup.getName() );
		}
		qgroupDao.persist( qgroup );
	}

	/**
	 * Update qgroup.
	 * 
	 * Recalculate allocation plans if necessary.
	 * 
	 * @param qgroupId
	 * @param name
	 * @param email
	 * @param newParent
	 * @throws LoopedOrganizationException
	 *             when parent is included in its descendant.
	 * @throws QgroupExistsException
	 */
	@Transactional( rollbackFor = { LoopedOrganizationException.class, QgroupDoesNotExistException.class } )
	public Qgroup updateQgroup( long qgroupId, String name, String email, Qgroup newParent ) throws LoopedOrganizationException, QgroupExistsException {

		// checkName also loads the group, so an unknown id fails here before anything is changed.
		Qgroup qgroup = checkName( qgroupId, name ); // may throw QgroupExistsException

		qgroup.setName( name );
		qgroup.setEmail( email );

		Qgroup currentParent = qgroup.getParentQgroup();
		// When the parent is unchanged, only the name and email change and no allocations move.
		if ( Objects.equal( currentParent, newParent ) ) {
			return qgroupDao.merge( qgroup ); // Just update group attributes.
		}

		// Moving a group under itself or one of its descendants would make a cycle in the parent
		// chain.
		if ( isDescendantQgroup( qgroup.getId(), newParent ) ) {
			throw new LoopedOrganizationException();
		}

		// Decide whether recalculation is necessary or not.

		// Collect the swimlanes that may contain permissions of the groups.
		List<Swimlane> swimlanes = new ArrayList<Swimlane>();
		// Only swimlanes of startable activities and of offered workitems are collected, as these
		// are the ones whose allocations are checked below.
		for ( Activity startableActivity : processModelService.findStartableActivities() ) {
			swimlanes.add( startableActivity.getNode().getSwimlane() );
		}
		for ( Workitem workitem : workitemDao.findByState( Workitem.State.OFFERED ) ) {
			swimlanes.add( workitem.getSwimlaneInstance().getSwimlane() );
		}

		// Collect the groups that are using group alloc. permission with descendant. 
		List<Long> baseQgroupIds = new ArrayList<Long>();
		for ( Swimlane swimlane : swimlanes ) {
			// A swimlane whose rule cannot be parsed adds no group ids.
			try {
				findQgroupDesignationRuleBaseIds( swimlane.getRootAllocationRule(), baseQgroupIds );
			} catch ( ParseException e ) {
				// ignored
			}
		}

		boolean needRecalculation = false;
		// A recalculation is needed only if the move changes whether the group lies under a base
		// group of some "with descendants" rule. For example, moving a group from under base B to
		// outside B changes which users that rule selects.
		for ( Long baseQgroupId : baseQgroupIds ) {
			if ( isDescendantQgroup( baseQgroupId, currentParent ) != isDescendantQgroup( baseQgroupId, newParent ) ) {
				needRecalculation = true;
				break;
			}
		}
		log.info( new StringBuilder().append( "Recalculation: " ).append( needRecalculation ).toString() );

		if ( ! needRecalculation ) {
			qgroup.setParentQgroup( newParent );
			return qgroupDao.merge( qgroup );
		}

		// A user may be a member of several moved groups, so all of their memberships are kept
		// together.
		ArrayListMultimap<Quser, Membership> qusers = ArrayListMultimap.create();
		for ( Membership membership : findMembersIncludingDescendants( qgroup ) ) {
			qusers.put( membership.getQuser(), membership );

			// The offered and startable records that point at a membership are removed before the
			// membership itself. Clearing the id makes the later persist insert a new row.
			offeredQuserDao.removeByMembership( membership );
			startableQuserDao.removeByMembership( membership );
			membershipDao.remove( membership );
			membership.setId( null );
		}
		// The new parent is set only after the old records are gone, so the re-persist below works
		// on the new tree.
		qgroup.setParentQgroup( newParent );

		qgroup = qgroupDao.merge( qgroup );

		for ( Quser quser : qusers.keySet() ) {
			quserService.persistMembershipStartableOfferedQusr( quser, qusers.get( quser ) );
		}

		// Flushing here makes database errors surface inside this transactional method.
		qgroupDao.flush();

		return qgroup;
	}

	/**
	 * Find designation-by-group rules for descendant groups in the specified rule.
	 * The found group IDs are appended to {@code ids}
	 * 
	 * @param rule
	 *            the rule to find for group IDs.
	 * @param ids
	 *            the list to store found group IDs.
	 */
	private void findQgroupDesignationRuleBaseIds( ContainerRule rule, List<Long> ids ) {
		// Nested container rules are searched recursively, and only group rules marked for
		// descendants are collected. The same id may be added more than once.
		for ( AllocationRule subRule : rule.getRules() ) {
			if ( subRule instanceof ContainerRule ) {
				findQgroupDesignationRuleBaseIds( (ContainerRule) subRule, ids );
			} else if ( subRule instanceof DesignationByGroupRule ) {
				DesignationByGroupRule groupRule = (DesignationByGroupRule) subRule;
				if ( groupRule.isDescendantGroups() ) {
					ids.add( groupRule.getQgroupId() );
				}
			}
		}
	}

	/**
	 * Check that no other qgroup has the specified name.
	 * 
	 * @param qgroupId
	 * @param name
	 * @throws QgroupExistsException
	 *             if another group has the name.
	 */
	@Transactional( readOnly = true )
	public Qgroup checkName( long qgroupId, String name ) throws QgroupExistsException {
		Qgroup qgroup = qgroupDao.findOrException( qgroupId );
		List<Qgroup> sameNames = qgroupDao.findByNameEqual( name );
		// Another group with the same name is rejected, but the group keeping its own name is
		// allowed.
		if ( Iterables.any( sameNames, Predicates.not( Predicates.equalTo( qgroup ) ) ) ) {
			throw new QgroupExistsException( name );
		}
		return qgroup;
	}

	/**
	 * Add membership to qgroup.
	 *
	 * @param qgroup
	 * @param quser
	 * @param role
	 *            role of quser in group.
	 * @throws MembershipExistsException
	 *             if the membership already exists.
	 */
	@Transactional( rollbackFor = { MembershipExistsException.class } )
	public Membership addMembership( Qgroup qgroup, Quser quser, String role ) throws MembershipExistsException {
		// A user can have at most one membership per group.
		Membership membership = membershipDao.queryByQuserAndQgroup( quser, qgroup );
		if ( membership != null ) {
			throw new MembershipExistsException( quser, qgroup );
		}
		membership = new Membership( quser, qgroup, role );
		// Going through quserService stores the membership together with its startable and offered
		// records.
		quserService.persistMembershipStartableOfferedQusr( quser, Lists.newArrayList( membership ) );
		membershipDao.flush();

		return membership;
	}

	/**
	 * Find memberships in the specified group, including its descendants.
	 * 
	 * @param qgroup
	 * @return memberships.
	 */
	public List<Membership> findMembersIncludingDescendants( Qgroup qgroup ) {

		// The group itself comes first, followed by all its descendants.
		List<Qgroup> qgroups = Lists.newArrayList( qgroup );
		qgroups.addAll( findDescendantQgroups( qgroup.getId() ) );

		return membershipDao.findByQgroups( qgroups );
	}

	/**
	 * Delete the qgroup.
	 * 
	 * @param qgroup
	 * @throws RootQgroupUndeletableException
	 *             if {@code qgroup} is an root group.
	 * @throws ParentQgroupUndeletableException
	 *             if {@code qgroup} is a parent of other groups.
	 */
	@Transactional( rollbackFor = { QbpmException.class } )
	@SystemAdministratorChecked
	public void deleteQgroup( Qgroup qgroup ) throws RootQgroupUndeletableException, ParentQgroupUndeletableException {
		// The root group can never be deleted, and a group that still has children must be emptied
		// first.
		if ( qgroup.getParentQgroup() == null ) {
			throw new RootQgroupUndeletableException();
		}
		List<Qgroup> childs = qgroupDao.findByParentQgroupId( qgroup.getId() );
		if ( childs.size() != 0 ) {
			throw new ParentQgroupUndeletableException( childs );
		}
		// Records that point at the group are removed before the group row itself.
		offeredQuserDao.removeByQgroup( qgroup );
		startableQuserDao.removeByQgroup( qgroup );
		processAuthorityDao.removeByQgroup( qgroup );
		systemAuthorityDao.removeByQgroup( qgroup );
		membershipDao.removeByQgroup( qgroup );
		qgroupDao.remove( qgroup );

		// This runs after the removal so that process models still naming the deleted group are
		// detected.
		processModelGroupChecker.checkUsingNonExistenceQgroupQuser();
	}
}
