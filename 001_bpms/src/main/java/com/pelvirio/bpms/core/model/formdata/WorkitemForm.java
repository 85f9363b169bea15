/*
 * Form for executing one work item, written to XML as workitem-form. setProperties, or the
 * two-argument constructor that calls it, must run before the workitem-derived getters, which read
 * through the workitem, its activity and its node. The form exposes its data values and a list of
 * next-step choices built from the flows. Validation runs the base checks, then checks the chosen
 * role on normal swimlanes, and, unless the item is only being saved, checks that a listed next
 * step was chosen.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.ValidationAware;
import com.pelvirio.bpms.core.model.ExecutingQuser;
import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.Workitem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 作業項目実行時に用いる値の入れ物。
 * 
 */
@XmlRootElement(name = "workitem-form")
@XmlAccessorType(XmlAccessType.NONE)
public class WorkitemForm extends ProcessInstanceDataForm {
	/**
	 * Parsed at class initialisation from the second space-separated token of the keyword string;
	 * a non-numeric token would fail there.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 14980 $".split(" ")[1]);

	private Workitem workitem;

	/**
	 * ユーザに付与されている担当ロール
	 */
	@XmlElementWrapper(name = "executing-roles")
	@XmlElement(name = "executing-role")
	private List<ExecutingQuser> executingRoles;

	/**
	 * ユーザが選択した担当ロールのID
	 */
	private Long qgroupId;

	/**
	 * 一時保存
	 */
	private boolean saveOnly = false;

	/**
	 * 画面プレビュー判定
	 */
	private boolean preview = false;

	public WorkitemForm() {

	}

	public WorkitemForm(Workitem workitem, Set<FormData> dataSet) {
		// Workitem, instance and title accessibility are set before the data set is applied.
		setProperties(workitem);
		setData(dataSet);
	}

	@XmlElement(name = "workitem-id")
	public Long getWorkitemId() {
		return workitem.getId();
	}

	@XmlElement(name = "node-number")
	public Long getNodeNumber() {
		return workitem.getActivity().getNode().getNodeNumber();
	}

	@XmlElement(name = "task-name")
	public String getTaskName() {
		return workitem.getActivity().getNode().getName();
	}

	@XmlElement(name = "swimlane-type")
	public Swimlane.Type getSwimlaneType() {
		return workitem.getActivity().getNode().getSwimlane().getSwimlaneType();
	}

	@XmlElementRefs({ @XmlElementRef(type = DataString.class), @XmlElementRef(type = DataDiscussion.class),
			@XmlElementRef(type = DataDecimal.class), @XmlElementRef(type = DataLong.class),
			@XmlElementRef(type = DataCurrency.class), @XmlElementRef(type = DataSelect.class),
			@XmlElementRef(type = DataSingleSelect.class), @XmlElementRef(type = DataMultipleSelect.class),
			@XmlElementRef(type = DataDate.class), @XmlElementRef(type = DataDatetime.class),
			@XmlElementRef(type = DataQuser.class), @XmlElementRef(type = DataFile.class),
			@XmlElementRef(type = DataFile2.class), @XmlElementRef(type = DataList.class),
			@XmlElementRef(type = HtmlPanel.class) })
	public Collection<FormData> getFormDatas() {
		// The XmlElementRefs list the concrete FormData subclasses that JAXB may write for these
		// values.
		return super.getData().values();
	}

	@XmlElementWrapper(name = "user-selects")
	@XmlElementRef(type = UserSelect.class)
	public List<UserSelect> getUserSelects() {
		// Returns an empty list rather than null when there are no flows.
		List<UserSelect> selects = new ArrayList<UserSelect>();
		if (CollectionUtils.isEmpty(getFlows())) {
			return selects;
		}

		for (Flow flow : getFlows()) {
			String name = flow.getName();
			if (StringUtils.isEmpty(name)) {
				// A null or empty flow name falls back to the target node's name; the id stored as
				// flowId is the target node's id, not the flow's.
				name = flow.getToNode().getName();
			}
			selects.add(new UserSelect(flow.getToNode().getId(), name));
		}
		return selects;
	}

	@XmlRootElement(name = "user-select")
	public static class UserSelect {
		@XmlElement(name = "flow-id")
		private Long flowId;

		@XmlElement(name = "name")
		private String name;

		public UserSelect() {

		}

		public UserSelect(Long flowId, String name) {
			this.flowId = flowId;
			this.name = name;
		}
	}

	public List<ExecutingQuser> getExecutingRoles() {
		return executingRoles;
	}

	public void setProperties(Workitem workitem) {
		setWorkitem(workitem);
		setProcessInstance(workitem.getProcessInstance());
		// Title accessibility is taken from the node behind the workitem's activity.
		setTitleAccessibility(workitem.getActivity().getNode().getTitleAccessibility());
	}
	
	public Workitem getWorkitem() {
		return workitem;
	}

	public void setWorkitem(Workitem workitem) {
		this.workitem = workitem;
	}

	public void setExecutingRoles(List<ExecutingQuser> executingRoles) {
		this.executingRoles = executingRoles;
	}

	public Long getQgroupId() {
		return qgroupId;
	}

	public void setQgroupId(Long qgroupId) {
		this.qgroupId = qgroupId;
	}

	public boolean isSaveOnly() {
		return saveOnly;
	}

	public void setSaveOnly(boolean saveOnly) {
		this.saveOnly = saveOnly;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	@Override
	protected boolean skipRequiredValidation() {
		// Only a temporary save skips required checks here, whereas the parent always skips them.
		return saveOnly;
	}

	@Override
	public void validate(ValidationAware validationAware, TextProvider textProvider) {
		// Returns early when field errors already exist, so none of the checks below run or add
		// errors.
		if (validationAware.hasFieldErrors()) {
			return;
		}

		super.validate(validationAware, textProvider);

		// The role check applies only on a NORMAL swimlane where the user holds roles; a missing
		// qgroupId is reported as required, and otherwise it must equal one role's group id,
		// compared by long value.
		if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Swimlane.Type.NORMAL
				&& CollectionUtils.isNotEmpty(executingRoles)) {
			if (qgroupId == null) {
				// 担当ロール未選択
				validationAware.addFieldError("qgroupId", textProvider.getText("validation.required"));
			} else {
				if (!Iterables.any(executingRoles, new Predicate<ExecutingQuser>() {
					@Override
					public boolean apply(ExecutingQuser eq) {
						// 選択された担当ロールが自身の所持しているものか
						if (eq.getQgroupId().longValue() == qgroupId.longValue()) {
							return true;
						}
						return false;
					}
				})) {
					// 存在しないロール
					validationAware.addFieldError("qgroupId", textProvider.getText("validation.invalid"));
				}
			}
		}

		// A temporary save stops here, so no next-step choice is needed.
		if (saveOnly) {
			return;
		}

		List<UserSelect> selects = getUserSelects();
		if (CollectionUtils.isNotEmpty(selects)) {
			// getFlow() is compared with each choice's flowId, which holds a target node id; when
			// there are no choices, no flow is required.
			if (getFlow() == null) {
				// 次のユーザの選択漏れ
				validationAware.addFieldError("flow", textProvider.getText("validation.required"));
			} else {
				// 次のユーザが存在するか
				if (!Iterables.any(selects, new Predicate<UserSelect>() {
					@Override
					public boolean apply(UserSelect select) {
						if (select.flowId.longValue() == getFlow().longValue()) {
							return true;
						}
						return false;
					}
				})) {
					validationAware.addFieldError("flow", textProvider.getText("validation.invalid"));
				}
			}
		}
	}
}
