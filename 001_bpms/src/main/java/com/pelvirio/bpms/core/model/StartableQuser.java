package com.pelvirio.bpms.core.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Records one membership that may start a process at a start activity. The rows are recalculated
 * when a process model is activated and when memberships change.
 */
@Entity
@Table(name = "startable_quser")
public class StartableQuser implements Serializable {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	@JoinColumn(name = "activity_id", referencedColumnName = "id", nullable = false)
	private Activity activity;

	@ManyToOne
	@JoinColumn(name = "membership_id", referencedColumnName = "id", nullable = false)
	private Membership membership;

	public StartableQuser() {
	}

	public StartableQuser(Activity activity, Membership membership) {
		this.activity = activity;
		this.membership = membership;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Membership getMembership() {
		return membership;
	}

	public void setMembership(Membership membership) {
		this.membership = membership;
	}

}
