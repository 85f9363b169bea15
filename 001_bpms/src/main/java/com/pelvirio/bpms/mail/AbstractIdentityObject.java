package com.pelvirio.bpms.mail;

import java.io.Serializable;

/**
 * Base of objects identified by an id that a store assigns.
 */
public abstract class AbstractIdentityObject<ID extends Serializable> implements Serializable {

	protected ID id;

	public ID getId() {
		return id;
	}

	public void setId(ID id) {
		this.id = id;
	}
}
