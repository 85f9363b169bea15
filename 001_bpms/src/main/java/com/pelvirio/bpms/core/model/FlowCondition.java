/*
 * Holds one branch condition of a node: which outgoing flow it guards, its place in the evaluation
 * order, whether it is the default, and its split type. The rule is kept as text in condition,
 * parsed on first use into a FlowConditionRule by the FlowConditionRuleArchiver bean, then cached.
 * examine evaluates that rule against the process data instances that ProcessDataService finds for
 * a process instance. resetReferenceId rewrites the definition ids inside the rule and saves the
 * re-marshalled text.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.archiver.FlowConditionRuleArchiver;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.service.ProcessDataService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "flow_condition")
public class FlowCondition implements Persistable, Comparable<FlowCondition>,
		Serializable {

	@XmlTransient
	@Id
	@GeneratedValue
	private Long id;

	@XmlTransient
	@ManyToOne(targetEntity = Node.class)
	@JoinColumn(name = "node_id", referencedColumnName = "id", nullable = false)
	private Node node;

	@XmlIDREF
	@XmlElement(name = "flow-id")
	@ManyToOne(targetEntity = Flow.class)
	@JoinColumn(name = "flow_id", referencedColumnName = "id", nullable = false)
	private Flow flow;

	@XmlElement
	@Column(name = "name", nullable = true, length = 1000)
	private String name;

	@XmlElement
	@Column(name = "condition", nullable = true, length = 1000000)
	private String condition;

	@XmlTransient
	@Transient
	private FlowConditionRule conditionRule;

	@XmlEnum
	public static enum SplitType {
		@XmlEnumValue("0")
		XOR,
		@XmlEnumValue("1")
		OR
	}

	@XmlElement(name = "split-type")
	@Column(name = "split_type", nullable = false)
	@Enumerated
	private SplitType splitType;

	/**
	 * Must not be null.
	 */
	@XmlElement(name = "default-flow")
	@Column(name = "default_flow", nullable = false)
	private Boolean defaultFlow;

	/**
	 * Sort key for compareTo; lower values come first.
	 */
	@XmlElement(name = "condition-order")
	@Column(name = "condition_order", nullable = false)
	private Integer conditionOrder;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Flow getFlow() {
		return flow;
	}

	public void setFlow(Flow flow) {
		this.flow = flow;
	}

	public String getName() {
		return name;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public FlowConditionRule getConditionRule() throws ParseException {
		// Parses only while no rule is cached and text exists, so later calls reuse the first
		// result; with no text it returns null.
		if (conditionRule == null && condition != null) {
			conditionRule = QbpmConfiguration.getApplicationContext()
				.getBean(FlowConditionRuleArchiver.class)
				.unmarshal(condition);
		}
		return conditionRule;
	}

	public List<DataRule> findDataRules() throws ParseException {
		FlowConditionRule rootRule = getConditionRule();
		List<DataRule> dataRules = new ArrayList<DataRule>();
		if (rootRule == null) {
			return dataRules;
		}
		// Only a root AndRule is searched, and only its direct DataRule children are kept: for
		// And(Data a, Or(Data b), Data c) the result is [a, c], while a root that is itself a
		// DataRule gives an empty list.
		if (rootRule instanceof AndRule) {
			AndRule andRule = (AndRule)rootRule;
			for (FlowConditionRule rule : andRule.getRules()) {
				if (rule instanceof DataRule) {
					DataRule dataRule = (DataRule)rule;
					dataRules.add(dataRule);
				}
			}
		}

		return dataRules;
	}

	public void setConditionRule(FlowConditionRule conditionRule) {
		this.conditionRule = conditionRule;
	}

	public void resetReferenceId(Map<Long, ProcessDataDefinition> definitionMap)
			throws ParseException {
		boolean needPersist = false;

		for (DataRule dataRule : findDataRules()) {
			// Keys are the ids now in the rule, and the mapped definition supplies the new id,
			// e.g. 5 mapped to a definition with id 42 turns 5 into 42. A missing key throws
			// ParseException, leaving earlier rules changed in memory but nothing saved.
			if (!definitionMap.containsKey(dataRule.getDefinitionId())) {
				throw new ParseException("ProcessDataDefinition not found : " +
						getCondition());
			}

			dataRule.setDefinitionId(
					definitionMap.get(dataRule.getDefinitionId()).getId());
			needPersist = true;
		}

		// Skipped when there are no data rules; the text is re-marshalled before persisting so the
		// stored condition carries the new ids.
		if (needPersist) {
			marshalAllocationRuleObject();
			persist();
		}

	}

	private void marshalAllocationRuleObject() throws ParseException {
		// Leaves condition untouched when no rule has been parsed or set.
		if (conditionRule != null) {
			this.condition = QbpmConfiguration.getApplicationContext()
					.getBean(FlowConditionRuleArchiver.class)
					.marshal(conditionRule);
		}
	}

	/**
	 * @return the splitType
	 */
	public SplitType getSplitType() {
		return splitType;
	}

	/**
	 * @param splitType the splitType to set
	 */
	public void setSplitType(SplitType splitType) {
		this.splitType = splitType;
	}

	public Boolean getDefaultFlow() {
		return defaultFlow;
	}

	public void setDefaultFlow(Boolean defaultFlow) {
		this.defaultFlow = defaultFlow;
	}

	public Integer getConditionOrder() {
		return conditionOrder;
	}

	public void setConditionOrder(Integer conditionOrder) {
		this.conditionOrder = conditionOrder;
	}

	public void persist() {
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}

	/**
	 * Compares two FlowCondition objects using conditionOrder.
	 */
	public int compareTo(FlowCondition o) {
		// Both orders must be non-null for unboxing; e.g. 3 against 7 gives -4, so the order is
		// ascending.
		return conditionOrder - o.conditionOrder;
	}

	/**
	 * Examine the condition holds true or not for the given process instance.
	 * @param process the process instance to be examined.
	 */
	public boolean examine(ProcessInstance process) {
		try {
			// A ParseException surfaces unchecked as a RuntimeException that keeps it as the
			// cause.
			return examineRuleElement(getConditionRule(), process);
		} catch (ParseException e) {
			throw new RuntimeException("不正なフロー条件", e);
		}
	}

	/**
	 * Evaluates the given rule against the process data instances of the
	 * given process instance.
	 * @param rule the rule to be examined
	 * @param process the process instance to be examined
	 */
	private boolean examineRuleElement(FlowConditionRule rule,
			ProcessInstance process) {
		// The data instances are fetched again on each call.
		return rule.evaluate(QbpmConfiguration.getApplicationContext()
			.getBean(ProcessDataService.class)
			.findProcessDataInstances(process));
	}

}
