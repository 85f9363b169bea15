/*
 * Moves HTTP message-throw intermediate events to a separate HTTP send configuration.
 * convertProcessModel walks a model's nodes and handles each HTTP message-throw event that has no
 * configuration yet. For each one it builds the configuration, clears the url, detaches the node's
 * process data accessibilities and returns the event. execute runs this over every process model
 * and then deletes, through the DAO, the accessibility rows of each returned event's node.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataAccessibilityDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.event.IntermediateEventMessageThrowHttpService;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.event.MessageThrowIntermediateEventDetail;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo32 implements Converter {
	private static Logger log = LoggerFactory.getLogger(ConverterTo32.class);

	@Autowired
	private ProcessModelDao processModelDao;

	@Autowired
	private IntermediateEventMessageThrowHttpService intermediateEventMessageThrowHttpService;

	@Autowired
	private ProcessDataAccessibilityDao processDataAccessibilityDao;

	public ConverterTo32() {
	}

	@Override
	@Transactional
	public void execute() {
		for (ProcessModel pm : processModelDao.findAll()) {
			List<Event> eventList = convertProcessModel(pm);
			if (!eventList.isEmpty()) {
				for (Event e : eventList) {
					// The removal inside convertProcessModel only touches the node's collection.
					// Here each accessibility found for the event's node is removed through the
					// DAO.
					for (ProcessDataAccessibility pda : processDataAccessibilityDao.findByNode(e.getNode())) {
						processDataAccessibilityDao.remove(pda);
					}
				}
			}
		}
	}

	public static List<Event> convertProcessModel(ProcessModel model) {
		ArrayList<Event> eventList = new ArrayList<>();
		// A new service instance is created here because a static method cannot reach the injected
		// field. Only its convertConfig is used.
		IntermediateEventMessageThrowHttpService intermediateEventMessageThrowHttpService =
				new IntermediateEventMessageThrowHttpService();
		
		for (Node node : model.getNodes()) {
			if (node.getEvent() == null) {
				continue;
			}
			
			if (node.getEvent().getEventType() != Event.Type.INTERMEDIATE_EVENT_MESSAGE_THROW
					|| !(node.getEvent().getDetail() instanceof MessageThrowIntermediateEventDetail)) {
				continue;
			}

			MessageThrowIntermediateEventDetail detail = (MessageThrowIntermediateEventDetail) node.getEvent()
					.getDetail();
			// Only HTTP messages without a send configuration are converted, so running the
			// conversion again leaves events that were already converted alone.
			if (detail.getMessageType() == MessageThrowIntermediateEventDetail.MessageType.HTTP
					&& detail.getHttpSendConfiguration() == null) {
				// converting
				log.info(String.format(
						"converting... ProcessModel(id:%d name:%s version:%d) Node(id:%d name:%s)", 
								model.getId(), model.getProcessModelInfo().getName(), model.getVersion(),
								node.getId(), node.getName()));
				detail.setHttpSendConfiguration(intermediateEventMessageThrowHttpService.convertConfig(node.getEvent()));
				detail.setUrl(null);
				node.getEvent().setDetail(detail);
				
				// clear Process Data Accessibility
				List<ProcessDataAccessibility> list = new ArrayList<>();
				// The accessibilities are first copied into a separate list, so removing them from
				// the node's own collection does not disturb the iteration.
				list.addAll(node.getProcessDataAccessibilities());
				for (ProcessDataAccessibility pda : list) {
					node.getProcessDataAccessibilities().remove(pda);
				}
				// The returned events tell execute which nodes still need their accessibility rows
				// deleted.
				eventList.add(node.getEvent());
			}
		}
		return eventList;
	}
}
