/*
 * Handles intermediate message receive events arriving from outside. findForm finds the single
 * waiting token and started event instance for a process instance and node and builds a form.
 * receive merges a submitted form into process data and finishes its event instance. It reads the
 * event instance id that findForm puts on the form. processError turns a failure into an XML error
 * string and mails those responsible.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.dao.EventInstanceDao;
import com.pelvirio.bpms.core.dao.TokenDao;
import com.pelvirio.bpms.core.error.IntermediateMessageReceiveEventError;
import com.pelvirio.bpms.core.exception.IntermediateMessageReceiveEventException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.file.FileRepositoryLicenseEception;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.formdata.EventForm;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.parser.JaxbParser;
import com.pelvirio.bpms.core.service.ProcessDataService;

import java.io.IOError;
import java.util.List;
import java.util.Set;

import javax.persistence.LockModeType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class IntermediateEventMessageReceiveServiceImpl extends AbstractEventHandler implements IntermediateEventMessageReceiveService {
	private static final Log log = LogFactory.getLog(IntermediateEventMessageReceiveServiceImpl.class);

	@Autowired
	private TokenDao tokenDao;

	@Autowired
	private EventInstanceDao eventInstanceDao;

	@Autowired
	private ProcessDataService processDataService;

	@Autowired
	private IntermediateEventErrorMailService intermediateEventErrorMailService;

	/**
	 * Execution does no work; this event type advances only through receive.
	 */
	public void execute(EventInstance eventInstance) {
	}

	/**
	 * Naming the exception makes Spring roll back when it is thrown, undoing any data already
	 * merged.
	 */
	@Transactional(rollbackFor = IntermediateMessageReceiveEventException.class)
	public void receive(EventForm eventForm) throws IntermediateMessageReceiveEventException {

		// Reloading, write-locking and refreshing serializes concurrent submissions for one event;
		// the second one sees the state the first left and fails the STARTED check.
		EventInstance ei = eventInstanceDao.find(eventForm.getEventInstance().getId());
		eventInstanceDao.lock(ei, LockModeType.PESSIMISTIC_WRITE);
		eventInstanceDao.refresh(ei);

		if (log.isInfoEnabled()) {
			log.info(new StringBuilder(ei.toString()).append(" receive").toString());
		}

		// Only a STARTED instance may receive; otherwise the error is "active token not found"
		// with process instance id and node number.
		if (ei.getState() != EventInstance.State.STARTED) {
			throw buildException(ei);
		}

		ProcessInstance pi = ei.getProcessInstance();
		try {

			// Storage failures, IO or license, become IntermediateMessageReceiveEventException
			// carrying the cause's message, so the transaction rolls back.
			processDataService.mergeProcessDataInstances(pi, ei.getToken().getNode(), eventForm);

		} catch (FileRepositoryIOException fe) {
			if (log.isWarnEnabled()) {
				log.warn(ei.toString(), fe);
			}
			//TODO:Use message
			throw new IntermediateMessageReceiveEventException("failure to add file",
					fe.getMessage());
		} catch (FileRepositoryLicenseEception ex) {
			if (log.isWarnEnabled()) {
				log.warn(ei.toString(), ex);
			}
			throw new IntermediateMessageReceiveEventException("failure to add file",
					ex.getMessage());
		}
		try {
			// A TokenIllegalStateException from finish is reported the same way as an event that
			// is not started.
			ei.finish();
		} catch (TokenIllegalStateException e) {
			throw buildException(ei);
		}

	}

	/**
	 * Example: instance 42 with the event at node 3 gives "processInstanceId=42, nodeNumber=3".
	 */
	private IntermediateMessageReceiveEventException buildException(EventInstance ei) {

		ProcessInstance pi = ei.getProcessInstance();
		String parameterMessage = String.format("processInstanceId=%d, nodeNumber=%d",
				pi.getId(), ei.getEvent().getNode().getNodeNumber());
		return new IntermediateMessageReceiveEventException("active token not found", parameterMessage);
	}

	/**
	 * Both ids are required. The lookups then demand exactly one TASK_WAITING token at the node
	 * and exactly one STARTED event instance on it, with separate errors for zero and for more
	 * than one.
	 */
	@Transactional(readOnly = true)
	public EventForm findForm(Long processInstanceId, Long nodeNumber)
			throws IntermediateMessageReceiveEventException {

		if (processInstanceId == null) {
			throw new IntermediateMessageReceiveEventException("processInstanceId", "invalid or missing");
		}
		if (nodeNumber == null) {
			throw new IntermediateMessageReceiveEventException("nodeNumber", "invalid or missing");
		}

		//enableラインのtokenを取得
		String parameterMessage = String.format("processInstanceId=%d, nodeNumber=%d",
				processInstanceId, nodeNumber);
		List<Token> tokens = tokenDao.findByProcessInstanceIdAndNodeNumberAndState(processInstanceId, nodeNumber, Token.State.TASK_WAITING);
		if (tokens.size() == 0) {
			throw new IntermediateMessageReceiveEventException("active token not found", parameterMessage);
		} else if (tokens.size() > 1) {
			throw new IntermediateMessageReceiveEventException("Multipe Active tokens found", parameterMessage);
		}
		Token token = tokens.get(0);

		//tokenに結び付くStarted eventInstanceを取得
		List<EventInstance> events = eventInstanceDao.findByTokenAndState(token, EventInstance.State.STARTED);
		if (events.size() == 0) {
			throw new IntermediateMessageReceiveEventException("EventInstance not found", parameterMessage);
		} else if (events.size() > 1) {
			throw new IntermediateMessageReceiveEventException("Multipe Active EventInstance found", parameterMessage);
		}

		EventInstance event = events.get(0);
		// A wrong event type raises IllegalArgumentException naming the type, not the checked
		// exception.
		if (!isAcceptable(event.getEvent())) {
			throw new IllegalArgumentException(new StringBuilder("This Event has not suitable type :")
					.append(event.getEvent().getEventType()).toString());
		}

		//TODO:出来ればformのフラグメントなど、少しの項目取り出すようにする。
		//今は、すべてPrepareしている。
		Set<FormData> formDataSet = processDataService.prepareForIntermediateEventMessageReceive(token.getProcessInstance(), token.getNode());

		// The form carries the event instance, whose id receive reads back.
		EventForm eventForm = new EventForm();
		eventForm.setTitle(token.getProcessInstance().getTitle());
		eventForm.setNode(token.getNode());
		eventForm.setData(formDataSet);
		eventForm.setEventInstance(event);

		return eventForm;
	}

	/**
	 * Uses "<unknownError/>" if marshalling fails. Mail is best effort: a RuntimeException while
	 * sending is logged, and the XML is still returned.
	 */
	public String processError(IntermediateMessageReceiveEventException exception) {

		String errorString;
		try {
			errorString = errorParser.marshal(exception.getError());
		} catch (ParseException jaxbException) {
			errorString = "<unknownError/>";
		}

		try {
			intermediateEventErrorMailService.sendMessageReceive(exception);
		} catch (RuntimeException mailException) {
			if (log.isWarnEnabled()) {
				log.warn("Sending error mail has failed.", mailException);
			}
		}

		return errorString;
	}

	/**
	 * Implements the interface method; any other exception type gives "<unknownError/>" and sends
	 * no mail.
	 */
	public String processError(Exception exceptin) {
		if (exceptin instanceof IntermediateMessageReceiveEventException) {
			return processError((IntermediateMessageReceiveEventException) exceptin);
		} else {
			return "<unknownError/>";
		}
	}

	/**
	 * Accepts only INTERMEDIATE_EVENT_MESSAGE_RECEIVE events and rejects null.
	 */
	public boolean isAcceptable(Event event) {
		if (event == null) {
			return false;
		}

		if (event.getEventType() == Event.Type.INTERMEDIATE_EVENT_MESSAGE_RECEIVE) {
			return true;
		} else {
			return false;
		}
	}

	private static class IntermediateMessageReceiveEventErrorParser extends JaxbParser<IntermediateMessageReceiveEventError> {

		public IntermediateMessageReceiveEventErrorParser() throws ParseException {
			super();
		}

		@Override
		protected Class[] getBoundClasses() {
			return new Class[]{IntermediateMessageReceiveEventError.class};
		}
	}

	private static IntermediateMessageReceiveEventErrorParser errorParser;


	static {
		// The parser is built once per class load and shared; failure rethrows as IOError, an
		// Error, so the class cannot be initialized.
		try {
			errorParser = new IntermediateMessageReceiveEventErrorParser();
		} catch (ParseException parseException) {
			log.error("Can't instantiate a IntermediateMessageReceiveEventErrorParser", parseException);
			throw new IOError(parseException);
		}
	}


	/**
	 * Reports this concrete class as the handler class.
	 */
	public Class getHandlerClass() {
		return IntermediateEventMessageReceiveServiceImpl.class;
	}
}
