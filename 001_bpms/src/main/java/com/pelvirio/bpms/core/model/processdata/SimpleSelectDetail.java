/*
 * Select detail that carries its own fixed item list. The list is bound to XML as an element
 * reference and exposed to Struts JSON output under the name items. Equality combines the
 * superclass's equals with a comparison of the item lists.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.select.ItemList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.struts2.json.annotations.JSON;

@XmlRootElement(name = "select-detail", namespace = ProcessDataDefinitionDetail.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class SimpleSelectDetail extends AbstractSelectDetail {
	
	@XmlElementRef(type = ItemList.class)
	private ItemList itemList = new ItemList();

	@JSON(name = "items")
	public ItemList getItemList() {
		return itemList;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Requires the exact same runtime class, so an instance of a subclass is never equal to a
		// plain SimpleSelectDetail.
		if (obj.getClass() != getClass()) {
			return false;
		}

		SimpleSelectDetail rhs = (SimpleSelectDetail) obj;
		
		return new EqualsBuilder()
				.appendSuper(super.equals(obj))
				.append(this.itemList, rhs.itemList)
				.isEquals();
	}
}
