/*
 * Error list of key and detail pairs for message receive events, written to XML under the root
 * element message-receive-event-errors.
 */
package com.pelvirio.bpms.core.error;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="message-receive-event-errors")
@XmlAccessorType(XmlAccessType.NONE)
public class IntermediateMessageReceiveEventError extends KeyValueListedErrors {
}
