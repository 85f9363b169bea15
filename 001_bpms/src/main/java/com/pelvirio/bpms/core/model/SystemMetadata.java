package com.pelvirio.bpms.core.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One system-wide key and value (system_id, data_version, ...). The initial data SQL reads the
 * table directly: select id from system_metadata where key='data_version'.
 */
@Entity
@Table(name = "system_metadata")
public class SystemMetadata {

	@Id
	@GeneratedValue
	private Long id;

	@Column(nullable = false, unique = true, length = 1000)
	private String key;

	@Column(length = 1000000)
	private String value;

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The value read as a decimal int; a value that is not one throws NumberFormatException.
	 */
	public int getIntValue() {
		return Integer.parseInt(value);
	}

	public void setIntValue(int value) {
		this.value = Integer.toString(value);
	}

}
