package com.pelvirio.bpms.core.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.struts2.json.annotations.JSON;

/**
 * A file attached to a file data instance. The row holds the metadata; the content lives in the
 * file repository at path, which FileRepositoryImpl derives from the id after the first persist,
 * so path and last_modified are written by a later merge. Only id, name, content type and length
 * go into XML.
 */
@XmlRootElement(name = "qfile")
@XmlAccessorType(XmlAccessType.NONE)
@Entity
@Table(name = "qfile")
public class Qfile {

	@XmlAttribute(name = "id")
	@Id
	@SequenceGenerator(name = "qfile_id_seq_gen", sequenceName = "qfile_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "qfile_id_seq_gen")
	private Long id;

	@XmlElement
	@Column(nullable = false, length = 1000)
	private String name;

	@Column(length = 1000)
	private String path;

	@XmlElement(name = "content-type")
	@Column(name = "content_type")
	private String contentType;

	@XmlElement
	@Column
	private Long length;

	/**
	 * The owner's email, or null for files stored without a user.
	 */
	@Column(length = 1000)
	private String owner;

	@Column(name = "process_data_instance_id")
	private Long processDataInstanceId;

	@Column(name = "last_modified")
	private Timestamp lastModified;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The storage path is kept out of JSON output.
	 */
	@JSON(serialize = false)
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Long getLength() {
		return length;
	}

	public void setLength(Long length) {
		this.length = length;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Long getProcessDataInstanceId() {
		return processDataInstanceId;
	}

	public void setProcessDataInstanceId(Long processDataInstanceId) {
		this.processDataInstanceId = processDataInstanceId;
	}

	public void setLastModified(Timestamp lastModified) {
		this.lastModified = lastModified;
	}

}
