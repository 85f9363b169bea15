package com.pelvirio.bpms.core.model;

public interface Graphicable {

	/**
	 * Sets the current graph entity.
	 * @param graphEntity the elected (representative) graph entity
	 */
	public void setCurrentGraphEntity(GraphEntity graphEntity);

	/**
	 * Returns the current graph entity of the graphicable object. It can be
	 * thought as one representative elected from all graph entities of the
	 * graph object, e.g. a flow may have multiple GraphEntity.
	 * @return the elected current graph entity, may be null
	 */
	public GraphEntity getCurrentGraphEntity();

}
