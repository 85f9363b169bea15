/*
 * Read-only view of a process data instance: its id, its owning process instance, its data type
 * and subtype, and its value prepared for display.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.ProcessDataDefinition;

public interface ProcessDataInstanceView {

	public Long getProcessInstanceId();
	
	public Long getId();
	
	public ProcessDataDefinition.DataType getDataType();

	public ProcessDataDefinition.SubType getSubType();

	public Object getValueForView();
}
