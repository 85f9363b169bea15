package com.pelvirio.bpms.adminweb.uga.action;

import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Qgroup の親子関係のツリー Action
 * 
 */
@Component("uga-qorgTreeAction")
@Scope("request")
public class QorgTreeAction extends ActionSupport {

	/* ========== サービス層、DAO ========== */

	@Autowired
	private QgroupService qgroupService;

	/* ========== WEBレスポンス ========== */

	/** root Qgroup */
	private Qgroup root;

	/* ========== 処理メソッド ========== */

	/**
	 * ルート Qgroup を取得してツリーを表示
	 */
	public String view() {
		// The root group, with every group under its parent. The tree is reached through getRoot().
		root = qgroupService.buildQgroupTree();
		return SUCCESS;
	}
	
	/* ========== ゲッター・セッター ========== */

	/**
	 * @return root
	 */
	public Qgroup getRoot() {
		return root;
	}

}
