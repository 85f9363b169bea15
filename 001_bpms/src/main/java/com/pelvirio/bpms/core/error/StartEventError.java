/*
 * Error list of key and detail pairs for start events, written to XML under the root element
 * message-start-event-errors.
 */
package com.pelvirio.bpms.core.error;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="message-start-event-errors")
@XmlAccessorType(XmlAccessType.NONE)
public class StartEventError extends KeyValueListedErrors {
}
