/*
 * Spring component that specializes the generic JaxbParser for WorkitemFormResult, naming it as
 * the only bound class. It uses the default constructor.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.model.formdata.WorkitemFormResult;
import com.pelvirio.bpms.core.parser.JaxbParser;

import org.springframework.stereotype.Component;

@Component
public class WorkitemFormResultJaxbParser
		extends JaxbParser<WorkitemFormResult> {

	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { WorkitemFormResult.class };
	}
}
