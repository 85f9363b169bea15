/*
 * Exposes the inherited workitem list behaviour as its own request-scoped Spring bean, under a
 * separate bean name, with no added members.
 */
package com.pelvirio.bpms.userweb.api.or;

import com.pelvirio.bpms.userweb.or.action.WorkitemListAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-or-workitemAction")
@Scope("request")
public class WorkitemAction extends WorkitemListAction {

}
