/*
 * JPA entity for one system log row: a timestamp and a numeric log type, plus optional columns
 * naming the process model, lane, node, instance, work item, event, token, user, group and role
 * involved. Related objects are recorded as plain ids and names, not mapped relations, so loading
 * a row loads no other entities. message is kept only in memory.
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

@Entity
@Table(name = "system_log")
public class SystemLog {

	/**
	 * allocationSize 1 means each insert takes exactly one value from system_log_id_seq.
	 */
	@Id
	@SequenceGenerator(name = "system_log_id_seq_gen", sequenceName = "system_log_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "system_log_id_seq_gen")
	private Long id;

	/**
	 * datetime and log type are the only columns besides the id declared non-null; every other
	 * column may be left unset.
	 */
	@Column(nullable = false)
	private Timestamp datetime;

	/**
	 * Holds a numeric code for the kind of entry; the field name is capitalized, and the getter
	 * and setter map it to the "logType" property.
	 */
	@Column(name = "log_type", nullable = false)
	private Integer LogType;

	/**
	 * Stores only the id of the model info, with no relation mapped, so no join or foreign key is
	 * implied by this mapping.
	 */
	@Column(name="process_model_info_id")
	private Long processModelInfoId;

	@Column(name="process_model_version")
	private Long processModelVersion;

	/**
	 * Names are stored beside ids as copies, so a row still shows the name recorded at logging
	 * time.
	 */
	@Column(name="process_model_name")
	private String processModelName;

	/**
	 * Lane id and name are plain copies taken when the entry is written.
	 */
	@Column(name="swimlane_id")
	private Long swimlaneId;

	@Column(name="swimlane_name")
	private String swimlaneName;

	@Column(name="node_id")
	private Long nodeId;

	@Column(name="node_name")
	private String nodeName;

	/**
	 * Stored as the ordinal of Node.Type, so this column depends on the order of that enum's
	 * constants.
	 */
	@Column(name="node_type")
	@Enumerated
	private Node.Type nodeType;

	/**
	 * Runtime ids are plain Long columns, and any of them may be null when the entry does not
	 * concern that object.
	 */
	@Column(name="process_instance_id")
	private Long processInstanceId;

	@Column(name="swimlane_instance_id")
	private Long swimlaneInstanceId;

	@Column(name="workitem_id")
	private Long workitemId;

	@Column(name="event_instance_id")
	private Long eventInstanceId;

	@Column(name="token_id")
	private Long tokenId;

	/**
	 * User id and name are copied values, not a link to Quser.
	 */
	@Column(name="quser_id")
	private Long quserId;

	@Column(name="quser_name")
	private String quserName;

	@Column(name="qgroup_id")
	private Long qgroupId;

	@Column(name="qgroup_name")
	private String qgroupName;

	@Column
	private String role;

	/**
	 * The large length lets detail hold long text, unlike the other string columns, which use the
	 * default length.
	 */
	@Column(length = 1000000)
	private String detail;

	/**
	 * Not persisted; it holds text assigned by the caller, for example for display, and is null on
	 * a freshly loaded row.
	 */
	@Transient
	private String message;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Timestamp getDatetime() {
		return datetime;
	}

	public void setDatetime(Timestamp datetime) {
		this.datetime = datetime;
	}

	public Integer getLogType() {
		return LogType;
	}

	public void setLogType(Integer logType) {
		// Assigns the capitalized field, since no other field has this name.
		LogType = logType;
	}

	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public Long getProcessModelVersion() {
		return processModelVersion;
	}

	public void setProcessModelVersion(Long processModelVersion) {
		this.processModelVersion = processModelVersion;
	}

	public String getProcessModelName() {
		return processModelName;
	}

	public void setProcessModelName(String processModelName) {
		this.processModelName = processModelName;
	}

	public Long getSwimlaneId() {
		return swimlaneId;
	}

	public void setSwimlaneId(Long swimlaneId) {
		this.swimlaneId = swimlaneId;
	}

	public String getSwimlaneName() {
		return swimlaneName;
	}

	public void setSwimlaneName(String swimlaneName) {
		this.swimlaneName = swimlaneName;
	}

	public Long getNodeId() {
		return nodeId;
	}

	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public Node.Type getNodeType() {
		return nodeType;
	}

	public void setNodeType(Node.Type nodeType) {
		this.nodeType = nodeType;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getSwimlaneInstanceId() {
		return swimlaneInstanceId;
	}

	public void setSwimlaneInstanceId(Long swimlaneInstanceId) {
		this.swimlaneInstanceId = swimlaneInstanceId;
	}

	public Long getWorkitemId() {
		return workitemId;
	}

	public void setWorkitemId(Long workitemId) {
		this.workitemId = workitemId;
	}

	public Long getEventInstanceId() {
		return eventInstanceId;
	}

	public void setEventInstanceId(Long eventInstanceId) {
		this.eventInstanceId = eventInstanceId;
	}

	public Long getTokenId() {
		return tokenId;
	}

	public void setTokenId(Long tokenId) {
		this.tokenId = tokenId;
	}

	public Long getQuserId() {
		return quserId;
	}

	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}

	public String getQuserIdForView() {
		// Passes the possibly null quserId to Quser.formatId, which builds the text shown in place
		// of the raw id.
		return Quser.formatId(quserId);
	}

	public String getQuserName() {
		return quserName;
	}

	public void setQuserName(String quserName) {
		this.quserName = quserName;
	}

	public Long getQgroupId() {
		return qgroupId;
	}

	public void setQgroupId(Long qgroupId) {
		this.qgroupId = qgroupId;
	}

	public String getQgroupName() {
		return qgroupName;
	}

	public void setQgroupName(String qgroupName) {
		this.qgroupName = qgroupName;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
