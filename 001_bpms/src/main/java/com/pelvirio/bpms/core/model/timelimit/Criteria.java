package com.pelvirio.bpms.core.model.timelimit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * What a time limit is counted from: a time of the workitem or process instance
 * (TimeMethodCriteria), or the value of a date data item (ProcessDataCriteria).
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Criteria {
}
