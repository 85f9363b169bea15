/*
 * Imports an uploaded process archive in two steps. upload checks the file and the
 * PROCESS_MODEL_CREATOR authority, expands the archive, builds the group and user mapping lists,
 * and copies the model info fields out for editing. On the next submission validate requires a
 * mapped id on every mapping row, and commitUpload writes the edited fields back and imports the
 * archive with those mappings. commitUpload and viewUploadXml both read processArchive, which must
 * already be set on the action, either by upload or through setProcessArchive.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.opensymphony.xwork2.validator.annotations.IntRangeFieldValidator;
import com.opensymphony.xwork2.validator.annotations.RequiredFieldValidator;
import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.opensymphony.xwork2.validator.annotations.StringLengthFieldValidator;
import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.archiver.ProcessParser;
import com.pelvirio.bpms.archiver.file.GroupInfo;
import com.pelvirio.bpms.archiver.file.UserInfo;
import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessArchive;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.parser.processmodel.ProcessModelInfoParser;
import com.pelvirio.bpms.core.service.ProcessArchiveService;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.core.validator.InvalidModelException;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.validation.SkipValidation;
import org.apache.struts2.util.ListEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessArchiveAction extends ActionSupport {
	private static final Logger log = LoggerFactory.getLogger(ProcessArchiveAction.class);
	@Autowired
	private PmmQbpmContext pmmQbpmContext;

	@Autowired
	private ProcessModelInfoParser processModelInfoParser;

	@Autowired
	private ProcessArchiveService processArchiveService;

	@Autowired
	private QgroupService qgroupService;

	@Autowired
	private ProcessParser processParser;

	// query
	private ProcessModelInfo processModelInfo;

	/**
	 * A null value, or a path that is not a regular file, makes upload report a required-field
	 * error.
	 */
	private File uploadFile;

	/**
	 * Built from the archive by upload, with one row per group, and each row must carry a mapped
	 * id before commitUpload runs.
	 */
	private List<GroupInfo> groupMaps;

	private List<UserInfo> userMaps;

	private List<Qgroup> qgroups;

	private ProcessArchive processArchive;

	private InputStream inputStream;

	private String name;

	/** カテゴリ */
	private String category;
	/** 表示優先度 */
	private Integer viewPriority;
	/** メモ */
	private String note;

	/**
	 * Outputs only: both are filled from the imported model after commitUpload succeeds.
	 */
	private long processModelId;
	private long processModelInfoId;

	/**
	 * Skipped validation keeps the mapping checks in validate() from running here, and only the
	 * authority check applies.
	 */
	@SkipValidation
	public String showUpload() {
		this.getQbpmContext().checkSystemAuthority(
				new SystemAuthority.Type[] { SystemAuthority.Type.PROCESS_MODEL_CREATOR });
		return "success";
	}

	@SkipValidation
	public String upload() throws ParseException {

		// The file check runs before the authority check, so a missing file returns INPUT with a
		// field error before authority is checked.
		if (uploadFile == null || !uploadFile.isFile()) {
			this.addFieldError("uploadFile", this.getText("validation.required"));
			return INPUT;
		}

		this.getQbpmContext().checkSystemAuthority(
				new SystemAuthority.Type[] { SystemAuthority.Type.PROCESS_MODEL_CREATOR });

		try {
			// An invalid archive adds a field error, logs its message as a warning and returns
			// INPUT without building the mapping lists.
			processArchive = processArchiveService.binaryExpand(uploadFile);
		} catch (InvalidModelException e) {
			this.addFieldError("uploadFile",
					this.getText("message.pmm.ProcessModel.upload.invalid"));
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage());
			}
			return INPUT;
		}

		ProcessModel pm = processArchive.getProcessModel();

		// The mapping lists come from the expanded model, so the form shows one row per group and
		// per user found in it.
		groupMaps = processArchiveService.parseGroups(pm);
		userMaps = processArchiveService.parseUsers(pm);

		// ProcessModelInfo

		this.name = pm.getProcessModelInfo().getName();
		// Together with name above, these values pre-fill the form, and commitUpload later writes
		// the edited values back onto the archive.
		this.category = pm.getProcessModelInfo().getCategory();
		this.viewPriority = pm.getProcessModelInfo().getViewPriority();
		this.note = pm.getProcessModelInfo().getNote();

		return SUCCESS;
	}

	public List<Qgroup> getQgroups() {
		// The groups that the mapping form offers, read when the form first asks for them.
		if (qgroups == null) {
			qgroups = qgroupService.findAllSorted();
		}
		return qgroups;
	}

	@SkipValidation
	public String viewUploadXml() throws UnsupportedEncodingException,
			ParseException {
		// Marshals the archive's model back to XML and exposes it as UTF-8 bytes through
		// getInputStream.
		this.inputStream = new ByteArrayInputStream(
				processParser.marshal(processArchive.getProcessModel()).getBytes("UTF-8"));
		return "success";
	}

	@Override
	public void validate() {
		// super.validate runs the annotation checks on the getters first, and then each unmapped
		// row gets an indexed error, such as "groupMaps[2].mappedId" for the third group, so the
		// error appears on that row.
		super.validate();

		for (int i = 0; i < groupMaps.size(); i++) {
			GroupInfo groupInfo = groupMaps.get(i);
			if (groupInfo.getMappedId() == null) {
				this.addFieldError("groupMaps[" + i + "].mappedId",
						getText("validation.required"));
			}
		}

		for (int i = 0; i < userMaps.size(); i++) {
			UserInfo userInfo = userMaps.get(i);
			if (userInfo.getMappedId() == null) {
				this.addFieldError("userMaps[" + i + "].mappedId",
						getText("validation.required"));
			}
		}
	}

	public String commitUpload() throws InvalidModelException, ParseException {

		// The form values replace the archive's own name, category, priority and note before
		// import.
		ProcessModelInfo pmi = processArchive.getProcessModel().getProcessModelInfo();

		pmi.setName(this.name);
		pmi.setCategory(this.category);
		pmi.setViewPriority(this.viewPriority);
		pmi.setNote(this.note);

		// The ids below are read from the archive's model after importArchive returns.
		pmmQbpmContext.importArchive(processArchive, groupMaps, userMaps);

		this.processModelId = processArchive.getProcessModel().getId();
		this.processModelInfoId = processArchive.getProcessModel().getProcessModelInfo()
				.getId();

		this.addMessage(getText("message.pmm.ProcessModel.upload"));

		return "success";
	}

	/**
	 * The name is required and its length is limited by
	 * Constants.MAX_STRING_NAME_LENGTH_AS_STRING.
	 */
	@RequiredStringValidator(key = "validation.required", message = "")
	@StringLengthFieldValidator(key = "validation.Name.length", maxLength = Constants.MAX_STRING_NAME_LENGTH_AS_STRING, message = "")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// stripToEmpty turns null into "" and trims whitespace, so an input of "  " becomes "" and
		// fails the required-string check.
		this.name = StringUtils.stripToEmpty(name);
	}

	@StringLengthFieldValidator(key = "validation.Name.length", maxLength = Constants.MAX_STRING_NAME_LENGTH_AS_STRING, message = "")
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = StringUtils.stripToEmpty(category);
	}

	/**
	 * The priority is required and must lie from 0 to 5, and the choices offered come from
	 * getViewPriorities.
	 */
	@RequiredFieldValidator(key = "validation.required", message = "")
	@IntRangeFieldValidator(min = "0", max = "5", key = "validation.Integer.range.minmax", message = "")
	public Integer getViewPriority() {
		return viewPriority;
	}

	public void setViewPriority(Integer viewPriority) {
		this.viewPriority = viewPriority;
	}

	public ListEntry[] getViewPriorities() {
		// The same array ProcessModelEditAction uses, so both forms offer the same priority list.
		return ProcessModelEditAction.viewPriorities;
	}

	@StringLengthFieldValidator(key = "validation.Note.length", maxLength = Constants.MAX_STRING_NOTE_LENGTH, message = "")
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = StringUtils.stripToEmpty(note);
	}

	public long getProcessModelId() {
		return processModelId;
	}

	public long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public void setProcessModelInfoId(long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public void setUploadFile(File uploadFile) {
		this.uploadFile = uploadFile;
	}

	public ProcessArchive getProcessArchive() {
		return processArchive;
	}

	public void setProcessArchive(ProcessArchive processArchive) {
		this.processArchive = processArchive;
	}

	public List<GroupInfo> getGroupMaps() {
		return groupMaps;
	}

	public void setGroupMaps(List<GroupInfo> groupMaps) {
		this.groupMaps = groupMaps;
	}

	public List<UserInfo> getUserMaps() {
		return userMaps;
	}

	public void setUserMaps(List<UserInfo> userMaps) {
		this.userMaps = userMaps;
	}

	/**
	 * Only viewUploadXml sets this, and it stays null after any other method.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

}
