/*
 * Mapped superclass for workitem triggers. It stores a trigger type and an action list that is
 * persisted as an XML string. The action list is converted on demand with the ProcessParser bean,
 * parsed once on first read and re-marshalled on every write, so the object and its stored XML
 * stay in step.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.archiver.ProcessParser;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.trigger.TriggerActionList;

import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.ObjectUtils;
import org.springframework.context.MessageSource;

@XmlAccessorType(XmlAccessType.NONE)
@MappedSuperclass
public abstract class AbstractTrigger {

	@XmlTransient
	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Each type is tied to the workitem state it reacts to; the time-limit types have no state.
	 */
	@XmlEnum
	public static enum TriggerType {
		@XmlEnumValue("offer")
		OFFER(Workitem.State.OFFERED),
		@XmlEnumValue("allocate")
		ALLOCATE(Workitem.State.ALLOCATED),
		@XmlEnumValue("start")
		START(Workitem.State.STARTED),
		@XmlEnumValue("end")
		END(Workitem.State.ENDED),
		@XmlEnumValue("time-limit")
		TIME_LIMIT(null),
		TIME_LIMIT_1HOUR_BEFORE(null),
		TIME_LIMIT_1DAY_BEFORE(null),
		AUTO_ALLOCATE(Workitem.State.ALLOCATED),
		;

		private Workitem.State relatedState;

		private TriggerType(Workitem.State relatedState) {
			this.relatedState = relatedState;
		}

		/**
		 * This uses a null-safe comparison, so a null state matches TIME_LIMIT,
		 * TIME_LIMIT_1HOUR_BEFORE and TIME_LIMIT_1DAY_BEFORE. ALLOCATE and AUTO_ALLOCATE both
		 * match ALLOCATED.
		 */
		public boolean equals(Workitem.State state) {
			return ObjectUtils.equals(relatedState, state);
		}

		@Override
		public String toString() {
			return toString(QbpmConfiguration.getLocale());
		}

		/**
		 * The label key is built from the constant name; for example, START looks up
		 * "label.QuserTrigger.TriggerType.START".
		 */
		public String toString(Locale locale) {
			MessageSource messageSource = QbpmConfiguration
					.getCurrentQbpmContext().getApplicationContext();
			return messageSource.getMessage("label.QuserTrigger.TriggerType."
					+ this.name(), null, locale);

		}

	}

	public TriggerType getTrigger() {
		return trigger;
	}

	public void setTrigger(TriggerType trigger) {
		this.trigger = trigger;
	}

	@XmlAttribute(name = "on")
	@Enumerated
	@Column(name = "trigger_type", nullable = false)
	private TriggerType trigger;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Transient
	private TriggerActionList actionList;

	@Column(name = "actions", length = 1000000)
	private String actionsXml;

	/**
	 * The parsed list is cached in the transient field. Later changes to actionsXml made without
	 * going through the setter are not seen once the cache is filled. A parse error is rethrown
	 * unchecked as IllegalArgumentException.
	 */
	@XmlElementRef(type = TriggerActionList.class)
	public TriggerActionList getActionList() {
		if (actionList == null && actionsXml != null) {
			try {
				actionList = QbpmConfiguration.getApplicationContext()
						.getBean(ProcessParser.class)
						.unmarshalActions(actionsXml);
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return actionList;
	}

	/**
	 * Null clears both the object and the XML. Otherwise the XML is regenerated at once, so a
	 * marshalling failure throws before the entity is saved.
	 */
	public void setActionList(TriggerActionList actionList) {
		this.actionList = actionList;
		if (actionList == null) {
			actionsXml = null;
			return;
		}
		try {
			actionsXml = QbpmConfiguration.getApplicationContext().getBean(
					ProcessParser.class).marshalActions(actionList);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
