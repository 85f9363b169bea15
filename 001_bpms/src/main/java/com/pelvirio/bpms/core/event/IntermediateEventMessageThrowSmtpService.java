/*
 * Handles intermediate message-throw events whose detail has the SMTP message type by building an
 * email from the event's template and queuing it on the email service. execute logs the start,
 * runs smtpExecute, and then finishes or fails the event instance depending on whether anything
 * was thrown; a failure also triggers an error mail. getEmailMessage fills bean placeholders in
 * the template, rewrites the address headers with convertTemplate, turns the node's process data
 * into a value map and an attachment set, and hands the converted template and arguments to the
 * message producer. Attachments are chosen by searching the placeholder-filled template before
 * header conversion.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.log.ProcessLogType;
import com.pelvirio.bpms.core.log.ProcessLogger;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.event.MessageThrowIntermediateEventDetail;
import com.pelvirio.bpms.core.model.processdata.InstanceFile;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.mail.EmailBuildException;
import com.pelvirio.bpms.mail.EmailMessage;
import com.pelvirio.bpms.mail.EmailMessageAttachment;
import com.pelvirio.bpms.mail.EmailMessageProducer;
import com.pelvirio.bpms.mail.EmailService;
import com.pelvirio.bpms.mail.InvalidTemplateException;
import com.pelvirio.bpms.util.BeanPlaceholderUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * 
 * Sending mail Intermediate Event
 *
 */
