/*
 * Prepares and guards requests for intermediate message receive events. For model-driven actions
 * it reads processInstanceId, nodeNumber and key from the parameters, rejects a key that
 * ApiKeyService refuses, and installs the EventForm found for that process and node as the
 * action's model. Every exception, including one thrown by the action itself, goes to the receive
 * service's processError, and the text it returns becomes a 500 response through returnError.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.ScopedModelDriven;
import com.pelvirio.bpms.api.ApiKeyService;
import com.pelvirio.bpms.core.event.IntermediateEventMessageReceiveService;
import com.pelvirio.bpms.core.exception.IntermediateMessageReceiveEventException;
import com.pelvirio.bpms.core.model.formdata.EventForm;
import com.pelvirio.bpms.userweb.ParameterUtils;

import java.util.Map;

import org.apache.struts2.ServletActionContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * IntermediateMessageEventReceiveTaskRecieves の Model Deligator。
 * 
 * 
 */
public class IntermediateMessageFormPresetInterceptor extends AbstractFormPresetInterceptor {
  private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);
  @Autowired
  private IntermediateEventMessageReceiveService intermediateEventMessageReceiveService;
  @Autowired
  private ApiKeyService apiKeyService;

  @Override
  public void destroy() {
    // No need for destroy method.
  }

  @Override
  public void init() {
    // No need for init method.
  }

  @SuppressWarnings("unchecked")
  @Override
  public String intercept(ActionInvocation invocation) throws Exception {

    Object action = invocation.getAction();
    Map<String, Object> parameters = invocation.getInvocationContext().getParameters();

    String errorString = "";
    // Declared outside the try so both catch blocks can attach it; it stays null if parsing fails
    // before it is assigned.
    Long processInstanceId = null;
    try {
      // Other actions skip the key check and the model preset and run directly.
      if (action instanceof ScopedModelDriven<?>) {

        processInstanceId = ParameterUtils.getFirstAsLong(parameters, "processInstanceId");
        Long nodeNumber = ParameterUtils.getFirstAsLong(parameters, "nodeNumber");
        String receivedApiKey = ParameterUtils.getFirst(parameters, "key");

        if (!apiKeyService.checkKey(receivedApiKey)) {
          // A missing key is reported as an empty string rather than null.
          throw new IntermediateMessageReceiveEventException("Invalid API Key", receivedApiKey != null ? receivedApiKey : "");
        }

        // model preset
        EventForm eventForm = intermediateEventMessageReceiveService.findForm(processInstanceId, nodeNumber);
        ((ScopedModelDriven<EventForm>) action).setModel(eventForm);
      }
      return invocation.invoke();
    } catch (IntermediateMessageReceiveEventException e) {

      e.setRequest(ServletActionContext.getRequest());
      e.setProcessInstanceId(processInstanceId);
      errorString = intermediateEventMessageReceiveService.processError(e);

    } catch (Exception e) {

      // Other failures are wrapped so processError always receives the same exception type, with
      // the original message recorded under "Unknown Error".
      IntermediateMessageReceiveEventException see = new IntermediateMessageReceiveEventException(e);
      see.getError().addEntry("Unknown Error", e.getMessage());

      see.setRequest(ServletActionContext.getRequest());
      see.setProcessInstanceId(processInstanceId);

      errorString = intermediateEventMessageReceiveService.processError(see);
    }

    return returnError(invocation, errorString);
  }
}
