/*
 * Result element for a work item form submission, written as result with a success attribute and
 * an errors element that is either a ProcessDataValidationErrors or a KeyValueListedErrors.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.error.KeyValueListedErrors;
import com.pelvirio.bpms.core.error.ProcessDataValidationErrors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.NONE)
public class WorkitemFormResult {
	@XmlAttribute(name = "success")
	private boolean success = true;
	@XmlElementRefs({ @XmlElementRef(type = ProcessDataValidationErrors.class),
			@XmlElementRef(type = KeyValueListedErrors.class) })
	private KeyValueListedErrors errors;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public KeyValueListedErrors getErrors() {
		return errors;
	}

	public void setErrors(KeyValueListedErrors errors) {
		this.errors = errors;
	}
}
