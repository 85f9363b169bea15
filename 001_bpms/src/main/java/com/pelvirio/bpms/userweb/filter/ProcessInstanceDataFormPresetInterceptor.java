/*
 * For action methods whose name starts with a set prefix, ties a model-driven action's
 * ProcessInstanceDataForm to its process instance before the action runs. A form that already has
 * one is left alone. Otherwise the processInstanceId request parameter is set on the form,
 * PdvQbpmContext prepares the form, and it is installed as the model. Other methods and actions
 * pass through unchanged.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.ScopedModelDriven;
import com.pelvirio.bpms.core.PdvQbpmContext;
import com.pelvirio.bpms.core.model.formdata.ProcessInstanceDataForm;
import com.pelvirio.bpms.userweb.ParameterUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ScopeModelDriven の Model Delegator. processInstanceId からモデルを適切に設定して保存時に lazy load を防ぐ.
 *
 */
@Component("processInstanceDataFormPresetInterceptor")
public class ProcessInstanceDataFormPresetInterceptor extends AbstractFormPresetInterceptor {
	private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);

	private static final Log log = LogFactory.getLog(ProcessInstanceDataFormPresetInterceptor.class);

	@Autowired
	private PdvQbpmContext pdvQbpmContext;

	// この接頭辞で始まるメソッドのみを対象とする
	private String targetMethodPrefix = "save";

	@SuppressWarnings("unchecked")
	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		if (isTargetMethod(invocation) && invocation.getAction() instanceof ScopedModelDriven<?>) {
			ScopedModelDriven<ProcessInstanceDataForm> action = (ScopedModelDriven<ProcessInstanceDataForm>) invocation.getAction();
			ProcessInstanceDataForm form = getForm(action);
			if (form.getProcessInstance() == null) {
				buildForm(invocation, action, form);
			}
		}
		return invocation.invoke();
	}

	private boolean isTargetMethod(ActionInvocation invocation) {
		// With the default "save", methods such as "save" or "saveDraft" match and "show" does
		// not. The test is case-sensitive, and setTargetMethodPrefix can replace the prefix.
		return invocation.getProxy().getMethod().startsWith(this.targetMethodPrefix);
	}

	/**
	 * 
	 * @param {@link ScopedModelDriven} action
	 * @return {@link ProcessInstanceDataForm} form
	 */
	private ProcessInstanceDataForm getForm(ScopedModelDriven<ProcessInstanceDataForm> action) {

		ProcessInstanceDataForm form = null;
		try {
			// A getModel failure is logged and treated like a null model, so a fresh empty form is
			// used and then built from the request.
			form = action.getModel();
		} catch (Exception e) {
			log.error("cannot get ProcessInstanceDataForm", e);
		}

		if (form == null) {
			form = new ProcessInstanceDataForm();
		}
		return form;
	}

	private void buildForm(ActionInvocation invocation, ScopedModelDriven<ProcessInstanceDataForm> action, ProcessInstanceDataForm form) {

		Map<String, Object> parameters = invocation.getInvocationContext().getParameters();
		Long processInstanceId = ParameterUtils.getFirstAsLong(parameters, "processInstanceId");

		// A matching save request without the parameter fails here rather than running the action
		// on an unprepared form.
		if (processInstanceId == null) {
			throw new IllegalArgumentException("processInstanceId is null");
		}

		form.setProcessInstanceId(processInstanceId);
		pdvQbpmContext.prepareForm(form);
		action.setModel(form);
	}

	public void setTargetMethodPrefix(String targetMethodPrefix) {
		this.targetMethodPrefix = targetMethodPrefix;
	}
}
