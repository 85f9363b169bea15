/*
 * Binds the generic JaxbParser to ListArray, its only bound class, and is not declared as a Spring
 * component.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.model.formdata.ListArray;
import com.pelvirio.bpms.core.parser.JaxbParser;

public class ListArrayParser extends JaxbParser<ListArray> {

	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { ListArray.class };
	}

}
