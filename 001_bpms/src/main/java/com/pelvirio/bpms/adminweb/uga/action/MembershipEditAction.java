/*
 * Sets or clears the group-leader flag on every checked membership in one service call, and turns
 * a NoneSystemAdministratorException into a warning and INPUT.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.pelvirio.bpms.core.exception.NoneSystemAdministratorException;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Membership 情報を編集する Action
 * 
 */
@Component("uga-membershipEditAction")
@Scope("request")
public class MembershipEditAction extends AbstractMembershipBulkEditAction {

	/* ========== WEBパラメータ ========== */

	/** Qgroup の責任者 */
	private boolean leader;
	
	/* ========== WEBレスポンス ========== */

	//なし
	
	/* ========== 処理メソッド ========== */

	/**
	 * set Qgroup leader
	 */
	public String edit() {
		// Null or empty selections count as success and skip the service.
		if (ArrayUtils.isEmpty(getMembershipIds())) {
			return SUCCESS;
		}
		try {
			// The same leader value is applied to all selected IDs; unchecked memberships are not
			// touched.
			ugaQbpmContext.updateMemberships(getMembershipIds(), leader);
		} catch (NoneSystemAdministratorException e) {
			addWarning(getText("message.common.NoneSystemAdministratorException"));
			return INPUT;
		}
		return SUCCESS;
	}


	/* ========== ゲッター・セッター ========== */

	
	/**
	 * <tt>leader</tt> のセッター
	 */
	public void setLeader(boolean leader) {
		// If no leader parameter is sent, the field keeps its default of false, so the update then
		// clears the flag.
		this.leader = leader;
	}
}
