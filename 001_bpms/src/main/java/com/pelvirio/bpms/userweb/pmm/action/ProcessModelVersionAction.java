/*
 * Acts on single process model versions: opening the creating version for editing, activating,
 * stopping and restarting, exporting as a qar archive, copying as a new model, and undoing the
 * creating version. Most actions set processModelInfoId from the resulting model and add a user
 * message. stop() works in two steps. When no stopProcessInstance choice is bound and started
 * instances exist, it returns "confirm" and exposes them, and a second request carries the choice.
 * archive() fills inputStream and contentDisposition for a stream download.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.exception.ConcurrentProcessModelModificationException;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.InputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ProcessModelVersionAction extends ActionSupport {

	@Autowired
	private PmmQbpmContext pmmQbpmContext;
	@Autowired
	private ProcessModelDao processModelDao;

	/**
	 * Boxed, but getProcessModelInfoId() unboxes it, so it must be set by an action before the
	 * getter is read.
	 */
	private Long processModelInfoId;
	private Long processModelId;
	private ProcessModel processModel;

	/**
	 * null means the user has not chosen yet; true or false is an explicit choice from the confirm
	 * step.
	 */
	private Boolean stopProcessInstance;
	private List<ProcessInstance> processInstances;

	private String contentDisposition;
	private InputStream inputStream;

	// ------------------------
	// Actions
	// ------------------------
	/*
	 * 処理：編集中バージョンのプロセスモデルを読み込む。
	 * */
	public String edit() {

		// Rejects both a missing id and a negative one; 0 passes.
		if (processModelId == null || processModelId < 0) {
			throw new IllegalArgumentException("processModelId >= 0");
		}

		this.processModel = pmmQbpmContext.findProcessModel(this.processModelId);

		// Only the creating version may be edited; asking for a released version throws
		// IllegalStateException.
		if (!processModel.isCreatingVersion()) {
			throw new IllegalStateException(
					"ProcessModel uneditable :" + processModelId);
		}
		return SUCCESS;
	}

	/*
	 * 処理：プロセスモデルのアクティベートをする。
	 * */
	public String activate() throws ConcurrentProcessModelModificationException {

		if (processModelId == null || processModelId < 0) {
			throw new IllegalArgumentException("processModelId >= 0");
		}

		try {
			this.processModel = pmmQbpmContext.activateProcessModel(this.processModelId);
			this.processModelInfoId = processModel.getProcessModelInfo().getId();
		} catch (ConcurrentProcessModelModificationException e) {
			// The model and info id are reloaded before rethrowing, so the getters still carry
			// them while the framework handles the exception.
			this.processModel = pmmQbpmContext.findProcessModel(this.processModelId);
			this.processModelInfoId = processModel.getProcessModelInfo().getId();
			this.addWarning(getText(
					"message.pmm.ProcessModel.Version.activate.ConcurrentProcessModelModificationException"));
			throw e;
		}

		this.addMessage(
				getText("message.pmm.ProcessModel.Version.activate",
						new String[]{processModel.getProcessModelInfo().getName()}));

		return SUCCESS;
	}

	/*
	 * 処理：プロセスモデルの一時停止をする。
	 * */
	public String stop() {

		if (processModelId < 0) {
			throw new IllegalArgumentException("processModelId >= 0 " + processModelId);
		}

		processModel = processModelDao.findOrException(processModelId);
		// An explicit true or false skips the check for running instances and stops at once with
		// that choice.
		if (this.stopProcessInstance == null) {
			// check running process instance
			processInstances = pmmQbpmContext.findStartedProcessInstances(processModelId);
			// Returning "confirm" leaves the model untouched; only processModel and
			// processInstances are filled, for the confirmation page.
			if (processInstances.size() != 0) {
				// confirm
				return "confirm";
			} else {
				// JUST STOP
				this.stopProcessInstance = false;
			}
		}

		processModel = pmmQbpmContext.stopProcessModel(processModelId, stopProcessInstance);
		processModelInfoId = processModel.getProcessModelInfo().getId();

		addMessage(getText("message.pmm.ProcessModel.suspend"));

		return SUCCESS;
	}

	/*
	 * 処理：一時停止されたプロセスモデルの再開。
	 * */
	public String restart() {

		if (processModelId < 0) {
			throw new IllegalArgumentException("processModelId >= 0 " + processModelId);
		}

		processModel = pmmQbpmContext.restartProcessModel(processModelId);
		processModelInfoId = processModel.getProcessModelInfo().getId();

		addMessage(getText("message.pmm.ProcessModel.restart"));

		return SUCCESS;
	}

	/*
	 * 処理：プロセスモデルを qar 形式で出力し、ダウンロード用のファイル名を設定する。
	 * */
	public String archive() throws Exception {

		// The archive stream is taken first; the model is then loaded only to build the file name.
		this.inputStream = pmmQbpmContext.archive(processModelId);
		this.processModel = pmmQbpmContext.findProcessModel(processModelId);

		// For info id 12, version 3 gives filename="model12ver3.qar", and the creating version
		// gives filename="model12ver_editing.qar".
		this.contentDisposition = "filename=\"model" + processModel.getProcessModelInfo().getId() + "ver";
		if (processModel.isCreatingVersion()) {
			contentDisposition += "_editing.qar\"";
		} else {
			contentDisposition += processModel.getVersion() + ".qar\"";
		}
		return SUCCESS;
	}

	public String copy() throws Exception {

		// processModelInfoId is then taken from the returned model's info, not from the source
		// model.
		ProcessModel newModel = pmmQbpmContext.copyAsNewProcessModel(processModelId);

		this.processModelInfoId = newModel.getProcessModelInfo().getId();

		this.addMessage(
				getText("message.pmm.ProcessModel.Version.copy",
						new String[]{newModel.getProcessModelInfo().getName()}));

		return SUCCESS;
	}

	public String undo() {

		// The message shows the view string of the latest model on the info returned by the undo.
		ProcessModel undoModel = pmmQbpmContext.undoCreatingVersion(processModelId);

		this.processModelInfoId = undoModel.getProcessModelInfo().getId();

		this.addMessage(getText("message.pmm.ProcessModel.Version.undo",
				new String[]{undoModel.getProcessModelInfo().getLatestProcessModel().getVersionForView()}));

		return SUCCESS;
	}

	// ------------------------
	// getter and setter
	// ------------------------
	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public long getProcessModelInfoId() {
		return this.processModelInfoId;
	}

	public void setProcessModelId(Long processModelId) {
		this.processModelId = processModelId;
	}

	public Long getProcessModelId() {
		return processModelId;
	}


	/*
	 * 処理：プロセスモデルの取り出し
	 * */
	public ProcessModel getProcessModel() {
		return processModel;
	}


	/*
	 * 処理：停止時にプロセスインスタンスも停止するかどうかのフラグ保持
	 * */
	public void setStopProcessInstance(Boolean stopProcessInstance) {
		// Bound from the stop confirmation; leaving it unbound sends stop() back through the
		// running-instance check.
		this.stopProcessInstance = stopProcessInstance;
	}

	/*
	 * 停止確認時に示す、プロセスモデルに紐づく開始済みのプロセスインスタンス。
	 * */
	public List<ProcessInstance> getProcessInstances() {
		return processInstances;
	}

	/*
	 * 処理：ファイルを出力するときのファイル名
	 * */
	public String getContentDisposition() {
		return contentDisposition;
	}

	/*
	 * 処理：プロセスモデルをQarファイル形式で出力.
	 * */
	public InputStream getInputStream() {
		return inputStream;
	}

}
