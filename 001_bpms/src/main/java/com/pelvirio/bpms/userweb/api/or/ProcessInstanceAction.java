/*
 * Exposes the inherited process-instance list behaviour as its own request-scoped Spring bean,
 * under a separate bean name, with no added members.
 */
package com.pelvirio.bpms.userweb.api.or;

import com.pelvirio.bpms.userweb.or.action.ProcessInstanceListAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-or-processInstanceAction")
@Scope("request")
public class ProcessInstanceAction extends ProcessInstanceListAction {

}
