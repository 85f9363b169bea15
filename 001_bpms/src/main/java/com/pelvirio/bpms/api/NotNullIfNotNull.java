package com.pelvirio.bpms.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level rule: when the property named first is non-null, the property named second must be
 * non-null too. The violation is reported on second. The message names an ErrorCode constant.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NotNullIfNotNullValidator.class)
@Documented
public @interface NotNullIfNotNull {

	String first();

	String second();

	String message() default "Validation";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * Several rules on one class.
	 */
	@Target({ ElementType.TYPE })
	@Retention(RetentionPolicy.RUNTIME)
	@Documented
	@interface List {
		NotNullIfNotNull[] value();
	}
}
