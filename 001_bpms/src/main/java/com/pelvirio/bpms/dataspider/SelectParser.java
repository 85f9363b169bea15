/*
 * Spring component that specializes the JAXB parser base for SelectAdapter by naming it as the
 * only bound class.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.parser.JaxbParser;

import org.springframework.stereotype.Component;

@Component
public class SelectParser extends JaxbParser<SelectAdapter> {
	
	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { SelectAdapter.class };
	}

}
