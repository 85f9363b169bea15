/*
 * File upload field that copies each upload into its own temporary file and rebuilds an UploadFile
 * from that copy on demand. The file name and content type live in separate fields. The stored
 * flag marks that a named, typed file was set through setValue, and it counts as non-empty even
 * without a temporary file. setRule sets the required flag from the rule's EXISTS operators.
 * Validation rejects uploads over 2 MiB and deletes them. The XML "value" carries only the name
 * and content type, never the file bytes.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.processdata.UploadFile;
import com.pelvirio.bpms.core.model.processdata.ValidationRule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.FileCopyUtils;

/**
 * ファイルアップロードのフォーム。アップロードされたファイルをうけとりデータにいれる。
 * ファイル欄は入力の必須の有無のみを表すためのルールをもつ。
 */
@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataFile extends FormData<UploadFile> {
	/**
	 * Changed only by setRule; without a rule the field is optional.
	 */
	private boolean required = false;
	// uploadファイル
	private File upload;
	// ファイルの種類 image/png application/octet-stream etc..
	private String uploadContentType;
	// ファイルの名前
	private String uploadFileName;
	// すでにそのタスクで保存されたファイルがあるか
	private boolean stored = false;

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	private static final int MAX_FILE_SIZE = 2 * 1024 * 1024;
	/**
	 * 2,097,152 / 2^20 = 2.0, so in a locale with comma grouping this reads "2.00MB
	 * (2,097,152byte)".
	 */
	static final String TEXT_MAX_FILE_SIZE = new DecimalFormat("#0.00")
			.format(MAX_FILE_SIZE / Math.pow(2, 20))
			+ "MB"
			+ " ("
			+ new DecimalFormat("#,##0").format(MAX_FILE_SIZE) + "byte)";

	@Override
	public String getFieldName() {
		// Replaces the first "input" in the inherited field name with "upload".
		return super.getFieldName().replaceFirst("input", "upload");
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	public File getUpload() {
		return upload;
	}

	/**
	 * アップロードされたファイルを一時ファイルにコピーして保持する。
	 */
	public void setUpload(File upload) throws IOException {
		// The old temporary file is deleted only after the copy succeeds, so a failed copy keeps
		// the previous upload; a null argument changes nothing.
		if (upload != null) {
			File tmpFile = File.createTempFile("datafile", "tmp");
			tmpFile.deleteOnExit();
			FileCopyUtils.copy(upload, tmpFile);
			if (this.upload != null) {
				this.upload.delete();
			}
			this.upload = tmpFile;
		}
	}

	public void setUploadFile(UploadFile uploadFile) throws IOException {
		if (uploadFile != null) {
			File tmpFile = File.createTempFile("datafile", "tmp");
			tmpFile.deleteOnExit();
			// Writes the given bytes to a fresh temporary file. setValue then records the name and
			// type, which also sets stored when both are present.
			FileCopyUtils.copy(uploadFile.getValue(), tmpFile);
			if (this.upload != null) {
				this.upload.delete();
			}
			this.upload = tmpFile;
			setValue(uploadFile);
		}
	}

	/**
	 * @param uploadContentType
	 *            the uploadContentType to set
	 */
	public void setUploadContentType(String uploadContentType) {
		this.uploadContentType = uploadContentType;
	}

	/**
	 * @return the uploadFileName
	 */
	public String getUploadFileName() {
		return uploadFileName;
	}

	/**
	 * @param uploadFileName
	 *            the uploadFileName to set
	 */
	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	/**
	 * @return the uploadContentType
	 */
	public String getUploadContentType() {
		return uploadContentType;
	}

	@Override
	public UploadFile getValue() {
		if (upload == null) {
			return null;
		}
		UploadFile uploadFile = new UploadFile();

		// 一時ファイルから1バイトずつ読み戻す
		List<Byte> bytes = new ArrayList<Byte>();
		try (BufferedInputStream input = new BufferedInputStream(
				new FileInputStream(upload))) {
			int c;
			while ((c = input.read()) != -1) {
				bytes.add(new Byte((byte) c));
			}
			byte[] value = ArrayUtils.toPrimitive(bytes
					.toArray(new Byte[bytes.size()]));
			uploadFile.setValue(value);
			uploadFile.setFileName(uploadFileName);
			uploadFile.setContentType(uploadContentType);
			return uploadFile;
		} catch (IOException e) {
			// A read error gives null, the same result as having no upload.
			return null;
		}
	}

	@Override
	@XmlElement(name = "value")
	public UploadFile getValueForView() {
		// Built from the name and content type alone, so this works even when no temporary file is
		// held.
		if (uploadFileName == null && uploadContentType == null) {
			return null;
		}
		return new UploadFile(uploadContentType, uploadFileName);
	}

	@Override
	public void setValue(UploadFile value) {
		// A null value is ignored. stored becomes true only when both name and content type are
		// present, and nothing here sets it back to false.
		if (value == null) {
			return;
		}
		if (value.getFileName() != null && value.getContentType() != null) {
			this.stored = true;
		}
		uploadFileName = value.getFileName();
		uploadContentType = value.getContentType();
	}

	public boolean isStored() {
		return stored;
	}

	@Override
	public void setRule(ValidationRule rule) {
		super.setRule(rule);

		if (rule == null) {
			required = false;
			return;
		}

		// AndRule型のrule 以外はとりあえずエラーにする
		AndRule andRule = (AndRule) getRule();
		for (Iterator<FlowConditionRule> i = andRule.getRules().iterator(); i
				.hasNext();) {
			DataRule dataRule = (DataRule) i.next();
			switch (dataRule.getOperator()) {
			case EXISTS:
				required = true;
				break;
			default:
				// nop
			}
		}
	}

	@Override
	protected boolean isEmpty() {
		if (stored || upload != null) {
			return false;
		}
		return true;
	}

	@Override
	protected ValidationErrorEntry validateExceptRequired() {
		// サイズチェック
		if (upload != null && upload.length() > MAX_FILE_SIZE) {
			upload.delete();
			upload = null;
			return new ValidationErrorEntry("validation.limit.file",
					TEXT_MAX_FILE_SIZE);
		}
		return null;
	}

	@Override
	public String getFormatMessage() {
		ApplicationContext context = QbpmConfiguration.getApplicationContext();
		Locale locale = QbpmConfiguration.getLocale();
		// Shows the same size text as the validation error, e.g. "2.00MB (2,097,152byte)".
		return context.getMessage("format.file.max",
				new String[] { TEXT_MAX_FILE_SIZE }, locale);
	}
}
