/*
 * A JPA entity holding one string key and value for a user. The table's unique constraint on
 * quser_id and key makes the database reject a second row for the same user and key.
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
 * One key and value kept for a user; MetadataService keeps at most one row per user and key.
 */
@Entity
@Table(name = "quser_metadata", uniqueConstraints = {@UniqueConstraint(columnNames = {"quser_id", "key"})})
public class QuserMetadata {

	@Id
	@GeneratedValue
	private Long id;

	// Many rows may point at one user, and the join column may not be null.
	@ManyToOne(targetEntity = Quser.class)
	@JoinColumn(name = "quser_id", nullable = false, referencedColumnName = "id")
	private Quser quser;

	@Column(nullable = false, length = 1000)
	private String key;

	// The column allows null and is sized far larger than the key, so it can hold long values.
	@Column(length = 1000000)
	private String value;

	public void setQuser(Quser quser) {
		this.quser = quser;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
