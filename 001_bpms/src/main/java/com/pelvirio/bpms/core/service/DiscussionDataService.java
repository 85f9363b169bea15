package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.exception.DiscussionAccessException;
import com.pelvirio.bpms.core.exception.DiscussionTooLongException;
import com.pelvirio.bpms.core.exception.WorkitemFinishedException;
import com.pelvirio.bpms.core.model.DiscussionView;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.processdata.InstanceDiscussion;
import com.pelvirio.bpms.userweb.pe.discussion.Discussion;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * ディスカッションデータサービス
 */
@Component
public class DiscussionDataService {

	@Autowired
	@Qualifier("instanceDiscussionDao")
	private GenericDataInstanceDao<InstanceDiscussion> instanceDiscussionDao;

	@Autowired
	private WorkitemDao workitemDao;
	
	/**
	 * 値を保存します。
	 * @param dataInstanceId データインスタンスID
	 * @param value 保存対象の値
	 */
	@Transactional
	public void saveValue(long dataInstanceId, String value) {
		// The id must refer to an existing instance, because the result of find is used directly.
		InstanceDiscussion instance = instanceDiscussionDao.find(dataInstanceId);
		instance.setValue(value);
		instanceDiscussionDao.merge(instance);
	}

	/**
	 * 値を取得します。
	 * @param dataInstanceId データインスタンスID
	 * @return 値
	 */
	public String getValue(long dataInstanceId) {
		// The id must refer to an existing instance, for the same reason as in saveValue.
		InstanceDiscussion instance = instanceDiscussionDao.find(dataInstanceId);
		return instance.getValue();
	}

	/**
	 * Appends a comment of the current user, with the same header as the live discussion writes.
	 * The user must hold the workitem, and the discussion must belong to its process instance.
	 * @param workitemId ワークアイテムID
	 * @param dataInstanceId データインスタンスID
	 * @param message 書き込むメッセージ
	 * @return 書き込み後のディスカッション
	 */
	@Transactional
	public DiscussionView append(Long workitemId, Long dataInstanceId, String message) throws DiscussionAccessException, WorkitemFinishedException, DiscussionTooLongException {
		Quser quser = QbpmConfiguration.getCurrentQbpmContext().getQuser();
		Workitem workitem = workitemDao.find(workitemId);
		InstanceDiscussion instance = instanceDiscussionDao.find(dataInstanceId);
		if (workitem == null || instance == null
				|| !quser.getId().equals(workitem.getAllocatedQuserId())
				|| !instance.getProcessInstanceId().equals(workitem.getProcessInstance().getId())) {
			throw new DiscussionAccessException();
		}
		if (!workitem.getState().isActive()) {
			throw new WorkitemFinishedException();
		}
		String value = StringUtils.defaultString(instance.getValue()) + Discussion.format(message, quser.getName());
		// The same limit as the value column and the live discussion.
		if (value.length() > Constants.DB_STRING_DISCUSSION_LENGTH) {
			throw new DiscussionTooLongException();
		}
		instance.setValue(value);
		instanceDiscussionDao.merge(instance);
		return new DiscussionView(dataInstanceId, value);
	}

}
