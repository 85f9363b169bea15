/*
 * Registers the api WorkitemListAction unchanged as a request-scoped Spring bean named
 * "sp-pe-workitemListAction".
 */
package com.pelvirio.bpms.userweb.sp.pe;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("sp-pe-workitemListAction")
@Scope(value = "request")
public class WorkitemListAction extends com.pelvirio.bpms.userweb.api.pe.WorkitemListAction {
}
