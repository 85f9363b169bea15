/*
 * Exposes a directed graph through getters for its node and edge collections.
 */
package com.pelvirio.bpms.core.graph;

import java.util.Collection;

/**
 * 有向グラフ
 * 
 */
public interface DirectedGraph {

	public Collection<? extends DirectedGraphNode> getNodes();

	public Collection<? extends DirectedGraphEdge> getEdges();

}
