/*
 * Serializable holder that pairs a process model with its activity form designs; both are set once
 * in the constructor, and there are no setters.
 */
package com.pelvirio.bpms.core.model;

import java.io.Serializable;
import java.util.List;

public class ProcessArchive implements Serializable {

	private ProcessModel processModel;

	private List<ActivityFormDesign> activityFormDesigns;

	public ProcessArchive(ProcessModel processModel, List<ActivityFormDesign> activityFormDesigns){
		this.processModel = processModel;
		this.activityFormDesigns = activityFormDesigns;
	}


	public ProcessModel getProcessModel(){
		return processModel;
	}


	public List<ActivityFormDesign> getActivityFormDesigns(){
		return activityFormDesigns;
	}



}
