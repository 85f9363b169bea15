/*
 * Describes one directed edge by the node it leaves and the node it enters.
 */
package com.pelvirio.bpms.core.graph;

/**
 * 有向グラフの辺
 * 
 */
public interface DirectedGraphEdge {

	public DirectedGraphNode getFromNode();

	public DirectedGraphNode getToNode();

}
