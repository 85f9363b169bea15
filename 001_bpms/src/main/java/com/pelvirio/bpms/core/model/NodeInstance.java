/*
 * Read-only view of a node instance: its node type and creation time.
 */
package com.pelvirio.bpms.core.model;

import java.sql.Timestamp;

public interface NodeInstance {

	public Node.Type getNodeType();

	public Timestamp getCreateDatetime();

}
