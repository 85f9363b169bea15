/*
 * Saved process-instance search criteria, stored as a JPA entity with a name, an owning process
 * model, a share range and audit fields. The criteria object lives in a transient field, and its
 * XML form is the column actually persisted; the shared static parser converts between the two.
 * setCriteria writes both forms at once, while getCriteria rebuilds the object from the XML on
 * first read after loading. The JPA lifecycle callbacks fill in the timestamps and the current
 * user on insert and update.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteriaParser;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 検索条件をユーザに保存させるための、検索条件ラッパー
 */
@Entity
@Table(name = "process_instance_report")
public class ProcessInstanceReport {
	/**
	 * 共有範囲
	 */
	public enum ShareRange {
		/** 共有しない */
		NONE,
		PROCESS_DATA_HISTORY_VIEWERS,
		PROCESS_HISTORY_VIEWERS,
		/** 全員と共有 */
		ALL_QUSERS;
	}

	private static final Logger log = LoggerFactory.getLogger(ProcessInstanceReport.class);

	/**
	 * No generation strategy is given, so the JPA provider's default id generation applies.
	 */
	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne(targetEntity = ProcessModelInfo.class)
	@JoinColumn(name = "process_model_info_id", referencedColumnName = "id")
	private ProcessModelInfo processModelInfo;

	@Column(name = "create_datetime")
	private Timestamp createDatetime;

	@Column(name = "update_datetime")
	private Timestamp updateDatetime;

	@Column(length = 1000)
	private String name;

	/**
	 * Stays null until the first persist, and stays null if the current user could not be looked
	 * up at that point.
	 */
	@Column(name = "create_quser_id")
	private Long createQuserId = null; // only the ID

	/**
	 * Starts as an empty string rather than null, so a report saved without a resolvable current
	 * user reads back "".
	 */
	@Column(name = "update_quser_name", length = 1000)
	private String updateQuserName = ""; // the updated username
	/**
	 * Cache of the parsed criteria; JPA does not persist it, so after loading it is null until
	 * getCriteria parses criteriaXml.
	 */
	@Transient
	private ProcessInstanceCriteria criteria;

	@Column(name = "criteria", length = 1000000)
	private String criteriaXml;

	/**
	 * Stored as the ordinal, so inserting or reordering ShareRange constants changes the meaning
	 * of rows already saved.
	 */
	@Column(name = "share_range")
	@Enumerated(EnumType.ORDINAL)
	private ShareRange shareRange;

	@PrePersist
	public void prepersist() {

		// Runs the update stamping first so the user name is filled in; the timestamp it sets is
		// then replaced so create and update times are equal on insert.
		preupdate();

		final CurrentTimestamp currentTimestamp = new CurrentTimestamp();
		this.createDatetime = currentTimestamp;
		this.updateDatetime = currentTimestamp;

		try {
			// A RuntimeException from the context lookup is logged and swallowed, so a save
			// without a current user still succeeds with the previous field value.
			this.createQuserId = QbpmConfiguration.getCurrentQbpmContext().getQuser().getId();
		} catch (RuntimeException e) {
			log.info("cannot get current user:", e);
		}
	}

	@PreUpdate
	public void preupdate() {

		final CurrentTimestamp currentTimestamp = new CurrentTimestamp();
		this.updateDatetime = currentTimestamp;

		try {
			this.updateQuserName = QbpmConfiguration.getCurrentQbpmContext().getQuser().getName();
		} catch (RuntimeException e) {
			log.info("cannot get current user:", e);
		}
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Timestamp getCreateDatetime() {
		return this.createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

	public Timestamp getUpdateDatetime() {
		return this.updateDatetime;
	}

	public void setUpdateDatetime(Timestamp updateDatetime) {
		this.updateDatetime = updateDatetime;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getCreateQuserId() {
		return this.createQuserId;
	}

	public String getUpdateQuserName() {
		return this.updateQuserName;
	}

	/**
	 * One static parser instance is shared by every report for both marshalling and unmarshalling.
	 */
	private static ProcessInstanceCriteriaParser xmlParser = ProcessInstanceCriteriaParser.getInstance();

	public ProcessInstanceCriteria getCriteria() {
		// Parses only once: the result is cached, so later edits to the returned object do not
		// reach criteriaXml unless setCriteria is called again.
		if (this.criteria == null && this.criteriaXml != null) {
			try {
				// On a parse failure the cache stays null, so the next call tries to parse again
				// and throws again.
				this.criteria = xmlParser.unmarshal(this.criteriaXml);
			} catch (ParseException e) {
				// BROKEN XML?
				throw new IllegalArgumentException(e);
			}
		}
		return this.criteria;
	}

	public void setCriteria(ProcessInstanceCriteria criteria) {
		if (criteria != null) {
			try {
				// Marshalling happens before either field is assigned, so a failure leaves both
				// the XML and the cached object unchanged.
				this.criteriaXml = xmlParser.marshal(criteria);
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		} else {
			// Passing null clears both forms, and getCriteria then returns null.
			this.criteriaXml = null;
		}
		this.criteria = criteria;
	}

	public String getCriteriaXml() {
		return this.criteriaXml;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return this.processModelInfo;
	}

	public void setProcessModelInfo(ProcessModelInfo processModelInfo) {
		this.processModelInfo = processModelInfo;
	}

	public ShareRange getShareRange() {
		return this.shareRange;
	}

	public void setShareRange(ShareRange shareRange) {
		this.shareRange = shareRange;
	}

	/**
	 * 検索条件を共有するか
	 */
	public boolean isShare() {
		// Any value other than NONE counts as shared, including a null share range.
		if (this.shareRange != ShareRange.NONE) {
			return true;
		} else {
			return false;
		}
	}
}
