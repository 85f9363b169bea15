/*
 * One persisted history record of a process, built by callers through setters and read back
 * through getters. Each row carries a copy of the names as well as the ids of the process model,
 * swimlane, node, user and group involved. It also stores the ids of the process instance,
 * swimlane instance, work item, event instance and token that the record concerns. Only the
 * timestamp and log type are required columns; every other reference is optional. The message
 * field is not persisted and carries a value only for the lifetime of the object.
 */
package com.pelvirio.bpms.core.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * プロセスログ. プロセスの履歴を記録する.
 */
@Entity
@Table(name = "process_log")
public class ProcessLog {
	/**
	 * allocationSize 1 means each new row takes its id from a separate fetch of
	 * process_log_id_seq, so ids match the sequence with no client-side block.
	 */
	@Id
	@SequenceGenerator(name = "process_log_id_seq_gen", sequenceName = "process_log_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "process_log_id_seq_gen")
	private Long id;

	/**
	 * Required at the database level; persisting a log without setting it fails on the not-null
	 * column.
	 */
	@Column(nullable = false)
	private Timestamp datetime;

	/**
	 * The field name starts with a capital letter, but the getter and setter still read it as
	 * getLogType and setLogType. Because the mapping is on fields, the explicit log_type column
	 * name is what reaches the database.
	 */
	@Column(name = "log_type", nullable = false)
	private Integer LogType;

	/**
	 * The model id, version and name are stored as plain values, not as a relation, so a row keeps
	 * what it recorded even if the model changes later.
	 */
	@Column(name = "process_model_info_id")
	private Long processModelInfoId;
	@Column(name = "process_model_version")
	private Long processModelVersion;
	@Column(name = "process_model_name")
	private String processModelName;

	@Column(name = "swimlane_id")
	private Long swimlaneId;
	@Column(name = "swimlane_name")
	private String swimlaneName;

	@Column(name = "node_id")
	private Long nodeId;
	@Column(name = "node_name")
	private String nodeName;
	/**
	 * With no EnumType given, JPA stores the ordinal of Node.Type, so reordering that enum changes
	 * how existing rows read back.
	 */
	@Column(name = "node_type")
	@Enumerated
	private Node.Type nodeType;

	/**
	 * These are plain ids with no foreign-key mapping, so any of them may be null for records that
	 * do not involve that object.
	 */
	@Column(name = "process_instance_id")
	private Long processInstanceId;
	@Column(name = "swimlane_instance_id")
	private Long swimlaneInstanceId;
	@Column(name = "workitem_id")
	private Long workitemId;
	@Column(name = "event_instance_id")
	private Long eventInstanceId;
	@Column(name = "token_id")
	private Long tokenId;

	/**
	 * As with the model fields, the user and group names are copied next to their ids at the time
	 * the row is written.
	 */
	@Column(name = "quser_id")
	private Long quserId;
	@Column(name = "quser_name")
	private String quserName;
	@Column(name = "qgroup_id")
	private Long qgroupId;
	@Column(name = "qgroup_name")
	private String qgroupName;
	@Column
	private String role;

	/**
	 * The length of 1000000 lets long free-form detail text fit in the column.
	 */
	@Column(length = 1000000)
	private String detail;

	/**
	 * Not mapped to any column, so it is lost when the entity is saved and is null on entities
	 * loaded from the database.
	 */
	@Transient
	private String message;

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Timestamp getDatetime() {
		return this.datetime;
	}

	public void setDatetime(Timestamp datetime) {
		this.datetime = datetime;
	}

	public Integer getLogType() {
		return this.LogType;
	}

	public void setLogType(Integer logType) {
		this.LogType = logType;
	}

	public Long getProcessModelInfoId() {
		return this.processModelInfoId;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public Long getProcessModelVersion() {
		return this.processModelVersion;
	}

	public void setProcessModelVersion(Long processModelVersion) {
		this.processModelVersion = processModelVersion;
	}

	public String getProcessModelName() {
		return this.processModelName;
	}

	public void setProcessModelName(String processModelName) {
		this.processModelName = processModelName;
	}

	public Long getSwimlaneId() {
		return this.swimlaneId;
	}

	public void setSwimlaneId(Long swimlaneId) {
		this.swimlaneId = swimlaneId;
	}

	public String getSwimlaneName() {
		return this.swimlaneName;
	}

	public void setSwimlaneName(String swimlaneName) {
		this.swimlaneName = swimlaneName;
	}

	public Long getNodeId() {
		return this.nodeId;
	}

	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return this.nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public Node.Type getNodeType() {
		return this.nodeType;
	}

	public void setNodeType(Node.Type nodeType) {
		this.nodeType = nodeType;
	}

	public Long getProcessInstanceId() {
		return this.processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	/**
	 * Formatting is delegated to ProcessInstance.formatId, so the displayed form follows that
	 * method.
	 */
	public String getProcessInstanceIdForView() {
		return ProcessInstance.formatId(this.processInstanceId);
	}

	public Long getSwimlaneInstanceId() {
		return this.swimlaneInstanceId;
	}

	public void setSwimlaneInstanceId(Long swimlaneInstanceId) {
		this.swimlaneInstanceId = swimlaneInstanceId;
	}

	public Long getWorkitemId() {
		return this.workitemId;
	}

	public void setWorkitemId(Long workitemId) {
		this.workitemId = workitemId;
	}

	public Long getEventInstanceId() {
		return this.eventInstanceId;
	}

	public void setEventInstanceId(Long eventInstanceId) {
		this.eventInstanceId = eventInstanceId;
	}

	public Long getTokenId() {
		return this.tokenId;
	}

	public void setTokenId(Long tokenId) {
		this.tokenId = tokenId;
	}

	public Long getQuserId() {
		return this.quserId;
	}

	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}

	/**
	 * Formatting is delegated to Quser.formatId, the same way as the process instance id.
	 */
	public String getQuserIdForView() {
		return Quser.formatId(this.quserId);
	}

	public String getQuserName() {
		return this.quserName;
	}

	public void setQuserName(String quserName) {
		this.quserName = quserName;
	}

	public Long getQgroupId() {
		return this.qgroupId;
	}

	public void setQgroupId(Long qgroupId) {
		this.qgroupId = qgroupId;
	}

	public String getQgroupName() {
		return this.qgroupName;
	}

	public void setQgroupName(String qgroupName) {
		this.qgroupName = qgroupName;
	}

	public String getRole() {
		return this.role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getDetail() {
		return this.detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
