package com.pelvirio.bpms.api;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class PositiveLongValidator implements ConstraintValidator<PositiveLong, String> {

	@Override
	public void initialize(PositiveLong constraintAnnotation) {
	}

	@Override
	public boolean isValid(String value, ConstraintValidatorContext context) {
		// `null` is allowed; @NotNull refuses it where the value is required
		if (value == null)
			return true;
		try {
			// Blank, signed-negative, fractional and out-of-range text are all refused here, so
			// Long.valueOf after validation cannot fail.
			return Long.parseLong(value) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
