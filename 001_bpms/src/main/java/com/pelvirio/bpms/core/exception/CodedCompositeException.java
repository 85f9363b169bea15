/*
 * Read view of code, type, input and entries that both base exception classes implement.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.api.ErrorEntry;

import java.util.List;

public interface CodedCompositeException {

	boolean isComposite();
	
	String getErrorCode();
	
	String getType();
	
	String getInput();
	
	List<ErrorEntry> getErrors();
}
