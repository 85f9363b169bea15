/*
 * Converts select-type process data to and from an XML list of items, each with a value, a display
 * name and a selected flag. Constructors fill the item set from a single select holding one item
 * id, a multiple select holding a bitmask of ids, or a generic select keyed by strings. The
 * matches methods check that set against a definition, and the getters turn the selected flags
 * back into an id, a bitmask or an array of keys.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.formdata.DataMultipleSelect;
import com.pelvirio.bpms.core.model.formdata.DataSelect;
import com.pelvirio.bpms.core.model.formdata.DataSingleSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceMultipleSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceSingleSelect;
import com.pelvirio.bpms.core.select.ItemProviderFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// JAXB annotations
@XmlRootElement(name = "items")
//prevent inherited annotation
@XmlAccessorType(XmlAccessType.NONE)
public class SelectAdapter {

	/**
	 * An item's identity is its value alone: equals, hashCode and compareTo all ignore the display
	 * name and selected flag.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class Item implements Comparable<Item> {

		@XmlAttribute
		private boolean selected;
		@XmlElement
		private String value;
		@XmlElement
		private String displayName;

		public Item() {
		}

		public Item(String value, String displayName, boolean selected) {
			this.value = value;
			this.displayName = displayName;
			this.selected = selected;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Item) {
				if (this.value != null) {
					return this.value.equals(((Item) o).value);
				}
            }
            return false;
        }

        @Override
        public int compareTo(Item o) {
            // Values compare as strings, so "10" sorts before "2"; if either value is null the
            // result is 0, so the TreeSet treats that item as a duplicate of the one it is
            // compared with.
            if (this.value != null && o.value != null) {
	        	return this.value.compareTo(o.value);
            }
            return 0;
        }

        @Override
        public int hashCode() {
            return (value == null) ? 0 : value.hashCode();
        }
    }

    /**
     * A TreeSet keeps items sorted by value and keeps only the first of any items whose values
     * compare equal.
     */
    @XmlElement(name = "item")
    private Set<Item> items = new TreeSet<Item>();

    public SelectAdapter() {
    }

    public SelectAdapter(InstanceSingleSelect pdi) {
        List<SelectItem> list = pdi.getProcessDataDefinition().findSelectItems();
        for (SelectItem srcItem : list) {
            // The value is the item id as text, and only the item whose id equals the instance's
            // value is marked selected.
            Item item = new Item(srcItem.getItemId().toString(),
                                    srcItem.getValue(),
                                    srcItem.getItemId().equals(pdi.getValue()));
            items.add(item);
        }
    }

    public SelectAdapter(InstanceMultipleSelect pdi) {
        List<SelectItem> list = pdi.getProcessDataDefinition().findSelectItems();
        for (SelectItem srcItem : list) {
            // Bit n of the stored long marks item id n as selected: with ids 0 and 3 selected the
            // value is 9, and item 3 gives (8 & 9) != 0.
            boolean selected = (1L << srcItem.getItemId() & pdi.getValue()) == 0 ? false : true;
            Item item = new Item(srcItem.getItemId().toString(), srcItem.getValue(), selected);
            items.add(item);
        }
    }

    public SelectAdapter(InstanceSelect pdi) {
        items.clear();
        ProcessDataDefinition pdd = pdi.getProcessDataDefinition();
        // Query-driven selects emit only the stored selections, all marked selected, and fetch no
        // full item list.
        if (pdi.getProcessDataDefinition().getFormType() == ProcessDataDefinition.FormType.SELECT_QUERY) {
            for (com.pelvirio.bpms.core.select.Item selectedItem : pdi.getValue().values()) {
                Item item = new Item(selectedItem.getValue(), selectedItem.getDisplay(), true);
                items.add(item);
            }
        } else {
            // Other selects get every item from the provider found in the Spring context, using
            // the definition's detail and the process instance id, and mark those whose key is in
            // the stored value map.
            ItemProviderFinder finder = QbpmConfiguration.getApplicationContext().getBean(ItemProviderFinder.class);
            for (Map.Entry<String, com.pelvirio.bpms.core.select.Item> entry : finder.findItems(pdd.getDetail(), pdi.getProcessInstanceId()).entrySet()) {
                boolean selected = pdi.getValue().keySet().contains(entry.getKey());
                Item item = new Item(entry.getKey(), entry.getValue().getDisplay(), selected);
                items.add(item);
            }
        }
    }

    // for consistency check
    public boolean matches(DataSingleSelect data) {
        return matches(data.getSelectItems());
    }

    public boolean matches(DataMultipleSelect data) {
        return matches(data.getSelectItems());
    }

    /**
     * Query-driven selects always match, because their set holds only the selected items; the
     * others compare keys and display names against the definition's item map.
     */
    public boolean matches(DataSelect data) {
        if (data.getFormType() == ProcessDataDefinition.FormType.SELECT_QUERY) {
	    return true;
	}
        return itemListMatches(data.getItems());
    }

    /**
     * Sorts the caller's list in place, then walks it in step with the value-ordered set,
     * comparing id text and display name position by position; the sizes must be equal first.
     */
    private boolean matches(List<SelectItem> list) {
        if (list.size() != items.size()) {
            return false;
        }
        Collections.sort(list);
        int i = 0;
        for (Item item : items) {
            if (!item.getValue().equals(list.get(i).getItemId().toString()) || !item.getDisplayName().equals(list.get(i).getValue())) {
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * With equal sizes, each item's value must be a key of the map whose display is non-null and
     * equal to the item's display name.
     */
    private boolean itemListMatches(Map<String, com.pelvirio.bpms.core.select.Item> map) {
        if (map.size() != items.size()) {
            return false;
        }
        for (Item item : items) {
            com.pelvirio.bpms.core.select.Item defItem = map.get(item.getValue());
            if (defItem == null || defItem.getDisplay() == null || !defItem.getDisplay().equals(item.getDisplayName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * When several items are selected, the last one in value order wins, and null comes back when
     * none is selected; the chosen value must parse as a long.
     */
    public Long getSingleSelectValue() {
        boolean marked = false;

        Long value = null;
        for (Item item : items) {
            if (!item.isSelected()) {
                continue;
            }
            value = new Long(item.getValue());
        }

        return value;
    }

    /**
     * This inverts the multiple-select constructor: selected items 0 and 3 give 1 | 8 = 9. Values
     * must parse as ints, and only ids 0 to 63 map to distinct bits, because the shift distance
     * wraps modulo 64.
     */
    public Long getMultipleSelectValue() {
        long value = 0l;
        for (Item item : items) {
            if (item.isSelected()) {
                value = value | (1L << Integer.parseInt(item.getValue()));
            }
        }
        return value;
    }

    /**
     * Returns the selected values in value order, or an empty array when none is selected.
     */
    public String[] getSelects() {
        List<String> selectedValues = new ArrayList<String>();
        for (Item item : items) {
            if (item.isSelected()) {
                selectedValues.add(item.getValue());
            }
        }
        return selectedValues.toArray(new String[0]);
    }

    public Set<Item> getItems() {
        return items;
    }

    public void setItems(Set<Item> items) {
        this.items = items;
    }
}
