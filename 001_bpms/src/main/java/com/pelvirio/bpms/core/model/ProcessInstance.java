/*
 * JPA entity, also a JAXB root element, that records one run of a process model: who started it,
 * the model and version, the state, the start and end times, a title, and its child tokens,
 * swimlanes, workitems, event instances and typed process data. Its lifecycle goes from start(),
 * through notifyTokenMoved() after each token move, to finish() or fail(); stop() and terminate()
 * first notify every token and then call one of those two. Each state change persists through the
 * current QbpmContext and writes a process log entry. Ending also removes offered and executing
 * user records and trash files. Services, DAOs and the logger are looked up from the Spring
 * application context when needed rather than held as fields.
 */
package com.pelvirio.bpms.core.model;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.ExecutingQuserDao;
import com.pelvirio.bpms.core.dao.OfferedQuserDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.el.ELUtils;
import com.pelvirio.bpms.core.log.ProcessLogType;
import com.pelvirio.bpms.core.log.ProcessLogger;
import com.pelvirio.bpms.core.model.observer.ProcessInstanceEventHandler;
import com.pelvirio.bpms.core.model.processdata.InstanceCurrency;
import com.pelvirio.bpms.core.model.processdata.InstanceDate;
import com.pelvirio.bpms.core.model.processdata.InstanceDatetime;
import com.pelvirio.bpms.core.model.processdata.InstanceDecimal;
import com.pelvirio.bpms.core.model.processdata.InstanceDiscussion;
import com.pelvirio.bpms.core.model.processdata.InstanceFile;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.model.processdata.InstanceList;
import com.pelvirio.bpms.core.model.processdata.InstanceLong;
import com.pelvirio.bpms.core.model.processdata.InstanceMultipleSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceQuser;
import com.pelvirio.bpms.core.model.processdata.InstanceSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceSingleSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceString;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.core.service.ProcessInstanceService;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.LockModeType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;

/**
 * process instance.
 */
@XmlRootElement(name = "process-instance")
@XmlAccessorType(XmlAccessType.NONE)
@Entity
@Table(name = "process_instance")
public class ProcessInstance implements Persistable, Serializable {
	/**
	 * Class-wide logger, used for the token traces and for the finish and fail messages; distinct
	 * from the per-instance process log below.
	 */
	private static final Log log = LogFactory.getLog(ProcessInstance.class);

	// transient member //////////////////////////////////////////////////////////////////////

	@Transient
	private transient ProcessLogger processLog = null;

	/**
	 * Resolves the process logger bean on first use and caches it in a transient field, so it is
	 * neither persisted nor serialized. The method is synchronized so that concurrent first calls
	 * on one instance do not race on the cached field.
	 */
	private synchronized void log(ProcessLogType logType) {
		if (processLog == null) {
			processLog = QbpmConfiguration.getApplicationContext().getBean(ProcessLogger.class);
		}
		processLog.log(logType, this);
	}

	// enums //////////////////////////////////////////////////////////////////////

	@XmlEnum
	public static enum State {
		/**
		 * STARTED is the only active state; ENDED and FAILED are both terminal.
		 */
		STARTED, ENDED, FAILED;

		/**
		 * isActive() tests membership in this set. Adding a state here also makes
		 * getActiveValidTokens() return tokens for instances in that state.
		 */
		public static final EnumSet<State> activeStates = EnumSet.of(STARTED);

		public boolean isActive() {
			return activeStates.contains(this);
		}

		/**
		 * Takes the MessageSource from the current QbpmContext's application context and the
		 * locale from the configuration, then delegates to the two-argument form.
		 */
		@Override
		public String toString() {
			// QbpmConfiguration から localize された文字列を返す.
			final MessageSource context = QbpmConfiguration.getCurrentQbpmContext().getApplicationContext();
			final Locale locale = QbpmConfiguration.getLocale();
			return toString(context, locale);
		}

