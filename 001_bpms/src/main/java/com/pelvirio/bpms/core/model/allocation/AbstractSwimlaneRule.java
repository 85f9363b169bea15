/*
 * Base for rules that point at a swimlane by numeric id and carry two flags, leader and
 * parent-group, both false unless set. The values come from XML attributes, and because access
 * type is NONE only these annotated fields are bound. It adds no matching logic of its own, and
 * visiting still goes through the inherited accept.
 */
package com.pelvirio.bpms.core.model.allocation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractSwimlaneRule extends AbstractAllocationRule {

	@XmlAttribute(name = "id")
	private long swimlaneId;

	@XmlAttribute(name = "leader")
	private boolean leader = false;

	@XmlAttribute(name = "parent-group")
	private boolean parentGroup = false;

	public long getSwimlaneId() {
		return swimlaneId;
	}

	public void setSwimlaneId(final long swimlaneId) {
		this.swimlaneId = swimlaneId;
	}

	public boolean isLeader() {
		return leader;
	}

	public void setLeader(final boolean leader) {
		this.leader = leader;
	}

	public boolean isParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(final boolean parentGroup) {
		this.parentGroup = parentGroup;
	}
}