@Component
public class IntermediateEventMessageThrowSmtpService extends
		AbstractEventHandler {
	private static final Log log = LogFactory
			.getLog(IntermediateEventMessageThrowSmtpService.class);

	@Autowired
	private EmailService emailService;

	@Autowired
	private EmailMessageProducer emailMessageProducer;

	@Autowired
	private ProcessDataService processDataService;

	@Autowired
	private QuserDao quserDao;

	@Autowired
	private ProcessLogger processLogger;

	@Autowired
	private FileRepository fileRepository;

	/**
	 * Notified from execute when sending fails. Its own RuntimeException is only logged, so it
	 * cannot stop the event instance from being failed.
	 */
	@Autowired
	private IntermediateEventErrorMailService intermediateEventErrorMailService;

	@Override
	public void execute(EventInstance ei) {

		processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_START,
				ei.getToken());
		if (log.isInfoEnabled()) {
			log.info(ei.toString() + " execute");
		}

		// Stays true only if smtpExecute and the finish log entry both complete without throwing.
		// It picks between finish and fail below.
		boolean finished = true;

		try {
			smtpExecute(ei);
			processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_FINISH,
					ei.getToken());
		} catch (Throwable e) {
			finished = false; // failure

			if (log.isWarnEnabled()) {
				log.warn(ei.toString(), e);
			}
			processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_FAIL,
					ei.getToken());

			// The error mail is best effort, so the state transition below still runs if sending
			// it throws a RuntimeException.
			try {
				intermediateEventErrorMailService.sendMessageThrow(ei, e);
			} catch (RuntimeException ex) {
				if (log.isWarnEnabled()) {
					log.warn(ei.toString(), ex);
				}
			}
		}

		// The transition runs after the send attempt. A TokenIllegalStateException from finish or
		// fail is treated as an unrecoverable inconsistency: it is logged and rethrown as an
		// Error.
		try {
			if (finished) {
				ei.finish();
			} else {
				ei.fail();
			}
		} catch (TokenIllegalStateException e) {
			log.error(ei.toString(), e);
			throw new Error(e);
		}
	}

	/**
	 * Refuses to enqueue a message whose recipient list is null or empty. It throws
	 * EmailBuildException carrying a message key and the mail source, which execute's catch block
	 * then handles.
	 */
	void smtpExecute(EventInstance ei) throws EmailBuildException {
		EmailMessage message = getEmailMessage(ei);
		if (message.getRecipients() == null
				|| message.getRecipients().size() == 0) {
			throw new EmailBuildException("no recipients")
					.withMessageKey("message.mail.NoRecipients")
					.withMailSource(message.getMailSource());
		}
		emailService.enqueue(message);
	}

	EmailMessage getEmailMessage(EventInstance ei) throws EmailBuildException {
		ProcessInstance pi = ei.getProcessInstance();

		Event event = ei.getEvent();

		// The unchecked cast relies on the detail type that isAcceptable tests for.
		MessageThrowIntermediateEventDetail mailDetail = (MessageThrowIntermediateEventDetail) event.getDetail();

		// Placeholders are substituted first, so both the header rewriting and the attachment
		// search see the substituted text.
		String template = BeanPlaceholderUtils.replace(
				mailDetail.getSmtpContent(), getActiveProperties(ei));

		String convertedTemplate = convertTemplate(template);

		List<ProcessDataInstance> dataInstanceList = processDataService
				.findProcessDataInstances(pi, event.getNode());

		Map<String, String> dataMap = prepareDataMap(dataInstanceList);

		// Attachments are matched against template, not convertedTemplate. A file reference that
		// appears only in a To: header still counts, because convertTemplate has not yet turned it
		// into an _address key.
		Set<EmailMessageAttachment> attachments = prepareAttachmentFiles(
				dataInstanceList, template);

		// These are the only values the produced template can reach: the data map, title,
		// initiator name and address, group name, and the process id rendered as a string.
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("data", dataMap);
		arguments.put("title", pi.getTitle());
		arguments.put("quser", pi.getInitQuserName());
		arguments.put("quser_address", getInitQuserMailAddress(pi));
		arguments.put("qgroup", pi.getInitQgroupName());
		arguments.put("pid", Long.toString(pi.getId()));

		EmailMessage message = emailMessageProducer.produce(convertedTemplate,
				arguments);

		// The attachment list is left unset on the message when no file was collected.
		if (attachments.size() > 0) {
			message.setAttachments(attachments);
		}

		return message;
	}

	/**
	 * Returns the initiator's email, or an empty string when the process has no initiator id or
	 * the user lookup returns null.
	 */
	private String getInitQuserMailAddress(ProcessInstance pi) {
		if (pi.getInitQuserId() != null) {
			Quser quser = quserDao.find(pi.getInitQuserId());
			if (quser != null) {
				return quser.getEmail();
			}
		}
		return "";
	}

	/**
	 * Each data instance adds two keys. For example, definition id 12 yields "12" with the display
	 * value and "12_address" with the address-header value; convertTemplate points header
	 * references at the latter. Instances sharing a definition id overwrite each other, and the
	 * last one wins.
	 */
	private Map<String, String> prepareDataMap(
			List<ProcessDataInstance> dataInstanceList) {
		Map<String, String> dataMap = new HashMap<String, String>();
		for (ProcessDataInstance pdi : dataInstanceList) {
			String baseId = pdi.getProcessDataDefinition().getId().toString();

			dataMap.put(baseId, pdi.getValueForMail());
			dataMap.put(baseId + "_address", pdi.getValueForMailAddressHeader());
		}
		return dataMap;
	}

	/**
	 * A file item is attached only if the template contains the exact text ${data['id']!}. A
	 * reference written without the trailing ! or with double quotes does not match.
	 */
	private Set<EmailMessageAttachment> prepareAttachmentFiles(
			List<ProcessDataInstance> pdis, String template) {
		Set<EmailMessageAttachment> attachments = new HashSet<EmailMessageAttachment>();
		// Attachment File
		for (ProcessDataInstance pdi : pdis) {
			// A single-file item contributes one attachment, using the stored file name, content
			// type and bytes, when its value is present.
			if (pdi instanceof InstanceFile) {
				InstanceFile file = (InstanceFile) pdi;
				String baseId = pdi.getProcessDataDefinition().getId()
						.toString();

				if (file.getValue() != null
						&& template
								.contains("${data['" + baseId + "']!}")) { // Don't
																			// need
																			// empty
																			// file
																			// when
																			// not
																			// reference
																			// attachment
					EmailMessageAttachment mailAttachFile = new EmailMessageAttachment(
							file.getValue().getFileName(), file.getValue()
									.getContentType(), file.getValueByteArray());
					attachments.add(mailAttachFile);
				}
			}

			// For a multi-file item, each Qfile is read from the file repository. A null stream
			// skips that file, and an IOException is logged and skips only that file; the
			// remaining files are still attached.
			if (pdi instanceof InstanceFile2) {
				InstanceFile2 file = (InstanceFile2) pdi;
				String baseId = pdi.getProcessDataDefinition().getId()
						.toString();

				if (CollectionUtils.isNotEmpty(file.getValue())
						&& template
								.contains("${data['" + baseId + "']!}")) { // Don't
																			// need
																			// empty
																			// file
																			// when
																			// not
																			// reference
																			// attachment
					for (Qfile qfile : file.getValue()) {

						InputStream input = null;
						try {
							input = fileRepository.getFile(qfile);
							if (input != null) {
								byte[] data = IOUtils.toByteArray(input);
								EmailMessageAttachment mailAttachFile = new EmailMessageAttachment(
										qfile.getName(), qfile.getContentType(),
										data);
								attachments.add(mailAttachFile);
							}
						} catch (IOException e) {
							if (log.isWarnEnabled()) {
								log.warn(e.getMessage(), e);
							}
						} finally {
							// Runs on success and on failure, and accepts the null input left when
							// getFile returned nothing or threw.
							IOUtils.closeQuietly(input);
						}
					}
				}
			}
		}
		return attachments;
	}

	/**
	 * Converts the given template to be parsed.
	 * 
	 * @param template
	 * @return converted template
	 * @throws InvalidTemplateException
	 */
	private String convertTemplate(String template) {

		// Every line gets a '\n' appended, so the output always ends with a newline even if the
		// input did not.
		BufferedReader reader = new BufferedReader(new StringReader(template));
		String line;

		boolean isHeader = true;
		// Header lines are the lines before the first empty line;
		// everything after it is the body.
		StringBuilder convertedTemplate = new StringBuilder();
		try {
			while ((line = reader.readLine()) != null) {
				// The first empty line switches to body mode for good. Only lines before it are
				// rewritten, and the empty line itself is treated as body.
				if (line.length() == 0) {
					isHeader = false;
				}

				if (isHeader) {
					// In the address headers (To, Cc, Bcc, From), references to
					// data items and to the initiating user are replaced with
					// their address variants.
					if (line.startsWith("To:") || line.startsWith("Cc:")
							|| line.startsWith("Bcc:")
							|| line.startsWith("From:")) {

						// Only numeric ids are rewritten, with or without quotes. For example,
						// "To: ${data['12']!}" and "To: ${data[12]!}" both become "To:
						// ${data['12_address']!}".
						line = line.replaceAll("data\\['?([0-9]+)'?\\]",
								"data['$1_address']");

						// Points the initiator reference at the address argument filled by
						// getInitQuserMailAddress.
						line = line.replaceAll("\\$\\{quser!\\}",
								"\\${quser_address!}");

					}
				}
				convertedTemplate.append(line);
				convertedTemplate.append('\n');
			}
		} catch (IOException e) {
			// Reading from a StringReader is not expected to fail. Any IOException is wrapped so
			// that convertTemplate declares no checked exception.
			throw new InvalidTemplateException(e);
		}

		return convertedTemplate.toString();
	}

	/**
	 * Accepts only non-null events of type INTERMEDIATE_EVENT_MESSAGE_THROW whose detail is a
	 * MessageThrowIntermediateEventDetail with the SMTP message type.
	 */
	@Override
	public boolean isAcceptable(Event event) {
		if (event == null) {
			return false;
		}

		if (event.getEventType() != Event.Type.INTERMEDIATE_EVENT_MESSAGE_THROW) {
			return false;
		}

		if (!(event.getDetail() instanceof MessageThrowIntermediateEventDetail)) {
			return false;
		}

		MessageThrowIntermediateEventDetail detail = (MessageThrowIntermediateEventDetail) event
				.getDetail();

		if (detail.getMessageType() == MessageThrowIntermediateEventDetail.MessageType.SMTP) {
			return true;
		}
		return false;
	}

	@Override
	public Class getHandlerClass() {
		return IntermediateEventMessageThrowSmtpService.class;
	}

}
