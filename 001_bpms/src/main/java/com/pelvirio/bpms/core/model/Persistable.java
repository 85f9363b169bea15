/*
 * Contract for entities that save themselves and carry a Long id.
 */
package com.pelvirio.bpms.core.model;

public interface Persistable {

	public void persist();

	public void setId(Long id);

	public Long getId();

}
