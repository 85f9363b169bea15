package com.pelvirio.bpms.api.user;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * A new user needs name, email and password. The password must be 8 to 16 characters.
 */
public class QuserNewEntry extends QuserEntry {

	@Override
	@Size(max = 64, message = "InvalidName")
	@NotEmpty(message = "InvalidName")
	public String getName() {
		return super.getName();
	}

	@Override
	@Size(max = 256, message = "InvalidEmail")
	@Email(message = "InvalidEmail")
	@NotEmpty(message = "InvalidEmail")
	public String getEmail() {
		return super.getEmail();
	}

	@Override
	@Size(min = 8, max = 16, message = "InvalidPassword")
	@NotEmpty(message = "InvalidPassword")
	public String getPassword() {
		return super.getPassword();
	}

}
