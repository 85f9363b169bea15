/*
 * Spring bean named file2Parser that binds the shared JAXB parser to File2Adapter only.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.parser.JaxbParser;

import org.springframework.stereotype.Component;

@Component("file2Parser")
public class File2Parser extends JaxbParser<File2Adapter> {

	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { File2Adapter.class };
	}

}
