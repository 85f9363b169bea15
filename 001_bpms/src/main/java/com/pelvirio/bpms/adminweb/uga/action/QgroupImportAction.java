/*
 * Group import built on the shared import base: entries come from CSV or Google Apps into a
 * GroupEntryModel supplied through ScopedModelDriven. confirm adds the existing groups to the
 * model so the page can offer parent choices from both old and new groups. update then writes the
 * entries. On failure it flags the entries whose parent is inconsistent. On success it clears the
 * model.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.opensymphony.xwork2.interceptor.ScopedModelDriven;
import com.pelvirio.bpms.core.service.UserImportService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.security.oauth.consumer.OAuthConsumerToken;
import org.springframework.stereotype.Component;

/**
 * グループ 登録 Action
 * 
 * <p>
 * 機能としては rcd.Qgroup は持っているが エンティティの構造が異なるので EntryModel から Qgroup への変換は service に任せる。
 * 
 */
@Component("uga-qgroupImportAction")
@Scope("request")
public class QgroupImportAction extends AbstractImportAction implements
		ScopedModelDriven<QgroupImportAction.GroupEntryModel> {

	// ------------------------------------------------------------------------
	// Features
	// ------------------------------------------------------------------------
	@Override
	public String confirm() {
		String result = super.confirm();

		if (result.equals(SUCCESS)) {
			// Existing groups are loaded only after a successful confirm, because getGroupChoice
			// needs them.
			getModel().setCurrentGroups(ugaQbpmContext.getCurrentGroupList());
		}
		return result;
	}

	public String update() {
		// Reloads the configured domain for the page, whether the request ends in INPUT or
		// SUCCESS.
		setDomain();
		try {
			ugaQbpmContext.updateGroups(model.getEntries());
		} catch (Exception e) {
			// 親グループの関係性が矛盾しているエントリを発見し、エントリに印
			for (int i = 0; i < model.getEntries().size(); i++) {
				// Any exception from updateGroups causes a scan; for example, a flagged entry at
				// index 2 gets its error on entries[2].parentGroupId.
				if (model.getEntries().get(i).isInvalidParentGroup()) {
					addFieldError("entries[" + Integer.toString(i) + "].parentGroupId",
							getText("validation.Qgroup.parentGroup"));
				}
			}
			// The existing groups are reloaded so the form that is shown again can still build its
			// parent choices.
			model.setCurrentGroups(ugaQbpmContext.getCurrentGroupList());
			return INPUT;
		}
		// After a successful save, both the entries and the existing groups are dropped from the
		// model.
		model.clean();

		return SUCCESS;
	}

	/**
	 * CSVからのデータ登録
	 */
	public void parseCsv() throws ParseException {
		getModel().setEntries(ugaQbpmContext.parseQgroupList(getCsvText()));
		// A parse that succeeds but yields no groups is still an error, keyed on the CSV field.
		if (getModel().getEntries().size() == 0) {
			addFieldError("csvText", getText("validation.qgroup.novalid"));
		}
	}

	/**
	 * Google Apps Provisioning API を呼び出し、グループのエントリのリストを取得
	 */
	@Override
	public void retrieveGoogleEntries(OAuthConsumerToken token)
			throws Exception {
		List<UserImportService.GroupEntry> newEntries;

		// Without a token, the client-login fields are used; otherwise the configured domain and
		// consumer secret are used together with the token's value and secret.
		if (token == null) {
			newEntries = ugaQbpmContext.retrieveAppsGroups(getEmail(),
					getPassword(), getDomain());
		} else {
			newEntries = ugaQbpmContext.retrieveAppsGroupsByOAuth(
					getGoogleAppsDomain(), getOAuthConsumerSecret(),
					token.getValue(), token.getSecret());
		}
		getModel().setEntries(newEntries);
		if (getModel().getEntries().size() == 0) {
			// The error is keyed by the import type, matching how doGoogle reports its own
			// failures.
			addFieldError(getType(), getText("validation.qgroup.novalid"));
		}
	}

	// ------------------------------------------------------------------------
	// Beans
	// ------------------------------------------------------------------------
	/** EntryModel interceptor DI */
	private GroupEntryModel model;

	/**
	 * modelのセッター
	 */
	@Override
	public void setModel(GroupEntryModel model) {
		this.model = model;
	}

	/**
	 * modelのゲッター
	 */
	@Override
	public GroupEntryModel getModel() {
		return model;
	}

	@Override
	public AbstractEntryModel getEntryModel() {
		return getModel();
	}

	/** 読み込んだグループのエントリのモデル */
	public static class GroupEntryModel extends
			AbstractEntryModel<UserImportService.GroupEntry> {

		private List<UserImportService.GroupEntry> currentGroups;

		public void clean() {
			// Clears the entries through the parent class and also drops the existing groups.
			super.clean();
			currentGroups = null;
		}

		public void setCurrentGroups(
				List<UserImportService.GroupEntry> currentGroups) {
			this.currentGroups = currentGroups;
		}

		/**
		 * Existing groups come first, then the imported ones; both lists must be set, as after
		 * confirm, before this is called.
		 */
		public List<UserImportService.GroupEntry> getGroupChoice() {
			List<UserImportService.GroupEntry> list = new ArrayList<UserImportService.GroupEntry>();
			// 既存グループ
			list.addAll(currentGroups);
			// 追加グループ
			list.addAll(getEntries());
			return list;
		}
	}
}
