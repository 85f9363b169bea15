/*
 * Serves select-style fields (single or multiple select, radio, checkbox and query-backed selects)
 * keyed by string ids. The available options live in items, loaded from an ItemProviderFinder by
 * setProperties; the chosen subset lives in selectItems with its keys mirrored in selects.
 * setSelects resolves submitted keys into Items, against items or, for SELECT_QUERY, through the
 * finder, and passes them to setValue, which keeps selects and selectItems in step. Validation and
 * the format hint read their count limits from the AbstractSelectDetail, and getItemsAsArray lays
 * the options out as a grid for radio and checkbox buttons.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.ProcessDataDefinition.FormType;
import com.pelvirio.bpms.core.model.processdata.AbstractSelectDetail;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.core.select.ItemProviderFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.ApplicationContext;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataSelect extends FormData<LinkedHashMap<String, Item>> {

    // Values
    private LinkedHashMap<String, Item> items;
    private Integer maxSelects = null;
    @XmlElement(name = "button-direction")
    private Integer buttonDirection = null;
    @XmlElement(name = "button-rows")
    private Integer buttonRows = null;

    // Input data
    private LinkedHashMap<String, Item> selectItems;
    private String[] selects;

    static final String SELECTS_FIELD_PATTERN = "data[%d].selects";

    public String[] getSelects() {
        return selects;
    }

    public void setSelects(String[] selects) {
        // Null clears both the keys and the chosen items together, keeping the two fields in step.
        if (selects == null) {
            this.selects = null;
            this.selectItems = null;
            return;
        }

        LinkedHashMap<String, Item> someItems;
        if (this.getFormType() == FormType.SELECT_QUERY) {
            ApplicationContext conf = QbpmConfiguration.getApplicationContext();
            ItemProviderFinder itemProviderFinder = conf.getBean(ItemProviderFinder.class);
            // Query-backed selects look up only the submitted keys through the provider, since no
            // full option list is held.
            someItems = itemProviderFinder.findItems(this.getDetail(), this.getProcessInstanceId(), selects);
        } else {
            someItems = new LinkedHashMap<String, Item>();
            // Keeps the order of items, not of the submitted keys, and drops unknown keys; e.g.
            // items {a, b, c} with selects [c, x, a] gives {a, c}. items must already be loaded,
            // so setProperties has to run first.
            if (ArrayUtils.isEmpty(selects) == false) {
                for (Entry<String, Item> entry : items.entrySet()) {
                    if (ArrayUtils.contains(selects, entry.getKey())) {
                        someItems.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        // setValue rewrites selects from the map's keys, so in the example above selects becomes
        // [a, c].
        setValue(someItems);
    }

    @Override
    public void setInput(String input) {
        if (input == null) {
            setSelects(null);
        } else {
            setSelects(new String[] { input });
        }
    }

    public boolean isSelected(String value) {
        if (ArrayUtils.isEmpty(selects)) {
            return false;
        } else if (ArrayUtils.contains(selects, value)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reset() {
        // Only checkboxes are cleared on reset; other types keep their selection.
        if (getFormType() == FormType.CHECKBOX) {
            selects = null;
            selectItems = null;
        }
    }

    @Override
    public LinkedHashMap<String, Item> getValue() {
        return selectItems;
    }

    @Override
    public void setValue(LinkedHashMap<String, Item> value) {
        // A null value leaves the current selection unchanged; clearing goes through
        // setSelects(null).
        if(value == null){
            return;
        }
        this.selectItems = value;
        List<String> lists = new LinkedList<String>();
        for (Entry<String, Item> entry : value.entrySet()) {
            lists.add(entry.getKey());
            // A chosen entry missing from the option list is added to it, so the view can still
            // show it.
            if (getFormType() != FormType.SELECT_QUERY)
                if (items.containsKey(entry.getKey()) == false)
                    items.put(entry.getKey(), entry.getValue());
        }
        selects = lists.toArray(new String[lists.size()]);
    }

    @Override
    @XmlElementWrapper(name = "value")
    @XmlElementRef(type = Item.class)
    public Collection<Item> getValueForView() {
        if (getValue() == null) {
            return null;
        }
        return getValue().values();
    }

    @Override
    public String getFieldName() {
        return String.format(SELECTS_FIELD_PATTERN, this.getProcessDataDefinitionNumber());
    }

    @Override
    protected boolean isEmpty() {
        return MapUtils.isEmpty(getValue());
    }

    @Override
    public ValidationErrorEntry validateExceptRequired() {
        AbstractSelectDetail detail = this.getDetail();
        LinkedHashMap<String, Item> someItems = getValue();
        // Single-select types reject more than one choice before the detail's bounds are checked,
        // reusing the lessequal message with limit 1; only the first failing check is reported.
        if (this.getFormType() != null && this.getFormType().isSingleSelectType() && someItems.size() > 1) {
            return new ValidationErrorEntry("validation.multipleselect.lessequal", "1");
        } else if (detail.getMinSelects() != null && someItems.size() < detail.getMinSelects()) {
            return new ValidationErrorEntry("validation.multipleselect.moreequal", detail.getMinSelects().toString());
        } else if (detail.getMaxSelects() != null && someItems.size() > detail.getMaxSelects()) {
            return new ValidationErrorEntry("validation.multipleselect.lessequal", detail.getMaxSelects().toString());
        } else {
            return null;
        }
    }

    @Override
    public String getFormatMessage() {
        ApplicationContext applicationContext = QbpmConfiguration.getApplicationContext();
        Locale locale = QbpmConfiguration.getLocale();
        AbstractSelectDetail detail = this.getDetail();
        String message;
        if (detail.getMinSelects() != null && detail.getMaxSelects() != null) {
            message = applicationContext.getMessage("format.multipleselect.minmax", new String[] {
                    detail.getMinSelects().toString(), detail.getMaxSelects().toString() }, locale);
        } else if (detail.getMaxSelects() != null) {
            message = applicationContext.getMessage("format.multipleselect.max",
                    new String[] { detail.getMaxSelects().toString() }, locale);
        } else if (detail.getMinSelects() != null) {
            message = applicationContext.getMessage("format.multipleselect.min",
                    new String[] { detail.getMinSelects().toString() }, locale);
        } else {
            message = "";
        }
        return message;
    }

    @Override
    public void setProperties(ProcessDataInstance pdi) {
        super.setProperties(pdi);
        // Copies the layout settings from the detail so they are written to XML before the options
        // are loaded.
        this.buttonDirection = this.getDetail().getButtonDirection();
        this.buttonRows = this.getDetail().getButtonRows();
        prepareItemsFromDetail();

    }

    public void prepareItemsFromDetail() {
        // Skipped for SELECT_QUERY, leaving items unset for that type.
        if (getFormType() != FormType.SELECT_QUERY) {
            ApplicationContext conf = QbpmConfiguration.getApplicationContext();
            ItemProviderFinder finder = conf.getBean(ItemProviderFinder.class);
            setItems(finder.findItems(this.getDetail(), this.getProcessInstanceId()));
        }
    }

    public LinkedHashMap<String, Item> getItems() {
        return this.items;
    }

    void setItems(LinkedHashMap<String, Item> items) {
        this.items = items;
    }

    @XmlElementWrapper(name = "items")
    @XmlElementRef(type = Item.class)
    public List<Item> getItemsForJaxb() {
        // Query types return null so no items element is written; other types need items loaded
        // first.
        if (getFormType() != FormType.SELECT_QUERY) {
            return new ArrayList<Item>( getItems().values());
        } else {
            return null;
        }
    }

    public Item[][] getItemsAsArray() {
        if (MapUtils.isEmpty(items)) {
            return new Item[0][];
        } else if (getFormType() == FormType.CHECKBOX || getFormType() == FormType.RADIO) {
            List<Item[]> matrix = new ArrayList<Item[]>();
            Item[] itemArray = getItems().values().toArray(new Item[getItems().size()]);
            // With no button-rows setting the group size is the full item count.
            int rows = itemArray.length;
            if (this.getDetail().getButtonRows() != null) {
                rows = this.getDetail().getButtonRows();
            }
            if (this.getDetail().buttonDirectionIsHorizontal()) {
                // Horizontal layout cuts the options into consecutive groups of rows items; e.g. 5
                // items with button-rows 2 gives [0,1], [2,3], [4].
                for (int i = 0; i < itemArray.length; i = i + rows) {
                    matrix.add((Item[]) ArrayUtils.subarray(itemArray, i, i + rows));
                }
            } else {
                // Vertical layout deals items round-robin into min(count, rows) groups; e.g. 5
                // items with button-rows 2 gives [0,2,4] and [1,3].
                int columns = Math.min(itemArray.length, rows);
                for (int i = 0; i < columns; i++) {
                    List<Item> tmpList = new ArrayList<Item>();
                    for (int j = i; j < itemArray.length; j = j + columns) {
                        tmpList.add(itemArray[j]);
                    }
                    matrix.add(tmpList.toArray(new Item[tmpList.size()]));
                }
            }
            return matrix.toArray(new Item[matrix.size()][]);
        } else {
            // Only checkbox and radio fields get a grid; other types get an empty one.
            return new Item[0][];
        }
    }

    @XmlTransient
    @Override
    public AbstractSelectDetail getDetail() {
        // Narrows the inherited detail to the select variant; XmlTransient keeps it out of the XML
        // output.
        return (AbstractSelectDetail) super.getDetail();
    }

}
