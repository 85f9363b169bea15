/*
 * Checks @ListLimit text. Null passes; otherwise Integer.parseInt must succeed and give at least
 * 1.
 */
package com.pelvirio.bpms.api;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ListLimitValidator implements ConstraintValidator<ListLimit, String> {

	@Override
	public void initialize(ListLimit constraintAnnotation) {
	}

	@Override
	public boolean isValid(String value, ConstraintValidatorContext context) {
		// `null` is allowed
		if (value == null)
			return true;
		try {
			return Integer.parseInt(value) >= 1;
		} catch (NumberFormatException e) {
			// Blank, fractional or over-range text such as "2147483648" throws here and is
			// refused.
			return false;
		}
	}

}
