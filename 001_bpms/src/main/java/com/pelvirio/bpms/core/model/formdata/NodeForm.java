package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.model.Node;

/**
 * Process data values together with the node that receives them; message events (EventForm,
 * StartEventMessageForm) take their data through it.
 */
public class NodeForm extends ProcessDataForm {

	private Node node;

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

}
