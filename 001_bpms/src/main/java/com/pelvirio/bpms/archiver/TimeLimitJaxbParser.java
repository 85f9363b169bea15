/*
 * Spring component that specializes the generic JaxbParser for TimeLimit by returning it as the
 * sole bound class. Construction is left entirely to the base constructor.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.timelimit.TimeLimit;
import com.pelvirio.bpms.core.parser.JaxbParser;

import org.springframework.stereotype.Component;

@Component
public class TimeLimitJaxbParser extends JaxbParser<TimeLimit> {

	public TimeLimitJaxbParser() throws ParseException {
		super();
	}

	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { TimeLimit.class };
	}
}
