/*
 * Callback for objects that need a QbpmContext passed in through a setter.
 */
package com.pelvirio.bpms.userweb;

import com.pelvirio.bpms.core.QbpmContext;

public interface QbpmContextAware {
	public void setQbpmContext(QbpmContext qbpmContext);
}
