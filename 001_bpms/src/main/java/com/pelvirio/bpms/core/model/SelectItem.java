/*
 * Stores one option of a selectable process data definition, keyed by an item id that is unique
 * within its definition. It converts to and from the select Item type: the item id travels as the
 * Item's value string and the label as its display text. Equality and hashing use item id and
 * label, while ordering uses the generated row id. Saving goes through the current QbpmContext.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.select.Item;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The unique constraint allows each item id only once per process data definition; only the item
 * id attribute and the value element reach XML.
 */
@XmlRootElement(name = "item")
@XmlAccessorType(value = XmlAccessType.NONE)
@Entity
@Table(name = "select_item", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "process_data_definition_id", "item_id" })})
public class SelectItem implements Persistable, Serializable, Comparable<SelectItem> {

    @XmlTransient
    @Id
    @GeneratedValue
    private Long id;

    @XmlTransient
    @ManyToOne(targetEntity = ProcessDataDefinition.class)
    @JoinColumn(name = "process_data_definition_id", referencedColumnName = "id", nullable = false)
    private ProcessDataDefinition processDataDefinition;

    @XmlAttribute(name = "id")
    @Column(name = "item_id", nullable = false)
    private Long itemId;

    @XmlElement
    @Column(name = "value", length = 1000, nullable = false)
    private String value;

    public SelectItem() {
    }

    // Round-trips with the Item constructor: item id 3 with label "Yes" becomes an Item with value
    // "3" and display "Yes".
    public Item toItem() {
        Item item = new Item();
        item.setValue(getIdString());
        item.setDisplay(this.value);
        return item;
    }

    public SelectItem(Item item) {
        // Parses the Item's value string, so a non-numeric value throws NumberFormatException; the
        // definition stays unset and must be supplied before persisting, since its column is not
        // nullable.
        this.itemId = new Long(item.getValue());
        this.value = item.getDisplay();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SelectItem)) {
            return false;
        }
        SelectItem target = (SelectItem) obj;
        // Compares item id and label only; the row id and the owning definition play no part.
        if (target.getItemId().equals(this.itemId) && target.getValue().equals(this.value)) {
            return true;
        } else  {
            return false;
        }
    }

    // Consistent with equals: built from item id and label only.
    @Override
    public int hashCode() {
        int result = itemId == null ? 0 : itemId.hashCode();
        return 31 * result + (value == null ? 0 : value.hashCode());
    }

    @Override
    public int compareTo(SelectItem o) {
        // Orders by the generated row id, so both items must already be persisted.
        return this.id.compareTo(o.id);
    }

    @Override
    public Long getId() {
        return id;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getIdString() {
        // Requires itemId to be set, because it is read without a null check.
        return itemId.toString();
    }

    public String getValue() {
        return value;
    }

    @Override
    public void persist() {
        // Needs a current QbpmContext; the save is delegated to it.
        QbpmConfiguration.getCurrentQbpmContext().persist(this);
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public void setProcessDataDefinition(ProcessDataDefinition processDataDefinition) {
        this.processDataDefinition = processDataDefinition;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
