package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.observer.DbFileEventHandler;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * A file kept in the database under a unique name (custom styles, message bundles, images).
 * Size and update time are taken from the data whenever the row is written.
 */
@Entity
@Table(name = "db_file")
public class DbFile implements Serializable {

	@Id
	@GeneratedValue
	private Long id;

	@Column(nullable = false, unique = true, length = 1000)
	private String name;

	@Column(name = "content_type")
	private String contentType;

	@Basic(fetch = FetchType.LAZY)
	@Column
	@Lob
	private byte[] data;

	@Column
	private Long size;

	@Column(name = "update_time", nullable = false)
	private Timestamp updateTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * DbFileService only sets name, type and data, so the size and the Last-Modified time served
	 * by FileAction are set here on every insert and update.
	 */
	@PrePersist
	@PreUpdate
	public void beforeWrite() {
		size = (data == null) ? 0L : data.length;
		updateTime = new CurrentTimestamp();
	}

	//-- HIBERNATE LIFE-CYCLE HANDLING --//

	/**
	 * Lets DbFileCache drop the cached copy of this name after a commit.
	 */
	@PostCommitInsert
	@PostCommitDelete
	@PostCommitUpdate
	public void afterCommit() {
		QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
		if (context != null) {
			DbFileEventHandler eventHandler =
					QbpmConfiguration.getApplicationContext().getBean(DbFileEventHandler.class);
			eventHandler.afterCommit(this);
		}
	}

}
