package com.pelvirio.bpms.core.model;

/**
 * Workitem counts of the current user, written as JSON. A count that was not asked for stays null.
 */
public class WorkitemStatistics {

	private Long allocated;

	private Long offered;

	private Long endedInThisMonth;

	private Long endedInLastMonth;

	public Long getAllocated() {
		return allocated;
	}

	public void setAllocated(Long allocated) {
		this.allocated = allocated;
	}

	public Long getOffered() {
		return offered;
	}

	public void setOffered(Long offered) {
		this.offered = offered;
	}

	public Long getEndedInThisMonth() {
		return endedInThisMonth;
	}

	public void setEndedInThisMonth(Long endedInThisMonth) {
		this.endedInThisMonth = endedInThisMonth;
	}

	public Long getEndedInLastMonth() {
		return endedInLastMonth;
	}

	public void setEndedInLastMonth(Long endedInLastMonth) {
		this.endedInLastMonth = endedInLastMonth;
	}

}
