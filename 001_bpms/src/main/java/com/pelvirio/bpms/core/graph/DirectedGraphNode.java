/*
 * Describes a directed-graph vertex by a Long id, its incoming and outgoing edges, and its
 * neighbouring nodes. It also has flags for whether it can split and whether it is declared a
 * start or end node.
 */
package com.pelvirio.bpms.core.graph;

import java.util.Collection;

/**
 * 有向グラフの頂点
 * 
 */
public interface DirectedGraphNode {

	public Long getId();

	public Collection<? extends DirectedGraphEdge> getInEdges();

	public Collection<? extends DirectedGraphEdge> getOutEdges();

	public Collection<? extends DirectedGraphNode> getInNodes();

	public Collection<? extends DirectedGraphNode> getOutNodes();

	public boolean isSplitable();

	public boolean isDeclarativeStartNode();

	public boolean isDeclarativeEndNode();

}
