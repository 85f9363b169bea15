/*
 * Validation rules for updating a group, attached to overridden getters that return the parent's
 * values unchanged. Only the id carries @NotNull; the other checks let null through, so a request
 * may leave out name, email or parent id.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.Constants;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Email;

public class QgroupUpdateEntry extends QgroupEntry {

	@Override
	@NotNull(message = "InvalidId")
	@DecimalMin(value = "0", message = "InvalidId")
	@DecimalMax(value = "9223372036854775807", message = "InvalidId")
	public String getId() {
		return super.getId();
	}

	@Override
	@Size(max = Constants.MAX_STRING_NAME_LENGTH, message = "InvalidName")
	public String getName() {
		return super.getName();
	}

	@Override
	@Size(max = Constants.MAX_STRING_EMAIL_LENGTH, message = "InvalidEmail")
	@Email(message = "InvalidEmail")
	public String getEmail() {
		return super.getEmail();
	}

	@Override
	@DecimalMin(value = "0", message = "InvalidParentQgroupId")
	@DecimalMax(value = "9223372036854775807", message = "InvalidParentQgroupId")
	public String getParentQgroupId() {
		return super.getParentQgroupId();
	}
}
