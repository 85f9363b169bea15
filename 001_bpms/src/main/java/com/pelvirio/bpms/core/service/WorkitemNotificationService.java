package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;

import java.util.List;
import java.util.Set;

/**
 * Notification entry points for workitem events. Time-limit user triggers go through
 * notifyQuserTriggerOnTimelimit, the others through notifyQuserTrigger. notifyReallocate has a
 * single-user form and a form taking a list of former holders.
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
	 * タイムリミット型 (1日前, 1時間前) のトリガーを実行するメソッド.
	 *
	 * @param types
	 * @param workitemId
	 */
	public void notifyQuserTriggerOnTimelimit(Set<AbstractTrigger.TriggerType> types, long workitemId);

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
	 * @param fails
	 * @param news
	 * @param from
	 * @param to
	 * @param processManager
	 */
	public void notifyReallocate(List<Workitem> fails, List<Workitem> news, Quser from, Quser to, Quser processManager);

	/**
	 * 所属解除時に実行するメソッド
	 *
	 * @param fails
	 * @param news
	 * @param froms
	 * @param to
	 * @param processManager
	 */
	public void notifyReallocate(List<Workitem> fails, List<Workitem> news, List<Quser> froms, Quser to, Quser processManager);
}
