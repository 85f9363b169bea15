package com.pelvirio.bpms.core.model.timelimit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Counted from a time of the workitem itself.
 */
@XmlRootElement(name = "workitem", namespace = TimeLimit.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class WorkitemCriteria extends TimeMethodCriteria {
}
