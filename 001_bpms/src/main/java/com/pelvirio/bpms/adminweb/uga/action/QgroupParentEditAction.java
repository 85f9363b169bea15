/*
 * Moves a group under a new parent in three request steps. edit lists the groups the group may
 * move under, confirm loads the chosen parent and collects the memberships of the group and its
 * descendants, and update passes the new parent to the service. The bean is request-scoped, so
 * each step reloads everything from the ids set on it.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.exception.LoopedOrganizationException;
import com.pelvirio.bpms.core.exception.QgroupExistsException;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("uga-qgroupParentEditAction")
@Scope("request")
public class QgroupParentEditAction extends ActionSupport {
	@Autowired private QgroupService qgroupService;
	@Autowired private QgroupDao     qgroupDao;

	private Long qgroupId;
	private Qgroup qgroup;
	private Long parentQgroupId;
	private Qgroup parentQgroup;
	private List<Qgroup> qgroups;
	/**
	 * Filled only by confirm, keyed by each membership's group, so one group maps to all its
	 * users.
	 */
	private Multimap<Qgroup, Quser> members;

	public String edit() {
		qgroup = qgroupDao.findOrException(qgroupId);
		qgroups = qgroupDao.findAll();
		// The group itself, its current parent and its descendants are removed, so the list offers
		// no group it already sits under or sits above.
		qgroups.remove(qgroup);
		qgroups.remove(qgroup.getParentQgroup());
		qgroups.removeAll(qgroupService.findDescendantQgroups(qgroupId));

		// With two groups, parent A and child B, editing B removes both, leaves the list empty and
		// returns ERROR.
		if (qgroups.size() == 0) return ERROR;
		return INPUT;
	}

	public String confirm() {
		qgroup       = qgroupDao.findOrException(qgroupId);
		parentQgroup = qgroupDao.findOrException(parentQgroupId);

		// ArrayListMultimap keeps every user added under the same group key, including repeats.
		members = ArrayListMultimap.create();
		for (Membership membership : qgroupService.findMembersIncludingDescendants(qgroup)) {
			members.put(membership.getQgroup(), membership.getQuser());
		}

		return SUCCESS;
	}

	public String update() throws LoopedOrganizationException, QgroupExistsException {
		qgroup       = qgroupDao.findOrException(qgroupId);
		parentQgroup = qgroupDao.findOrException(parentQgroupId);

		// The service call is where the declared LoopedOrganizationException can arise. Name and
		// email are passed unchanged, so QgroupExistsException is not expected.
		qgroupService.updateQgroup(qgroupId, qgroup.getName(), qgroup.getEmail(), parentQgroup);

		return SUCCESS;
	}



	/**
	 * qgroupId and parentQgroupId must be set before any step runs, since each step looks groups
	 * up by these ids.
	 */
	public Long getQgroupId() { return qgroupId; }
	public void setQgroupId(Long id) { this.qgroupId = id; }

	public Long getParentQgroupId() { return parentQgroupId; }
	public void setParentQgroupId(Long id) { this.parentQgroupId = id; }

	public Qgroup getQgroup() { return qgroup; }
	public Qgroup getParentQgroup() { return parentQgroup; }
	public List<Qgroup> getQgroups() { return qgroups; }
	public Multimap<Qgroup, Quser> getMembers() { return members; }
}
