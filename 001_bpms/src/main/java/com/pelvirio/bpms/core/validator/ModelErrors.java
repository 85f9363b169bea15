/*
 * Holds the model-level and node-level errors of a validation. It serializes to XML under
 * process-model-errors, with each list inside its wrapper element, and renders as text for
 * exception messages.
 */
package com.pelvirio.bpms.core.validator;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With access type NONE only the annotated fields are written, so the getters and setters add no
 * elements.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "process-model-errors")
public class ModelErrors {

  @XmlElementWrapper(name = "model-errors")
  @XmlElement(name = "model-error")
  private List<ModelError> modelErrors;
  
  @XmlElementWrapper(name = "node-errors")
  @XmlElement(name = "node-error")
  private List<NodeError> nodeErrors;
  
  public ModelErrors(List<ModelError> modelErrors, List<NodeError> nodeErrors) {
    this.modelErrors = modelErrors;
    this.nodeErrors = nodeErrors;
  }


  /**
   * JAXB needs a no-argument constructor; it leaves both lists null.
   */
  public ModelErrors() {
  }


  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (ModelError e : modelErrors) {
      builder.append(e.getMessage());
      builder.append('\n');
    }
    for (NodeError e : nodeErrors) {
      builder.append(e.getNodeId());
      builder.append(":");
      builder.append(e.getMessage());
      builder.append('\n');
    }
    return builder.toString();
  }

  public List<ModelError> getModelErrors() {
    return modelErrors;
  }

  public void setModelErrors(List<ModelError> modelErrors) {
    this.modelErrors = modelErrors;
  }

  public List<NodeError> getNodeErrors() {
    return nodeErrors;
  }

  public void setNodeErrors(List<NodeError> nodeErrors) {
    this.nodeErrors = nodeErrors;
  }

}
