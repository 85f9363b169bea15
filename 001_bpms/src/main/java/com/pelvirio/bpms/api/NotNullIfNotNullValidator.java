/*
 * Checks a class-level constraint: when the property named by first is non-null, the property
 * named by second must be non-null too. initialize reads both names from the NotNullIfNotNull
 * annotation, and isValid then reads both properties by reflection on the validated bean.
 */
package com.pelvirio.bpms.api;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotNullIfNotNullValidator implements
        ConstraintValidator<NotNullIfNotNull, Object> {
	private static final Logger log = LoggerFactory.
			getLogger(NotNullIfNotNullValidator.class);

    private String first;
    private String second;
    private String message;

    @Override
    public void initialize(NotNullIfNotNull constraintAnnotation) {
        this.first = constraintAnnotation.first();
        this.second = constraintAnnotation.second();
        this.message = constraintAnnotation.message();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        try {
            // BeanUtils reads through getters, so both names must match readable bean properties;
            // a missing getter ends in NoSuchMethodException.
            Object firstObj = BeanUtils.getProperty(value, first);
            Object secondObj = BeanUtils.getProperty(value, second);
            // Only "first set, second missing" fails; the check passes when both are null or when
            // first is null.
            if (firstObj != null && secondObj == null) {
            	// Replaces the default object-level violation with one attached to the second
            	// property, so the error path names that field.
            	context.disableDefaultConstraintViolation();
            	context.buildConstraintViolationWithTemplate(this.message)
            	       .addNode(this.second)
            	       .addConstraintViolation();
                return false;
            }
            return true;
        } catch (final InvocationTargetException e) {
            log.error(e.getMessage(), e);
        } catch (final NoSuchMethodException e) {
            log.error(e.getMessage(), e);
        } catch (final IllegalAccessException e) {
            log.error(e.getMessage(), e);
        }
        // A reflection failure is logged and reported as invalid.
        return false;
    }
}
