/*
 * Creates ModelValidator instances for callers.
 */
package com.pelvirio.bpms.core.validator;

public interface ModelValidatorFactory {

  ModelValidator create();

}
