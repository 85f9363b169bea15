/*
 * Sends event-instance start and finish notices through a queue and handles them in transactions.
 * sendStartMessage and sendFinishedMessage put the instance id and its event's node id into a
 * string map, which goes out under one of two fixed queue names. The inner listener for that name
 * parses the ids back and calls startExecute or notifyFinished on this service's Spring bean. Both
 * methods load the instance through prepare, then call startAsync or finishAsync on it.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.EventInstanceDao;
import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.queue.AsyncQuartzQueueSender;
import com.pelvirio.bpms.core.queue.MessageListener;
import com.pelvirio.bpms.core.queue.QueueSender;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

public class EventInstanceQueueServiceImpl implements EventInstanceQueueService {

	final static Logger logger = LoggerFactory.getLogger(EventInstanceQueueServiceImpl.class);

	@Autowired
	private EventInstanceDao eventInstanceDao;
	@Autowired
	private QueueSender queueSender;
	@Autowired
	private AsyncQuartzQueueSender asyncQuartzQueueSender;
	@Autowired
	ApplicationContext applicationContext;

	private StartListener startListener = new StartListener();
	private FinishListener finishListener = new FinishListener();

	@PostConstruct
	public void init() {
		this.queueSender.setMessageListener(this.startListener);
		this.queueSender.setMessageListener(this.finishListener);
	}

	@Override
	public void sendStartMessage(EventInstance ei) {
		this.sendMessage(ei, this.startListener.getQueueName());
	}

	@Override
	public void sendFinishedMessage(EventInstance ei) {
		this.sendMessage(ei, this.finishListener.getQueueName());
	}

	/**
	 * Both ids travel as decimal strings, e.g. id 42 becomes "42"; a null id, event or node makes
	 * the toString calls throw a NullPointerException.
	 */
	private void sendMessage(EventInstance ei, String queueName) {
		Map<String, String> message = new HashMap<String, String>();
		message.put("eventInstanceId", ei.getId().toString());
		message.put("nodeId", ei.getEvent().getNode().getId().toString());
		this.queueSender.sendMessage(queueName, message);
	}

	class StartListener implements MessageListener {

		@Override
		public String getQueueName() {
			return "EVENT_INSTANCE_START";
		}

		@Override
		public void onMessage(Map<String, String> message) {
			if (logger.isInfoEnabled())
				logger.info("onMessage");
			// new Long throws NumberFormatException if either key is missing or its value is not a
			// decimal number.
			Long eventInstanceId = new Long(message.get("eventInstanceId"));
			Long nodeId = new Long(message.get("nodeId"));
			// トランザクション境界を通すため Bean 経由で呼び出す
			EventInstanceQueueService me = applicationContext.getBean(EventInstanceQueueService.class);
			me.startExecute(eventInstanceId, nodeId);
		}
	}

	class FinishListener implements MessageListener {

		@Override
		public String getQueueName() {
			return "EVENT_INSTANCE_FINISH";
		}

		@Override
		public void onMessage(Map<String, String> message) {
			if (logger.isInfoEnabled())
				logger.info("onMessage");
			Long eventInstanceId = new Long(message.get("eventInstanceId"));
			Long nodeId = new Long(message.get("nodeId"));
			// トランザクション境界を通すため Bean 経由で呼び出す
			EventInstanceQueueService me = applicationContext.getBean(EventInstanceQueueService.class);
			// Because of the rollbackFor on notifyFinished, the transaction is already rolled back
			// when this catch runs.
			try {
				me.notifyFinished(eventInstanceId, nodeId);
			} catch (TokenIllegalStateException e) {
				// 警告を出力し、メッセージはそのまま消費する
				if (logger.isWarnEnabled())
					logger.warn(e.getMessage());
			}
		}
	}

	/**
	 * One transaction covers both loading the instance and starting it.
	 */
	@Transactional
	@Override
	public EventInstance startExecute(Long eventInstanceId, Long nodeId){
		EventInstance ei = this.prepare(eventInstanceId, nodeId);
		ei.startAsync();
		return ei;
	}

	/**
	 * By default Spring rolls back only on unchecked exceptions, and rollbackFor adds
	 * TokenIllegalStateException to that set.
	 */
	@Transactional(rollbackFor = TokenIllegalStateException.class)
	@Override
	public EventInstance notifyFinished(Long eventInstanceId, Long nodeId)throws TokenIllegalStateException {
		EventInstance ei = this.prepare(eventInstanceId, nodeId);
		ei.finishAsync();
		return ei;
	}

	/**
	 * Returns null when either id is null; otherwise nodeId is not used, and the instance is
	 * loaded by eventInstanceId through the DAO.
	 */
	private EventInstance prepare(Long eventInstanceId, Long nodeId) {
		if (eventInstanceId == null || nodeId == null) {
			return null;
		}
		EventInstance ei = this.eventInstanceDao.findOrException(eventInstanceId);
		applicationContext.getBean(QbpmContext.class);
		return ei;
	}
}
