/*
 * Registers the pe WorkitemAction unchanged as a request-scoped Spring bean named
 * "sp-pe-workitemAction".
 */
package com.pelvirio.bpms.userweb.sp.pe;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("sp-pe-workitemAction")
@Scope(value = "request")
public class WorkitemAction extends com.pelvirio.bpms.userweb.pe.action.WorkitemAction {
}
