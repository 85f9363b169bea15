/*
 * Checked exception with no fields and only the default constructor.
 */
package com.pelvirio.bpms.core.exception;

public class ProcessDataValidationException extends Exception {
}
