package com.pelvirio.bpms.core.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A mark a user puts on an object. The id is "quserId:objectClass:objectId" (see
 * StarService.generateId), so the finders select a user's stars by an id prefix.
 */
@Entity
@Table(name = "star")
public class Star {

	@Id
	@Column(length = 1000)
	private String id;

	@Column(name = "quser_id", nullable = false)
	private Long quserId;

	@Column(name = "object_class", nullable = false)
	private String objectClass;

	@Column(name = "object_id")
	private Long objectId;

	@Column(length = 1000)
	private String value;

	public Star() {
	}

	public Star(String id, Long quserId, String objectClass, Long objectId, String value) {
		this.id = id;
		this.quserId = quserId;
		this.objectClass = objectClass;
		this.objectId = objectId;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public Long getQuserId() {
		return quserId;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public Long getObjectId() {
		return objectId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
