/*
 * Form field that has no value: getValue returns null and setValue ignores its argument, so
 * isEmpty is always true and the type-specific validation never runs.
 */
package com.pelvirio.bpms.core.model.formdata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.ObjectUtils;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class HtmlPanel extends FormData<ObjectUtils.Null> {

	@Override
	public ObjectUtils.Null getValue() {
		return null;
	}

	@Override
	public void setValue(ObjectUtils.Null value) {
	}

}
