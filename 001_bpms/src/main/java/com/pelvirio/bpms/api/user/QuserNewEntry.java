/*
 * Validation rules for a new user, attached to overridden getters that return the parent's values
 * unchanged. A validator rejects the entry when any name, email or password rule fails.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.Constants;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

public class QuserNewEntry extends QuserEntry {

	@Override
	@Size(max = Constants.MAX_STRING_NAME_LENGTH, message = "InvalidName")
	@NotEmpty(message = "InvalidName")
	public String getName() {
		return super.getName();
	}

	@Override
	@Size(max = Constants.MAX_STRING_EMAIL_LENGTH, message = "InvalidEmail")
	@Email(message = "InvalidEmail")
	@NotEmpty(message = "InvalidEmail")
	public String getEmail() {
		return super.getEmail();
	}

	@Override
	@Size(min = Constants.MIN_STRING_PASSWORD_LENGTH, max = Constants.MAX_STRING_PASSWORD_LENGTH, message = "InvalidPassword")
	@NotEmpty(message = "InvalidPassword")
	public String getPassword() {
		return super.getPassword();
	}

}
