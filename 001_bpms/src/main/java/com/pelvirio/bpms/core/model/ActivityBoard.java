/*
 * JPA entity for a free-text comment attached to one node number of a process model info.
 */
package com.pelvirio.bpms.core.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint allows at most one board per model info and node number; a second insert
 * for the same pair fails in the database.
 */
@Entity
@Table(name = "activity_board", uniqueConstraints={@UniqueConstraint(columnNames = {"process_model_info_id","node_number"})})
public class ActivityBoard {
    @Id
    @GeneratedValue
    private Long id;

	@ManyToOne(targetEntity = ProcessModelInfo.class)
	@JoinColumn(name = "process_model_info_id", nullable = false, referencedColumnName = "id")
    private ProcessModelInfo processModelInfo;
	
	@Column(name = "node_number", nullable = false)
	private Long nodeNumber;
	
	// The id has no setter, because it is assigned by generation when the entity is persisted.
	@Column(name = "comment_text", length = 1000000)
	private String comment;

	public Long getId() {
		return id;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}
	public void setProcessModelInfo(ProcessModelInfo processModelInfo) {
		this.processModelInfo = processModelInfo;
	}

	public Long getNodeNumber() {
		return nodeNumber;
	}
	public void setNodeNumber(Long nodeNumber) {
		this.nodeNumber = nodeNumber;
	}

	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
}
