/*
 * Base JPA mapped superclass for one typed process data value in a process instance, linked to its
 * data definition and to its model info and version. Subclasses fix the value type V and the
 * FormData type F and implement getValue and setValue. The shared methods build on getValue: view
 * and mail text, the EXISTS and NOTEXISTS rule checks, and copyTo. newFormData finds F from the
 * subclass's generic superclass declaration. Instances sort by the definition's view order, then
 * by id, and equals treats an equal sort key as equality.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.service.QbpmOgnlExecuter;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@SuppressWarnings("unchecked")
@MappedSuperclass
public abstract class ProcessDataInstance<V, F extends FormData<V>> implements Serializable, ProcessDataInstanceView,
	Comparable<ProcessDataInstance> {

	/**
	 * Static, so a single executor is shared by all instances and is not a persisted column.
	 */
	static QbpmOgnlExecuter ognlExecuter = new QbpmOgnlExecuter();
	
	@Id
	@GeneratedValue
	private Long id;
	
	@ManyToOne(targetEntity = ProcessDataDefinition.class)
	@JoinColumn(name = "process_data_definition_id", referencedColumnName = "id", nullable = false)
	private ProcessDataDefinition processDataDefinition;
	
	@Column(name = "process_data_definition_number", nullable = false)
	private Long processDataDefinitionNumber;
	
	@ManyToOne
	@JoinColumn(name = "process_model_info_id", referencedColumnName = "id", nullable = false)
	private ProcessModelInfo processModelInfo;
	
	@Column(name = "process_model_version", nullable = false)
	private Long processModelVersion;

	@ManyToOne(targetEntity = ProcessInstance.class)
	@JoinColumn(name = "process_instance_id", referencedColumnName = "id", nullable = false)
	private ProcessInstance processInstance;

	/**
	 * Not persisted: the field is null on every freshly loaded instance until a caller sets it.
	 */
	@Transient
	private ProcessDataAccessibility.Accessibility currentProcessDataAccessibility;

	public ProcessDataInstance() {
		
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public ProcessDataDefinition getProcessDataDefinition() {
		return processDataDefinition;
	}

	public void setProcessDataDefinition(ProcessDataDefinition processDataDefinition) {
		this.processDataDefinition = processDataDefinition;
	}

	public Long getProcessDataDefinitionNumber() {
		return processDataDefinitionNumber;
	}
	
	public void setProcessDataDefinitionNumber(Long processDataDefinitionNumber) {
		this.processDataDefinitionNumber = processDataDefinitionNumber;
	}
	
	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}
	
	public void setProcessModelInfo(ProcessModelInfo processModelInfo) {
		this.processModelInfo = processModelInfo;
	}

	public Long getProcessModelVersion() {
		return processModelVersion;
	}

	public void setProcessModelVersion(Long processModelVersion) {
		this.processModelVersion = processModelVersion;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}
	
	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public ProcessDataAccessibility.Accessibility getCurrentProcessDataAccessibility() {
		return currentProcessDataAccessibility;
	}

	public void setCurrentProcessDataAccessibility(ProcessDataAccessibility.Accessibility currentProcessDataAccessibility) {
		this.currentProcessDataAccessibility = currentProcessDataAccessibility;
	}
	
	//ProcessDataInstanceView Implementation

	public Long getProcessInstanceId() {
		// Needs processInstance to be set; getDataType, getSubType and getFormType below need
		// processDataDefinition in the same way.
		return processInstance.getId();
	}
	
	public ProcessDataDefinition.DataType getDataType() {
		return processDataDefinition.getDataType();
	}
	
	public ProcessDataDefinition.SubType getSubType() {
		return processDataDefinition.getSubType();
	}
	
	public ProcessDataDefinition.FormType getFormType() {
		return processDataDefinition.getFormType();
	}
	
	//getters and setters

	/** get typed value of this data */
	public abstract V getValue();
	
	public abstract void setValue(V value);

	/** get value to render by View */
	public Object getValueForView() {
		// By default the view gets the typed value itself; subclasses may return a different
		// object.
		return getValue();
	}

	/** get value for email */
	public String getValueForMail() {
		Object value = getValue();
		// A missing value stays null instead of turning into the text "null".
		if(value == null) return null;
		return value.toString();
	}
	
	/** get value for email address header. subclass may override sanitize */
	public String getValueForMailAddressHeader() {
		return getValueForMail();
	}
	
	public F newFormData() {
		F data = null;
		// Works when the runtime class directly extends ProcessDataInstance with concrete type
		// arguments. For a subclass declared as extends ProcessDataInstance<V1, F1>, index 1 picks
		// F1, which is created through its no-argument constructor.
		Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
		try {
			data = (F) ((Class) type).newInstance();
		} catch (InstantiationException e) {
			// Reflection failures are wrapped in Error, so callers need not declare any checked
			// exception.
			throw new Error(e);
		} catch (IllegalAccessException e) {
			throw new Error(e);
		}
		return data;
	}

	public boolean evaluate(DataRule dataRule) {
		// A null rule or a rule with no operator is never satisfied.
		if (dataRule == null || dataRule.getOperator() == null) return false; //for preventing NPE
		
		// Only EXISTS and NOTEXISTS are decided here; any other operator gives false unless a
		// subclass overrides evaluate.
		switch (dataRule.getOperator()) {
			case EXISTS :
				if(getValue() != null) return true;
				break;
			case NOTEXISTS :
				if(getValue() == null) return true;
			// NOTEXISTS falls through into default, which only breaks, so a non-null value reaches
			// the final return false.
			default:
				break;
		}
		return false;
		
	}

	/**
	 * Set initial value from the given string.
	 * @param initValue key:value string will be passed.
	 */
	public void setInitValue(String initValue, ProcessInstance processInstance) {
		//just override when using
	}

	/**
	 * Copies only a non-null value and returns true only when setValue was called. A target with a
	 * null subtype accepts any source; otherwise both subtypes must match.
	 */
	public boolean copyTo(ProcessDataInstance<V, F> target) {
		if (getValue() != null) {
			// 異なるSUBTYPE間ではコピーしない。
			if(target.getSubType() != null && target.getSubType() != this.getSubType()) return false;
			target.setValue(getValue());
			return true;
		}
		return false;
	}
	
	/**
	 * Hook called before merging the given data instances.
	 */
	public void preMerge(List<ProcessDataInstance> dataInstances) {
		// modify process data instance value specially in subclass
	}
	
	@Override
	public int compareTo(ProcessDataInstance target) {
		// Both definitions must be set. CompareToBuilder orders null before non-null, so an
		// unsaved instance with a null id sorts ahead of saved ones that have the same view order.
		return new CompareToBuilder()
				.append(this.getProcessDataDefinition().getViewOrder(), target.getProcessDataDefinition().getViewOrder())
				.append(this.id, target.id)
				.toComparison();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ProcessDataInstance) {
			// Two instances with equal view order and id are equal even if they are different
			// subclasses, and two unsaved instances with the same view order are equal.
			if(this.compareTo((ProcessDataInstance)obj) == 0) return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
	
	@Override
	public int hashCode() {
		// Equal instances always share an id, because compareTo compares ids, so hashing only the
		// id stays consistent with equals.
		return new HashCodeBuilder().append(id).toHashCode();
	}
}
