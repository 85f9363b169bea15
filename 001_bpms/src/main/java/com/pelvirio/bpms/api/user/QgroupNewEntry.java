/*
 * Adds Bean Validation rules for a new group by overriding inherited getters that return the
 * parent's values unchanged. Every constraint on one property reports the same message key.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.Constants;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

public class QgroupNewEntry extends QgroupEntry {

	@Override
	@Size(max = Constants.MAX_STRING_NAME_LENGTH, message = "InvalidName")
	@NotEmpty(message = "InvalidName")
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
	@NotNull(message = "InvalidParentQgroupId")
	@DecimalMin(value = "0", message = "InvalidParentQgroupId")
	@DecimalMax(value = "9223372036854775807", message = "InvalidParentQgroupId")
	public String getParentQgroupId() {
		return super.getParentQgroupId();
	}

}
