package com.pelvirio.bpms.core.exception;

/**
 * Another user already has the name, which is kept as input. Unchecked: QuserService declares it,
 * but callers such as UgaQbpmContext.addQuser pass it on undeclared to the actions that catch it.
 * No ErrorCode names this case.
 */
public class QuserNameExistsException extends QbpmRuntimeException {

	public QuserNameExistsException(String name) {
		super();
		setInput(name);
	}

}
