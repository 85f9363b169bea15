package com.pelvirio.bpms.core.validator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An error of one node: the node id, the message code and the message resolved from it.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class NodeError {

  @XmlAttribute(name = "node-id")
  private Long nodeId;

  @XmlAttribute(name = "error-code")
  private String errorCode;

  @XmlElement(name = "message")
  private String message;

  public NodeError(Long nodeId, String errorCode, String message) {
    this.nodeId = nodeId;
    this.errorCode = errorCode;
    this.message = message;
  }

  /**
   * JAXB needs this no-argument constructor.
   */
  NodeError() {
  }

  public Long getNodeId() {
    return nodeId;
  }

  public String getMessage() {
    return message;
  }
}
