/*
 * Error list of key and detail pairs for process data validation, written to XML under the root
 * element process-data-validation-errors.
 */
package com.pelvirio.bpms.core.error;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="process-data-validation-errors")
@XmlAccessorType(XmlAccessType.NONE)
public class ProcessDataValidationErrors extends KeyValueListedErrors {

}
