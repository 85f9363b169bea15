/*
 * Validates strings annotated with CheckRole, accepting null, empty or exactly "_leader" and
 * rejecting any other value.
 */
package com.pelvirio.bpms.api;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;

public class CheckRoleValidator implements ConstraintValidator<CheckRole, String> {

	@Override
	public void initialize(CheckRole role) {
	}

	@Override
	public boolean isValid(String role, ConstraintValidatorContext context) {
		// `null` is allowed
		if (StringUtils.isEmpty(role))
			return true;
		// The match is case-sensitive and exact, so "_Leader" or " _leader" fails.
		if (role.equals("_leader"))
			return true;
		return false;
	}

}
