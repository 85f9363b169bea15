/*
 * Holds a condition on a table field, read from a "table" XML element. Only the shared view method
 * can be unmarshalled, and there is no value element, so getValue always returns null.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.processdata.InstanceList;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "table")
@XmlAccessorType(XmlAccessType.NONE)
public class ListCriteria extends AbstractDataCriteria {

    /**
     * The view method is the only element accepted here.
     */
    @XmlElementRefs({ @XmlElementRef(type = AbstractDataCriteria.ViewMethod.class) })
	private AbstractConditionMethod method;

	@Override
	public AbstractConditionMethod getMethod() {
		return method;
	}

	public void setMethod(AbstractConditionMethod method) {
		this.method = method;
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceList.class;
	}
}
