/*
 * Provides one lazily created JAXB parser bound to WorkitemCriteria; getInstance is synchronized
 * so concurrent first calls still create only one instance.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.parser.JaxbParser;

public class WorkitemCriteriaParser extends JaxbParser<WorkitemCriteria> {
	private static WorkitemCriteriaParser singleton; 

	public static synchronized WorkitemCriteriaParser getInstance() {
		if(singleton == null) {
			singleton = new WorkitemCriteriaParser();
		}
		
		return singleton;
	}

	/**
	 * Private, so the parser can be obtained only through getInstance.
	 */
	private WorkitemCriteriaParser() {}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected Class[] getBoundClasses() {
		return new Class[]{WorkitemCriteria.class};
	}

}
