/*
 * Lists, grants and removes authorities over one process model info. list loads the info, its
 * authorities and the users holding each authority type. delete removes one authority and copies
 * its info id back so the result can refer to that model. add grants an authority either to a
 * group, optionally with a leader role and descendants, or to a user named by a mailbox string,
 * and on bad input it returns through input() with a field error.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

public class ProcessAuthorityAction extends ActionSupport {
	@Autowired
	private PmmQbpmContext pmmQbpmContext;

	// query
	protected Long processModelInfoId;
	protected ProcessModelInfo processModelInfo;
	protected List<ProcessAuthority> processAuthorities;
	/**
	 * Each authority type maps to its users in insertion order, with no user repeated.
	 */
	protected Map<ProcessAuthority.Type, LinkedHashSet<Quser>> authorizedQusers;

	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public List<ProcessAuthority> getProcessAuthorities() {
		return processAuthorities;
	}

	@SkipValidation
	public String list() {
		// A null or negative id throws IllegalArgumentException instead of showing an empty list.
		if (processModelInfoId == null || processModelInfoId < 0) {
			throw new IllegalArgumentException("processModelInfoId >= 0");
		}

		processModelInfo = pmmQbpmContext.findProcessModelInfo(processModelInfoId);
		processAuthorities = pmmQbpmContext.findProcessAuthorities(this.processModelInfoId);
		authorizedQusers = pmmQbpmContext.findAuthorizedQusers(this.processModelInfoId);

		return "success";
	}

	public Map<ProcessAuthority.Type, LinkedHashSet<Quser>> getAuthorizedQusers() {
		return this.authorizedQusers;
	}

	// delete
	protected Long processAuthorityId;

	protected ProcessAuthority processAuthority;

	public void setProcessAuthorityId(Long processAuthorityId) {
		this.processAuthorityId = processAuthorityId;
	}

	public ProcessAuthority getProcessAuthority() {
		return processAuthority;
	}

	@SkipValidation
	public String delete() {
		if (this.processAuthorityId == null || this.processAuthorityId < 0) {
			throw new IllegalArgumentException("processAuthorityId >= 0");
		}

		// The removed authority is returned, and its info id is copied so the result refers back
		// to the model it belonged to.
		processAuthority = pmmQbpmContext.deleteProcessAuthority(this.processAuthorityId);
		this.processModelInfoId = processAuthority.getProcessModelInfo().getId();
		this.addMessage(processAuthority.getAuthority().name(),
				getText("message.pmm.ProcessModel.Authority.delete"));
		return "success";
	}

	// add
	protected Integer authorityTypeId;
	protected Long qgroupId;
	/**
	 * Both flags stay false unless a request sets them.
	 */
	protected boolean containsDescendants = false;
	protected boolean leader = false;
	protected String toQgroup; // to tell user select qgroup
	protected String quserMailbox;
	protected String toQuser; // to tell user select quser

	/**
	 * add also calls this as its error return, so the form is shown again with the model info
	 * loaded.
	 */
	public String input() {
		if (processModelInfoId == null || processModelInfoId < 0) {
			throw new IllegalArgumentException("processModelInfoId >= 0");
		}

		processModelInfo = pmmQbpmContext.findProcessModelInfo(processModelInfoId);

		return "input";
	}

	public String add() {
		// A leader grant passes the role "_leader", and any other grant passes null.
		String role = (this.leader ? "_leader" : null);

		try {
			// The group path is tried first, so it wins if both toQgroup and toQuser are set, and
			// if neither is set nothing is granted but the add message is still recorded.
			if (this.toQgroup != null) {
				if (qgroupId == null) {
					this.addFieldError("qgroupId", this.getText("validation.required"));
					return input();
				}

				this.pmmQbpmContext.addProcessAuthority(this.processModelInfoId,
						this.getAuthorityType(), qgroupId, role, this.containsDescendants);
			
			} else if (this.toQuser != null) {
				// Accepts a quoted display name, which may contain backslash-escaped quotes or
				// backslashes, then one or more spaces, then an address in angle brackets made of
				// dot-separated atoms on both sides of the @. Group 2 captures only that address.
				Pattern p = Pattern.compile("^\"((?:[^\"\\\\]|\\\\[\"\\\\])+)\" +<([-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*)>$");
				Matcher m = p.matcher(quserMailbox);
				if (m.matches() == false) {
					this.addFieldError("quserMailbox",
							this.getText("validation.Membership.QuserDoesNotExistException"));
					return input();
				}
				// Only the address is passed on, and the display name is not used.
				String quserEmail = m.group(2);
				try {
					this.pmmQbpmContext.addProcessAuthority(this.processModelInfoId,
							this.getAuthorityType(), quserEmail);
				} catch (QuserDoesNotExistException e) {
					this.addFieldError("quserMailbox",
							this.getText("validation.Membership.QuserDoesNotExistException"));
					return input();
				}
			}

			this.addMessage(this.getAuthorityType().name(),
					this.getText("message.pmm.ProcessModel.Authority.add"));

		} catch (DataIntegrityViolationException e) {

			this.addWarning(this.getAuthorityType().name(),
					this.getText("message.pmm.ProcessModel.Authority.add.duplicate"));
		}
		return "success";
	}

	public ProcessAuthority.Type getAuthorityType() {
		// authorityTypeId is an index into Type.values(), so 0 selects the first constant, an
		// out-of-range value throws ArrayIndexOutOfBoundsException and null throws
		// NullPointerException on unboxing.
		return ProcessAuthority.Type.values()[this.authorityTypeId];
	}

	public void setAuthorityTypeId(Integer authorityTypeId) {
		this.authorityTypeId = authorityTypeId;
	}

	public Integer getAuthorityTypeId() {
		return this.authorityTypeId;
	}

	public void setQgroupId(Long qgroupId) {
		this.qgroupId = qgroupId;
	}

	public void setContainsDescendants(boolean containsDescendants) {
		this.containsDescendants = containsDescendants;
	}

	public void setLeader(boolean leader) {
		this.leader = leader;
	}

	public void setToQgroup(String toQgroup) {
		this.toQgroup = toQgroup;
	}

	public void setQuserMailbox(String quserMailbox) {
		this.quserMailbox = quserMailbox;
	}

	public void setToQuser(String toQuser) {
		this.toQuser = toQuser;
	}
}
