/*
 * Request-scoped actions on workitems: a statistics page for a process model, reallocating a
 * workitem to a membership, and listing the users a workitem was offered to. Reallocation uses
 * reallocateEdit to show the form and reallocate to submit it. Results are stored in fields the
 * views read through getters, under the result names SUCCESS, INPUT, "confirm" and "error".
 */
package com.pelvirio.bpms.userweb.pim.action;

import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.exception.NeedToBatchAcceptException;
import com.pelvirio.bpms.core.exception.ObjectIllegalStateException;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.OfferedQuser;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pim-workitemAction")
@Scope("request")
public class WorkitemAction extends ActionSupport {

	@Autowired private PimQbpmContext pimQbpmContext;
	
	@Autowired private MembershipDao membershipDao;
	
	private Long processModelInfoId;
	private ProcessModelInfo processModelInfo;
	private List<Workitem> workitemList;
	private Long workitemId;
	private Workitem workitem;
	private ProcessInstance processInstance;
	
	private Long membershipId;
	/**
	 * Passed to reallocateWorkitem; stays false when the request omits it.
	 */
	private boolean multi = false;
	private Membership membership;
	private List<OfferedQuser> offeredQusers; 
	
	public String statistics() {
		if (processModelInfoId != null && processModelInfoId >= 0) {
			processModelInfo = pimQbpmContext.findAuthorizedProcessModelInfo(processModelInfoId);
		}
		
		return SUCCESS;
	}
	
	public String reallocateEdit() {
		if (workitemId != null && workitemId >= 0) {
			workitem = pimQbpmContext.findWorkitem(workitemId);
			
			// INPUT shows the reallocation form with the workitem loaded.
			return INPUT;
		}
		throw new IllegalArgumentException("workitemId >=  0");
	}
	
	public String reallocate() {
		if (workitemId == null || workitemId < 0) {
			throw new IllegalArgumentException("workitemId >=  0");
		}
		
		// A missing or negative membership is treated as a user error rather than an exception. A
		// field error is added and the edit form is shown again through reallocateEdit, which
		// reloads the workitem.
		if (membershipId == null || membershipId < 0) {
			addFieldError("membershipId", getText("validation.required"));
			
			return reallocateEdit();
		}
		
		membership = membershipDao.find(membershipId);
		try {
			workitemList = pimQbpmContext.reallocateWorkitem(workitemId, membership, multi);
			
			// The process instance comes from the first returned workitem, so this path relies on
			// a non-empty list.
			processInstance = workitemList.get(0).getProcessInstance();
			
			return SUCCESS;
			
		} catch (NeedToBatchAcceptException e) {
			workitemList = e.getWorkitems();
			
			processInstance = workitemList.get(0).getProcessInstance();
			
			return "confirm";
			
		} catch (ObjectIllegalStateException e) {
			workitem = (Workitem) e.getObject();
			
			workitemList = new LinkedList<Workitem>();
			workitemList.add(workitem);
			
			processInstance = workitem.getProcessInstance();
			
			return "error";
		}
		
	}
	
	public String offeredUsers() {
		if (workitemId != null && workitemId >= 0) {
			offeredQusers = pimQbpmContext.findOfferedQusersByWorkitemId(workitemId);
			return SUCCESS;
		}
		throw new IllegalArgumentException("workitemId >=  0");
	}
	
	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}
	
	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}
	
	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}
	
	public void setWorkitemId(Long workitemId) {
		this.workitemId = workitemId;
	}
	
	public Long getWorkitemId() {
		return workitemId;
	}
	
	public List<Workitem> getWorkitemList() {
		return workitemList;
	}
	
	public Workitem getWorkitem() {
		return workitem;
	}
	
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}
	
	public void setMembershipId(Long membershipId) {
		this.membershipId = membershipId;
	}
	
	public Long getMembershipId() {
		return membershipId;
	}
	
	public Membership getMembership() {
		return membership;
	}
	
	public void setMulti(boolean multi) {
		this.multi = multi;
	}
	
	public List<OfferedQuser> getOfferedQusers() {
		return offeredQusers;
	}
	
}
