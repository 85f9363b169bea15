/*
 * Spring component that specializes the JAXB parser base for QuserAdapter by naming it as the only
 * bound class.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.parser.JaxbParser;

import org.springframework.stereotype.Component;

@Component
public class QuserParser extends JaxbParser<QuserAdapter> {
	
	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { QuserAdapter.class };
	}

}
