/*
 * Stores a single-select value as the numeric item id of one entry in the definition's select-item
 * list, and resolves that id back to the entry whenever display, mail, copy or rule checks need
 * it. setInitValue parses the text and then checks the id against the current list. copyTo matches
 * items across definitions by item value rather than id, and evaluate compares ids numerically.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.DataSingleSelect;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process data instance entity for single select.
 * <p>
 * Value means {@link SelectItem#getItemId()}.
 */
@Entity
@Table(name = "process_data_instance_sselect")
public class InstanceSingleSelect extends ProcessDataInstance<Long, DataSingleSelect> {
    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(InstanceSingleSelect.class);

    /**
     * Holding value as {@link SelectItem#getItemId()}.
     */
    @Column
    private Long value = null;

    @Override
    public Long getValue() {
        return value;
    }

    /**
     * Get the {@link SelectItem} whose item id is {@link #value}.
     */
    @Override
    public SelectItem getValueForView() {
        if (value == null) return null;
        // The definition's item list is fetched and scanned again on every call.
        List<SelectItem> list = getProcessDataDefinition().findSelectItems();
        return getSelectItem(list, value);
    }

    @Override
    public String getValueForMail() {
        SelectItem selectItem = getValueForView();
        // Returns null, not an empty string, when no value is set or the id no longer matches an
        // item.
        if (selectItem == null) return null;
        return selectItem.getValue();
    }

    public static SelectItem getSelectItem(List<SelectItem> list, long selectItemId) {
        for (SelectItem selectItem : list) {
            // Returns the first item whose id equals the argument, or null when none matches.
            if (selectItem.getItemId() == selectItemId) return selectItem;
        }
        return null;
    }

    @Override
    public void setValue(Long value) {
        this.value = value;
    }

    @Override
    public void setInitValue(String initValue, ProcessInstance processInstance) {
        if (initValue == null) {
            setValue(null);
            return;
        }

        try {
            // Non-numeric text such as "abc" stores null and logs a warning, and the lookup check
            // below then logs a second warning.
            setValue(new Long(initValue));
        } catch (NumberFormatException e) {
            setValue(null);
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }
        }

        // A numeric id missing from the list, such as "42" when no item has id 42, is cleared.
        if (getValueForView() == null) {
            // Clear the value when no matching select item exists.
            setValue(null);
            if (log.isWarnEnabled()) {
                log.warn("SelectItem not found initValue:" + initValue);
            }
        }
    }

    @Override
    public boolean copyTo(ProcessDataInstance<Long, DataSingleSelect> target) {
        SelectItem si = getValueForView();
        // Nothing is copied when the source has no value or its id matches no item; the target is
        // left unchanged.
        if (si == null) {
            return false;
        }

        // Select item value must be copied by considering the corresponding between both select definitions
        List<SelectItem> list = target.getProcessDataDefinition().findSelectItems();
        // Ids differ between definitions, so items are matched by value: source id 5 "High" sets
        // the target to the id of its "High" item, say 9. The first match wins.
        for (SelectItem s : list) {
            if (s.getValue().equals(si.getValue())) {
                target.setValue(s.getItemId());
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean evaluate(DataRule dataRule) {
        if (dataRule == null || dataRule.getOperator() == null) {
            return false;
        }

        if (getValue() == null || dataRule.getValue() == null) {
            return false;
        }

        // Item-ID search. When not exist, search fail

        Long dataRuleLong = dataRule.getValueAsLong();
        // A rule value that cannot be read as a Long makes every comparison false.
        if (dataRuleLong == null) {
            return false;
        }

        // Only EQUAL and NOTEQUAL are supported; every other operator falls through to false.
        switch (dataRule.getOperator()) {
        case EQUAL:
            if (getValue().compareTo(dataRuleLong) == 0) return true;
            return false;
        case NOTEQUAL:
            if (getValue().compareTo(dataRuleLong) != 0) return true;
            return false;
        }

        return false;
    }
}
