/*
 * Serves two read-only timeline views. topic() turns a topic name into a Topic and, when that
 * topic names a process instance, loads that instance. quser() loads the account whose timeline is
 * shown. Request scope gives each request a fresh instance, so values set through the setters and
 * results read through the getters never carry over between requests.
 */
package com.pelvirio.bpms.userweb.feed.action;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.feed.TopicDao;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 타임라인 참조를 위한 액션
 */
@Component("feed-timelineAction")
@Scope("request")
public class TimelineAction extends ActionSupport {

	/**
	 *  계정 조회
	 */
	@Autowired
	private QuserDao quserDao;
	
	/** 
	 * Topic 조회
	 */
	@Autowired
	private TopicDao topicDao;
	
	/** 프로세스 참조 기능 */
	@Autowired
	private PeQbpmContext peQbpmContext;
	
	/** 프로세스 참조 기능 (매니저 권한) */
	@Autowired
	private PimQbpmContext pimQbpmContext;
	
	/**
	 * 참조 타임라인의 주인 계정
	 */
	private Quser targetQuser;
	
	private Long messageId;
	
	private String topic;
	
	private Long quserId;
	
	private Topic topicObj;
	
	/** 프로세스 정보 */
	private ProcessInstance processInstance;
	
	private boolean visibleOnlyManager = false;
	
	public String topic() {
		
		// An unknown name still gives a Topic built from that name, so the view always receives a
		// non-null getTopic().
		this.topicObj = topicDao.queryByName(this.topic);

		if (topicObj == null) {
			this.topicObj = new Topic(this.topic);
		}
		
		Long processInstanceId = topicObj.parseProcessInstanceId();
		if (processInstanceId != null) {
			try {
				// The caller's own view is tried first. Only an AuthorityViolationException falls
				// back to the manager-level lookup, and visibleOnlyManager becomes true only when
				// that fallback returns. Any other failure, in either lookup, leaves
				// processInstance null and the page shows without it.
				try {
					this.processInstance = peQbpmContext.findProcessInstance(processInstanceId);
				} catch(AuthorityViolationException e) {
					this.processInstance = pimQbpmContext.findProcessInstance(processInstanceId);
					this.visibleOnlyManager = true;
				}
			} catch(Exception e) {
				// 프로세스를 참조할 수 없는 경우 프로세스 정보 없이 표시
			}
		}
		
		return "success";
	}
	
	public String quser() {
		
		this.targetQuser = quserDao.findOrException(quserId);
		
		return "success";
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}

	/**
	 * The "topic" parameter arrives as a String through setTopic, but this getter hands the view
	 * the resolved Topic object instead.
	 */
	public Topic getTopic() {
		return topicObj;
	}

	public Quser getTargetQuser() {
		return targetQuser;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public boolean isVisibleOnlyManager() {
		return visibleOnlyManager;
	}
	
}
