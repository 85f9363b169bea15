/*
 * Checks @PositiveInteger text. Null passes; otherwise it must parse as an int of 0 or more, so
 * "0" passes and "-1" fails.
 */
package com.pelvirio.bpms.api;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class PositiveIntegerValidator implements ConstraintValidator<PositiveInteger, String> {

	@Override
	public void initialize(PositiveInteger constraintAnnotation) {
	}

	@Override
	public boolean isValid(String value, ConstraintValidatorContext context) {
		// `null` is allowed
		if (value == null)
			return true;
		try {
			// Integer.parseInt after validation cannot fail on accepted text.
			return Integer.parseInt(value) >= 0;
		} catch (NumberFormatException e) {
			// Non-numeric text, or text outside the int range, lands here and is refused.
			return false;
		}
	}

}
