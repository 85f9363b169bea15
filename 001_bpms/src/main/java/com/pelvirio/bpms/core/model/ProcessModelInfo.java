/*
 * Groups all revisions of one process under a single named entry with a category, display priority
 * and note. It links the revision list and a lazily loaded latest revision, and other entities
 * hang off it through cascaded one-to-many lists. Identity and hashing use the id alone, while
 * sorting uses priority, category, name and id. After each committed insert, update or delete, a
 * ProcessModelInfoEventHandler from the application context is notified.
 */
package com.pelvirio.bpms.core.model;

import com.google.common.base.Objects;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.helper.ProcessModelHelper;
import com.pelvirio.bpms.core.model.observer.ProcessModelInfoEventHandler;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * <pre>
 * ProcessModelInfo プロセスの情報（適用バージョン情報以外）
 * 
 * (処理の単位があつかう「プロセスモデルの実体」と、それらをまとめて特定のものをさす「プロセスモデル」とが区別されています)
 * プロセスモデルとは、実データを集めたグループの名前・ラベル
 * プロセスの集合体
 * 
 * プロセスのタイトルのようなもの
 * </pre>
 */
@Entity
@Table(name = "process_model_info")
@XmlAccessorType(value = XmlAccessType.NONE)
@XmlRootElement

public class ProcessModelInfo implements Persistable, Serializable,
		Comparable<ProcessModelInfo> {

	/**
	 * Drawn from process_model_info_id_seq one value at a time, since allocationSize is 1.
	 */
	@Id
	@SequenceGenerator(name = "process_model_info_id_seq_gen", sequenceName = "process_model_info_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "process_model_info_id_seq_gen")
	@XmlElement
	private Long id;

	@Column(nullable = false, length = 1000)
	@XmlElement
	private String name;

	@Column(length = 1000)
	@XmlElement
	private String category;

	@Column(name = "view_priority")
	@XmlElement(name = "view-priority")
	private Integer viewPriority;

	/**
	 * Value getViewPriority returns when no priority is stored.
	 */
	public static final int DEFAULT_VIEW_PRIORITY = 0;
	/**
	 * The priority bounds are kept as strings, unlike the int default.
	 */
	public static final String MAX_VIEW_PRIORITY = "5";
	public static final String MIN_VIEW_PRIORITY = "0";

	@Column(length = 8000)
	@XmlElement
	private String note;

	/**
	 * Loaded lazily. Because the join column is not insertable, a value set before the first
	 * insert is written only by a later update.
	 */
	@OneToOne(targetEntity = ProcessModel.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "latest_process_model_id", referencedColumnName = "id", insertable = false)
	private ProcessModel latestProcessModel;

	@Column(name = "create_quser_id")
	private Long createQuserId;

	@Column(name = "create_quser_name", length = 1000, nullable = false)
	private String createQuserName;

	@Column(name = "create_datetime", nullable = false)
	private Timestamp createDatetime;

	/**
	 * Highest id first, so getCreatingVersion returns the highest-id revision among those with a
	 * negative version.
	 */
	@OneToMany(targetEntity = ProcessModel.class, mappedBy = "processModelInfo", cascade = CascadeType.REMOVE)
	@OrderBy("id desc")
	private List<ProcessModel> processModels;

	@OneToMany(targetEntity = ProcessAuthority.class, mappedBy = "processModelInfo", cascade = CascadeType.REMOVE)
	private List<ProcessAuthority> processAuthorities;

	@OneToMany(targetEntity = ActivityBoard.class, mappedBy = "processModelInfo", cascade = CascadeType.REMOVE)
	private List<ActivityBoard> activityBoards;

	@OneToMany(targetEntity = ProcessInstanceReport.class, mappedBy = "processModelInfo", cascade = CascadeType.REMOVE)
	private List<ProcessInstanceReport> processInstanceReports;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getIdForView() {
		return ProcessModelHelper.getProcessModelIdForView(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * A null stored priority reads as DEFAULT_VIEW_PRIORITY, so compareTo never multiplies null.
	 */
	public Integer getViewPriority() {
		return Objects.firstNonNull(viewPriority,
				DEFAULT_VIEW_PRIORITY);
	}

	public void setViewPriority(Integer viewPriority) {
		this.viewPriority = viewPriority;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public ProcessModel getLatestProcessModel() {
		return latestProcessModel;
	}

	public void setLatestProcessModel(ProcessModel latestProcessModel) {
		this.latestProcessModel = latestProcessModel;
	}

	public Long getCreateQuserId() {
		return createQuserId;
	}

	public void setCreateQuserId(Long createQuserId) {
		this.createQuserId = createQuserId;
	}

	public String getCreateQuserName() {
		return createQuserName;
	}

	public void setCreateQuserName(String createQuserName) {
		this.createQuserName = createQuserName;
	}

	public Timestamp getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

	public List<ProcessModel> getProcessModels() {
		return processModels;
	}

	public void setProcessModels(List<ProcessModel> processModels) {
		this.processModels = processModels;
	}

	/**
	 * False when there is no latest revision; otherwise it returns that revision's state flag.
	 */
	public boolean hasActiveProcessModel() {
		return (latestProcessModel == null) ? false : latestProcessModel.getState();
	}

	/**
	 * Scans processModels in their id-descending order and returns the first editing revision, or
	 * null when none is being edited.
	 */
	public ProcessModel getCreatingVersion() {
		for (ProcessModel pm : processModels) {
			if (pm.isCreatingVersion()) {
				return pm;
			}
		}
		return null;
	}

	public String getCssClass() {
		return ProcessModelHelper.getCssClass(this);
	}

	@Override
	public void persist() {
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("pmi[").append(id).append(" ")
				.append(name).append("]");
		return sb.toString();
	}

	/**
	 * Two infos are equal exactly when their ids are equal; name and the other fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProcessModelInfo)) {
			return false;
		}
		ProcessModelInfo target = (ProcessModelInfo) obj;
		if (Objects.equal(id, target.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * Priorities are negated so that higher values sort first: priority 5 becomes -5 and comes
	 * before 0. Ties fall through to category, then name, then id.
	 */
	@Override
	public int compareTo(ProcessModelInfo o) {
		return new CompareToBuilder()
				.append(this.getViewPriority() * -1, o.getViewPriority() * -1)
				.append(this.getCategory(), o.getCategory())
				.append(this.getName(), o.getName())
				.append(this.getId(), o.getId()).toComparison();
	}

	/**
	 * Matches equals by hashing only the id.
	 */
	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	@PostCommitInsert
	@PostCommitDelete
	@PostCommitUpdate
	public void afterCommit() {
		// The handler is skipped when no QbpmContext is current.
		QbpmContext qbpmContext = QbpmConfiguration.getCurrentQbpmContext();
		if (qbpmContext != null) {
			ProcessModelInfoEventHandler eventHandle = QbpmConfiguration
					.getApplicationContext().getBean(
							ProcessModelInfoEventHandler.class);
			eventHandle.afterCommit(this);
		}
	}

}
