/*
 * Base Struts action whose model is a ProcessDataForm; validation is delegated to the form, and
 * the resulting field errors can be copied into a KeyValueListedErrors.
 */
package com.pelvirio.bpms.userweb.action;

import com.opensymphony.xwork2.interceptor.ScopedModelDriven;
import com.pelvirio.bpms.core.error.KeyValueListedErrors;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.ProcessDataForm;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;
import java.util.Map;

public abstract class AbstractDataFormAction<T extends ProcessDataForm> extends
		ActionSupport implements ScopedModelDriven<T> {

	/**
	 * Takes the second space-separated token of the string, so "$Rev: 14119 $" yields 14119.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);

	private T model;

	@Override
	public T getModel() {
		return model;
	}

	@Override
	public String getScopeKey() {
		return null;
	}

	@Override
	public void setModel(T model) {
		this.model = model;
		// The model must not be null; each writable field is reset whenever a model is set, while
		// read-only fields keep their values.
		for (FormData formData : model.getData().values()) {
			if (formData.getAccessibility().isWritable()) {
				formData.reset();
			}
		}
	}

	@Override
	public void setScopeKey(String key) {
	}

	@Override
	public void validate() {
		model.validate(this, this);
	}

	public void buildError(KeyValueListedErrors error) {
		for (Map.Entry<String, List<String>> entry : this.getFieldErrors().entrySet()) {
			for (String detail : entry.getValue()) {
				error.addEntry(entry.getKey(), detail);
			}
		}
	}

}
