package com.pelvirio.bpms.core.model;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Holds a snapshot of one ProcessModelInfo's id and name, copied in the constructor, so later
 * changes to the info do not reach it. The set of authority types is filled separately through the
 * setter and stays null until then. It is Serializable so it can be kept where the full entity is
 * not.
 */
public class ProcessModelInfoView implements Serializable {

	private Long processModelInfoId;
	private String processModelInfoName;
	private EnumSet<ProcessAuthority.Type> authorities;

	public ProcessModelInfoView(ProcessModelInfo processModelInfo) {
		this.processModelInfoId = processModelInfo.getId();
		this.processModelInfoName = processModelInfo.getName();
	}

	public EnumSet<ProcessAuthority.Type> getAuthorities() {
		return authorities;
	}

	public void setAuthorities(EnumSet<ProcessAuthority.Type> authorities) {
		this.authorities = authorities;
	}

	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public String getProcessModelInfoName() {
		return processModelInfoName;
	}

}