		/**
		 * A null locale yields the bare enum name, for example "ENDED". Otherwise the key is built
		 * as, for example, "label.ProcessInstance.State.ENDED". Spring's getMessage throws
		 * NoSuchMessageException when that key has no entry.
		 */
		public String toString(MessageSource messageSource, Locale locale) {
			// localize された文字列を返す.
			if (locale == null) {
				return name();
			}

			String key = new StringBuilder("label.ProcessInstance.State.").append(name()).toString();
			return messageSource.getMessage(key, null, locale);
		}
	}

	// member //////////////////////////////////////////////////////////////////////

	/**
	 * 該当プロセスインスタンスのID.
	 */
	@Id
	@SequenceGenerator(name = "process_instance_id_seq_gen", sequenceName = "process_instance_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "process_instance_id_seq_gen")
	private Long id;

	/**
	 * プロセスモデル.
	 */
	@ManyToOne(targetEntity = ProcessModel.class)
	@JoinColumn(name = "process_model_id", referencedColumnName = "id", nullable = false)
	private ProcessModel processModel;

	/**
	 * プロセスモデル情報.
	 */
	@ManyToOne
	@JoinColumn(name = "process_model_info_id", referencedColumnName = "id", nullable = false)
	private ProcessModelInfo processModelInfo;

	/**
	 * プロセスバージョン.
	 */
	@Column(name = "process_model_version", nullable = false)
	private Long processModelVersion;

	/**
	 * プロセスインスタンス状態.
	 */
	@Column(name = "state", nullable = false)
	private State state;

	/**
	 * 開始日.
	 */
	@Column(name = "start_datetime")
	private Timestamp startDatetime;

	/**
	 * 終了日.
	 */
	@Column(name = "end_datetime")
	private Timestamp endDatetime;

	/**
	 * 開始 Quser ID.
	 */
	@Column(name = "init_quser_id")
	private Long initQuserId;

	/**
	 * 開始 Quser Name.
	 */
	@Column(name = "init_quser_name", length = 1000)
	private String initQuserName;

	/**
	 * 開始 Qgroup ID.
	 */
	@Column(name = "init_qgroup_id")
	private Long initQgroupId;

	/**
	 * 開始 Qgroup Name.
	 */
	@Column(name = "init_qgroup_name", length = 1000)
	private String initQgroupName;

	/**
	 * 該当プロセスインスタンスの表題.
	 */
	@Column(name = "title", length = 1000)
	private String title;

	/**
	 * Token.
	 */
	@XmlElementWrapper(name = "tokens")
	@XmlElementRefs(value = @XmlElementRef(type = Token.class))
	@OneToMany(targetEntity = Token.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	@OrderBy
	private List<Token> tokens;

	/**
	 * SwimlaneInstances.
	 */
	@OneToMany(targetEntity = SwimlaneInstance.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	@OrderBy
	private List<SwimlaneInstance> swimlaneInstances;

	/**
	 * Workitems.
	 */
	@OneToMany(targetEntity = Workitem.class, mappedBy = "processInstance")
	@OrderBy
	private List<Workitem> workitems;

	/**
	 * EventInstances.
	 */
	@OneToMany(targetEntity = EventInstance.class, mappedBy = "processInstance")
	@OrderBy
	private List<EventInstance> eventInstances;

	/**
	 * InstanceString.
	 */
	@OneToMany(targetEntity = InstanceString.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceString> stringData;

	/**
	 * InstanceDecimal.
	 */
	@OneToMany(targetEntity = InstanceDecimal.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceDecimal> decimalData;

	/**
	 * InstanceLong.
	 */
	@OneToMany(targetEntity = InstanceLong.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceLong> longData;

	/**
	 * InstanceCurrency.
	 */
	@OneToMany(targetEntity = InstanceCurrency.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceCurrency> currencyData;

	/**
	 * InstanceDate.
	 */
	@OneToMany(targetEntity = InstanceDate.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceDate> dateData;

	/**
	 * InstanceDatetime.
	 */
	@OneToMany(targetEntity = InstanceDatetime.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceDatetime> datetimeData;

	/**
	 * InstanceSelect.
	 */
	@OneToMany(targetEntity = InstanceSelect.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceSelect> selectData;

	/**
	 * InstanceSingleSelect.
	 */
	@OneToMany(targetEntity = InstanceSingleSelect.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceSingleSelect> singleSelectData;

	/**
	 * InstanceMultipleSelect.
	 */
	@OneToMany(targetEntity = InstanceMultipleSelect.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceMultipleSelect> multipleSelectData;

	/**
	 * InstanceQuser.
	 */
	@OneToMany(targetEntity = InstanceQuser.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceQuser> quserData;

	/**
	 * InstanceDiscussion.
	 */
	@OneToMany(targetEntity = InstanceDiscussion.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceDiscussion> discussionData;

	/**
	 * InstanceFile2.
	 */
	@OneToMany(targetEntity = InstanceFile2.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceFile2> file2Data;

	/**
	 * InstanceFile.
	 */
	@OneToMany(targetEntity = InstanceFile.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceFile> fileData;

	/**
	 * InstanceList.
	 */
	@OneToMany(targetEntity = InstanceList.class, mappedBy = "processInstance", cascade = CascadeType.REMOVE)
	private List<InstanceList> listData;

	// constructor //////////////////////////////////////////////////////////////////////

	public ProcessInstance() {
	}

	/**
	 * Copies the id and the name of the starting user and group into plain columns; a null user or
	 * group leaves its two columns null. processModel must be non-null, because its info and
	 * version are read here. The version is fixed at creation time.
	 */
	public ProcessInstance(Quser initQuser, Qgroup initQgroup, ProcessModel processModel) {
		if (initQuser != null) {
			setInitQuserId(initQuser.getId());
			setInitQuserName(initQuser.getName());
		}

		if (initQgroup != null) {
			setInitQgroupId(initQgroup.getId());
			setInitQgroupName(initQgroup.getName());
		}

		setProcessModel(processModel);
		setProcessModelInfo(processModel.getProcessModelInfo());
		setProcessModelVersion(processModel.getVersion());
	}

	// getter/setter //////////////////////////////////////////////////////////////////////

	/* (非 Javadoc)
	 * @see com.pelvirio.bpms.core.model.Persistable#getId()
	 */
	@Override
	public Long getId() {
		return id;
	}

	/* (非 Javadoc)
	 * @see com.pelvirio.bpms.core.model.Persistable#setId(java.lang.Long)
	 */
	@Override
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * ユーザ表示用のプロセスインスタンスID取得.
	 */
	public String getIdForView() {
		// Display form of this instance's id; see formatId.
		return formatId(id);
	}

	/**
	 * A null id gives an empty string; id 42 gives "p42".
	 */
	public static String formatId(Long id) {
		if (id == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		sb.append('p');
		sb.append(id.toString());
		return sb.toString();
	}

	public ProcessModel getProcessModel() {
		return processModel;
	}

	public void setProcessModel(ProcessModel processModel) {
		this.processModel = processModel;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public void setProcessModelInfo(ProcessModelInfo processModelInfo) {
		this.processModelInfo = processModelInfo;
	}

	public Long getProcessModelVersion() {
		return processModelVersion;
	}

	public void setProcessModelVersion(Long processModelVersion) {
		this.processModelVersion = processModelVersion;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Timestamp getStartDatetime() {
		return startDatetime;
	}

	public void setStartDatetime(Timestamp startDatetime) {
		this.startDatetime = startDatetime;
	}

	public Timestamp getEndDatetime() {
		return endDatetime;
	}

	public void setEndDatetime(Timestamp endDatetime) {
		this.endDatetime = endDatetime;
	}

	public Long getInitQuserId() {
		return initQuserId;
	}

	public void setInitQuserId(Long initQuserId) {
		this.initQuserId = initQuserId;
	}

	/**
	 * ユーザ表示用の Quser ID 取得.
	 */
	public String getInitQuserIdForView() {
		return Quser.formatId(initQuserId);
	}

	public String getInitQuserName() {
		return initQuserName;
	}

	public void setInitQuserName(String initQuserName) {
		this.initQuserName = initQuserName;
	}

	public Long getInitQgroupId() {
		return initQgroupId;
	}

	public void setInitQgroupId(Long initQgroupId) {
		this.initQgroupId = initQgroupId;
	}

	/**
	 * ユーザ表示用の Qgroup ID 取得.
	 */
	public String getInitQgroupIdForView() {
		return Qgroup.formatId(initQgroupId);
	}

	public String getInitQgroupName() {
		return initQgroupName;
	}

	public void setInitQgroupName(String initQgroupName) {
		this.initQgroupName = initQgroupName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 初期 title を式評価して設定する.
	 * @param initTitle
	 */
	public void setInitTitle(String initTitle) {
		// A null argument clears the title. Otherwise the text is evaluated as an expression
		// against this instance, so any fields the expression reads must already be set.
		if (initTitle == null) {
			setTitle(null);
		}
		else {
			// 式評価する.
			setTitle(ELUtils.evaluate(this, initTitle));
		}
	}

	public List<Token> getTokens() {
		return tokens;
	}

	/**
	 * One list shared by every inactive instance. Callers must not modify what
	 * getActiveValidTokens returns.
	 */
	private static final List<Token> emptyTokenList = new ArrayList<Token>(0);

	/**
	 * Returns the shared empty list for ENDED or FAILED instances. Otherwise it returns a new
	 * collection of the tokens whose state is both active and valid, in the order of the tokens
	 * list.
	 */
	public List<Token> getActiveValidTokens() {
		if (state.isActive() == false) {
			return emptyTokenList;
		}
		// CollectionUtils.select builds a fresh ArrayList, which is what makes this cast to List
		// hold.
		return (List<Token>)CollectionUtils.select(tokens, new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				Token token = (Token)object;
				if (token.getState().isActiveState() && token.getState().isValidState()) {
					return true;
				}
				return false;
			}
		});
	}

	public void setTokens(List<Token> tokens) {
		this.tokens = tokens;
	}

	public List<SwimlaneInstance> getSwimlaneInstances() {
		return swimlaneInstances;
	}

	public void setSwimlaneInstances(List<SwimlaneInstance> swimlaneInstances) {
		this.swimlaneInstances = swimlaneInstances;
	}

	public List<Workitem> getWorkitems() {
		return workitems;
	}

	public List<EventInstance> getEventInstances() {
		return eventInstances;
	}
	
	/**
	 * Copies workitems and event instances into a new list sorted by creation time, earliest
	 * first. CompareToBuilder orders null timestamps first. Collections.sort is stable, so on
	 * equal times a workitem stays ahead of an event instance.
	 */
	public List<NodeInstance> getNodeInstances() {
		List<NodeInstance> nodeInstances = Lists.newArrayList();
		nodeInstances.addAll(workitems);
		nodeInstances.addAll(eventInstances);
		Collections.sort(nodeInstances, new Comparator<NodeInstance>() {
			@Override
			public int compare(NodeInstance o1, NodeInstance o2) {
				return new CompareToBuilder().append(o1.getCreateDatetime(), o2.getCreateDatetime()).toComparison();
			}
		});
		return nodeInstances;
	}

	// logic //////////////////////////////////////////////////////////////////////

	/**
	 * プロセス開始.
	 */
	public void start() {
		// State and start time are set before persist so that the stored row carries them. The
		// start log entry is written only after persist.
		state = State.STARTED;
		startDatetime = new CurrentTimestamp();
		persist();
		log(ProcessLogType.PROCESS_INSTANCE_START);
	}

	/**
	 * 実行を中断可能な Quser か否かを判定する.
	 */
	public boolean isStoppable(Quser quser) {
		// 実行中
		if (state != State.STARTED) {
			// Only a running instance can be stopped.
			return false;
		}
		// 実行開始者が同じ
		if ((initQuserId == null) || (initQuserId.longValue() != quser.getId())) {
			// The caller must be the user who started the instance; an instance with no recorded
			// starter is never stoppable.
			return false;
		}
		// 実行中のタスクが他人の割り当てでない
		for (Workitem workitem : workitems) {
			// Unallocated workitems do not block stopping. For example, with starter 5, workitems
			// allocated to 5 or to no one give true, but one allocated to 7 gives false.
			if ((workitem.getAllocatedQuserId() != null) && (workitem.getAllocatedQuserId().longValue() != quser.getId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 空のTokenを移動させたのち Token の状態をチェックし
	 * 必要なTokenを次の状態(Merge待ちから実行)に移す.
	 */
	public void notifyTokenMoved(Token movedToken) {
		// Writes a trace of every token, marking the moved one, before any state is changed.
		printTokens(movedToken);

		// A token that has just become inactive may have been the last running one. When
		// checkFinish reports true, the instance has already ended, so the merge and wake-up
		// passes are skipped.
		if (movedToken.isActive() == false) {
			// Tokenが終了状態になった場合, 残り全て(自分以外)が終了状態か判定
			ProcessInstanceService processInstanceService = QbpmConfiguration.getApplicationContext().getBean(
					ProcessInstanceService.class);
			// プロセスインスタンス終了判定.
			if (processInstanceService.checkFinish(id, false)) {
				// プロセスインスタンスが終了状態ならば終了.
				return; // 上の中で persist() されている.
			}
		}

		// 同じノードにいる Token を判定し合流させる.
		for (Token token : getTokens()) {
			// Merge pass: looks for another token at the same node id. Only when both that token
			// and the moved token are NODE_ENTERED does the moved token merge with it. Only the
			// first match is merged, and this path returns without reaching the persist at the
			// end.
			if (token.getId().longValue() != movedToken.getId().longValue()) {
				if (token.getNode().getId().equals(movedToken.getNode().getId())) {
					// 同じノードにいるか (同じで NODE_ENTERED であれば合流)
					if (token.getState() == Token.State.NODE_ENTERED) {
						// move 先同格 token と同じノードにいる
						if (movedToken.getState() == Token.State.NODE_ENTERED) {
							// move 元 token も NODE_ENTERED であれば,
							movedToken.merge(token);
							return;
						}
					}
				}
			}
		}

		// Wake-up pass: a NODE_ENTERED token stays asleep while waitFor() is true for any token in
		// the instance. Once no token remains to wait for, executeNode() runs it. The index loop
		// re-reads the list size on each iteration.
		List<Token> tokens = getTokens();
		for (int i = 0; i < tokens.size(); i++) {
			// NODE_ENTERED のTokenがsleepに入っている場合, 再判定し
			// sleep が解除できるならTokenを実行状態に変更する.
			Token token = tokens.get(i);
			if (token.getState() == Token.State.NODE_ENTERED) {
				boolean existWaitToken = false;
				for (Token waitToken : getTokens()) {
					if (token.waitFor(waitToken)) {
						existWaitToken = true;
						break;
					}
				}
				if (existWaitToken == false) {
					// 待つ必要がなくなった Token を 実行(Discover)
					if (log.isInfoEnabled()) {
						log.info(token.toString() + " wake up");
					}
					token.executeNode();
				}
			}
		}

		// Reached only when neither the finish check nor a merge returned early.
		persist();

	}

	/**
	 * プロセスインスタンス終了.
	 */
	public void finish(ProcessLogType logType) {
		// The caller chooses the log type: a normal end, or PROCESS_INSTANCE_TERMINATED when
		// called from terminate(). The order is state, end time, persist, log, then cleanup of
		// executing data.
		log.info(toString() + " finish");
		state = State.ENDED;
		endDatetime = new CurrentTimestamp();
		persist();
		log(logType);

		removeExecutingData();
	}

	/**
	 * プロセスインスタンスを失敗状態で終了.
	 */
	public void fail() {
		// Same sequence as finish(), but it marks the instance FAILED and logs
		// PROCESS_INSTANCE_FAIL; stop() ends through here.
		log.info(toString() + "fail");
		state = State.FAILED;
		endDatetime = new CurrentTimestamp();
		persist();
		log(ProcessLogType.PROCESS_INSTANCE_FAIL);

		removeExecutingData();
	}

	/**
	 * Runs after the instance is persisted as ended. It deletes this instance's offered-user and
	 * executing-user records, then asks the data service to remove trash files.
	 */
	private void removeExecutingData() {
		OfferedQuserDao offeredQuserDao = QbpmConfiguration.getApplicationContext().getBean(OfferedQuserDao.class);
		ExecutingQuserDao executingQuserDao = QbpmConfiguration.getApplicationContext().getBean(ExecutingQuserDao.class);
		ProcessDataService processDataService = QbpmConfiguration.getApplicationContext().getBean(ProcessDataService.class);
		// OfferedQuser、ExecutingQuser削除
		offeredQuserDao.removeByProcessInstance(this);
		executingQuserDao.removeByProcessInstance(this);

		// ゴミのFile削除
		processDataService.removeTrushQfiles(this);
	}

	/**
	 * プロセスインスタンスを強制中断.
	 */
	public void stop() {
		// Each token is told that the process stopped before the instance is marked FAILED.
		for (Token token : getTokens()) {
			token.notifyProcessStopped();
		}
		fail();
	}

	/**
	 * プロセスインスタンスを強制終了.
	 */
	public void terminate() {
		// The same token notification as stop(), but the instance ends as ENDED with the
		// TERMINATED log type instead of FAILED.
		for (Token token : getTokens()) {
			token.notifyProcessStopped();
		}
		finish(ProcessLogType.PROCESS_INSTANCE_TERMINATED);
	}

	/**
	 * プロセスインスタンス削除.
	 */
	public void delete() {
		// Removal goes through the service, and the delete log entry is written afterwards with
		// this object.
		ProcessInstanceService processInstanceService = QbpmConfiguration.getApplicationContext().getBean(
				ProcessInstanceService.class);
		processInstanceService.remove(this);
		log(ProcessLogType.PROCESS_INSTANCE_DELETE);
	}

	/**
	 * プロセスインスタンス登録.
	 */
	@Override
	public void persist() {
		// Delegates to the current QbpmContext, which must exist at call time.
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}

	/**
	 * プロセスインスタンスのロック.
	 */
	public void lock() {
		// Takes a PESSIMISTIC_WRITE lock on this row through the DAO. Other transactions that
		// request the same lock wait until this transaction ends.
		ProcessInstanceDao dao = QbpmConfiguration.getApplicationContext().getBean(ProcessInstanceDao.class);
		dao.lock(this, LockModeType.PESSIMISTIC_WRITE);
	}

	/**
	 * Annotationを使用したイベントListener.
	 */
	@PostCommitInsert
	@PostCommitDelete
	@PostCommitUpdate
	public void afterCommit() {
		// Called after an insert, update or delete of this entity is committed. The event handler
		// is invoked only when a current QbpmContext exists, so commits made outside a context
		// raise no event.
		QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
		if (context != null) {
			ProcessInstanceEventHandler eventHandler = QbpmConfiguration.getApplicationContext().getBean(ProcessInstanceEventHandler.class);
			eventHandler.afterCommit(this);
		}
	}

	private void printTokens(Token self) {

		// Returns at once when info logging is off, so the trace costs nothing in that case.
		if (log.isInfoEnabled() == false) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("=== tokens " + toString() + " ===");
		for (Token token : tokens) {
			sb.append("\n");
			// Each token line looks like "token[12] node[3:Approve] state[...]", and the token
			// passed in as self is marked with " <=".
			sb.append(String.format("token[%d] node[%d:%s] state[%s]", token.getId(), token.getNode().getId(),
					token.getNode().getName(), token.getState().toString()));
			if (token.getId().equals(self.getId())) {
				sb.append(" <=");
			}
		}
		log.info(sb.toString());
	}

	// 指定された開始・終了日時を更新する.
	public void updateDatetime(Timestamp start, Timestamp end) {
		// A null argument leaves that timestamp unchanged. The change is saved through the
		// context's update, not through persist().
		if (start != null) {
			setStartDatetime(start);
		}
		if (end != null) {
			setEndDatetime(end);
		}
		QbpmConfiguration.getCurrentQbpmContext().update(this);
	}

	// object //////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		// Produces, for example, "p[42]" followed by the model's own toString; an instance with no
		// id yet prints "p[null]".
		StringBuilder sb = new StringBuilder();
		sb.append("p[").append(id).append("]");
		if (processModel != null) {
			sb.append(" ").append(processModel.toString());
		}
		return sb.toString();
	}
}
