package com.pelvirio.bpms.core.validator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An error of the whole model: the message code and the message resolved from it.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ModelError {

  @XmlAttribute(name = "error-code")
  private String errorCode;

  @XmlElement(name = "message")
  private String message;

  public ModelError(String errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  /**
   * JAXB needs this no-argument constructor.
   */
  ModelError() {
  }

  public String getMessage() {
    return message;
  }
}
