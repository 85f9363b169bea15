/*
 * Stores which user, in which group, is executing a workitem. It copies the user and group ids and
 * names out of a Membership at construction and links both the workitem and the workitem's process
 * instance. The primary flag is neither persisted nor written to XML. compareTo uses that flag to
 * order records, putting primary ones first and then sorting by ascending group id.
 */
package com.pelvirio.bpms.core.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.NONE)
@Entity
@Table(name = "executing_quser_kasumigaura")
public class ExecutingQuser implements Serializable, Comparable<ExecutingQuser> {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	@JoinColumn(name = "process_instance_id", referencedColumnName = "id", nullable = false)
	private ProcessInstance processInstance;

	@ManyToOne
	@JoinColumn(name = "workitem_id", referencedColumnName = "id", nullable = false)
	private Workitem workitem;

	@XmlElement(name = "quser-id")
	@Column(name = "quser_id", nullable = false)
	private Long quserId;

	@XmlElement(name = "quser-name")
	@Column(name = "quser_name", length = 1000, nullable = false)
	private String quserName;

	@XmlElement(name = "qgroup-id")
	@Column(name = "qgroup_id", nullable = false)
	private Long qgroupId;

	@XmlElement(name = "qgroup-name")
	@Column(name = "qgroup_name", length = 1000, nullable = false)
	private String qgroupName;

	@Transient
	@XmlTransient
	private boolean primary;

	public ExecutingQuser() {

	}

	public ExecutingQuser(Workitem workitem, Membership membership) {
		// The ids and names are copied as values, so this record keeps them even if the membership
		// is changed later.
		quserId = membership.getQuser().getId();
		quserName = membership.getQuser().getName();
		qgroupId = membership.getQgroup().getId();
		qgroupName = membership.getQgroup().getName();

		this.workitem = workitem;
		// The process instance is taken from the workitem, which must already have one because the
		// column is not nullable.
		this.processInstance = workitem.getProcessInstance();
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

	public Long getQuserId() {
		return quserId;
	}

	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}

	public String getQuserName() {
		return quserName;
	}

	public void setQuserName(String quserName) {
		this.quserName = quserName;
	}

	public Long getQgroupId() {
		return qgroupId;
	}

	public void setQgroupId(Long qgroupId) {
		this.qgroupId = qgroupId;
	}

	public String getQgroupName() {
		return qgroupName;
	}

	public void setQgroupName(String qgroupName) {
		this.qgroupName = qgroupName;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	@Override
	public int compareTo(ExecutingQuser o) {
		// A primary record sorts before a non-primary one whatever the groups, so a primary record
		// in group 9 comes before a non-primary one in group 2. When both flags match, group ids
		// decide, with 2 before 9. A null group id on either side makes the two records equal (0).
		if (isPrimary() && !o.isPrimary()) {
			return -1;
		} else if (o.isPrimary() && !isPrimary()) {
			return 1;
		} else if (qgroupId != null && o.qgroupId != null) {
			return qgroupId.compareTo(o.qgroupId);
		} else {
			return 0;
		}
	}
}
