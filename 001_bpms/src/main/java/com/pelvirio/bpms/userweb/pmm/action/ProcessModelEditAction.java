/*
 * Backs the shared form that creates or edits a process model's basic information: name, category,
 * display priority and note. input() checks for the process-model-creator system authority and
 * opens the form with priority 0. add() creates the info and a model, then exposes the new model's
 * id. edit() loads an info by processModelInfoId and copies its fields into the form, and save()
 * writes the bound fields back. The setters strip surrounding whitespace, so validators and
 * storage see trimmed values. prepareProcessModelInfo() also serves as the input method when
 * save() fails validation, so the form can be drawn again with the info loaded.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.opensymphony.xwork2.interceptor.annotations.InputConfig;
import com.opensymphony.xwork2.validator.annotations.IntRangeFieldValidator;
import com.opensymphony.xwork2.validator.annotations.RequiredFieldValidator;
import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.opensymphony.xwork2.validator.annotations.StringLengthFieldValidator;
import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.web.ActionSupport;

import java.text.ParseException;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.validation.SkipValidation;
import org.apache.struts2.util.ListEntry;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>
 * プロセスモデルの追加と更新を共用する Action です。 ProcessModelInfo
 * で基本情報を管理します。
 * </p>
 */
@Component("pmm-processModelEditAction")
@Scope("request")
public class ProcessModelEditAction extends ActionSupport {

	@Autowired
	private PmmQbpmContext pmmQbpmContext;

	/**
	 * Set only by add(), from the created model, so the next result can read the new id.
	 */
	private long processModelId;

	/**
	 * A primitive long, so it is 0 when no parameter is bound, and 0 passes the check in
	 * prepareProcessModelInfo().
	 */
	private long processModelInfoId;

	private ProcessModelInfo processModelInfo;

	private ProcessModel processModel;
	
	private String name;
	private String category;
	private Integer viewPriority;

	public String input() {

		this.getQbpmContext().checkSystemAuthority(
				new SystemAuthority.Type[]{SystemAuthority.Type.PROCESS_MODEL_CREATOR});

		//initialize
		this.viewPriority = 0;

		return INPUT;
	}

	// ------------------------
	// Actions
	// ------------------------

	/*
	 * 処理：processModelInfo,processModel　を作成する。
	 * */
	public String add() throws ParseException, SchedulerException, AuthorityViolationException {

		// note is the field bound through setNote, declared further down with the Props group;
		// every argument has already been stripped by its setter.
		processModel = pmmQbpmContext.addProcessModelInfo(name, category, viewPriority, note);

		this.processModelId = processModel.getId();

		return SUCCESS;

	}

	/*
	 * 処理：プロセスモデル情報を読み込み、入力欄に設定する。
	 * 
	 * */
	@SkipValidation
	public String edit() {

		// edit() skips validation because it only loads stored values; an empty incoming form
		// would otherwise fail the required validators before anything was loaded.
		prepareProcessModelInfo();

		this.setName(processModelInfo.getName());
		this.setCategory(processModelInfo.getCategory());
		this.setViewPriority(processModelInfo.getViewPriority());
		this.setNote(processModelInfo.getNote());

		return INPUT;
	}

	/*
	 * 処理：プロセスモデル情報を読み込む。
	 * 
	 * */
	public String prepareProcessModelInfo() {
		// Only negative ids are rejected; 0 passes and goes on to the lookup.
		if (this.processModelInfoId < 0) {
			throw new IllegalArgumentException("processModelInfoId >= 0");
		}
		this.processModelInfo = pmmQbpmContext.findProcessModelInfo(this.processModelInfoId);

		return INPUT;
	}

	/*
	 * 処理：　結果としてプロセスモデル情報が更新される。
	 * 
	 * */
	@InputConfig(methodName = "prepareProcessModelInfo")
	public String save() {
		// Runs only after validation passes; on failure @InputConfig calls
		// prepareProcessModelInfo() instead, and its INPUT result redraws the form with
		// processModelInfo set.
		pmmQbpmContext.updateProcessModelInfo(processModelInfoId, name, category, viewPriority, note);
		// name and note are the stripped form values, so neither is null in the message arguments.
		addMessage(getText("message.pmm.ProcessModel.save", new String[]{name, note}));
		return SUCCESS;
	}

	// --------------------------
	// Props
	// --------------------------
	// viewPriorities
	/*
	 * 処理：プロセスモデルの画面表示優先を、ListEntryの配列の形で保持。
	 * */
	static public final ListEntry[] viewPriorities = new ListEntry[6];
	static {
		// Builds six entries, keys 0 to 5 with labels "0" to "5", none preselected, matching the 0
		// to 5 range on getViewPriority().
		for (int i = 0; i <= 5; i++) {
			viewPriorities[i] = new ListEntry(i, Integer.toString(i), false);
		}
	}
	private String note;

	// name
	@RequiredStringValidator(message = "", key = "validation.required")
	@StringLengthFieldValidator(message = "", key = "validation.Name.length", maxLength = Constants.MAX_STRING_NAME_LENGTH_AS_STRING)
	public String getName() {
		return name;
	}

	/*
		 * 処理：前後の空白を取り除いて設定する
		 * */
	public void setName(String name) {
		// stripToEmpty turns null or blank input into "", which the required-string validator
		// rejects; for example "  Order  " is stored as "Order".
		this.name = StringUtils.stripToEmpty(name);
	}

	@StringLengthFieldValidator(message = "", key = "validation.Name.length", maxLength = Constants.MAX_STRING_NAME_LENGTH_AS_STRING)
	public String getCategory() {
		return category;
	}

	/*
	 * 処理：前後の空白を取り除いて設定する
	 * */
	public void setCategory(String category) {
		// An empty category is accepted, since only its length is validated.
		this.category = StringUtils.stripToEmpty(category);
	}

	// viewPriority
	@RequiredFieldValidator(message = "", key = "validation.required")
	@IntRangeFieldValidator(message = "", key = "validation.Integer.range.minmax", min = "0", max = "5")
	public Integer getViewPriority() {
		return viewPriority;
	}

	public void setViewPriority(Integer viewPriority) {
		// The setter accepts null, but RequiredFieldValidator on the getter rejects it during
		// validation.
		this.viewPriority = viewPriority;
	}

	/*
	 * 処理：プロセスモデルの画面表示優先を、ListEntryの配列の形で取り出す。
	 */
	public ListEntry[] getViewPriorities() {
		// Returns the shared static array itself, so every request sees the same entries.
		return viewPriorities;
	}

	// note
	@StringLengthFieldValidator(message = "", key = "validation.Note.length", maxLength = Constants.MAX_STRING_NOTE_LENGTH)
	public String getNote() {
		return note;
	}

	/*
		 * 処理：注釈の値トリム.
		 * 
		 * 必須入力項目ではない
		 * */
	public void setNote(String note) {
		this.note = StringUtils.stripToEmpty(note);
	}

	// ------------------------
	// getter and setter
	// ------------------------

	public long getProcessModelId() {
		return processModelId;
	}

	/*
	 * 処理 プロセスモデル情報の ID を返す
	 * */
	public long getProcessModelInfoId() {
		return this.processModelInfoId;
	}

	/*
	 * 処理 プロセスモデル情報の ID をセットする　
	 * */
	public void setProcessModelInfoId(long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	/*
	 * 処理 プロセスモデル情報
	 * */
	public ProcessModelInfo getProcessModelInfo() {
		return this.processModelInfo;
	}

	public ProcessModel getProcessModel() {
		return processModel;
	}

	public void setProcessModel(ProcessModel processModel) {
		this.processModel = processModel;
	}

}
