/*
 * Keeps the selected options of a multiple-select process-data item packed as bits in one Long.
 * The view list comes from unpacking those bits against the definition's select items with
 * DataMultipleSelect.longToArray. Mail output and copying both build on that list. Copying matches
 * selections to the target's items by label and packs them again with arrayToLong. evaluate tests
 * a single bit for the contains operators.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.DataMultipleSelect;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name="process_data_instance_mselect")
public class InstanceMultipleSelect extends ProcessDataInstance<Long, DataMultipleSelect> {
	private static final Log log = LogFactory.getLog(InstanceMultipleSelect.class);

	@Column(name="value")
	private Long value = null;

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	/**
	 * Items come out in the definition's order, not in selection order. The loop walks
	 * selectItemList and keeps each item whose id appears in the unpacked array.
	 */
	public List<SelectItem> getValueForView() {
		if (value == null) {
			return null;
		}
		List<SelectItem> selectItemList = getProcessDataDefinition().findSelectItems();
		Long[] array = DataMultipleSelect.longToArray(value, selectItemList);
		List<SelectItem> targetList = new ArrayList<SelectItem>();
		for (SelectItem item : selectItemList) {
			if (ArrayUtils.contains(array, item.getItemId())) {
				targetList.add(item);
			}
		}
		return targetList;
	}

	/**
	 * Each label is followed by a space, so items A and B give "A B ".
	 */
	public String getValueForMail() {
		if (value == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (SelectItem item : getValueForView()) {
			b.append(item.getValue());
			b.append(' ');
		}
		return b.toString();
	}

	/**
	 * Returns true even when no label matches. In that case the target receives whatever
	 * arrayToLong makes of an empty array.
	 */
	public boolean copyTo(ProcessDataInstance<Long, DataMultipleSelect> target) {
		if (value == null)
			return false;
		List<String> selects = new LinkedList<String>();
		// only the first target item with the same label is selected
		for (SelectItem item : getValueForView()) {
			for (SelectItem tItem : target.getProcessDataDefinition().findSelectItems()) {
				if (item.getValue().equals(tItem.getValue())) {
					selects.add(tItem.getItemId().toString());
					break;
				}
			}
		}
		String[] selA = selects.toArray(new String[selects.size()]);
		Long contents = DataMultipleSelect.arrayToLong(selA, target.getProcessDataDefinition().findSelectItems());

		target.setValue(contents);
		return true;
	}
	
	@Override
	public boolean evaluate(DataRule dataRule) {
		if (dataRule == null || dataRule.getOperator() == null) {
			return false;
		}

		// Both contains operators need a stored value, so a null value makes even NOTCONTAINS
		// false.
		if (getValue() == null || dataRule.getValue() == null) {
			return false;
		}

		switch (dataRule.getOperator()) {
		case MULTIPLESELECT_CONTAINS:
			return contains(dataRule);
		case MULTIPLESELECT_NOTCONTAINS:
			return !contains(dataRule);
		default:
			return false;
		}		
	}

	private boolean contains(DataRule dataRule) {
		// A rule value that yields no Integer counts as not contained, so NOTCONTAINS then returns
		// true.
		Integer val = dataRule.getValueAsInteger();
		if (val == null) {
			return false;
		}
		// Bit val marks item val; for example, val 3 tests mask 8. The shift is done on long, so
		// only the low six bits of val count.
		long bitValue = 1L << val;
		if ((getValue() & bitValue) == bitValue) {
			return true;
		} else {
			return false;
		}
	}
	
}
