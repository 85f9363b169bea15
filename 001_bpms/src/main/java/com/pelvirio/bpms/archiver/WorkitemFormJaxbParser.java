/*
 * Spring component that specializes the generic JaxbParser for WorkitemForm, naming it as the only
 * bound class. It relies on the default constructor.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.core.parser.JaxbParser;

import org.springframework.stereotype.Component;

@Component
public class WorkitemFormJaxbParser extends JaxbParser<WorkitemForm> {

	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { WorkitemForm.class };
	}
}
