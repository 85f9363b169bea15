/*
 * Unchecked state error that keeps the authority as its object, without a typed getter.
 */
package com.pelvirio.bpms.core.exception;

import com.pelvirio.bpms.core.model.AbstractAuthority;

public class SelfAuthorityDeleteException extends ObjectIllegalStateException {

	public SelfAuthorityDeleteException(AbstractAuthority authority) {
		super(authority);
	}
}
