package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.model.processdata.InstanceDiscussion;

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

}
