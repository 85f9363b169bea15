/*
 * Starts process instances from start events, either from a submitted message form or from a
 * timer. findStartEventMessageForm validates ids and node type and returns a form prefilled with
 * process data. messageStart turns a submitted form into a new instance: it resolves the initiator
 * by email, merges the form data, and then moves the first token into the start node. timerStart
 * creates one instance, a fixed count, or one per matching user, after license and quota checks.
 * processMessageError and processTimerError report failures by error mail, and processMessageError
 * also returns them as XML. Both start methods are synchronized on the service.
 */
package com.pelvirio.bpms.core.event;

import com.google.common.collect.Iterables;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.NodeDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.error.StartEventError;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.exception.StartEventException;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.file.FileRepositoryLicenseEception;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.log.SystemLogType;
import com.pelvirio.bpms.core.log.SystemLogger;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.event.TimerStartEventDetail;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.StartEventMessageForm;
import com.pelvirio.bpms.core.parser.JaxbParser;
import com.pelvirio.bpms.core.service.AllocationService;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.core.service.ProcessInstanceService;
import com.pelvirio.bpms.core.service.ProcessModelService;
import com.pelvirio.bpms.core.service.QuotaService;
import com.pelvirio.bpms.util.MultiValueMap;

import java.io.IOError;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class StartEventService {

	private static final Log log = LogFactory
			.getLog(StartEventService.class);

	@Autowired
	private ProcessModelService processModelService;

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	@Autowired
	private NodeDao nodeDao;

	@Autowired
	private ProcessInstanceService processInstanceService;

	@Autowired
	private ProcessDataService processDataService;

	@Autowired
	private StartEventErrorMailService startEventErrorMailService;

	@Autowired
	private SystemLogger systemLogger;

	@Autowired
	private AllocationService allocationService;

	@Autowired
	private MembershipDao membershipDao;

	@Autowired
	private QuserDao quserDao;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private QuotaService quotaService;

	/**
	 * Shared by all instances and built once in the static block. If construction fails, class
	 * initialization fails with an IOError and the service cannot be loaded.
	 */
	private static StartEventErrorParser errorParser;

	static {
		try {
			errorParser = new StartEventErrorParser();
		} catch (ParseException e) {
			log.error("cannot instantiate StartEventErroParser", e);
			throw new IOError(e);
		}
	}

	/**
	 * Returns the start event message form based on the process model id and node
	 * number.
	 *
	 * @param processModelInfoId
	 * @param nodeNumber
	 * @return
	 * @throws StartEventException
	 */
	@Transactional(readOnly = true)
	public StartEventMessageForm findStartEventMessageForm(Long processModelInfoId,
			Long nodeNumber) throws StartEventException {

		// Each check throws a StartEventException naming the offending field and reason. The null
		// checks run before any lookup.
		if (processModelInfoId == null) {
			throw new StartEventException("processModelInfoId", "missing or invalid");
		}

		if (nodeNumber == null) {
			throw new StartEventException("nodeNumber", "missing or invalid");
		}

		ProcessModelInfo processModelInfo = processModelInfoDao
				.find(processModelInfoId);
		if (processModelInfo == null) {
			throw new StartEventException("processModelInfoId", "not found");
		}

		// Only the active process model is used. If the info exists but has no active model, the
		// result is "not active".
		ProcessModel processModel = processModelService
				.findActiveProcessModel(processModelInfoId);

		if (processModel == null) {
			throw new StartEventException("processModelInfo", "not active");
		}

		Node node = nodeDao.queryByProcessModelAndNodeNumber(processModel,
				nodeNumber);
		if (node == null) {
			throw new StartEventException("nodeNumber", "not found");
		}

		// Rejects the node unless it is an event node whose event type is START_EVENT_MESSAGE.
		if ((node.getNodeType() != Node.Type.EVENT)
				|| (node.getEvent().getEventType() != Event.Type.START_EVENT_MESSAGE)) {
			throw new StartEventException(node, "nodeNumber", "not start event");
		}

		Set<FormData> formDataSet = processDataService.prepareForStartEvent(
				processModel, node);

		StartEventMessageForm form = new StartEventMessageForm();
		form.setNode(node);
		form.setTitle(processModel.getInitTitle());
		form.setData(formDataSet);

		return form;
	}

	/**
	 * Starts a new process instance based on the process model and overwrite the
	 * initial data with the given data.
	 *
	 * @param form
	 * @return The new process instance.
	 * @throws StartEventException If validation fields and/or if the execution is
	 *         failed.
	 */
	@Transactional(rollbackFor = StartEventException.class)
	synchronized public ProcessInstance messageStart(StartEventMessageForm form) throws StartEventException {
		// The node is reloaded by id, so the rest of the method works with the stored node rather
		// than the object carried in the form.
		Node node = nodeDao.find(form.getNode().getId());

		Quser quser = null;

		// With an email, the initiator is the user of the first matching membership. Without one,
		// both quser and initQusers stay null and are passed on as is.
		List<Membership> initQusers = findInitQusers(form, node);
		if (initQusers != null && !initQusers.isEmpty()) {
			quser = initQusers.get(0).getQuser();
		}

		ProcessInstance pi = null;

		try {
			pi = processInstanceService.newInstance(node, quser, initQusers, false);
		} catch (LicenseException e) {
			throw new StartEventException(node, "License limit exceeded",
					e.getMessage());
		}

		try {
			processDataService.mergeProcessDataInstances(pi, node, form);
		} catch (FileRepositoryIOException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			throw new StartEventException(node, "failure to add file", e.getMessage());
		} catch (FileRepositoryLicenseEception e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			throw new StartEventException(node, "failure to add file", e.getMessage());
		}

		// The first token enters the start node last, after the initiator and form data are in
		// place.
		pi.getTokens().get(0).enterNode(node);

		return pi;
	}

	/**
	 * Returns the list of initiators for user task based on the initQuserEmail.
	 *
	 * Initiators are determined under the following conditions:
	 * <ul>
	 * <li>The initQuserEmail is not null</li>
	 *
	 * <li>The user matching the initQuserEmail exists</li>
	 *
	 * <li>The matching user is matched to the user assigned to the current user
	 * work</li>
	 * </ul>
	 *
	 * If the initiator cannot be decided based on the conditions above,
	 * StartEventException will be thrown.
	 *
	 * @param form The start event message form.
	 * @param node The start event node.
	 * @return The list of initiators with corresponding membership.
	 * @throws StartEventException If the initiators cannot be identified.
	 */
	private List<Membership> findInitQusers(StartEventMessageForm form, Node node)
			throws StartEventException {

		// Returns null, not an empty list, when the form has no initiator email; messageStart
		// checks for both.
		List<Membership> initQusers = null;

		if (form.getInitQuserEmail() == null) {
			return initQusers;
		}

		try {
			Quser quser = quserDao.queryByEmail(form.getInitQuserEmail());
			if (quser == null) {
				throw new StartEventException(node, "initQuserId does not exist.",
						form.getInitQuserEmail());
			}
			// The user's memberships are matched against the start node's swimlane rules. An empty
			// result rejects the initiator.
			initQusers = allocationService.findMatchQusers(node.getSwimlane(),
					quser.findMemberships());
			if (Iterables.isEmpty(initQusers)) {
				throw new StartEventException(node,
						"initQuserId does not match an allocation rule.",
						form.getInitQuserEmail());
			}

		} catch (ParseException e) {
			// A ParseException from rule matching is escalated to an Error rather than reported as
			// a start event failure.
			throw new Error(e);
		}

		return initQusers;
	}

	/**
	 * Returns the xml data for StartEventException and sends an error mail.
	 *
	 * @param e
	 * @return The XML data.
	 */
	public String processMessageError(StartEventException e) {

		// Marshals the error to XML, falling back to "<unknownError/>" on a ParseException. A
		// failing error mail is only logged, so the caller still receives the XML.
		String errorString;

		try {
			errorString = errorParser.marshal(e.getStartEventError());
		} catch (ParseException e1) {
			errorString = "<unknownError/>";
		}

		try {
			startEventErrorMailService.sendMessageError(e);
		} catch (RuntimeException e2) {
			if (log.isWarnEnabled()) {
				log.warn("Sending error mail has failed.", e2);
			}
		}

		return errorString;
	}

	/**
	 * Sends an error mail when a timer start event failed.
	 *
	 * @param e
	 */
	private void processTimerError(StartEventException e) {

		try {
			startEventErrorMailService.sendTimerError(e);
		} catch (RuntimeException e2) {
			if (log.isWarnEnabled()) {
				log.warn("Sending error mail has failed.", e2);
			}
		}
	}

	@Transactional(rollbackFor = Exception.class)
	synchronized public void timerStart(Long nodeId) {

		// The node checks below run outside the try block, so an IllegalArgumentException here
		// writes no START_TIMER_EVENT_FAIL entry.
		Node node = nodeDao.findOrException(nodeId);

		if (node.getNodeType() != Node.Type.EVENT) {
			throw new IllegalArgumentException(
					"node is not event :" + nodeId);
		}

		if (node.getEvent() == null
				|| node.getEvent().getEventType() != Event.Type.START_EVENT_TIMER) {
			throw new IllegalArgumentException(
					"node is not timer start event :" + nodeId);
		}

		// Stays empty if the failure happens before the model name is read, and is then logged
		// with the empty name.
		String processName = "";
		try {
			// Runs before any instance is created, so a LicenseException thrown here creates
			// nothing.
			licenseService.throwExceptionOnExceedingUserLimit(0);

			ProcessModel processModel = node.getProcessModel();
			ProcessModelInfo processModelInfo = processModel.getProcessModelInfo();
			processName = processModelInfo.getName();

			TimerStartEventDetail detail = (TimerStartEventDetail) node.getEvent().getDetail();

			// A null or SINGLE init type creates one instance. MULTIPLE checks the license and
			// quota for initCount and then creates that many; for example, an initCount of 3 makes
			// three calls, and a null initCount creates nothing. Any other type creates one
			// instance per matching user.
			if (detail.getInitType() == null
					|| detail.getInitType() == TimerStartEventDetail.InitType.SINGLE) {
				processInstanceService.newInstance(node, true);
			} else if (detail.getInitType() == TimerStartEventDetail.InitType.MULTIPLE) {
				if (detail.getInitCount() != null) {
					licenseService.throwExceptionOnExceedingInstanceLimit(detail.getInitCount());
					quotaService.check(detail.getInitCount());
					for (int i = 0; i < detail.getInitCount(); i++) {
						processInstanceService.newInstance(node , true);
					}
				}
			} else {
				multiInitAutoAllocate(node);
			}

		} catch (LicenseException e) {
			StartEventException se = new StartEventException(node, "License limit exceeded"
					, e.getMessage());
			processTimerError(se);
			systemLogger.log(SystemLogType.START_TIMER_EVENT_FAIL, processName);
		} catch (RuntimeException e) {
			systemLogger.log(SystemLogType.START_TIMER_EVENT_FAIL, processName);
			throw e;
		}
	}

	/**
	 * Groups the swimlane's matching memberships by user and starts one instance per distinct
	 * user. For example, A/m1, A/m2 and B/m3 give two users, so the limit and quota are checked
	 * for 2; A then gets [m1, m2] and B gets [m3].
	 */
	private void multiInitAutoAllocate(Node node) throws LicenseException {
		// get target quser and memberships
		List<Membership> memberships;
		try {
			memberships = allocationService.findMatchQusers(node.getSwimlane());
		} catch (ParseException e){
			throw new Error(e);
		}
		// initialize multi value map for quser map with related memberships
		// creation of one instance per quser, therefore setup anticipated result here
		MultiValueMap<Quser, Membership> quserMap = new MultiValueMap<Quser, Membership>();

		for(Membership membership : memberships) {
			quserMap.put(membership.getQuser(), membership);
		}
		licenseService.throwExceptionOnExceedingInstanceLimit(quserMap.size());
		quotaService.check(quserMap.size());

		for(Quser quser : quserMap.keySet()) {

			// The list from findMatchQusers is reused as the per-user list, so it must be
			// modifiable. It is cleared and refilled before each newInstance call.
			memberships.clear();
			memberships.addAll(quserMap.get(quser));
			processInstanceService.newInstance(node, quser, memberships, true);
		}
	}

	/**
	 * A JAXB parser bound only to StartEventError. Its constructor can throw ParseException, which
	 * the static block handles.
	 */
	static private class StartEventErrorParser extends JaxbParser<StartEventError> {
		public StartEventErrorParser() throws ParseException {
			super();
		}

		@Override
		protected Class[] getBoundClasses() {
			return new Class[] { StartEventError.class };
		}
	}

	/**
	 * These accessors let the injected license service be read or replaced.
	 */
	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

}
