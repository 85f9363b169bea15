/*
 * Marker for serializable definition details, holding the XML namespace that their JAXB mappings
 * share.
 */
package com.pelvirio.bpms.core.model.processdata;

import java.io.Serializable;

public interface ProcessDataDefinitionDetail extends Serializable {
	
	public static final String NAMESPACE_URI = "process-data-definition-detail";		
}
