/*
 * Registers the inherited ProcessModelListAction unchanged as a request-scoped Spring bean named
 * "sp-pe-processModelAction".
 */
package com.pelvirio.bpms.userweb.sp.pe;

import com.pelvirio.bpms.userweb.api.pe.ProcessModelListAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("sp-pe-processModelAction")
@Scope(value = "request")
public class ProcessModelAction extends ProcessModelListAction {
}
