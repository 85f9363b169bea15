/*
 * Models a persisted, XML-mapped process event attached to a node and classified by a Type, which
 * also groups the types into start, end, intermediate and blocking sets. The type-specific detail
 * is kept twice: as a transient EventDetail object and as the XML string in the event_detail
 * column. The ProcessParser bean keeps the two in step, with getDetail parsing lazily and
 * setDetail serializing at once. setEventDefinition turns a plain definition string into a detail
 * for the timer-start and message-throw types. resetReferenceId rewrites data definition ids
 * inside a message-throw detail and then persists.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.archiver.ProcessParser;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.event.EventDetail;
import com.pelvirio.bpms.core.model.event.MessageThrowIntermediateEventDetail;
import com.pelvirio.bpms.core.model.event.TimerStartEventDetail;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

@Entity
@XmlAccessorType(XmlAccessType.NONE)
@Table(name = "event")
public class Event implements Persistable, Serializable {

	@Id
	@GeneratedValue
	@XmlAttribute
	private Long id;

	@OneToOne
	@JoinColumn(name = "node_id", referencedColumnName = "id", nullable = false)
	private Node node;

	@XmlEnum
	public enum Type {
		@XmlEnumValue("0")
		START_EVENT_TIMER,
		@XmlEnumValue("1")
		START_EVENT_MESSAGE,
		@XmlEnumValue("2")
		START_EVENT,
		@XmlEnumValue("3")
		END_EVENT,
		@XmlEnumValue("4")
		INTERMEDIATE_EVENT_MESSAGE_THROW,
		@XmlEnumValue("5")
		INTERMEDIATE_EVENT_MESSAGE_RECEIVE,
		@XmlEnumValue("6")
		TERMINATE_END_EVENT,
		/**
		 * NULL_EVENT maps to "-1" in XML, but the column uses the ordinal, so it is stored as 7
		 * while TERMINATE_END_EVENT is stored as 6. Adding or reordering constants changes the
		 * stored values.
		 */
		@XmlEnumValue("-1")
		NULL_EVENT;

		private static final Set<Type> startEvents = EnumSet.of(START_EVENT_TIMER,
				START_EVENT_MESSAGE,
				START_EVENT);
		private static final Set<Type> endEvents = EnumSet.of(END_EVENT, TERMINATE_END_EVENT);
		private static final Set<Type> intermediateEvents = EnumSet.of(INTERMEDIATE_EVENT_MESSAGE_THROW,
				INTERMEDIATE_EVENT_MESSAGE_RECEIVE);
		/**
		 * Only the message receive event counts as blocking; the message throw event is
		 * intermediate but not blocking.
		 */
		private static final Set<Type> blockingEvents = EnumSet.of(INTERMEDIATE_EVENT_MESSAGE_RECEIVE);

		public boolean isStartEvent() {
			return startEvents.contains(this);
		}

		public boolean isEndEvent() {
			return endEvents.contains(this);
		}

		public boolean isIntermediateEvent() {
			return intermediateEvents.contains(this);
		}

		public boolean isBlocking() {
			return blockingEvents.contains(this);
		}

		@Override
		public String toString() {
			MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext().getApplicationContext();
			Locale locale = QbpmConfiguration.getLocale();
			// The constant name is passed as the default message, so a missing label.Event.Type.*
			// key yields, for example, START_EVENT rather than an exception.
			return messageSource.getMessage("label.Event.Type." + name(), null, name(), locale);
		}
	}

	@XmlElement
	@Column(name = "event_type", nullable = false)
	@Enumerated
	private Type eventType;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Type getEventType() {
		return eventType;
	}

	public void setEventType(Type eventType) {
		this.eventType = eventType;
	}

	@Transient
	private EventDetail detail = null;

	@Column(name = "event_detail", length = 1000000, nullable = true)
	private String detailXml = null;

	@XmlElementRefs({
			@XmlElementRef(type = TimerStartEventDetail.class),
			@XmlElementRef(type = MessageThrowIntermediateEventDetail.class) })
	public EventDetail getDetail() {
		// Parses only once and returns the cached object afterwards, so edits made to that object
		// reach detailXml only through setDetail. A null detailXml gives null, and a parse failure
		// is rethrown as IllegalArgumentException.
		if (detail == null && detailXml != null) {
			try {
				ProcessParser parser = QbpmConfiguration.getApplicationContext().getBean(ProcessParser.class);
				detail = parser.unmarshalEventDetail(detailXml);
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return detail;
	}

	public void setDetail(EventDetail detail) {
		this.detail = detail;
		// Null clears both forms. Otherwise the XML column is rewritten at once, so detailXml
		// matches the last object passed in.
		if (detail == null) {
			detailXml = null;
			return;
		}

		try {
			ProcessParser parser = QbpmConfiguration.getApplicationContext().getBean(ProcessParser.class);
			detailXml = parser.marshalEventDetail(detail);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Column(name = "event_definition", length = 1000000, nullable = true)
	private String eventDefinition;

	/**
	 * Rewrites the data definition ids referenced by a message throw event and persists the result.
	 */
	public void resetReferenceId(Map<Long, ProcessDataDefinition> dataDefinitionMap) throws ParseException {
		if (getEventType() == Type.INTERMEDIATE_EVENT_MESSAGE_THROW) {
			// rewriteDataDefinitionId changes the cached object in place, so setDetail is called
			// again to serialize it into detailXml before persist. Without that call the stored
			// XML would keep the old ids.
			MessageThrowIntermediateEventDetail castedDetail = (MessageThrowIntermediateEventDetail) getDetail();
			castedDetail.rewriteDataDefinitionId(dataDefinitionMap);
			setDetail(getDetail());
			persist();
		}
	}

	@XmlElement(name = "event-definition")
	public String getEventDefinition() {
		return null;
	}

	public void setEventDefinition(String eventDefinition) {
		// A blank string leaves the detail untouched but is still stored below. eventType must be
		// set before this call, since an unset or other type takes the else branch and clears the
		// detail.
		if (!StringUtils.isBlank(eventDefinition)) {
			if (this.eventType == Type.START_EVENT_TIMER) {
				// A timer start gets a SINGLE init type with the string as its cron expression; a
				// message throw gets an SMTP message with the string as its content.
				TimerStartEventDetail timerDetail = new TimerStartEventDetail();
				timerDetail.setInitType(TimerStartEventDetail.InitType.SINGLE);
				timerDetail.setCron(eventDefinition);
				setDetail(timerDetail);
			} else if (this.eventType == Type.INTERMEDIATE_EVENT_MESSAGE_THROW) {
				MessageThrowIntermediateEventDetail messageDetail = new MessageThrowIntermediateEventDetail();
				messageDetail.setMessageType(MessageThrowIntermediateEventDetail.MessageType.SMTP);
				messageDetail.setSmtpContent(eventDefinition);
				setDetail(messageDetail);
			} else {
				setDetail(null);
			}
		}
		this.eventDefinition = eventDefinition;
	}

	@Override
	public void persist() {
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}

	@Override
	public String toString() {
		// Yields, for example, e[type:END_EVENT], followed by the node's own text when a node is
		// set.
		StringBuilder sb = new StringBuilder("e[");
		sb.append("type:" + eventType.name() + "]");
		if (node != null) {
			sb.append(" " + node.toString());
		}
		return sb.toString();
	}
}
