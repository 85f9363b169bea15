/*
 * Records one run of an Event on a Token within a process instance, storing its times, its state
 * and the swimlane instance whose swimlane matches the event's node. start stamps the start time
 * and persists. For message throw events it then hands the instance to EventInstanceQueueService;
 * for all other events it runs the EventManager's handler through startAsync. finish and fail
 * stamp the end time and tell the token through the same queue-or-direct split, then set the state
 * and persist. notifyProcessStopped closes instances that are still STARTED without telling the
 * token. Every save goes through an Executor built from the token.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.Executor;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.event.EventHandler;
import com.pelvirio.bpms.core.event.EventManager;
import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.model.observer.EventInstanceEventHandler;
import com.pelvirio.bpms.core.service.EventInstanceQueueService;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;

@Entity
@Table(name = "event_instance")
public class EventInstance implements Serializable, NodeInstance {

	public enum State {
		STARTED, ENDED, FAILED;
		@Override
		public String toString() {
			MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext().getApplicationContext();
			Locale locale = QbpmConfiguration.getLocale();
			// No default message is given, so a missing label.EventInstance.State.* key makes the
			// MessageSource throw instead of returning the name.
			return messageSource.getMessage("label.EventInstance.State." + name(), null, locale);
		}
	}

	private static Log log = LogFactory.getLog(EventInstance.class);

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne(targetEntity = Event.class)
	@JoinColumn(name = "event_id", referencedColumnName = "id", nullable = false)
	private Event event;

	@ManyToOne(targetEntity = ProcessInstance.class)
	@JoinColumn(name = "process_instance_id", referencedColumnName = "id", nullable = false)
	private ProcessInstance processInstance;

	@ManyToOne(targetEntity = SwimlaneInstance.class)
	@JoinColumn(name = "swimlane_instance_id", referencedColumnName = "id")
	private SwimlaneInstance swimlaneInstance;

	@ManyToOne(targetEntity = Token.class)
	@JoinColumn(name = "token_id", referencedColumnName = "id", nullable = false)
	private Token token;

	@Column(name = "start_datetime")
	private Timestamp startDatetime;

	@Column(name = "end_datetime")
	private Timestamp endDatetime;

	@Column(name = "state", columnDefinition = "integer", nullable = false)
	@Enumerated
	private EventInstance.State state = State.STARTED;

	public EventInstance() {
	}

	public EventInstance(Event event, Token token) {
		this();
		this.event = event;
		this.token = token;
		// The token must already belong to a process instance, because its swimlane instances are
		// scanned next.
		this.processInstance = token.getProcessInstance();
		for (SwimlaneInstance si : this.processInstance.getSwimlaneInstances()) {
			// Swimlane ids are compared by value and the first match wins. When none matches,
			// swimlaneInstance stays null, which its nullable column allows.
			if (si.getSwimlane().getId().longValue() == event.getNode().getSwimlane().getId().longValue()) {
				this.swimlaneInstance = si;
				break;
			}
		}
	}

	public void start() {
		log.debug("created");
		startDatetime = new CurrentTimestamp();
		// The instance is persisted before the queue or handler is reached, so it already exists
		// in storage with its start time when they receive it.
		persist();

		if (getEvent().getEventType() == Event.Type.INTERMEDIATE_EVENT_MESSAGE_THROW) {
			EventInstanceQueueService eventInstanceQueueService = QbpmConfiguration.getApplicationContext().getBean(EventInstanceQueueService.class);
			eventInstanceQueueService.sendStartMessage(this);
		} else {
			startAsync();
		}
	}

	public void startAsync() {
		EventManager eventManager = QbpmConfiguration.getApplicationContext().getBean(EventManager.class);
		EventHandler eventHandler = eventManager.getHandler(getEvent());
		// Runs the handler that the EventManager picks for this event, passing this instance.
		eventHandler.execute(this);
	}

	public void finish() throws TokenIllegalStateException {
		finish(State.ENDED, true);
	}

	public void fail() throws TokenIllegalStateException {
		finish(State.FAILED, true);
	}

	/**
	 * @param state the state to set
	 * @param notifyToToken
	 * true to report the finished execution to the token, false to only record the end of this instance
	 * @throws TokenIllegalStateException
	 */
	private void finish(EventInstance.State state, boolean notifyToToken) throws TokenIllegalStateException {
		// The end time is set before notifying. If the notification throws
		// TokenIllegalStateException, the state change and persist below are skipped and the end
		// time exists only in memory.
		endDatetime = new CurrentTimestamp();
		if (notifyToToken) {
			if (getEvent().getEventType() == Event.Type.INTERMEDIATE_EVENT_MESSAGE_THROW) {
				EventInstanceQueueService eventInstanceQueueService = QbpmConfiguration.getApplicationContext().getBean(EventInstanceQueueService.class);
				eventInstanceQueueService.sendFinishedMessage(this);
			} else {
				finishAsync();
			}
		}

		// The state is set after notification, so code reached during notification still sees
		// STARTED.
		this.state = state;
		persist();
	}

	public void finishAsync() throws TokenIllegalStateException {
		// Tells the token that execution of this event's node, identified by its id, has finished.
		token.notifyFinishExecution(getEvent().getNode().getId());
	}

	public void notifyProcessStopped() {
		// Instances already ENDED or FAILED are left unchanged.
		if (this.state == State.STARTED) {
			try {
				// End events that were stopped are recorded as ENDED and all others as FAILED.
				// notifyToToken is false, so only the end time, state and save are applied and the
				// token is not told.
				if (event.getEventType().isEndEvent()) {
					finish(State.ENDED, false);
				} else {
					finish(State.FAILED, false);
				}
			} catch (TokenIllegalStateException ex) {
				// ignore
			}
		}
	}

	private void persist() {
		new Executor(token).persist(this);
	}

	private void fireEventInstanceHandlerOnStart() {
		QbpmContext qbpmContext = QbpmConfiguration.getCurrentQbpmContext();
		if (qbpmContext == null) {
			return;
		}
		EventInstanceEventHandler eventInstanceEventHandler = QbpmConfiguration.getApplicationContext().getBean(EventInstanceEventHandler.class);
		eventInstanceEventHandler.onStart(this);
	}

	private void fireEventInstanceHandlerOnFinish() {
		QbpmContext qbpmContext = QbpmConfiguration.getCurrentQbpmContext();
		if (qbpmContext == null) {
			return;
		}
		EventInstanceEventHandler eventInstanceEventHandler = QbpmConfiguration.getApplicationContext().getBean(EventInstanceEventHandler.class);
		eventInstanceEventHandler.onFinish(this);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public SwimlaneInstance getSwimlaneInstance() {
		return swimlaneInstance;
	}

	public void setSwimlaneInstance(SwimlaneInstance swimlaneInstance) {
		this.swimlaneInstance = swimlaneInstance;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public Timestamp getStartDatetime() {
		return startDatetime;
	}

	public void setStartDatetime(Timestamp startDatetime) {
		this.startDatetime = startDatetime;
	}

	public Timestamp getEndDatetime() {
		return endDatetime;
	}

	public void setEndDatetime(Timestamp endDatetime) {
		this.endDatetime = endDatetime;
	}

	public EventInstance.State getState() {
		return state;
	}

	@Override
	public Node.Type getNodeType() {
		return Node.Type.EVENT;
	}

	@Override
	public Timestamp getCreateDatetime() {
		// The creation time is the start time, so it is null until start runs.
		return startDatetime;
	}

	@Override
	public String toString() {
		// Yields, for example, ei[id:5 state:STARTED], followed by the process instance and event
		// texts when they are set.
		StringBuilder sb = new StringBuilder("ei[");
		sb.append("id:" + id);
		sb.append(" state:" + state.name() + "]");
		if (processInstance != null) {
			sb.append(" " + processInstance.toString());
		}
		if (event != null) {
			sb.append(" " + event.toString());
		}
		return sb.toString();
	}
}
