package com.pelvirio.bpms.adminweb.uga.action;

import com.pelvirio.bpms.core.UgaQbpmContext;
import com.pelvirio.bpms.core.exception.ParentQgroupUndeletableException;
import com.pelvirio.bpms.core.exception.RootQgroupUndeletableException;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("uga-qgroupAction")
@Scope("request")
public class QgroupAction extends ActionSupport {

	/* ========== サービス層、ＤＡＯ ========== */
	@Autowired
	private UgaQbpmContext ugaQbpmContext;

	@Autowired
	private QgroupService qgroupService;

	/* ========== WEBパラメータ ========== */

	// (A) グループ一覧で使用
	/** グループの検索キーワード */
	private String groupName = "";
	
	// (B) グループ詳細で使用
	/** 対象グループの ID */
	private Long qgroupId;
	
	/* ========== WEBレスポンス ========== */

	/** Qgroup の一覧 */
	private List<Qgroup> qgroups;
	/** 対象の Qgroup（ツリー表示ではルート） */
	private Qgroup qgroup;

	/* ========== 処理メソッド ========== */

	/**
	 * view group list
	 */
	public String list() {
		// groupName starts as an empty string, so the search never receives null unless
		// setGroupName(null) is called.
		qgroups = qgroupService.findQgroupsLikeName(groupName);
		return SUCCESS;
	}

	/**
	 * tree fragment
	 */
	public String tree() {
		// The root group, with every group under its parent. The tree is reached through getQgroup().
		qgroup = qgroupService.buildQgroupTree();
		return SUCCESS;
	}

	/**
	 * group details
	 */
	public String view() {
		// Id 0 is accepted. A missing or negative id throws IllegalArgumentException instead of
		// returning a result string.
		if (qgroupId == null || qgroupId < 0) {
			throw new IllegalArgumentException("qgroupId >= 0");
		}
		qgroup = ugaQbpmContext.findQgroup(qgroupId);
		return SUCCESS;
	}
	
	/**
	 * グループの削除
	 * @return 処理結果を表す文字列
	 * @throws AuthorityViolationException
	 * @throws RootQgroupUndeletableException
	 * @throws ParentQgroupUndeletableException
	 */
	public String delete() throws AuthorityViolationException,
			RootQgroupUndeletableException, ParentQgroupUndeletableException {

		if (qgroupId == null || qgroupId < 0) {
			throw new IllegalArgumentException("qgroupId >= 0");
		}
				
		// Deletion: 実際の削除処理
		qgroup = ugaQbpmContext.deleteQgroup(qgroupId);
		return SUCCESS;
	}

	/* ========== ゲッター・セッター ========== */

	/**
	 * <tt>qgroups</tt> のゲッター
	 * 
	 * @return qgroups
	 */
	public List<Qgroup> getQgroups() {
		return qgroups;
	}

	/**
	 * <tt>groupName</tt> のゲッター
	 * 
	 * @return groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * <tt>groupName</tt> のセッター
	 * 
	 * @param groupName
	 *            セットする groupName
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * @param qgroupId セットする qgroupId
	 */
	public void setQgroupId(Long qgroupId) {
		this.qgroupId = qgroupId;
	}

	public Qgroup getQgroup() {
		return qgroup;
	}
}
