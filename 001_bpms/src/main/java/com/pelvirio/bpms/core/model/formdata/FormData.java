/*
 * Abstract base for typed form fields: each subclass keeps its raw text in input and converts it
 * through getValue and setValue. setProperties copies metadata from a data definition, and the
 * instance overload adds the instance ids and current accessibility. validate runs a fixed order
 * of a skip hook, a pre-required hook, the required check, and then the type-specific check only
 * for non-empty values. compareTo orders fields by view order and then by definition number, which
 * callers use when sorting fields.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.processdata.BasicDetail;
import com.pelvirio.bpms.core.model.processdata.ProcessDataDefinitionDetail;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstanceView;
import com.pelvirio.bpms.core.model.processdata.ValidationRule;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class FormData<ValueType> implements Serializable, Comparable<FormData>, ProcessDataInstanceView {

	private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);

	@Override
	public int compareTo(FormData o) {
		// Both view order and definition number must be set, since longValue is called on each;
		// viewOrder 1 with number 5 sorts before viewOrder 2 with number 1.
		return new CompareToBuilder().append(this.viewOrder.longValue(), o.viewOrder.longValue()).append(this.processDataDefinitionNumber.longValue(), o.getProcessDataDefinitionNumber().longValue()).toComparison();
	}

	public void setProperties(ProcessDataDefinition def) {
		setProcessDataDefinitionId(def.getId());
		setProcessDataDefinitionNumber(def.getProcessDataDefinitionNumber());
		setName(def.getName());
		setViewOrder(def.getViewOrder());
		setDataType(def.getDataType());
		setFormType(def.getFormType());
		setSubType(def.getSubType());
		try {
			setRule(def.getValidationRule());
		} catch (ParseException e) {
			// The checked ParseException from the rule is rethrown as an Error, so callers of
			// setProperties need not declare it.
			throw new Error(e);
		}
		setDetail(def.getDetail());
		setDetailXml(def.getDetailXml());
		setDescription(def.getDescription());
		setColumns(def.getColumns());
	}

	public void setProperties(ProcessDataInstance pdi) {
		ProcessDataDefinition def = pdi.getProcessDataDefinition();

		// Definition fields are copied first, and then the instance id, process instance id and
		// accessibility are set on top.
		setProperties(def);
		setId(pdi.getId());
		setProcessInstanceId(pdi.getProcessInstanceId());
		setAccessibility(pdi.getCurrentProcessDataAccessibility());
	}

	public final ValidationErrorEntry validate() {
		return validate(false);
	}

	public final ValidationErrorEntry validate(boolean skipRequiredCheck) {
		if (skipValidation()) {
			return null;
		}

		ValidationErrorEntry result = null;

		if ((result = validateBeforeCheckingRequired()) != null) {
			return result;
		}

		// Passing true skips only the required check; the pre-required hook and the type-specific
		// check still run.
		if (skipRequiredCheck == false && isRequired()) {
			if ((result = validateRequired()) != null) {
				return result;
			}
		}

		// Subclass checks can assume getValue is non-null, because they run only when isEmpty is
		// false.
		if (isEmpty() == false) {
			return validateExceptRequired();
		}
		return null;
	}

	protected ValidationErrorEntry validateBeforeCheckingRequired() {
		return null;
	}

	protected ValidationErrorEntry validateExceptRequired() {
		return null;
	}

	private ValidationErrorEntry validateRequired() {
		if (isEmpty()) {
			return new ValidationErrorEntry("validation.required");
		}
		return null;
	}

	protected boolean isEmpty() {
		ValueType v = getValue();
		if (v != null) {
			// An empty String counts as empty, but " " does not, because this isEmpty checks only
			// for zero length; any other type counts as empty only when null.
			if (v instanceof String && StringUtils.isEmpty((String) v)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	protected boolean skipValidation() {
		return false;
	}

	public void reset() {
		// default: do nothing
	}

	public String getFieldName() {
		// Definition number 7 gives "data[7].input"; subclasses rewrite the "input" part.
		return String.format(FIELD_PATTERN, getProcessDataDefinitionNumber());
	}

	static final String FIELD_PATTERN = "data[%d].input";

	public String getFieldId() {
		// Process instance 12 with definition number 3 gives "field12_3".
		return String.format(FIELD_ID, getProcessInstanceId(), getProcessDataDefinitionNumber());
	}

	private static final String FIELD_ID = "field%d_%d";

	/** for PRINT format message **/
	public String getFormatMessage() {

		// Returns null by default; subclasses return a localized hint describing the allowed
		// input.
		return null;
	}

	protected static final String FORMAT_SEPARATOR = " , ";

	public ValidationRule getRule() {
		return rule;
	}

	public void setRule(ValidationRule rule) {
		this.rule = rule;
	}

	private ValidationRule rule;

	/** @return readOnly */
	public String getName() {
		return name;
	}

	/** @param name readOnly */
	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "name")
	private String name;

	/** @return readOnly */
	@Override
	public ProcessDataDefinition.DataType getDataType() {
		return dataType;
	}

	/** @param dataType readOnly */
	public void setDataType(ProcessDataDefinition.DataType dataType) {
		this.dataType = dataType;
	}

	@XmlElement(name = "data-type")
	private ProcessDataDefinition.DataType dataType;

	/** @return readOnly */
	public ProcessDataAccessibility.Accessibility getAccessibility() {
		return accessibility;
	}

	/** @param accessibility readOnly */
	public void setAccessibility(ProcessDataAccessibility.Accessibility accessibility) {
		this.accessibility = accessibility;
	}

	@XmlElement(name = "accessibility")
	private ProcessDataAccessibility.Accessibility accessibility;

	/** @return readOnly */
	public String getInput() {
		return input;
	}

	/** @param input readOnly */
	public void setInput(String input) {
		if (input != null) {
			// A null argument leaves the stored input unchanged, and non-null input is stored
			// trimmed.
			this.input = input.trim();
		}
	}

	private String input;

	public abstract void setValue(ValueType value);

	public abstract ValueType getValue();

	@Override
	public Object getValueForView() {
		return getValue();
	}

	/** @return readOnly */
	@Override
	public Long getId() {
		return id;
	}

	/** @param id readOnly */
	public void setId(Long id) {
		this.id = id;
	}

	@XmlElement(name = "data-instance-id")
	private Long id;

	/** @return readOnly */
	public Long getProcessDataDefinitionId() {
		return processDataDefinitionId;
	}

	/** @param processDataDefinitionId readOnly */
	public void setProcessDataDefinitionId(Long processDataDefinitionId) {
		this.processDataDefinitionId = processDataDefinitionId;
	}

	@XmlAttribute(name = "id")
	private Long processDataDefinitionId;

	public Long getProcessDataDefinitionNumber() {
		return processDataDefinitionNumber;
	}

	/** @param processDataDefinitionNumber readOnly */
	public void setProcessDataDefinitionNumber(Long processDataDefinitionNumber) {
		this.processDataDefinitionNumber = processDataDefinitionNumber;
	}

	@XmlAttribute(name = "number")
	private Long processDataDefinitionNumber;

	/** @return readOnly */
	@Override
	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	/** @param processInstanceId readOnly */
	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@XmlElement(name = "process-instance-id")
	private Long processInstanceId;

	/** @param viewOrder readOnly */
	public void setViewOrder(Long viewOrder) {
		this.viewOrder = viewOrder;
	}

	@XmlElement(name = "view-order")
	private Long viewOrder;

	/** @return readOnly */
	public ProcessDataDefinition.FormType getFormType() {
		return formType;
	}

	/** @param formType readOnly */
	public void setFormType(ProcessDataDefinition.FormType formType) {
		this.formType = formType;
	}

	@XmlElement(name = "form-type")
	private ProcessDataDefinition.FormType formType;

	@Override
	public ProcessDataDefinition.SubType getSubType() {
		return subType;
	}

	/** @param subType readOnly */
	public void setSubType(ProcessDataDefinition.SubType subType) {
		this.subType = subType;
	}

	@XmlElement(name = "sub-type")
	private ProcessDataDefinition.SubType subType;

	@XmlElement(name = "required")
	public boolean isRequired() {
		// Required only when the detail is a BasicDetail with its required flag set; subclasses
		// may override this, as the single select does.
		if (this.detail == null) {
			return false;
		}
		if (this.detail instanceof BasicDetail) {
			return ((BasicDetail)detail).isRequired();
		} else {
			return false;
		}
	}

	public ProcessDataDefinitionDetail getDetail() {
		return detail;
	}

	public void setDetail(ProcessDataDefinitionDetail detail) {


		this.detail = detail;
	}

	private ProcessDataDefinitionDetail detail;

    public String getDetailXml() {
        return detailXml;
    }

    public void setDetailXml(String detailXml) {
        this.detailXml = detailXml;
    }

    private String detailXml;

    

    public String getDescription() {
        // A null or blank description is returned as an empty string.
        return StringUtils.isNotBlank(description) ? description : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement
	private String description;


	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	@XmlElement
	private int columns;

}
