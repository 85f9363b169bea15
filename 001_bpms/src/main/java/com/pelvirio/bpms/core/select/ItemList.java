package com.pelvirio.bpms.core.select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The choices of a select field in order, as the &lt;items&gt; element. It is Iterable rather than
 * a List so that JAXB keeps the &lt;items&gt; wrapper where a detail refers to it; JSON writes it
 * as an array.
 */
@XmlRootElement(name = "items")
@XmlAccessorType(XmlAccessType.NONE)
public class ItemList implements Iterable<Item>, Serializable {

	@XmlElementRef
	private List<Item> items = new ArrayList<Item>();

	public ItemList() {
	}

	public ItemList(LinkedHashMap<String, Item> items) {
		this.items.addAll(items.values());
	}

	public void add(Item item) {
		items.add(item);
	}

	public void addAll(Collection<Item> someItems) {
		items.addAll(someItems);
	}

	@Override
	public Iterator<Item> iterator() {
		return items.iterator();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ItemList && items.equals(((ItemList) obj).items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}
}
