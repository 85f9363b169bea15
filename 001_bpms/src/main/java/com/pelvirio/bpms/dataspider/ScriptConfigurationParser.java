/*
 * Spring component that specializes the JAXB parser base for ScriptConfiguration; its no-argument
 * constructor does nothing itself but declares ParseException.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.parser.JaxbParser;

import org.springframework.stereotype.Component;

@Component
public class ScriptConfigurationParser extends JaxbParser<ScriptConfiguration> {

	public ScriptConfigurationParser() throws ParseException {
	}

	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { ScriptConfiguration.class };
	}

}
