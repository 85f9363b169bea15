/*
 * Creates and edits groups. input and edit prepare the form, while add and update write through
 * ugaQbpmContext. When an update moves a group that already has a parent to a different parent,
 * the first submit shows a confirmation page listing the members of the group and its descendants.
 * The same form must then be sent again with confirm=true to save. On validation failure,
 * InputConfig routes add back to input and update back to prepareEdit, so the choice lists are
 * rebuilt before the form is shown again.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.opensymphony.xwork2.interceptor.annotations.InputConfig;
import com.opensymphony.xwork2.validator.annotations.RegexFieldValidator;
import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.opensymphony.xwork2.validator.annotations.StringLengthFieldValidator;
import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.UgaQbpmContext;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.LoopedOrganizationException;
import com.pelvirio.bpms.core.exception.QgroupExistsException;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("uga-qgroupEditAction")
@Scope("request")
public class QgroupEditAction extends ActionSupport {

	/* ========== サービス層、DAO ========== */
	@Autowired
	private UgaQbpmContext ugaQbpmContext;
	@Autowired
	private QgroupService qgroupService;
	@Autowired
	private QgroupDao qgroupDao;
	@Autowired
	private QuserDao quserDao;
	
	/* ========== WEBパラメータ ========== */

	// (A) グループの編集で使用
	/** 編集対象の Qgroup の名前 */
	private String name;
	/** 編集対象の Qgroup のEメール */
	private String email;
	/** 編集対象の Qgroup の親 Qgroup の ID */
	private Long parentQgroupId;
	// (B) グループの新規追加
	// (A)を使用
	
	// (C) パラメータが必要な場合
	/** 編集対象の Qgroup の ID */
	private Long qgroupId;

	/* ========== WEBレスポンス ========== */

	/** Qgroup の一覧 */
	private List<Qgroup> qgroups;
	/** 操作対象Qgroup */
	private Qgroup qgroup;
	/** 親になるQgroup */
	private Qgroup parentQgroup;
	/** group members */
	private Multimap<Qgroup, Quser> members;
	/** 親の変更が確認済みかどうか */
	private boolean confirm = false;

	/* ========== 処理メソッド ========== */

	/**
	 * 新規追加画面のデータ準備
	 */
	@SkipValidation
	public String input() {
		// Every group can become the parent of a new group, so the full sorted list is offered.
		this.qgroups = qgroupService.findAllSorted();
		return INPUT;
	}

	/**
	 * create group
	 */
	@InputConfig(methodName = "input")
	public String add() throws EntityNotFoundException, IllegalArgumentException {
		try {
			// Adding: 実際の登録処理
			qgroup = ugaQbpmContext.addQgroup(name, email, parentQgroupId);
			// The new group's ID is kept so the result can point to the created group.
			qgroupId = qgroup.getId();
			return SUCCESS;
		} catch (QgroupExistsException e) {
			addFieldError("name",
					getText("validation.Qgroup.QgroupExistsException"));
			// Calling input() rebuilds the parent list that the form needs and returns INPUT.
			return input();
		}
	}

	/**
	 * Qgroup の編集画面を表示。
	 * @return 処理結果を表す文字列
	 */
	@SkipValidation
	public String edit() {
		// Loads the group and its parent choices first; the form fields are then copied from the
		// stored group.
		prepareEdit();
		name = qgroup.getName();
		email = qgroup.getEmail();
		if (qgroup.getParentQgroup() != null) {
			parentQgroupId = qgroup.getParentQgroup().getId();
		} else {
			// A group without a parent leaves the field null, so the form shows no parent
			// selected.
			parentQgroupId = null;
		}
		return INPUT;
	}
	/**
	 * edit 画面のデータ準備
	 */
	public String prepareEdit() {
		qgroup = qgroupDao.findOrException(qgroupId);
		qgroups = qgroupDao.findAll();
		// The group itself and all its descendants are removed from the parent choices, because
		// picking any of them would create a loop.
		qgroups.remove(qgroup);
		qgroups.removeAll(qgroupService.findDescendantQgroups(qgroupId));
		
		return INPUT;
	}

	/**
	 * 親の変更の確認画面として、子孫を含むグループのメンバーを表示。
	 * @return 処理結果を表す文字列
	 */
	private String confirm() {

		// qgroupId, name のチェック
		try {
			// Checks the new name against other groups and returns the group being edited; a clash
			// sends the user back to the edit form.
			qgroup = qgroupService.checkName(qgroupId, name);
		} catch (QgroupExistsException e) {
			addFieldError("name", getText("validation.Qgroup.QgroupExistsException"));
			return prepareEdit();
		}
		if (parentQgroupId != null) {
			// Only looked up when a parent was chosen; moving the group to the top leaves
			// parentQgroup null.
			parentQgroup = qgroupDao.findOrException(parentQgroupId);
		}
		members = ArrayListMultimap.create();
		// Each membership adds its user under its own group, so the page can list members grouped
		// by the group or descendant they belong to.
		for (Membership membership : qgroupService.findMembersIncludingDescendants(qgroup)) {
			members.put(membership.getQgroup(), membership.getQuser());
		}
		// A separate result from INPUT and SUCCESS; the confirmation page must send the form again
		// with confirm set to true.
		return "confirm";
	}

	/**
	 *  edit group with pre-validation
	 */
	@InputConfig(methodName = "prepareEdit")
	public String update() {
		// Reloaded from storage so the stored parent can be compared with the submitted one.
		qgroup = qgroupDao.findOrException(qgroupId);
		
		// 親ツリーの変更時、確認させる
		if (!confirm
				&& qgroup.getParentQgroup() != null 
				&& !Objects.equal(qgroup.getParentQgroup().getId(), parentQgroupId)) {
			// Confirmation is needed only when it was not given yet, the group already has a
			// parent, and the parent ID changes. For example, stored parent 3 and submitted 5
			// leads here, while submitting 3 saves directly. Objects.equal also treats a null
			// submission as a change, but a group with no parent never asks.
			return confirm();
		}
		try {
			// Updating: 実際の更新処理
			qgroup = ugaQbpmContext.updateQgroup(qgroupId, name, email, parentQgroupId);
			return SUCCESS;
		} catch (QgroupExistsException e) {
			addFieldError("name", getText("validation.Qgroup.QgroupExistsException"));
			// prepareEdit reloads the group and its parent choices and returns INPUT.
			return prepareEdit();
		} catch (LoopedOrganizationException e) {
			// The loop error is placed on the parent field, because the chosen parent caused it.
			addFieldError("parentQgroupId", getText("validation.Qgroup.LoopedOrganizationException"));
			return prepareEdit();
		}
	}

	/* =========== ゲッター・セッター =========== */
	/*
	 * 通常、バリデーションアノテーションが付与されたフィールド変数には public ゲッター、セッターを利用する
	 * バリデーションアノテーションをフィールド変数、またはゲッターのどちらに付与するかの選択基準は不明
	 */
	/**
	 * <tt>name</tt> のゲッター
	 * @return name
	 */
	@RequiredStringValidator(key = "validation.required", 
							 message="name required")
	@StringLengthFieldValidator(maxLength = Constants.MAX_STRING_NAME_LENGTH_AS_STRING, 
								key = "validation.Name.length", 
								message="")
	public String getName() {
		return name;
	}

	/**
	 * <tt>name</tt> のセッター
	 * @param name セットする name
	 */
	public void setName(String name) {
		this.name = name;
	}
		
	/**
	 * <tt>email</tt> のゲッター
	 * @return email
	 */
	@RegexFieldValidator(key="validation.Email.format", 
			 expression="(?:[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*|)")
	@StringLengthFieldValidator(key = "validation.Email.length", 
								maxLength=Constants.MAX_STRING_EMAIL_LENGTH_AS_STRING,
								message="")
	public String getEmail() {
		// The format check includes an empty alternative, so a blank email passes; the name, by
		// contrast, must not be blank.
		return email;
	}

	/**
	 * <tt>email</tt> のセッター
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * <tt>parentQgroupId</tt> のゲッター
	 * @return parentQgroupId
	 */
	public Long getParentQgroupId() {
		return parentQgroupId;
	}

	/**
	 * <tt>parentQgroupId</tt> のセッター
	 * @param parentQgroupId セットする parentQgroupId
	 */
	public void setParentQgroupId(Long parentQgroupId) {
		this.parentQgroupId = parentQgroupId;
	}

	/**
	 * <tt>qgroupId</tt> のゲッター
	 * @return qgroupId
	 */
	public Long getQgroupId() {
		return qgroupId;
	}

	/**
	 * <tt>qgroupId</tt> のセッター
	 * @param qgroupId セットする qgroupId
	 */
	public void setQgroupId(Long qgroupId) {
		this.qgroupId = qgroupId;
	}

	/**
	 * <tt>qgroups</tt> のゲッター
	 * @return qgroups
	 */
	public List<Qgroup> getQgroups() {
		return qgroups;
	}
	public Qgroup getQgroup() {
		return qgroup;
	}

	public Qgroup getParentQgroup() {
		return parentQgroup;
	}

	public Multimap<Qgroup, Quser> getMembers() {
		return members;
	}

	/**
	 * <tt>confirm</tt> のセッター
	 * @param confirm セットする confirm
	 */
	public void setConfirm(boolean confirm) {
		// Sent by the confirmation page; when it is absent, the field stays false.
		this.confirm = confirm;
	}
	
}
