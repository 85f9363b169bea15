/*
 * Adds selection settings to a detail bound to XML, where only annotated members are mapped:
 * minimum and maximum selection counts, button direction and button rows. The direction and rows
 * getters return class defaults when unset. However, equals compares the raw fields, so an unset
 * value and an explicitly stored default are not equal.
 */
package com.pelvirio.bpms.core.model.processdata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.builder.EqualsBuilder;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractSelectDetail extends BasicDetail {

	
	/**
	 * Both limits stay null when unset, and their getters have no default fallback.
	 */
	@XmlElement(name="min-selects", namespace="process-data-definition-detail")
	private Integer minSelects = null;
	
	@XmlElement(name="max-selects", namespace="process-data-definition-detail")
	private Integer maxSelects = null;
	
	@XmlElement(name="button-direction", namespace="process-data-definition-detail")
	private Integer buttonDirection = null;
	public static final Integer DEFAULT_BUTTON_DIRECTION = new Integer(1);
	// value == 1 : horizontal
	// value == 2 : vertical
	
	@XmlElement(name="button-rows", namespace="process-data-definition-detail")
	private Integer buttonRows = null;
	public static final Integer DEFAULT_BUTTON_ROWS = new Integer(5);
	
	
	public Integer getMinSelects() {
		return minSelects;
	}
	public void setMinSelects(Integer minSelects) {
		this.minSelects = minSelects;
	}

	public Integer getMaxSelects() {
		return maxSelects;
	}
	public void setMaxSelects(Integer maxSelects) {
		this.maxSelects = maxSelects;
	}
	
	public Integer getButtonDirection() {
		if (buttonDirection == null) {
			return DEFAULT_BUTTON_DIRECTION;
		} else {
			return buttonDirection;
		}
	}
	public void setButtonDirection(Integer buttonDirection) {
		this.buttonDirection = buttonDirection;
	}
	
	public boolean buttonDirectionIsHorizontal() {
		// getButtonDirection never returns null, so a stored 3 or 0 also reads as horizontal.
		if ( getButtonDirection().intValue() == 2 ) { // ＝ vertical
			return false;
		} else { // ="null" or "1" or else
			return true;
		}
	}
	
	/**
	 * Example: an unset value returns 5, while a stored 0 is returned as is.
	 */
	public Integer getButtonRows() {
		if (buttonRows == null) {
			return DEFAULT_BUTTON_ROWS;
		} else {
			return buttonRows;
		}
	}
	public void setButtonRows(Integer buttonRows) {
		this.buttonRows = buttonRows;
	}
	
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Requires the exact same class, so different subclasses with equal fields never compare
		// equal.
		if (obj.getClass() != getClass()) {
			return false;
		}

		final AbstractSelectDetail rhs = (AbstractSelectDetail) obj;
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(this.minSelects, rhs.minSelects).append(
				this.maxSelects, rhs.maxSelects).append(this.buttonDirection, rhs.buttonDirection).append(
						this.buttonRows, rhs.buttonRows).isEquals();
	}

}
