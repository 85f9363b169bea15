/*
 * Holds a multiple-choice field whose chosen item ids are stored as strings and packed into one
 * Long bitmask, with bit n set when the item with id n is chosen. setProperties loads the item
 * list and setRule loads the min and max counts; these feed validation and the format hint.
 * getValue and setValue convert between the string array and the bitmask through the two static
 * helpers, and getValueForView maps the stored ids back to their SelectItem objects.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.model.processdata.ValidationRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.context.ApplicationContext;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataMultipleSelect extends FormData<Long> {
    @XmlElementWrapper(name = "items")
    @XmlElementRef(type = SelectItem.class)
    private List<SelectItem> selectItems;

    // Values
    private Integer maxSelects = null;
    /**
     * Bounds on how many items may be chosen, set only by setRule; null means no bound on that
     * side.
     */
    private Integer minSelects = null;

    // Input data
    private String[] selects;

    public String[] getSelects() {
        return selects;
    }

    public void setSelects(String[] selects) {
        this.selects = selects;
    }

    @Override
    public String getFieldName() {
        // Swaps only the first "input" in the inherited field name for "selects", so the submitted
        // parameter binds to the selects array instead of a single input value.
        return super.getFieldName().replaceFirst("input", "selects");
    }

    @Override
    public Long getValue() {
        // With nothing chosen the value is the empty mask 0, never null.
        if (getSelects() == null)
            return 0L;

        return arrayToLong(getSelects(), getSelectItems());
    }

    @Override
    public void setValue(Long value) {
        // longToArray returns null for a null value, which is why the array is only used in the
        // non-null branch; a bit whose item is absent from the list is dropped.
        Long[] longArray = longToArray(value, getSelectItems());

        if (value != null) {
            String[] array = new String[longArray.length];
            for (int i = 0; i < longArray.length; i++) {
                array[i] = longArray[i].toString();
            }
            setSelects(array);
        } else {
            setSelects(null);
        }
    }

    @Override
    @XmlElementWrapper(name = "value")
    @XmlElementRef(type = SelectItem.class)
    public List<SelectItem> getValueForView() {
        if (getSelects() == null)
            return null;

        // The result follows the order of the item list, not the order of the selects array, and
        // an id that appears twice in selects adds its item twice.
        List<SelectItem> targetList = new ArrayList<SelectItem>();
        List<SelectItem> items = (getSelectItems() == null ? new ArrayList<SelectItem>() : getSelectItems());
        for (SelectItem item : items) {
            for (String input : getSelects()) {
                if (item.getItemId().toString().equals(input)) {
                    targetList.add(item);
                }
            }
        }
        return targetList;
    }

    @Override
    public void reset() {
        setSelects(null);
    }

    @Override
    public void setRule(ValidationRule rule) {
        super.setRule(rule);
        // A null rule clears both bounds so an earlier rule's limits no longer apply.
        if (rule == null) {
            minSelects = null;
            maxSelects = null;
            return;
        }

        // The rule is expected to be an AndRule whose children are all DataRules; other shapes
        // fail the casts with ClassCastException.
        AndRule andRule = (AndRule) getRule();

        for (FlowConditionRule flowConditionRule : andRule.getRules()) {
            DataRule dataRule = (DataRule) flowConditionRule;
            // Only the two MULTIPLESELECT operators set a bound; any other operator is ignored.
            switch (dataRule.getOperator()) {
            case MULTIPLESELECT_LESSEQUAL:
                maxSelects = dataRule.getValueAsInteger();
                break;
            case MULTIPLESELECT_MOREEQUAL:
                minSelects = dataRule.getValueAsInteger();
                break;
            default:
            }
        }
    }

    @Override
    protected boolean isEmpty() {
        // Reporting never-empty means the inherited required check never rejects this field; a
        // missing selection is caught only by the minSelects check below.
        return false;
    }

    @Override
    protected ValidationErrorEntry validateExceptRequired() {
        
        // Every submitted id must match an item's id string; an unknown one throws
        // IllegalArgumentException instead of returning a validation entry.
        for (int i = 0; getSelects() != null && i < getSelects().length; i++) {
            boolean validateResult = false;
            
            for (SelectItem selectItem : (getSelectItems() == null ? new ArrayList<SelectItem>() : getSelectItems())) {
                if (selectItem.getIdString().equals(getSelects()[i])) {
                    validateResult = true;
                    break;
                }
            }   
            
            if (!validateResult)
                throw new IllegalArgumentException("No Such Item :" + getSelects()[i]);
        }
        // A null selects array counts as zero choices here, so minSelects 1 rejects it, while the
        // max check below skips a null array.
        if (minSelects != null && (getSelects() == null || getSelects().length < minSelects)) {
            return new ValidationErrorEntry("validation.multipleselect.moreequal", minSelects.toString());
        } else if (maxSelects != null && getSelects() != null && getSelects().length > maxSelects) {
            return new ValidationErrorEntry("validation.multipleselect.lessequal", maxSelects.toString());
        } else {
            return null;
        }
    }

    @Override
    public String getFormatMessage() {
        ApplicationContext applicationContext = QbpmConfiguration.getApplicationContext();
        Locale locale = QbpmConfiguration.getLocale();
        String message;
        // Picks the hint text by which bounds are set, passing them as message arguments in the
        // configured locale; with no bounds the hint is empty.
        if (minSelects != null && maxSelects != null) {
            message = applicationContext.getMessage("format.multipleselect.minmax", new String[] {
                    minSelects.toString(), maxSelects.toString() }, locale);
        } else if (maxSelects != null) {
            message = applicationContext.getMessage("format.multipleselect.max",
                    new String[] { maxSelects.toString() }, locale);
        } else if (minSelects != null) {
            message = applicationContext.getMessage("format.multipleselect.min",
                    new String[] { minSelects.toString() }, locale);
        } else {
            message = "";
        }
        return message;
    }

    /**
     * Tests bit itemId of the mask for each item, e.g. value 5 (binary 101) with item ids 0, 1, 2
     * yields [0, 2]; a negative id throws before its bit is read.
     */
    public static final Long[] longToArray(Long valueLong, List<SelectItem> selectItems) {
        if (null == valueLong)
            return null;
        List<Long> valueList = new ArrayList<Long>();
        List<SelectItem> items = (selectItems == null ? new ArrayList<SelectItem>() : selectItems);
        for (SelectItem selectItem : items) {
            if(selectItem.getItemId() < 0){
                throw new IllegalArgumentException("Select Item ID < 0 "+selectItem.getId());
            }
            if ((valueLong.longValue() >> selectItem.getItemId().intValue() & 0x01) == 1) {
                valueList.add(new Long(selectItem.getItemId()));
            }
        }

        return valueList.toArray(new Long[valueList.size()]);
    }

    /**
     * Inverse of longToArray, e.g. ["0", "2"] with ids 0, 1, 2 gives 1 | 4 = 5; a non-numeric
     * string or an id not in the list adds no bit, and a null array gives 0.
     */
    public static final Long arrayToLong(String[] valueArray, List<SelectItem> selectItems) {
        if (null == valueArray)
            return 0L;

        long r = 0;
        for (int i = 0; i < valueArray.length; i++) {
            for (SelectItem selectItem : (selectItems == null ? new ArrayList<SelectItem>() : selectItems)) {
                long value;
                try {
                    value = (Long.parseLong(valueArray[i]));
                } catch (NumberFormatException e) {
                    break;
                }
                if (selectItem.getItemId() == value) {
                    r |= 1l << selectItem.getItemId().intValue();
                    break;
                }
            }
        }
        return new Long(r);
    }

    @Override
    public void setProperties(ProcessDataInstance pdi) {
        super.setProperties(pdi);
        // Must run before getValue, setValue or validation so the id lookups have an item list to
        // search.
        setSelectItems(pdi.getProcessDataDefinition().findSelectItems());

        for (SelectItem selectItem : selectItems) {
            selectItem.getItemId();
        }
    }

    public List<SelectItem> getSelectItems() {
        return selectItems;
    }

    public void setSelectItems(List<SelectItem> selectItems) {
        this.selectItems = selectItems;
    }
}
