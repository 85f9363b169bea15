/*
 * Request for deleting a user, with an optional delegate given as a user id and group id pair. All
 * ids are held as strings and must parse as positive longs when present. The class-level rules
 * require the two delegate ids to appear together. The AsLong getters convert the strings with
 * StringUtils.asLong after validation.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.api.NotNullIfNotNull;
import com.pelvirio.bpms.api.PositiveLong;
import com.pelvirio.bpms.util.StringUtils;

import javax.validation.constraints.NotNull;

/**
 * The two mirrored rules each require the second field once the first is set. Supplying only one
 * delegate id therefore fails with the message naming the missing one.
 */
@NotNullIfNotNull.List({
	@NotNullIfNotNull(
			first = "delegateQuserId", second = "delegateQgroupId",
			message = "InvalidDelegateQgroupId"),
	@NotNullIfNotNull(
			first = "delegateQgroupId", second = "delegateQuserId",
			message = "InvalidDelegateQuserId")
})
public class QuserDeleteEntry {
	// Unlike the delegate ids, the user id is mandatory.
	@NotNull(message = "InvalidId")
	@PositiveLong(message = "InvalidId")
	private String id;

	@PositiveLong(message = "InvalidDelegateQuserId")
	private String delegateQuserId;

	@PositiveLong(message = "InvalidDelegateQgroupId")
	private String delegateQgroupId;

	public Long getIdAsLong() {
		return StringUtils.asLong(id);
	}

	public Long getDelegateQuserIdAsLong() {
		return StringUtils.asLong(delegateQuserId);
	}

	public Long getDelegateQgroupIdAsLong() {
		return StringUtils.asLong(delegateQgroupId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDelegateQuserId() {
		return delegateQuserId;
	}

	public void setDelegateQuserId(String delegateQuserId) {
		this.delegateQuserId = delegateQuserId;
	}

	public String getDelegateQgroupId() {
		return delegateQgroupId;
	}

	public void setDelegateQgroupId(String delegateQgroupId) {
		this.delegateQgroupId = delegateQgroupId;
	}
}
