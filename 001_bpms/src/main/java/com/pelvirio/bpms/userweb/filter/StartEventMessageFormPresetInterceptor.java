/*
 * Struts interceptor for actions that implement ScopedModelDriven. It reads processModelInfoId,
 * nodeNumber and key from the request parameters and rejects the request unless apiKeyService
 * accepts the key. It then loads the matching StartEventMessageForm through startEventService and
 * installs it as the action's model before the chain continues. Any exception, including one
 * thrown further down the chain by invocation.invoke(), becomes a StartEventException that carries
 * the request and model id, is rendered to an error string by
 * startEventService.processMessageError, and is handed to returnError. The class is a singleton,
 * so its fields are only injected services and all per-request data lives in locals.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.ScopedModelDriven;
import com.pelvirio.bpms.api.ApiKeyService;
import com.pelvirio.bpms.core.event.StartEventService;
import com.pelvirio.bpms.core.exception.StartEventException;
import com.pelvirio.bpms.core.model.formdata.StartEventMessageForm;
import com.pelvirio.bpms.userweb.ParameterUtils;

import java.util.Map;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link StartEventMessageForm} を {@link ScopedModelDriven} でセットするためのインターセプタ
 * @see ScopedModelDriven
 */

@Component("startEventMessageFormPresetInterceptor")
@Scope("singleton")
public class StartEventMessageFormPresetInterceptor extends
		AbstractFormPresetInterceptor {
	/**
	 * Splitting "$Rev: 14119 $" on spaces gives three tokens, and index 1 yields 14119.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);
	private static final Logger log = LoggerFactory.getLogger(StartEventMessageFormPresetInterceptor.class);
	
    @Autowired
    private StartEventService startEventService;
    
    @Autowired
    private ApiKeyService apiKeyService;
	
	

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
	    
        Object action = invocation.getAction();
        Map<String, Object> parameters = invocation.getInvocationContext()
            .getParameters();
        String errorString = "";
        // Declared outside the try so both catch blocks can attach it; it stays null when the
        // failure happens before the parameter is read.
        Long processModelInfoId = null;
        try {
            if (action instanceof ScopedModelDriven) {
                processModelInfoId = ParameterUtils.getFirstAsLong(parameters, "processModelInfoId");
                Long nodeNumber = ParameterUtils.getFirstAsLong(parameters, "nodeNumber");
                // apiKeyが変じゃないか調べる
                String receivedApiKey = ParameterUtils.getFirst(parameters, "key");
                // The key is checked before any lookup, so a rejected key never reaches
                // findStartEventMessageForm; a missing key is recorded in the exception as an
                // empty string.
                if (!apiKeyService.checkKey(receivedApiKey)) {
                    throw new StartEventException("Invalid API Key", receivedApiKey != null ? receivedApiKey : "");
                }
                StartEventMessageForm form = startEventService.findStartEventMessageForm(
                        processModelInfoId, nodeNumber);
                ScopedModelDriven<StartEventMessageForm> modelDriven = (ScopedModelDriven<StartEventMessageForm>) action;
                modelDriven.setModel(form);
            }
    
            return invocation.invoke(); // 次のフィルターを呼び出す
        } catch (StartEventException e) {
            e.setRequest(ServletActionContext.getRequest());
            e.setProcessModelInfoId(processModelInfoId);
            errorString = startEventService.processMessageError(e);
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }
            StartEventException see = new StartEventException(e);
            see.getStartEventError().addEntry("Unknown Error", e.getMessage());
            see.setRequest(ServletActionContext.getRequest());
            see.setProcessModelInfoId(processModelInfoId);
            errorString = startEventService.processMessageError(see);
        }
        return returnError(invocation, errorString);
	}


}
