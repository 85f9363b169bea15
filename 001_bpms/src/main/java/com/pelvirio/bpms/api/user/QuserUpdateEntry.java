/*
 * Validation rules for updating a user, attached to overridden getters that return inherited
 * values unchanged. Only the id must be present; the name, email and password checks pass null and
 * apply only when a value is given.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.Constants;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Email;

public class QuserUpdateEntry extends QuserEntry {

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
	@Size(min = Constants.MIN_STRING_PASSWORD_LENGTH, max = Constants.MAX_STRING_PASSWORD_LENGTH, message = "InvalidPassword")
	public String getPassword() {
		return super.getPassword();
	}

}
