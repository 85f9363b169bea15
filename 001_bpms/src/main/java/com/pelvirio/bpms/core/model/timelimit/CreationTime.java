package com.pelvirio.bpms.core.model.timelimit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Counted from the creation: of the workitem, or the start of the process instance.
 */
@XmlRootElement(name = "creation-time", namespace = TimeLimit.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class CreationTime extends TimeMethod {
}
