/*
 * Models one token that marks where a process instance currently stands, stored with JPA and
 * written to XML through JAXB. A token enters a node (NODE_ENTERED), is marked EXECUTING and
 * handed to a queue, and is then processed under the instance lock: an activity creates a workitem
 * and waits, an event starts an event instance, and a gateway moves on at once. Moving on picks
 * the outgoing flows and either ends the token, moves it to one node, or replaces it with one
 * child token per flow; merge turns two tokens into a new one. Each state change is saved through
 * Executor and logged through ProcessLogger, both looked up in the application context.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.Executor;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.TokenDao;
import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.graph.DirectedGraphUtil;
import com.pelvirio.bpms.core.log.ProcessLogType;
import com.pelvirio.bpms.core.log.ProcessLogger;
import com.pelvirio.bpms.core.service.AllocationService;
import com.pelvirio.bpms.core.service.TokenQueueService;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement(name = "token")
@XmlAccessorType(XmlAccessType.NONE)
@Entity
@Table(name = "token")
public class Token implements Serializable {
	/**
	 * Plain diagnostic logger, separate from the log(ProcessLogType) method that writes process
	 * history through ProcessLogger.
	 */
	private static Log log = LogFactory.getLog(Token.class);

	@Transient
	private transient ProcessLogger processLog = null;

	private synchronized void log(ProcessLogType type) {
		if (processLog == null) {
			processLog = QbpmConfiguration.getApplicationContext().getBean(ProcessLogger.class);
		}
		processLog.log(type, this);
	}

	/**
	 * The XML values 0 to 6 match the constant ordinals.
	 */
	@XmlEnum
	public enum State {
		@XmlEnumValue("0")
		NODE_ENTERED, // ノードに進入した状態
		@XmlEnumValue("1")
		TASK_WAITING, // タスク実行待ちで待機中
		@XmlEnumValue("2")
		NODE_LEAVED, // ノードを離れた状態
		@XmlEnumValue("3")
		REPLACED, // 分裂・統合等により自身は利用されなくなった状態
		@XmlEnumValue("4")
		ENDED, // 正常終了した状態
		@XmlEnumValue("5")
		FAILED, // 処理が失敗した状態
		@XmlEnumValue("6")
		EXECUTING; // 自動実行中

		public boolean isActiveState() {
			// REPLACED, ENDED and FAILED are the only states outside ACTIVE.
			return ACTIVE.contains(this);
		}

		/**
		 * アクティブな状態または正常終了した状態であるか
		 */
		public boolean isValidState() {
			return VALID.contains(this);
		}

		public static final EnumSet<State> ACTIVE = EnumSet.of(NODE_ENTERED, TASK_WAITING, NODE_LEAVED, EXECUTING);
		/**
		 * VALID is ACTIVE plus ENDED, so only REPLACED and FAILED are invalid.
		 */
		public static final EnumSet<State> VALID = EnumSet.of(NODE_ENTERED, TASK_WAITING, NODE_LEAVED, ENDED,
				EXECUTING);
	}

	public Token() {
	};

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	@JoinColumn(name = "process_instance_id", referencedColumnName = "id", nullable = false)
	private ProcessInstance processInstance;

	@XmlIDREF
	@XmlElement(name = "node-id")
	@ManyToOne
	@JoinColumn(name = "node_id", referencedColumnName = "id", nullable = false)
	private Node node;

	@Column(name = "start_datetime")
	private Timestamp startDatetime;

	@Column(name = "end_datetime")
	private Timestamp endDatetime;

	@ManyToOne
	@JoinColumn(name = "parent_token_id", referencedColumnName = "id")
	private Token parentToken;

	@ManyToOne
	@JoinColumn(name = "merged_token_id", referencedColumnName = "id")
	private Token mergedToken;

	@XmlElement(name = "state")
	@Column
	@Enumerated
	private State state;

	@OneToMany(targetEntity = Token.class, mappedBy = "parentToken")
	private List<Token> splittedChildTokens = new ArrayList<Token>();

	@OneToMany(targetEntity = Token.class, mappedBy = "mergedToken")
	private List<Token> mergedChildTokens = new ArrayList<Token>();

	@OneToMany(targetEntity = Workitem.class, mappedBy = "token")
	private List<Workitem> workitems = new ArrayList<Workitem>();

	@OneToMany(targetEntity = EventInstance.class, mappedBy = "token")
	private List<EventInstance> eventInstances = new ArrayList<EventInstance>();

	/** 設定されていれば、次の遷移先として判定より優先して使われる */
	@Transient
	private List<Flow> nextFlows = null;

	// //////////////////////////////////////////////////
	// accessor

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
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

	public Token getParentToken() {
		return parentToken;
	}

	public void setParentToken(Token parentToken) {
		this.parentToken = parentToken;
	}

	public Token getMergedToken() {
		return mergedToken;
	}

	public void setMergedToken(Token mergedToken) {
		this.mergedToken = mergedToken;
	}

	public List<Token> getSplittedChildTokens() {
		return splittedChildTokens;
	}

	public void setSplittedChildTokens(List<Token> splittedChildTokens) {
		this.splittedChildTokens = splittedChildTokens;
	}

	public List<Token> getMergedChildTokens() {
		return mergedChildTokens;
	}

	public void setMergedChildTokens(List<Token> mergedChildTokens) {
		this.mergedChildTokens = mergedChildTokens;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setNextFlows(List<Flow> nextFlows) {
		this.nextFlows = nextFlows;
	}

	/**
	 * ノードに進入し、プロセスインスタンスにトークンの移動を通知する
	 */
	public void enterNode(Node node) {
		if (log.isInfoEnabled()) {
			log.info(this.toString() + " enterNode");
		}

		// The token is saved before the instance is told it moved, so the instance sees the new
		// node and state.
		this.node = node;
		this.state = State.NODE_ENTERED;
		persist();

		log(ProcessLogType.TOKEN_ENTER);

		processInstance.notifyTokenMoved(this);
	}

	/**
	 * 自動実行中の状態にし、トークンキューに送信する
	 */
	public void executeNode() {
		if (log.isInfoEnabled()) {
			log.info(this.toString() + " executeNode");
		}
		// The state is saved before the token goes to the queue, because executeNodeAsync
		// refreshes the token and does nothing unless it reads EXECUTING.
		this.state = State.EXECUTING;
		persist();
		TokenQueueService tokenQueueService = QbpmConfiguration.getApplicationContext().getBean(TokenQueueService.class);
		tokenQueueService.sendMessage(this);
	}

	/**
	 * ノード種別に応じて自動実行を進める
	 */
	public void executeNodeAsync(Long expectedNodeId)
			throws TokenIllegalStateException {
		if (log.isInfoEnabled()) {
			log.info(this.toString() + " executeNodeAsync expected[" + expectedNodeId + "]");
		}

		// The lock on the instance is taken before the refresh so the refreshed state is checked
		// and changed under the lock.
		processInstance.lock();

		// ノードの整合性の確認のみ実施
		checkPosition(expectedNodeId);

		// 自動実行中でなければ何もしない
		if (state != State.EXECUTING)
			return;

		switch (node.getNodeType()) {
			case ACTIVITY:
				startActivity(); // workitemの生成を含む
				break;
			case GATEWAY:
				notifyFinishExecution(expectedNodeId);
				break;
			case EVENT:
				startEvent(expectedNodeId);
				break;
			// Other node types only get the persist below.
			default:
				break;
		}

		persist();

		if (log.isInfoEnabled()) {
			log.info(this.toString() + " executeNodeAsync end");
		}
	}

	private void startActivity() {
		// The state is set before the workitem is created, and the wait is logged after saving.
		state = State.TASK_WAITING;
		createWorkitem();
		persist();

		// タスク待ち開始の場合のログ出力
		log(ProcessLogType.TOKEN_TASK_WAIT);
	}

	// /////////////

	public Workitem createWorkitem() {
		Workitem workitem = new Workitem(this);
		// The workitem is added to this token's list before create() and then offered to
		// AllocationService, which picks who receives it.
		workitems.add(workitem);
		workitem.create();
		// Allocationモジュールにアクセスする
		AllocationService allocationService = QbpmConfiguration.getApplicationContext().getBean(
				AllocationService.class);
		allocationService.offer(workitem);
		return workitem;
	}

	private void startEvent(Long expectedNodeId)
			throws TokenIllegalStateException {
		state = State.TASK_WAITING;
		// The event instance is created for the node's event and started, but it is not added to
		// eventInstances here.
		EventInstance eventInstance = new EventInstance(node.getEvent(), this);
		eventInstance.start();
		persist();
	}

	/**
	 * ユーザ指定での割り振り
	 */
	public Workitem startActivityAndAllocate(Node startNode, Quser quser,
											 List<Membership> memberships) {
		// The token is placed on the start node directly, without enterNode, so no TOKEN_ENTER log
		// is written and the instance is not notified.
		this.node = startNode; // 開始ノードへ
		this.state = State.TASK_WAITING;
		Workitem workitem = new Workitem(this);
		workitems.add(workitem);
		workitem.create();

		// Allocationモジュールにアクセスする
		AllocationService allocationService = QbpmConfiguration.getApplicationContext().getBean(
				AllocationService.class);

		// チーム型のスイムレーンはチームに割り当てる
		if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Swimlane.Type.TEAM) {
			// In a team swimlane the task goes to the team and quser and memberships are not used.
			allocationService.allocateTeamTask(workitem);
		} else {
			allocationService.allocate(workitem, quser, memberships);
		}

		persist();

		// タスク待ち開始の場合のログ出力
		log(ProcessLogType.TOKEN_TASK_WAIT);

		return workitem;
	}

	/**
	 * ワークアイテムを作成して再割り振りする
	 */
	public Workitem createWorkitemAndReallocate(Quser quser,
												List<Membership> memberships) {
		// Unlike startActivityAndAllocate, this leaves the token's state unchanged and neither
		// saves nor logs the token.
		Workitem workitem = new Workitem(this);
		workitems.add(workitem);
		workitem.create();

		// Allocationモジュールにアクセスする
		AllocationService allocationService = QbpmConfiguration.getApplicationContext().getBean(
				AllocationService.class);

		// チーム型のスイムレーンはチームに割り当てる
		if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Swimlane.Type.TEAM) {
			// This team branch passes memberships, unlike the one in startActivityAndAllocate.
			allocationService.allocateTeamTask(workitem, memberships);
		} else {
			allocationService.allocate(workitem, quser, memberships);
		}
		return workitem;
	}

	/**
	 * ノードの実行完了時に呼び出され、次のノードへ進める
	 */
	public void notifyFinishExecution(Long expectedNodeId)
			throws TokenIllegalStateException {
		if (log.isInfoEnabled()) {
			log.info(this.toString() + " notifyFinishExecution node:" + expectedNodeId);
		}

		// 自動実行系でもきます
		processInstance.lock();

		checkPosition(expectedNodeId);

		// Set in memory before branching; finish and replace overwrite it with ENDED or REPLACED,
		// and enterNode with NODE_ENTERED.
		state = State.NODE_LEAVED;
		// 出力フローがなければ終了する
		if (node.getOutputFlows().size() == 0) {
			finish();
			return;
		}
		List<Flow> flows = nextFlows;
		// Preset nextFlows take priority over the node's own decision, and an empty preset list
		// counts as unset.
		if (nextFlows == null || nextFlows.isEmpty()) {
			if (log.isInfoEnabled()) {
				log.info(this.toString() + " user selects transition");
			}
			flows = node.desideTransitions(this);
		}
		// Cleared whether or not it was used, so a preset applies to one move only.
		nextFlows = null;

		// If no flow qualifies, a RuntimeException is thrown and the NODE_LEAVED state set above
		// is not saved.
		if (flows.size() == 0) {
			throw new RuntimeException("\u6709\u52b9\u306a\u9077\u79fb\u5148\u304c\u5b58\u5728\u3057\u307e\u305b\u3093\u3002");
		}
		if (flows.size() == 1) {
			// With one flow the same token moves on; there is no split.
			enterNode(flows.get(0).getToNode());
			return;
		}

		// With several flows this token becomes REPLACED and one child is made per flow; for three
		// flows there are three children, each starting NODE_LEAVED on this node.
		replace();
		if (log.isInfoEnabled()) {
			log.info(this.toString() + " split");
		}

		// 遷移先の数だけ子トークンを生成する
		for (Flow flow : flows) {
			Token token = new Token();
			token.initOnSplit(this);
			if (log.isInfoEnabled()) {
				log.info(this.toString() + " replaced with " + token.toString());
			}
		}

		// 子トークンをそれぞれの遷移先ノードに進入させる
		for (int i = 0; i < flows.size(); i++) {
			// Child i is paired with flow i by list position, which holds only if
			// splittedChildTokens was empty before this split.
			Token tk = getSplittedChildTokens().get(i);
			tk.enterNode(flows.get(i).getToNode());
		}
	}

	private void checkPosition(Long expectedNodeId)
			throws TokenIllegalStateException {
		// 最新の状態に更新してから位置を確認する
		TokenDao tokenDao = QbpmConfiguration.getApplicationContext().getBean(TokenDao.class);
		// Refresh reloads the token from the store and drops any unsaved changes in memory.
		tokenDao.refresh(this);

		// Null-safe: a null expected id only matches a node whose id is null.
		if (!ObjectUtils.equals(expectedNodeId, getNode().getId())) {
			throw new TokenIllegalStateException(this, this.toString() + " expected Node:" + expectedNodeId
					+ " actual Node:" + getNode().getId());
		}
	}

	// //////////////////////////////////////////////////
	// private

	private void finish() {
		this.state = State.ENDED;
		this.endDatetime = new CurrentTimestamp();
		persist();
		log.info(this.toString() + " finish");

		// 処理完了時のログ出力
		log(ProcessLogType.TOKEN_FINISH);

		// Only finish among finish, replace and fail notifies the instance itself; callers of the
		// other two notify it when needed.
		processInstance.notifyTokenMoved(this);
	}

	private void replace() {
		this.state = State.REPLACED;
		this.endDatetime = new CurrentTimestamp();
		persist();
		log.info(this.toString() + " replace");

		// 置き換え処理時のログ出力
		log(ProcessLogType.TOKEN_REPLACE);
	}

	private void fail() {
		this.state = State.FAILED;
		this.endDatetime = new CurrentTimestamp();
		log.info(this.toString() + " fail");
		persist();

		// 処理失敗時のログ出力
		log(ProcessLogType.TOKEN_FAIL);
	}

	private void persist() {
		// A new Executor is built for each save.
		new Executor(this).persist(this);
	}

	public boolean isActive() {
		// state must be set; a Token from the no-argument constructor has null state until init
		// runs.
		return state.isActiveState();
	}

	// //////////////////////////////////////////////////
	// merge / split

	public void init(ProcessInstance process) {
		// Creates a root token with no parent, state NODE_LEAVED and a start time, then saves it.
		this.processInstance = process;
		init();
		persist();
	}

	private void initOnSplit(Token splitingParent) {
		init();

		// Both sides of the parent link and the instance's token list are updated before saving,
		// then the child is saved before the parent.
		this.parentToken = splitingParent;
		parentToken.getSplittedChildTokens().add(this);
		this.processInstance = splitingParent.processInstance;
		processInstance.getTokens().add(this);
		this.node = splitingParent.getNode();

		persist();
		this.parentToken.persist();
	}

	private void initOnMerge(Token... children) {
		init();
		// The instance and node come from the first source token, and the state is NODE_ENTERED
		// instead of the NODE_LEAVED set by init.
		processInstance = children[0].processInstance;
		processInstance.getTokens().add(this);
		node = children[0].node;
		state = Token.State.NODE_ENTERED;

		for (Token child : children) {
			for (Token anotherToken : children) {
				// 自トークン以外で比較
				if (child != anotherToken) {
					for (Token childsChild : child.getMergedChildTokens()) {
						if (childsChild.getId()
								.equals(anotherToken.getId())) {
							new RuntimeException("token merged repetedly: " + anotherToken.toString());
						}
					}
				}
			}
			// Each source token is added to mergedChildTokens in argument order.
			this.mergedChildTokens.add(child);
		}

		persist();
		log(ProcessLogType.TOKEN_ENTER);
	}

	private void init() {
		state = State.NODE_LEAVED;
		startDatetime = new CurrentTimestamp();
	}

	/**
	 * 指定トークンと合流し、新しいトークンで合流先ノードに進入する
	 */
	public void merge(Token token) {
		if (log.isInfoEnabled()) {
			log.info(this.toString() + " merge with " + token.toString());
		}

		Token newToken = new Token();
		// The new token is built and saved before the two sources are marked, so mergedToken can
		// point to it.
		newToken.initOnMerge(this, token);

		// tokenはthisと合流したので利用されなくなる
		token.mergedToken = newToken;
		token.replace();

		// thisもtokenと合流したので利用されなくなる
		mergedToken = newToken;
		replace();

		if (log.isInfoEnabled()) {
			log.info(this.toString() + " replaced with " + newToken.toString());
		}

		// 合流元のトークンが置換済みになっていなければ不正な状態
		for (Token t : newToken.processInstance.getTokens()) {
			if (((getId().equals(t.getId())) && (t.getState() != State.REPLACED))
					|| ((token.getId().equals(t.getId())) && (t.getState() != State.REPLACED))) {
				log.error("illegal token state:" + t.toString());
				throw new RuntimeException("illegal token state:" + t.toString());
			}
		}

		// The new token enters the argument token's node, after initOnMerge had placed it on this
		// token's node.
		newToken.enterNode(token.getNode());
	}

	// ////////////////////////////////////////////////
	// graph search

	/**
	 * 自分を含めた祖先をすべて返す
	 */
	private List<Token> getAncestors() {
		List<Token> ancestors;
		// Recurses to the root, so for root, A, B the call on B returns [root, A, B], self last.
		if (this.getParentToken() == null) {
			ancestors = new ArrayList<Token>();
		} else {
			ancestors = this.getParentToken().getAncestors();
		}
		ancestors.add(this);
		return ancestors;
	}

	public boolean waitFor(Token token) {
		// 自分自身に対しては常にfalseを返す
		if (token.getId()
				.equals(this.getId())) {
			return false;
		}
		if (!token.isActive()) {
			return false;
		}
		DirectedGraphUtil util = new DirectedGraphUtil(this.getProcessInstance()
				.getProcessModel());
		// For an active other token the answer is DirectedGraphUtil.checkWait from its node to
		// this token's node in the process model.
		return util.checkWait(token.getNode(), this.getNode());
	}

	public void notifyProcessStopped() {
		// Only active tokens are stopped; ENDED, REPLACED and FAILED tokens are left unchanged.
		if (this.state.isActiveState()) {
			for (Workitem workitem : this.workitems) {
				workitem.notifyProcessStopped();
			}
			for (EventInstance eventInstance : this.eventInstances) {
				eventInstance.notifyProcessStopped();
			}
			// The token's workitems and event instances are told first, and then the token becomes
			// FAILED.
			this.fail();
		}
	}

	public void notifyWorkitemCanceled() {
		log.info(this.toString() + " task failed");
		// Fails whatever the current state is, then notifies the instance, which fail itself does
		// not do.
		fail();

		processInstance.notifyTokenMoved(this);
	}

	// //////////////////////////////////////////////////
	// to string

	@Override
	public String toString() {
		// For id 7 with no instance or node this gives "t[7]"; an unsaved token prints "t[null]".
		StringBuilder sb = new StringBuilder("t[").append(this.id)
				.append("]");
		if (processInstance != null) {
			sb.append(" ")
					.append(this.processInstance.toString());
		}
		if (node != null) {
			sb.append(" ")
					.append(node.toString());
		}
		return sb.toString();
	}
}
