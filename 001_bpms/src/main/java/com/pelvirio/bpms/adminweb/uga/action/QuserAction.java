/*
 * Struts action for the user list, single-user view, user deletion and primary-group changes, kept
 * request-scoped so the fields filled by the setters from parameters never leak between requests.
 * Each handler reads those fields, calls UgaQbpmContext and leaves its result in fields the view
 * reads back through the getters. Deletion is a two-step exchange: a first call without a delegate
 * may return INPUT with the user loaded, and the form then resubmits with editDelegate set and a
 * delegateMembershipId.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.opensymphony.xwork2.Action;
import com.pelvirio.bpms.core.UgaQbpmContext;
import com.pelvirio.bpms.core.exception.DelegateIsSameWithDeletingQuserException;
import com.pelvirio.bpms.core.exception.NeedDelegateException;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("uga-quserAction")
@Scope(value = "request")
public class QuserAction extends ActionSupport {
	@Autowired
	private UgaQbpmContext ugaQbpmContext;
	
	@Autowired
	private LicenseService licenseService;

	/**
	 * Set by list as the negation of isUserCreatable, so true means the license permits no further
	 * users.
	 */
	private boolean userExceeding;

	private List<Quser> qusers;

	private Long quserId;

	private Quser aQuser;

	/**
	 * Defaults to false, so a request without this parameter deletes with a null delegate.
	 */
	private boolean editDelegate = false;
	
	private Long delegateMembershipId;

	private String delegateQuserName;

	private Long primaryQgroupId;
	
	public String list() {
		userExceeding = !licenseService.isUserCreatable();
		qusers = ugaQbpmContext.findQusers("", null);
		return Action.SUCCESS;
	}
	
	public String view() {
		aQuser = ugaQbpmContext.findQuser(quserId);
		return Action.SUCCESS;
	}
	
	public String delete() {
		if(quserId == null || quserId < 0) {
			throw new IllegalArgumentException("quserId >= 0");
		}
		
		// The required check is done by hand here, and the user is reloaded so the INPUT view
		// still has a user to show.
		if (editDelegate && delegateMembershipId == null) {
			addFieldError("delegateMembershipId", getText("validation.required"));
			aQuser = ugaQbpmContext.findQuser(quserId);
			return Action.INPUT;
		}
		
		try {
			// The delegate id is used only when editDelegate is set; otherwise null is passed even
			// if an id was submitted.
			if (editDelegate) {
				aQuser = ugaQbpmContext.deleteQuser(quserId, delegateMembershipId);
			}
			else {
				aQuser = ugaQbpmContext.deleteQuser(quserId, null);
			}
			return Action.SUCCESS;
		} catch (NeedDelegateException e) {
			aQuser = e.getDeletingQuser();
			return Action.INPUT;
		} catch (DelegateIsSameWithDeletingQuserException e) {
			addFieldError("delegateMembershipId", getText("message.uga.Quser.delete.DelegateIsSameWithDeletingQuserException"));
			delegateQuserName = e.getDeletingQuser().getName();
			aQuser = e.getDeletingQuser();
			return Action.INPUT;
		}
	}


	public String updatePrimaryQgroup() {
		// Without a group id nothing is updated and aQuser stays null, yet the outcome is still
		// SUCCESS.
		if (primaryQgroupId == null) {
			return Action.SUCCESS;
		}
		
		aQuser = ugaQbpmContext.updateQuser(quserId, primaryQgroupId);

		return Action.SUCCESS;
	}
	
	// View Magic
	public boolean isUserExceeding() {
		return userExceeding;
	}

	public List<Quser> getQusers() {
		return qusers;
	}

	// Struts テクニック - Getter/Setter
	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}
	
	public Long getQuserId() {
		return quserId;
	}

	public Quser getAQuser() {
		return aQuser;
	}

	public void setEditDelegate(boolean editDelegate) {
		this.editDelegate = editDelegate;
	}
	
	public Long getDelegateMembershipId() {
		return delegateMembershipId;
	}
	
	public void setDelegateMembershipId(Long delegateMembershipId) {
		this.delegateMembershipId = delegateMembershipId;
	}
	
	public String getDelegateQuserName() {
		return delegateQuserName;
	}

	public void setPrimaryQgroupId(Long primaryQgroupId) {
		this.primaryQgroupId = primaryQgroupId;
	}
}
