/*
 * Deletes every checked membership in one service call and turns a
 * NoneSystemAdministratorException into a warning and INPUT.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.pelvirio.bpms.core.exception.NoneSystemAdministratorException;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Membership 情報を削除する Action
 * 
 */
@Component("uga-membershipDeleteAction")
@Scope("request")
public class MembershipDeleteAction extends AbstractMembershipBulkEditAction {

	/* ========== WEBレスポンス ========== */

	//なし
	
	/* ========== 処理メソッド ========== */

	/**
	 * checked membershipIds => deleted  
	 */
	public String delete() {
		// ArrayUtils.isEmpty is true for both null and a zero-length array, so submitting with
		// nothing checked succeeds without calling the service.
		if (ArrayUtils.isEmpty(getMembershipIds())) {
			return SUCCESS;
		}
		try {
			ugaQbpmContext.deleteMemberships(getMembershipIds());
		} catch (NoneSystemAdministratorException e) {
			addWarning(getText("message.common.NoneSystemAdministratorException"));
			return INPUT;
		}

		return SUCCESS;
	}

}
