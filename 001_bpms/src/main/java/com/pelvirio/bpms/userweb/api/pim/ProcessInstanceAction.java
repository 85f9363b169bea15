/*
 * Registers the inherited process instance action under its own request-scoped bean name and adds
 * no behaviour.
 */
package com.pelvirio.bpms.userweb.api.pim;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pim-processInstanceAction")
@Scope("request")
public class ProcessInstanceAction extends com.pelvirio.bpms.userweb.pim.action.ProcessInstanceAction {
}
