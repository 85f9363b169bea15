/*
 * Records a process-start trigger tied to one ProcessModel revision and one Node, both required
 * join columns hidden from XML. It adds a timeBefore offset, exported as "time-before", to the
 * fields inherited from AbstractTrigger. Saving delegates to the current QbpmContext.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * <pre>
 * プロセス開始イベント履歴
 * </pre>
 */
@Entity
@Table(name = "process_trigger")
public class ProcessTrigger extends AbstractTrigger implements Persistable,
		Serializable {

	@XmlTransient
	@ManyToOne(targetEntity = ProcessModel.class)
	@JoinColumn(name = "process_model_id", referencedColumnName = "id", nullable = false)
	private ProcessModel processModel;

	@XmlTransient
	@ManyToOne(targetEntity = Node.class)
	@JoinColumn(name = "node_id", referencedColumnName = "id", nullable = false)
	private Node node;

	/**
	 * A primitive long, so the column never reads as null; new triggers start at
	 * DEFAULT_TIME_BEFORE, which is zero.
	 */
	@XmlElement(name = "time-before")
	@Column(name = "time_before")
	private long timeBefore = DEFAULT_TIME_BEFORE;

	/**
	 * This is a compile-time constant, so it is usable in the initializer above even though it is
	 * declared later.
	 */
	private static final long DEFAULT_TIME_BEFORE = 0;

	public ProcessModel getProcessModel() {
		return processModel;
	}

	public void setProcessModel(ProcessModel processModel) {
		this.processModel = processModel;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	@Override
	public void persist() {
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}

	public long getTimeBefore() {
		return timeBefore;
	}

	public void setTimeBefore(long timeBefore) {
		this.timeBefore = timeBefore;
	}

}
