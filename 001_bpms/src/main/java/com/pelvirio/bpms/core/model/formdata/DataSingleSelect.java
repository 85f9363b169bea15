/*
 * Form field for picking one item from a list of select items, where the chosen item's id is held
 * as text in the inherited input and parsed back to a Long. setProperties(pdi) loads the item list
 * from the data definition, and getValueForView looks up the item whose id matches the value.
 * getValueForJaxb wraps that item in a list of zero or one element for XML output. Validation
 * passes only when the value equals one of the loaded item ids.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.processdata.InstanceSingleSelect;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataSingleSelect extends FormData<Long> {

	@XmlElementWrapper(name = "items")
	@XmlElementRef(type = SelectItem.class)
	private List<SelectItem> selectItems;

	public DataSingleSelect() {
	}

	public DataSingleSelect(Long value) {
		setValue(value);
	}

	public String getSelects() {
		return getInput();
	}

	public void setSelects(String selects) {
		setInput(selects);
	}

	@Override
	public String getFieldName() {
		// The first "input" becomes "selects", so "data[3].input" turns into "data[3].selects".
		return super.getFieldName().replaceFirst("input", "selects");
	}

	@Override
	public String getFieldId() {
		// Built from the base field name rather than the base field id, so "data[3].input" becomes
		// "data[3].id".
		return super.getFieldName().replaceFirst("input", "id");
	}

	@Override
	public void setValue(Long value) {
		if (value != null) {
			setInput(value.toString());
		} else {
			setInput(null);
		}
	}

	@Override
	public Long getValue() {
		if (getInput() != null) {
			try {
				// Non-numeric input yields null instead of an exception, which makes the field
				// count as empty.
				return new Long(getInput());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		return null;
	}

	@Override
	public SelectItem getValueForView() {
		if (getValue() == null )
			return null;
		return InstanceSingleSelect.getSelectItem(getSelectItems(), getValue());
	}

	@XmlElementWrapper(name = "value")
	@XmlElementRef(type = SelectItem.class)
	public List<SelectItem> getValueForJaxb() {
		List<SelectItem> list = new ArrayList<SelectItem>();
		SelectItem item = getValueForView();
		if (item == null) {
			return list;
		} else {
			list.add(item);
			return list;
		}
	}

	@Override
	protected ValidationErrorEntry validateExceptRequired() {
		for (SelectItem selectItem : getSelectItems()) {
			// getValue is not null here because the base validate reaches this method only when
			// isEmpty is false.
			if (selectItem.getItemId().longValue() == getValue().longValue()) {
				return null;
			}
		}

		// A value that matches no item throws instead of returning a validation entry.
		throw new IllegalArgumentException("SelectItem not found " + getValue());
	}
	@Override
	public boolean isRequired() {
		// 常に必須
		return true;
	}
	@Override
	public void setProperties(ProcessDataInstance pdi) {
		super.setProperties(pdi);
		setSelectItems(pdi.getProcessDataDefinition().findSelectItems());

		for (SelectItem selectItem : selectItems) {
			selectItem.getItemId(); //touch all
		}
	}

	public List<SelectItem> getSelectItems() {
		return selectItems;
	}

	public void setSelectItems(List<SelectItem> selectItems) {
		this.selectItems = selectItems;
	}

}
