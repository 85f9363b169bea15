package com.pelvirio.bpms.core.select;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One choice of a select field: the stored value and the text shown for it. In XML it is
 * &lt;item value="..." display="..."/&gt;, the shape the default XPaths of HttpSelectDetail read.
 */
@XmlRootElement(name = "item")
@XmlAccessorType(XmlAccessType.NONE)
public class Item implements Serializable {

	@XmlAttribute
	private String value;

	@XmlAttribute
	private String display;

	public Item() {
	}

	public Item(String value, String display) {
		this.value = value;
		this.display = display;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	/**
	 * Equal when value and display match, so select details holding the same choices are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Item)) {
			return false;
		}
		Item rhs = (Item) obj;
		return new EqualsBuilder().append(value, rhs.value).append(display, rhs.display).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(value).append(display).toHashCode();
	}
}
