package com.pelvirio.bpms.adminweb.uga.action;

import com.pelvirio.bpms.core.UgaQbpmContext;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Membership 情報の編集 Action の共通部分
 * 
 */
public class AbstractMembershipBulkEditAction extends ActionSupport {

	@Autowired
	protected UgaQbpmContext ugaQbpmContext;

	/**
	 * Null or empty when nothing was selected; the subclasses treat both as nothing to do.
	 */
	private long[] membershipIds;
	/** 編集対象の Qgroup ID */
	private Long qgroupId;
	/** 編集対象の Quser ID */
	private Long quserId;

	/**
	 * <tt>qgroupId</tt> のゲッター
	 * 
	 * @return qgroupId
	 */
	public long getQgroupId() {
		// The field is a Long unboxed to long, so this throws NullPointerException when no id has
		// been set.
		return qgroupId;
	}

	/**
	 * <tt>qgroupId</tt> のセッター
	 * 
	 * @param qgroupId
	 *            セットする qgroupId
	 */
	public void setQgroupId(long qgroupId) {
		this.qgroupId = qgroupId;
	}

	/**
	 * <tt>quserId</tt> のゲッター
	 * 
	 * @return quserId ユーザID
	 */
	public long getQuserId() {
		return quserId;
	}

	/**
	 * <tt>quserId</tt> のセッター
	 * 
	 * @param quserId
	 *            ユーザID
	 */
	public void setQuserId(long quserId) {
		this.quserId = quserId;
	}

	
	/**
	 * <tt>membershipIds</tt> のセッター
	 */
	public void setMembershipIds(long[] membershipIds) {
		this.membershipIds = membershipIds;
	}

	/**
	 * <tt>membershipIds</tt> のゲッター
	 */
	public long[] getMembershipIds() {
		return membershipIds;
	}
}
