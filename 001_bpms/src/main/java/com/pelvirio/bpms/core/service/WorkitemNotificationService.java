package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;

import java.util.List;

/**
 * Notification entry points for workitem events. notifyQuserTrigger has two forms: one takes a
 * workitem id and the other a Workitem passed as oldWorkitem. notifyReallocate likewise has a
 * single-user form and a form taking a list of lost users.
 */
public interface WorkitemNotificationService {
	/**
	 * エスカレーション,タイムリミット型のトリガーを呼び出す
	 *
	 * @param timeLimitId
	 *            タイムリミット ID
	 */
	public void notifyProcessTriggerOnTimeLimit(long timeLimitId);

	/**
	 * [完了|削除|取消|未着手]型のトリガーを実行するメソッド.
	 *
	 * @param triggerType
	 * @param workitemId
	 */
	public void notifyQuserTrigger(AbstractTrigger.TriggerType triggerType, long workitemId);

	/**
	 * [完了|削除|取消|未着手]型のトリガーを実行するメソッド.
	 *
	 * @param triggerType
	 * @param oldWorkitem
	 */
	public void notifyQuserTrigger(AbstractTrigger.TriggerType triggerType, Workitem oldWorkitem);

	/**
	 * 権限委譲で呼び出される機能.
	 *
	 * @param workitems
	 * @param assignee
	 * @param operator
	 */
	public void notifyDelegate(List<Workitem> workitems, Quser assignee, Quser operator);

	/**
	 * 運用を解除するメソッド
	 *
	 * @param workitems
	 * @param growth
	 * @param loses
	 * @param operator
	 */
	public void notifyReallocate(List<Workitem> workitems, Quser growth, Quser loses, Quser operator);

	/**
	 * 所属解除時に実行するメソッド
	 *
	 * @param relativeWorkitem
	 * @param lostQusers
	 * @param operator
	 * @param lostQuser
	 */
	public void notifyReallocate(List<Workitem> relativeWorkitem, List<Quser> lostQusers, Quser operator, Quser lostQuser);
}
