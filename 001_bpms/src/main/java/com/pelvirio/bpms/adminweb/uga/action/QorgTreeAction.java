package com.pelvirio.bpms.adminweb.uga.action;

import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.model.Qgroup;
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
	private QgroupDao qgroupDao;

	/* ========== WEBレスポンス ========== */

	/** root Qgroup */
	private Qgroup root;

	/* ========== 処理メソッド ========== */

	/**
	 * ルート Qgroup を取得してツリーを表示
	 */
	public String view() {
		// Only the root group is fetched. The tree is reached through getRoot().
		root = qgroupDao.queryRootGroup();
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
