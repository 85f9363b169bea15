/*
 * Records one runtime occurrence of a Swimlane inside a ProcessInstance and who it is allocated
 * to, keeping the user and the group as copied id and name pairs, not as entity references.
 * allocate, cancelAllocation and allocateQgroup change those pairs and save at once through an
 * Executor built from processInstance, so processInstance must be set before any of them is
 * called. existActiveWorkitem scans the lane's workitems to tell whether any work is still in
 * progress.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.Executor;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "swimlane_instance")
@SuppressWarnings("serial")
public class SwimlaneInstance
		implements Serializable {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne(targetEntity = Swimlane.class)
	@JoinColumn(name = "swimlane_id", referencedColumnName = "id", nullable = false)
	private Swimlane swimlane;

	@ManyToOne(targetEntity = ProcessInstance.class)
	@JoinColumn(name = "process_instance_id", referencedColumnName = "id", nullable = false)
	private ProcessInstance processInstance;

	/**
	 * The four allocation columns are plain values copied at allocation time; all null means the
	 * lane is unallocated.
	 */
	@Column(name = "allocated_quser_id")
	private Long allocatedQuserId;

	@Column(name = "allocated_quser_name", length = 1000)
	private String allocatedQuserName;

	@Column(name = "allocated_qgroup_id")
	private Long allocatedQgroupId;

	@Column(name = "allocated_qgroup_name", length = 1000)
	private String allocatedQgroupName;

	@OneToMany(targetEntity = Workitem.class, mappedBy = "swimlaneInstance", cascade = CascadeType.REMOVE)
	private List<Workitem> workitems;

	@OneToMany(targetEntity = EventInstance.class, mappedBy = "swimlaneInstance", cascade = CascadeType.REMOVE)
	private List<EventInstance> eventInstances;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Swimlane getSwimlane() {
		return swimlane;
	}

	public void setSwimlane(Swimlane swimlane) {
		this.swimlane = swimlane;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	/**
	 * Copies id and name without saving, unlike allocate; quser must not be null.
	 */
	public void setAllocatedQuser(Quser quser) {
		this.allocatedQuserId = quser.getId();
		this.allocatedQuserName = quser.getName();
	}

	public Long getAllocatedQuserId() {
		return allocatedQuserId;
	}

	public void setAllocatedQuserId(Long allocatedQuserId) {
		this.allocatedQuserId = allocatedQuserId;
	}

	public String getAllocatedQuserName() {
		return allocatedQuserName;
	}

	public void setAllocatedQuserName(String allocatedQuserName) {
		this.allocatedQuserName = allocatedQuserName;
	}

	public void setAllocatedQgroup(Qgroup qgroup) {
		this.allocatedQgroupId = qgroup.getId();
		this.allocatedQgroupName = qgroup.getName();
	}

	public Long getAllocatedQgroupId() {
		return allocatedQgroupId;
	}

	public void setAllocatedQgroupId(Long allocatedQgroupId) {
		this.allocatedQgroupId = allocatedQgroupId;
	}

	public String getAllocatedQgroupName() {
		return allocatedQgroupName;
	}

	public void setAllocatedQgroupName(String allocatedQgroupName) {
		this.allocatedQgroupName = allocatedQgroupName;
	}

	public List<Workitem> getWorkitems() {
		return workitems;
	}

	public void setWorkitems(List<Workitem> workitems) {
		this.workitems = workitems;
	}

	/**
	 * The user is required; a null group leaves any group already recorded unchanged, e.g. with
	 * group 7 recorded, allocate(user, null) keeps group 7 and replaces only the user pair.
	 */
	public void allocate(Quser allocatingQuser, Qgroup allocatingQgroup) {
		this.allocatedQuserId = allocatingQuser.getId();
		this.allocatedQuserName = allocatingQuser.getName();
		if (allocatingQgroup != null) {
			this.allocatedQgroupId = allocatingQgroup.getId();
			this.allocatedQgroupName = allocatingQgroup.getName();
		}
		persist();
	}

	/**
	 * Clears user and group together and saves, returning the lane to the unallocated state.
	 */
	public void cancelAllocation() {
		this.allocatedQuserId = null;
		this.allocatedQuserName = null;
		this.allocatedQgroupId = null;
		this.allocatedQgroupName = null;
		persist();
	}

	/**
	 * Sets the group only when none is recorded; if one exists, the call neither changes it nor
	 * saves.
	 */
	public void allocateQgroup(Qgroup allocatingQgroup) {
		if (allocatedQgroupId == null) {
			this.allocatedQgroupId = allocatingQgroup.getId();
			this.allocatedQgroupName = allocatingQgroup.getName();
			persist();
		}
	}

	/**
	 * Any state other than FAILED or ENDED counts as active; an empty list gives false.
	 */
	public boolean existActiveWorkitem() {
		for (Workitem workitem : workitems) {
			// 失敗・終了以外の状態を稼働中とみなす
			if (workitem.getState() != Workitem.State.FAILED
					&& workitem.getState() != Workitem.State.ENDED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves through an Executor built from the owning process instance, not through a shared
	 * context.
	 */
	private void persist() {
		new Executor(processInstance).persist(this);
	}
}
