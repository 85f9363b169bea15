/*
 * Links a membership to a workitem within a process instance, one row per offer. All three
 * references are required columns. The no-argument constructor serves JPA, and the three-argument
 * constructor fills every reference at once.
 */
package com.pelvirio.bpms.core.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="offered_quser_kasumigaura" )
public class OfferedQuser implements Serializable {

	/**
	 * Generated by JPA; it stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	@JoinColumn(name="process_instance_id", referencedColumnName="id", nullable=false)
	private ProcessInstance processInstance;

	@ManyToOne
	@JoinColumn(name="workitem_id", referencedColumnName="id", nullable=false)
	private Workitem workitem;

	@ManyToOne
	@JoinColumn(name="membership_id", referencedColumnName="id", nullable=false)
	private Membership membership;

    public OfferedQuser() {
    }

    /**
     * Takes its arguments in the order membership, process instance, workitem, which differs from
     * the field order.
     */
    public OfferedQuser(Membership membership, ProcessInstance processInstance, Workitem workitem) {
    	this.membership = membership;
    	this.processInstance = processInstance;
    	this.workitem = workitem;
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public Workitem getWorkitem() {
		return workitem;
	}

	public void setWorkitem(Workitem workitem) {
		this.workitem = workitem;
	}

	public Membership getMembership() {
		return membership;
	}

	public void setMembership(Membership membership) {
		this.membership = membership;
	}


}
