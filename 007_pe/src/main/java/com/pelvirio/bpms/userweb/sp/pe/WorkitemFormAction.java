/*
 * Request-scoped Struts action that passes the inherited workitem id and form model to the process
 * context, either to execute a workitem for display or to save its input data.
 */
package com.pelvirio.bpms.userweb.sp.pe;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.security.AuthorityViolationException;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("sp-pe-workitemFormAction")
@Scope("request")
public class WorkitemFormAction extends com.pelvirio.bpms.userweb.api.pe.WorkitemFormAction {

  @Autowired
  private PeQbpmContext peQbpmContext;

  /**
   * Executes the workitem and fills the model for display.
   */
  @SkipValidation
  public String view() {
    peQbpmContext.executeWorkitem(workitemId, getModel());
    return "success";
  }

  public String saveWithValidation() throws AuthorityViolationException, ParseException {
    // Save-only requests call the three-argument overload with false and return the separate
    // saveOnly result, so their result mapping can differ from a full save.
    if (this.getModel().isSaveOnly()) {/*A-モード*/
      peQbpmContext.saveInputData(workitemId, getModel(), false);
      return "saveOnly";
    } else {/*B-モード*/
      peQbpmContext.saveInputData(workitemId, getModel());
      return "success";
    }
  }

}
