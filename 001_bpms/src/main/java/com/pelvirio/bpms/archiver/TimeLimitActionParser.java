/*
 * Spring component that specializes the generic JaxbParser for ActionContainer by naming it as the
 * only bound class. The constructor only calls the base constructor, so any ParseException comes
 * from there.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.timelimit.action.ActionContainer;
import com.pelvirio.bpms.core.parser.JaxbParser;

import org.springframework.stereotype.Component;

@Component
public class TimeLimitActionParser extends JaxbParser<ActionContainer> {

	public TimeLimitActionParser() throws ParseException {
		super();
	}

	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { ActionContainer.class };
	}
}
