/*
 * Unchecked state error that carries an arbitrary object describing what was in the wrong state;
 * subclasses narrow it through typed getters that cast getObject.
 */
package com.pelvirio.bpms.core.exception;

public class ObjectIllegalStateException extends IllegalStateException {

	private Object object;

	public ObjectIllegalStateException(Object object) {
		this.object = object;
	}

	public ObjectIllegalStateException(Object object, String message, Throwable cause) {
		super(message, cause);
		this.object = object;
	}

	public ObjectIllegalStateException(Object object, String message) {
		super(message);
		this.object = object;
	}

	public ObjectIllegalStateException(Object object, Throwable cause) {
		super(cause);
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	/**
	 * Replacing the object also changes what subclass getters return, since they cast whatever is
	 * stored.
	 */
	public void setObject(Object object) {
		this.object = object;
	}
}
