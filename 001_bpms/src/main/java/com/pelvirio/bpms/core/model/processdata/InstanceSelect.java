/*
 * Stores a multiple-select value by serializing the selected items into one XML text column, and
 * rebuilds an ordered map keyed by each item's value on every read. setValue and setInitValue
 * write through the ItemListJaxbParser bean taken from the application context. getValue parses
 * the column again on each call, so the rule, view and mail methods each work on a freshly built
 * map. Parse failures in either direction are logged as warnings instead of being thrown.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.google.common.collect.Iterables;
import com.pelvirio.bpms.archiver.ItemListJaxbParser;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.DataSelect;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.core.select.ItemList;
import com.pelvirio.bpms.core.select.ItemProviderFinder;

import java.util.Collection;
import java.util.LinkedHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process data instance entity for multiple select.
 * <p>
 * Selected items are kept in a {@link LinkedHashMap} keyed by select item value.
 */
@Entity
@Table(name = "process_data_instance_select")
public class InstanceSelect extends ProcessDataInstance<LinkedHashMap<String, Item>, DataSelect> {
    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(InstanceSelect.class);

    /**
     * Representing field to hold {@link #getValue()} as xml format.
     */
    @Column(name = "items", length = 1000000)
    private String items = null;

    @Override
    public LinkedHashMap<String, Item> getValue() {
        // A null column returns null, which is distinct from the empty map returned for blank
        // text; of the methods here, only setInitValue with blank input leaves the column null.
        if (items == null) {
            return null;
        }

        LinkedHashMap<String, Item> list = new LinkedHashMap<String, Item>();
        // Blank but non-null text gives an empty map without calling the parser.
        if (StringUtils.isNotBlank(items)) {
            ItemListJaxbParser itemListParser = QbpmConfiguration.getApplicationContext()
                    .getBean(ItemListJaxbParser.class);
            try {
                ItemList listInstance = itemListParser.unmarshal(items);
                if (listInstance != null) {
                    for (Item item : listInstance) {
                        // A later item with the same value replaces the earlier mapping but keeps
                        // the first position: items A("1"), B("2"), C("1") give {"1"→C, "2"→B}.
                        list.put(item.getValue(), item);
                    }
                }
            } catch (ParseException e) {
                // Unmarshal failure happens before any put, so the caller gets an empty map,
                // meaning no selection, rather than an error.
                if (log.isWarnEnabled()) {
                    log.warn(e.getMessage(), e);
                }
            }
        }

        return list;
    }

    @Override
    public void setValue(LinkedHashMap<String, Item> value) {
        // A null value is stored as the marshalled form of an empty list, not as a null column, so
        // getValue then returns an empty map.
        if (value == null) {
            value = new LinkedHashMap<String, Item>();
        }
        ItemListJaxbParser itemListParser = QbpmConfiguration.getApplicationContext()
                .getBean(ItemListJaxbParser.class);
        ItemList listInstance = new ItemList(value);
        try {
            // If marshalling fails, the column keeps its previous text.
            items = itemListParser.marshal(listInstance);
        } catch (ParseException e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    @Override
    public void setInitValue(String initValue, ProcessInstance processInstance) {
        if (StringUtils.isBlank(initValue)) {
            // setValue(null) writes an empty list first, then the column is set to null, so
            // getValue returns null afterwards.
            setValue(null);
            items = null;
            return;
        }

        ItemProviderFinder itemProviderFinder = QbpmConfiguration.getApplicationContext()
                .getBean(ItemProviderFinder.class);

        // Looks up items for the one init value through the definition's detail.
        LinkedHashMap<String, Item> v = itemProviderFinder.findItems(getProcessDataDefinition().getDetail(), null, new String[] { initValue });
        // Only a single match is stored; zero or several matches leave the current value unchanged
        // and are only logged.
        if (v.size() == 1) {
            setValue(v);
        } else {
            if (log.isWarnEnabled()) {
                log.warn("more than one items are found " + Iterables.toString(v.values()));
            }
        }
    }

    @Override
    public boolean evaluate(DataRule dataRule) {
        if (dataRule == null || dataRule.getOperator() == null) {
            return false;
        }

        // An empty map passes this check, then fails both equals (size check) and contains (no
        // keys).
        if (getValue() == null || dataRule.getValue() == null) {
            return false;
        }

        // With selection {"a","b"} and rule value "a": EQUAL is false because two items are
        // selected, NOTEQUAL is true, and CONTAINS is true.
        switch (dataRule.getOperator()) {
        case EQUAL:
            return equals(dataRule);
        case NOTEQUAL:
            return !equals(dataRule);
        case MULTIPLESELECT_CONTAINS:
            return contains(dataRule);
        case MULTIPLESELECT_NOTCONTAINS:
            return !contains(dataRule);
        default:
            return false;
        }
    }

    private boolean equals(DataRule dataRule) {
        // When the number of selected items is not exactly one, equality check is false.
        if (getValue().size() != 1) {
            return false;
        }
        // Compares the single selected key, the item value, not the display text.
        return getValue().keySet().iterator().next().equals(dataRule.getValue());
    }

    private boolean contains(DataRule dataRule) {
        for (String value : getValue().keySet()) {
            if (value.equals(dataRule.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Collection<Item> getValueForView() {
        // Nothing selected case also returns null.
        LinkedHashMap<String, Item> list = getValue();
        // Covers both a null column and an empty selection.
        if (MapUtils.isEmpty(list)) {
            return null;
        }
        return list.values();
    }
    @Override
    public String getValueForMail() {
        // Nothing selected case returns an empty string.
        LinkedHashMap<String, Item> list = getValue();
        if (MapUtils.isEmpty(list)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Display texts are joined in selection order with single spaces, so "Red" and "Blue" give
        // "Red Blue".
        for (Item value : list.values()) {
        	if (sb.length() != 0) {
        		sb.append(" ");
        	}
            sb.append(value.getDisplay());
        }
        return sb.toString();
    }

    @Override
    public String getValueForMailAddressHeader() {
        // Nothing selected case returns an empty string.
        LinkedHashMap<String, Item> list = getValue();
        if (MapUtils.isEmpty(list)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Item values are joined with bare commas, so "u1" and "u2" give "u1,u2".
        for (Item value : list.values()) {
        	if (sb.length() != 0) {
        		sb.append(",");
        	}
            sb.append(value.getValue());
        }
        return sb.toString();
    }
}
