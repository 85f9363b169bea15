/*
 * Holds an ordered list of trigger actions that JAXB reads from and writes to an "actions" root
 * element in the "trigger-action" namespace. Only the annotated list is bound, since the access
 * type is NONE. Callers chain add calls and iterate or index the list, and each method hands off
 * to the list.
 */
package com.pelvirio.bpms.core.model.trigger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "actions", namespace = "trigger-action")
public class TriggerActionList implements Iterable<TriggerAction> {

	/**
	 * Mail is the only registered subtype, so only its elements are bound into this list.
	 */
	@XmlElementRefs({
		@XmlElementRef(type=Mail.class),
	})
	private List<TriggerAction> actions = new ArrayList<TriggerAction>();

	public TriggerActionList add(final TriggerAction action) {
		actions.add(action);
		return this;
	}

	public Iterator<TriggerAction> iterator() {
		return actions.iterator();
	}

	public void clear() {
		actions.clear();
	}

	/**
	 * An index outside 0 to size()-1 throws IndexOutOfBoundsException.
	 */
	public TriggerAction get(int index) {
		return actions.get(index);
	}

	public boolean isEmpty() {
		return actions.isEmpty();
	}

	public int size() {
		return actions.size();
	}
}
