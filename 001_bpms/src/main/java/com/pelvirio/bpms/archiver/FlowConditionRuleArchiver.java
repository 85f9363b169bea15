/*
 * Converts a single flow-condition rule to and from XML wrapped in a condition element. The
 * private FlowConditionRuleRoot class is the JAXB root, and its one field holds either an AndRule
 * or a TrueRule, chosen by the child element's name. unmarshal unwraps that field after checking
 * that it is present and, for an and-rule, not empty. marshal wraps the given rule in a fresh root
 * before writing it. Both methods share one marshaller and one unmarshaller and are synchronized
 * on the instance.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.flowcondition.TrueRule;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.stereotype.Component;

@Component
public class FlowConditionRuleArchiver {

	private Unmarshaller unmarshaller;

	private Marshaller marshaller;

	public FlowConditionRuleArchiver() throws ParseException {
		try {
			JAXBContext jc = JAXBContext.newInstance(FlowConditionRuleRoot.class);
			this.unmarshaller = jc.createUnmarshaller();
			this.marshaller = jc.createMarshaller();
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
	}

	/**
	 * condition 要素のアンマーシャル
	 */
	public synchronized FlowConditionRule unmarshal(String s) throws ParseException {
		StringReader r = new StringReader(s);
		try {
			FlowConditionRuleRoot rootRule = (FlowConditionRuleRoot) unmarshaller.unmarshal(r);
			// These checks turn well-formed but empty input into ParseException: "<condition/>"
			// leaves rootRule null, and "<condition><and/></condition>" yields an AndRule with
			// zero child rules.
			if (rootRule.getRootRule() == null)
				throw new ParseException("rule element not found");
			if (rootRule.getRootRule() instanceof AndRule && ((AndRule) rootRule.getRootRule()).getRules().size() == 0) {
				throw new ParseException("<and> element does not contain child rule");
			}
			return rootRule.getRootRule();
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
	}

	public synchronized String marshal(FlowConditionRule rule) throws ParseException {
		// A null rule is a caller error and raises IllegalArgumentException instead of
		// ParseException.
		if (rule == null)
			throw new IllegalArgumentException("rule != null");
		StringWriter w = new StringWriter();
		try {
			FlowConditionRuleRoot rootRule = new FlowConditionRuleRoot();
			rootRule.setRootRule(rule);
			marshaller.marshal(rootRule, w);
		} catch (JAXBException e) {
			throw new ParseException(e);
		}
		return w.toString();

	}

	/**
	 * XmlAccessType.NONE binds only the annotated field, so the getter and setter pair is not
	 * mapped as a second property.
	 */
	@XmlRootElement(name = "condition")
	@XmlAccessorType(XmlAccessType.NONE)
	private static class FlowConditionRuleRoot {
		/**
		 * The child element's name selects the Java type, and only AndRule and TrueRule are
		 * accepted as the direct child of condition.
		 */
		@XmlElementRefs({ @XmlElementRef(type = AndRule.class), @XmlElementRef(type = TrueRule.class) })
		private FlowConditionRule rootRule;

		public FlowConditionRule getRootRule() {
			return rootRule;
		}

		public void setRootRule(FlowConditionRule rootRule) {
			this.rootRule = rootRule;
		}

	}

}
