/*
 * Outbound variant of QuserEntry whose password getter always returns null and is excluded from
 * JSON serialization.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.core.model.Quser;

import org.apache.struts2.json.annotations.JSON;

/**
 * A view of QuserEntry.
 *
 */
public class QuserEntryView extends QuserEntry {
	public QuserEntryView() {
		super();
	}

	public QuserEntryView(Quser quser) {
		super(quser);
	}

	@JSON(serialize = false)
	@Override
	public String getPassword() {
		return null;
	}
}
