/*
 * Carries one activity id as a string bound from the request, with bean-validation limits that
 * accept only values from 0 to Long.MAX_VALUE, and converts it to a Long for callers.
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.pelvirio.bpms.util.StringUtils;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotNull;

public class ActivityIdEntry {

	/**
	 * Every constraint uses the same message, so a missing, negative or too-large id all report
	 * InvalidActivityId.
	 */
	@NotNull(message = "InvalidActivityId")
	@DecimalMin(value="0", message = "InvalidActivityId")
	@DecimalMax(value="" + Long.MAX_VALUE, message = "InvalidActivityId")
	private String activityId;

	/**
	 * Relies on the constraints having been checked first, because the conversion itself is left
	 * to StringUtils.asLong.
	 */
	public Long getActivityIdAsLong() {
		return StringUtils.asLong(activityId);
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

}
