/*
 * Holds a form's title, chosen flow and possible flows, and its fields keyed by definition number
 * as a string. validate checks the title, then each writable field, and reports every error to the
 * ValidationAware under the field's name. setData(Set) sorts the fields with their compareTo, so
 * the map's insertion order follows view order and then definition number.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.ValidationAware;
import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.util.StringUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * プロセス変数の値を扱うクラスです。 HTMLフォーム、XMLフォーム共通で扱います。
 *
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ProcessDataForm implements Serializable {

	private static final long serialVersionUID = Long.parseLong("$Rev: 15429 $".split(
	" ")[1]);

	public void validate(ValidationAware validationAware,
			TextProvider textProvider) {
		validateTitle(validationAware, textProvider);

		// Fields whose accessibility is not writable are skipped and never validated.
		for (FormData entry : this.getData().values()) {
			if (entry.getAccessibility().isWritable() == false) {
				continue;
			}

			// The base hook returns false, so the required check runs unless a subclass overrides
			// skipRequiredValidation.
			ValidationErrorEntry error = entry.validate(skipRequiredValidation());
			if (error != null) {
				// The field's display name is inserted into the error before it is turned into
				// text.
				error.insertName(entry.getName());
				validationAware.addFieldError(entry.getFieldName(), error.getText(textProvider));
			}
		}
	}

	protected boolean skipRequiredValidation() {
		return false;
	}

	private void validateTitle(ValidationAware validationAware,
			TextProvider textProvider) {
		if (this.getTitle() != null) {

			// Titles longer than 64 characters fail, and a title can collect both this error and
			// the single-line error under the "title" key.
			if (this.getTitle().length() > 64) {
				validationAware.addFieldError("title", textProvider.getText(
						"validation.string.lessequal", new String[] {
								textProvider.getText("label.ProcessInstance.Title"),
								Integer.toString(64) }));
			}
			if (StringUtils.isSingleLine(this.getTitle()) == false) {
				validationAware.addFieldError("title", textProvider
						.getText("validation.string.singleline"));
			}
		}
	}

	/** @return 一般的な、プロセス変数以外のデータ <br /> @readOnly */
	public String getTitle() {
		return this.title;
	}

	/** @param title 一般的な、プロセス変数以外のデータ */
	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement
	private String title;

	/** @return フォームのタイトルアクセシビリティ */
	public ProcessDataAccessibility.Accessibility getTitleAccessibility() {
		return titleAccessibility;
	}

	public void setTitleAccessibility(ProcessDataAccessibility.Accessibility titleAccessibility) {
		this.titleAccessibility = titleAccessibility;
	}

	@XmlElement(name = "title-accessibility")
	private ProcessDataAccessibility.Accessibility titleAccessibility = ProcessDataAccessibility.Accessibility.READWRITE;

	private Map<String, FormData> data = new LinkedHashMap<String, FormData>();

	public Map<String, FormData> getData() {
		return this.data;
	}

	@Deprecated
	public void setData(Map<String, FormData> data) {
		this.data = data;
	}

	public void setData(Set<FormData> dataSet) {

		// The existing entries are cleared, so the new set replaces the map rather than merging
		// into it.
		this.data.clear();

		// The TreeSet orders by FormData.compareTo, and two fields with the same view order and
		// definition number compare equal, so only one of them is kept.
		SortedSet<FormData> aSet = new TreeSet<FormData>(dataSet);
		for (FormData formData : aSet) {
			// Definition number 5 is stored under the key "5".
			this.data.put(formData.getProcessDataDefinitionNumber().toString(), formData);
		}
	}

	public void setFlow(Long flow) {
		this.flow = flow;
	}
	public Long getFlow() {
		return this.flow;
	}
	private Long flow;

	public List<Flow> getFlows() {
		return this.flows;
	}
	public void setFlows(List<Flow> flows) {
		// The list is stored only when it holds more than one flow; a list of zero or one leaves
		// the previous value, which starts as null.
		if (flows.size() > 1) {
			this.flows = flows;
		}
	}
	private List<Flow> flows;

}
