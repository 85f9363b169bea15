/*
 * Branch condition, read from a true XML element, that passes whatever data is present.
 */
package com.pelvirio.bpms.core.model.flowcondition;

import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 必ず正の値を返す特殊なRule
 */
@XmlRootElement(name = "true")
@XmlAccessorType(XmlAccessType.NONE)
public class TrueRule extends FlowConditionRuleBase {
	@Override
	public boolean evaluate(List<ProcessDataInstance> dataInstances) {
		// dataInstances is never read, so empty or null lists also give true.
		return true;
	}
}
