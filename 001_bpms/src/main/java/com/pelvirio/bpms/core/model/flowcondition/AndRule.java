/*
 * Top-level branch condition, read from an and XML element, that passes only when every child rule
 * passes. Children are added in order through addRule or by JAXB, and evaluate checks them in that
 * order. getRules returns the live list, so changes to it affect evaluation.
 */
package com.pelvirio.bpms.core.model.flowcondition;

import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.model.processdata.ValidationRule;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 分岐最上位の And Rule
 */
@XmlRootElement(name = "and")
@XmlAccessorType(XmlAccessType.NONE)
public class AndRule extends FlowConditionRuleBase implements ValidationRule {
    /**
     * JAXB fills this list only from data-rule and quser-data-rule child elements; any other child
     * element is not bound here.
     */
    @XmlElementRefs({@XmlElementRef(type = DataRule.class), @XmlElementRef(type = QuserDataRule.class)})
	private List<FlowConditionRule> rules = new ArrayList<FlowConditionRule>();

    /**
     * 次のRuleを追加する
     * @param rule
     */
    public void addRule(FlowConditionRule rule) {
    	this.rules.add(rule);
    }

    /**
     * @return rules
     */
    public List<FlowConditionRule> getRules() {
    	return this.rules;
    }

    /**
     * @param index
     * @return rules[index]
     */
    public FlowConditionRule getRule(int index) {
        return rules.get(index);
    }

	/*
	 * Rule内のすべてのRuleの評価を実行
	 */
	@Override
	public boolean evaluate(List<ProcessDataInstance> dataInstances) {
		// An empty rule list gives false, not the true an empty conjunction would give.
		if (rules.size() == 0) {
			return false;
		}
		for (FlowConditionRule rule : rules) {
			// Stops at the first false, so later rules are not evaluated and cannot throw.
			if (rule.evaluate(dataInstances) == false) {
				return false;
			}
		}
		return true;
	}
}
