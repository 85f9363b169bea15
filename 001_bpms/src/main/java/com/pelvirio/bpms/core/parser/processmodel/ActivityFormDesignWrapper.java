/*
 * JAXB root type that carries a list of ActivityFormDesign objects as the activity-form-designs
 * element, so the list can be marshalled and unmarshalled as one document.
 */
package com.pelvirio.bpms.core.parser.processmodel;

import com.pelvirio.bpms.core.model.ActivityFormDesign;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holder of ActivityFormDesigns which is used in parsing form design XML.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "activity-form-designs")
public class ActivityFormDesignWrapper {

	/**
	 * With access type NONE this is the only bound member, and each entry's element name comes
	 * from ActivityFormDesign's own root-element mapping.
	 */
	@XmlElementRef(type = ActivityFormDesign.class)
	private List<ActivityFormDesign> activityFormDesigns;

	public ActivityFormDesignWrapper() {
		
	}

	public List<ActivityFormDesign> getActivityFormDesigns() {
		return activityFormDesigns;
	}

	public void setActivityFormDesigns(List<ActivityFormDesign> activityFormDesigns) {
		this.activityFormDesigns = activityFormDesigns;
	}
}
