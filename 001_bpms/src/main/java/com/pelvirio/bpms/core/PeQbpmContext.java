/*
 * Coordinates user-facing process operations for the user returned by
 * `QbpmConfiguration.getCurrentQbpmContext()`. Most lookups go through an "involved" or per-user
 * DAO query, and a null result becomes an `AuthorityViolationException`. Workitem handling follows
 * a set order. `executeWorkitem` authorizes the item, moves it to STARTED and fills the form with
 * data and flows. `saveInputData` locks and refreshes the item, checks it again, reallocates the
 * group, picks the next flows, merges data and then finishes the item. Delegation and return check
 * that the item is allocated to the current user and is delegatable. Several methods exist only to
 * load lazy associations, and others export models, instances or the organization as UTF-8 XML
 * streams.
 */
package com.pelvirio.bpms.core;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.archiver.ProcessInstanceParser;
import com.pelvirio.bpms.archiver.QorganizationArchiver;
import com.pelvirio.bpms.cache.ProcessModelXmlCache;
import com.pelvirio.bpms.core.dao.ActivityBoardDao;
import com.pelvirio.bpms.core.dao.ActivityDao;
import com.pelvirio.bpms.core.dao.ExecutingQuserDao;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.StartableActivityViewDao;
import com.pelvirio.bpms.core.dao.StartableQuserDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.dao.WorkitemViewDao;
import com.pelvirio.bpms.core.exception.ActivityDoesNotExistException;
import com.pelvirio.bpms.core.exception.ObjectIllegalStateException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.file.FileRepositoryLicenseEception;
import com.pelvirio.bpms.core.license.InstanceNumberExceedingException;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.license.OverQuotaException;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.ActivityBoard;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.ExecutingQuser;
import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.FlowCondition;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.StartableActivityView;
import com.pelvirio.bpms.core.model.StartableQuser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.SwimlaneInstance;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.WorkitemOpResult;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.AllocationService;
import com.pelvirio.bpms.core.service.FormHtmlTemplateBuilder;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.core.service.ProcessInstanceService;
import com.pelvirio.bpms.core.service.ProcessModelService;
import com.pelvirio.bpms.util.MultiValueMap;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityNotFoundException;
import javax.persistence.LockModeType;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PeQbpmContext {

	/**
	 * Written to only on the workitem finish error path in saveInputData and on the parse failure
	 * in findWorkitemAndDelegateCandidates.
	 */
	private static final Logger log = LoggerFactory.getLogger(PeQbpmContext.class);

	@Autowired
	private ProcessModelService processModelService;
	@Autowired
	private ProcessModelXmlCache processModelXmlCache;
	@Autowired
	private AllocationService allocationService;
	@Autowired
	private ProcessDataService processDataService;
	@Autowired
	private ProcessModelInfoDao processModelInfoDao;
	@Autowired
	private ProcessModelDao processModelDao;
	@Autowired
	private ActivityDao activityDao;
	@Autowired
	private QuserDao quserDao;
	@Autowired
	private QgroupDao qgroupDao;
	@Autowired
	private MembershipDao membershipDao;
	@Autowired
	private QorganizationArchiver qorganizationParser;
	@Autowired
	private StartableQuserDao startableQuserDao;
	@Autowired
	private StartableActivityViewDao startableActivityViewDao;
	@Autowired
	private ProcessInstanceDao processInstanceDao;
	@Autowired
	private ProcessInstanceService processInstanceService;
	@Autowired
	private ProcessInstanceParser processInstanceParser;
	@Autowired
	private WorkitemDao workitemDao;
	@Autowired
	private WorkitemViewDao workitemViewDao;
	@Autowired
	private ActivityBoardDao activityBoardDao;
	@Autowired
	private ExecutingQuserDao executingQuserDao;
	@Autowired
	private FormHtmlTemplateBuilder formHtmlTemplateBuilder;
	@Autowired
	private MessageSource messageSource;

	/**
	 * The user is resolved on every call rather than kept in a field. Each user-scoped check below
	 * reads it again through this method.
	 */
	private QbpmContext getQbpmContext() {
		return QbpmConfiguration.getCurrentQbpmContext();
	}

	/**
	 * プロセス定義情報を XML で取得する。
	 * @param processModelId プロセス定義識別子
	 * @return プロセス定義情報
	 * @throws ParseException プロセス定義情報のパース時のエラー
	 */
	@Transactional(readOnly = true)
	public InputStream findProcessModelAsXml(Long processModelId) throws ParseException {
		Quser quser = this.getQbpmContext().getQuser();
		// queryInvolved filters by the user's id. A model that does not exist and a model the user
		// is not involved in both come back null and raise the same exception.
		ProcessModel processModel = this.processModelDao.queryInvolved(processModelId, quser.getId());
		if (processModel == null) {
			throw new AuthorityViolationException();
		}

		String xml = this.processModelService.findProcessModelAsXml(processModel);
		try {
			// UTF-8 is a charset every Java platform must support, so this catch only converts the
			// checked exception into an unchecked IOError.
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IOError(e);
		}
	}

	/**
	 * ユーザ が起動可能なアクティビティの一覧を取得
	 * @return 起動可能なアクティビティの一覧
	 */
	public List<StartableActivityView> findStartableActivityViews() {

		// A null category means no category filter, so the per-user query without a category is
		// used.
		return findStartableActivityViews(null);

	}

	public List<StartableActivityView> findStartableActivityViews(String category) {

		if (category == null) {
			return this.startableActivityViewDao.findByQuser(this.getQbpmContext().getQuser());
		} else {
			return this.startableActivityViewDao.findByQuserAndCategory(this.getQbpmContext().getQuser(), category);
		}

	}

	/**
	 * ユーザ が起動可能なアクティビティを認可含めて取得する。
	 * @param activityId 起動可能なアクティビティ
	 * @return ユーザ が起動可能なアクティビティ
	 */
	public StartableActivityView findStartableActivityView(long activityId) throws AuthorityViolationException {

		// A view the user cannot start comes back null and becomes an exception, so this method
		// never returns null.
		StartableActivityView view = this.startableActivityViewDao.queryByQuserAndId(this.getQbpmContext().getQuser(), activityId);
		if (view == null) {
			throw new AuthorityViolationException();
		}

		return view;

	}

	/**
	 * ユーザ が持つ起動可能なプロセス定義情報のカテゴリ一覧を取得する。
	 * @return カテゴリ一覧
	 */
	public List<String> findStartableProcessModelInfoCategories() {

		return this.processModelInfoDao.queryListStartableCategories(this.getQbpmContext().getQuser());

	}

	/**
	 * プロセス定義内でユーザが起動可能なアクティビティごとの起動権限を取得する。
	 * @param processModel プロセス定義
	 * @return アクティビティごとの起動権限
	 */
	public MultiValueMap<Activity, StartableQuser> findStartableQusers(ProcessModel processModel) {

		// Keys are activities, and each key can collect several StartableQuser rows when more than
		// one row grants the user the right to start the same activity.
		final MultiValueMap<Activity, StartableQuser> activities = new MultiValueMap<Activity, StartableQuser>();
		final List<StartableQuser> startableQusers = this.startableQuserDao.findByQuserAndProcessModel(this.getQbpmContext().getQuser(), processModel);
		for (StartableQuser startableQuser : startableQusers) {
			activities.put(startableQuser.getActivity(), startableQuser);
		}
		return activities;

	}

	/**
	 * プロセスを起動する。
	 * @param activityId プロセス起動にするアクティビティ
	 * @return 生成したワークアイテム
	 * @throws InstanceNumberExceedingException インスタンス数の制限を超えている場合
	 * @throws UserNumberExceedingException ユーザ数の制限を超えている場合
	 * @throws OverQuotaException ファイルストレージの容量を超えた場合
	 */
	@Transactional(rollbackFor = QbpmException.class)
	public Workitem startProcess(long activityId) throws InstanceNumberExceedingException, UserNumberExceedingException, OverQuotaException {

		// Existence is checked before permission, so a missing activity and a forbidden one raise
		// different exceptions.
		final Activity activity = this.activityDao.find(activityId);
		if (activity == null) {
			throw new ActivityDoesNotExistException(Long.toString(activityId));
		}

		final List<StartableQuser> startableQusers = this.startableQuserDao.findByQuserAndActivity(this.getQbpmContext().getQuser(), activity);
		// No StartableQuser row for this user and activity means the user may not start it.
		if (startableQusers.size() == 0) {
			throw new AuthorityViolationException();
		}

        // Guava's Lists.transform returns a lazy view, so getMembership runs each time an element
        // is read rather than once here.
        List<Membership> memberships = Lists.transform(startableQusers,
				new Function<StartableQuser, Membership>() {
					@Override
					public Membership apply(StartableQuser input) {
						return input.getMembership();
					}
				});

		// The new instance starts at the activity's node and receives the memberships that granted
		// the start right.
		return this.processInstanceService.newInstance(activity.getNode(), this.getQbpmContext().getQuser(), memberships);

	}

	/**
	 * 複数のプロセスを一気に起動する。
	 * @param activityIds 起動対象のアクティビティID配列
	 * @return 一個一個の処理結果を返す。
	 */
	@Transactional
	public List<WorkitemOpResult> startProcesses(long[] activityIds) {

		// One result per input id, in input order. For ids {5, 9} where 9 is not startable by the
		// user, the list holds a result carrying the new workitem, then (9, ActivityDoesNotExist).
		final List<WorkitemOpResult> results = Lists.newArrayList();
		for (long activityId : activityIds) {
			WorkitemOpResult result = null;
			try {
				final Workitem workitem = this.startProcess(activityId);
				result = new WorkitemOpResult(workitem);
			} catch (InstanceNumberExceedingException e) {
				result = new WorkitemOpResult(activityId, ErrorCode.InstanceNumberExceeding);
			} catch (UserNumberExceedingException e) {
				result = new WorkitemOpResult(activityId, ErrorCode.UserNumberExceeding);
			} catch (OverQuotaException e) {
				result = new WorkitemOpResult(activityId, ErrorCode.OverQuota);
			} catch (ActivityDoesNotExistException e) {
				result = new WorkitemOpResult(activityId, ErrorCode.ActivityDoesNotExist);
			} catch (AuthorityViolationException e) {
				// An authorization failure is reported with the same ActivityDoesNotExist code as
				// a missing activity. Exceptions not caught here leave the loop, and the partial
				// results are not returned.
				result = new WorkitemOpResult(activityId, ErrorCode.ActivityDoesNotExist);
			}
			results.add(result);
		}

		return results;

	}

	/**
	 * 既存プロセスのデータを再利用しながら、プロセスを起動する。
	 * @param activityId プロセス起動にするアクティビティ
	 * @param processInstanceId 既存プロセスID
	 * @return 起動プロセス
	 * @throws ActivityDoesNotExistException アクティビティがない場合
	 * @throws LicenseException ライセンスエラー
	 */
	@Transactional( rollbackFor = LicenseException.class )
	public Workitem startProcessAndReuseProcessData(long activityId, long processInstanceId) throws LicenseException, ActivityDoesNotExistException {

		// The new process is started first, so the new workitem and instance exist before the
		// source instance is read and its title and data are copied.
		final Workitem workitem = this.startProcess(activityId);

		// プロセスデータを複製する。
		final ProcessInstance sourcePI = this.findProcessInstance(processInstanceId);

		// タイトルを変更する。
		final StringBuilder newTitle = new StringBuilder();
		newTitle.append("(");
		// The label comes from the MessageSource in the current user's locale. If it resolves to
		// "Copy" and the source title is "Order", the new title is "(Copy) Order".
		newTitle.append(this.messageSource.getMessage("label.Copy", null, this.getQbpmContext().getQuser().getLocale()));
		newTitle.append(") ");
		newTitle.append(sourcePI.getTitle());
		workitem.getProcessInstance().setTitle(newTitle.toString());
		// The title change is merged back through the DAO before the process data is copied.
		this.processInstanceDao.merge(workitem.getProcessInstance());

		try {
			// Data is copied from the source instance into the new one for the new workitem's
			// start node.
			this.processDataService.copyProcessDataInstances(
					this.getQbpmContext().getQuser(),
					sourcePI, workitem.getProcessInstance(),
					workitem.getActivity().getNode());
		} catch (FileRepositoryLicenseEception e) {
			// 原因の LicenseException を投げ直す。
			throw e.getCause();
		}
		return workitem;
	}

	/**
	 * プロセスインスタンスを停止する
	 * @param processInstanceId プロセスインスタンスID
	 * @return 停止したプロセスインスタンス
	 */
	@Transactional
	public ProcessInstance stopProcessInstance(long processInstanceId) {

		final ProcessInstance processInstance = this.findProcessInstance(processInstanceId);
		// Whether the instance can be stopped is decided by the instance itself for the current
		// user.
		if (!processInstance.isStoppable(this.getQbpmContext().getQuser())) {

			for (Token token : processInstance.getActiveValidTokens()) {
				// Reads each active token's node name so those nodes are loaded before the
				// exception carrying the instance is thrown.
				token.getNode().getName();
			}

			throw new ObjectIllegalStateException(processInstance, "processInstance is not stoppable :" + processInstanceId);
		}

		// Changes the managed instance in place, and the change is kept when the surrounding
		// transaction commits.
		processInstance.stop();
		return processInstance;

	}

	/**
	 * プロセスインスタンスを認可しながら、取得する。
	 * @param processInstanceId プロセスインスタンス
	 * @return ProcessInstance
	 */
	@Transactional(readOnly = true)
	public ProcessInstance findProcessInstance(long processInstanceId) {

		Quser quser = this.getQbpmContext().getQuser();
		// The return value is discarded. This call exists so that a nonexistent id fails with the
		// DAO's not-found error before the authorization query, which keeps "missing" and "not
		// involved" apart.
		processInstanceDao.findOrException(processInstanceId);
		ProcessInstance processInstance = this.processInstanceDao.queryInvolved(processInstanceId, quser.getId());
		if (processInstance == null) {
			throw new AuthorityViolationException();
		}
		return processInstance;

	}

	/**
	 * プロセスインスタンスを認可しながら、取得する。
	 * また、プロセスデータもプロセスに関連するものを、併せて取得する。
	 * @param processInstanceId プロセスインスタンス
	 * @param processDataInstances プロセスデータ保持先
	 * @return ProcessInstance
	 */
	@Transactional(readOnly = true)
	public ProcessInstance findProcessInstanceAndProcessDataInstances(long processInstanceId, List<ProcessDataInstance> processDataInstances) {

		final ProcessInstance processInstance = this.findProcessInstance(processInstanceId);

		final Quser quser = this.getQbpmContext().getQuser();
		// Fills the caller's list. It is an output parameter, and the returned instance does not
		// carry the data.
		this.processDataService.findProcessDataInstances(processInstance, quser, processDataInstances);

		// 現在活動中のトークンの名前を強制ロードする.
		for (Token token : processInstance.getActiveValidTokens()) {
			token.getNode().getName();
		}
		// ワークアイテムの強制ロードを行う。
		for (SwimlaneInstance swimlaneInstance : processInstance.getSwimlaneInstances()) {
			for (Workitem workitem : swimlaneInstance.getWorkitems()) {
				// Results are discarded. These calls only make the workitem's allocation state
				// readable after the method returns.
				workitem.isOffered(quser);
				workitem.isExecutingBy(quser);
			}
		}
		// イベントインスタンスを強制ロードする。
		for (EventInstance ei : processInstance.getEventInstances()) {
			ei.getState();
		}

		// ProcessDataを強制ロードして、
		// データ定義の１つ１つに対して閲覧権限を確認する。
		Iterator<ProcessDataInstance> i = processDataInstances.iterator();
		while(i.hasNext()){
			ProcessDataInstance dataInstance = i.next();
			if (dataInstance.getCurrentProcessDataAccessibility().isReadable()) {
				dataInstance.getValueForView();
			} else {
				i.remove();
			}
		}

		return processInstance;

	}

	/**
	 * プロセスをXMLで出力する。
	 * @param processInstanceId プロセスインスタンスID
	 * @return プロセスインスタンスのXML
	 * @throws ParseException プロセス定義情報のパース時のエラー
	 */
	@Transactional(readOnly = true)
	public InputStream findProcessInstanceAsXml(long processInstanceId) throws ParseException {

		final ProcessInstance processInstance = this.findProcessInstance(processInstanceId);

		// Marshalling runs only after findProcessInstance has authorized the user.
		String xml = this.processInstanceParser.marshal(processInstance);
		try {
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IOError(e);
		}

	}

	/**
	 * ワークアイテムと認可チェックを行う。
	 * <p>エンティティを強制初期化する。
	 * @param workitemId ワークアイテム識別子
	 * @return ワークアイテム
	 * @throws AuthorityViolationException 認可エラーの場合
	 */
	@Transactional(readOnly = true)
	public Workitem findAndCheckWorkitem(long workitemId) throws AuthorityViolationException {

		// A missing id fails here with the DAO's not-found error, before any authorization check.
		final Workitem workitem = this.workitemDao.findOrException(workitemId);
		// Throws on authorization or state failure, so the token loading below only runs for items
		// the user may work on.
		this.checkWorkitem(workitem);

		// 現在活動中のトークンの名前を強制ロードする.
		for (Token token : workitem.getProcessInstance().getActiveValidTokens()) {
			token.getNode().getName();
		}

		return workitem;

	}

	/**
	 * 該当ワークアイテムが現在のユーザで担当可能なのかチェック
	 * @param workitem チェック対象のワークアイテム
	 */
	@Transactional(readOnly = true, propagation = Propagation.MANDATORY)
	public void checkWorkitem(final Workitem workitem) {

		// MANDATORY propagation makes Spring refuse to run this without an existing transaction,
		// so it is meant to be called from the transactional methods here. NORMAL swimlanes rely
		// on the allocated user, and other types rely on ExecutingQuser rows.
		if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Swimlane.Type.NORMAL) {

			// An unallocated item (null user) passes. Allocated to 7 with current user 7 passes,
			// and allocated to 8 fails. longValue avoids comparing Long objects by identity.
			if (workitem.getAllocatedQuserId() != null && workitem.getAllocatedQuserId().longValue() != this.getQbpmContext().getQuser().getId().longValue()) {
				// オファー状態で、ユーザが異なる
				throw new AuthorityViolationException();
			}

		} else {

			// For non-NORMAL swimlanes the current user needs at least one ExecutingQuser row for
			// this workitem.
			if (this.executingQuserDao.findByQuserAndWorkitem(this.getQbpmContext().getQuser(), workitem).size() == 0) {
				// 遷移ユーザでなければ、チェック対象データに入っていない
				throw new AuthorityViolationException();
			}

		}

		// State is checked after authorization, so an unauthorized caller gets an authority error
		// and not a state error.
		if (!workitem.getState().isDelegatable()) {

			throw new ObjectIllegalStateException(workitem);

		}

	}

	/**
	 * オファーワークアイテム取得する。
	 * @param workitemId ワークアイテム識別子
	 * @return 受け取ったオファーワークアイテム
	 */
	@Transactional
	public List<Workitem> acceptWorkitem(long workitemId, boolean multiAccept) {
		final Workitem workitem = this.workitemDao.findOrException(workitemId);
		// No checkWorkitem call here. The allocation service receives the loaded item, the current
		// user and the multiAccept flag.
		return this.allocationService.acceptByQuser(workitem, this.getQbpmContext().getQuser(), multiAccept);
	}

	/**
	 * 複数のオファーワークアイテムを一気に取得する。
	 * @param workitemIds 対象のワークアイテムID配列
	 * @return 一個一個の処理結果を返す。
	 */
	@Transactional
	public List<WorkitemOpResult> acceptWorkitems(long[] workitemIds) {
		// Per-id results come straight from the allocation service for the current user.
		return this.allocationService.acceptByQuser(workitemIds, this.getQbpmContext().getQuser());
	}

	/**
	 * ワークアイテム操作開始をする。
	 * @param workitemId ワークアイテム識別子
	 * @return 操作開始したワークアイテム
	 * @throws EntityNotFoundException ワークアイテムが存在しない場合
	 * @throws AuthorityViolationException 認可エラーの場合
	 */
	@Transactional
	public Workitem startWorkitem(final long workitemId) throws EntityNotFoundException, AuthorityViolationException {

		// The public overload authorizes and loads, and the private overload below only changes
		// state.
		final Workitem workitem = this.findAndCheckWorkitem(workitemId);
		this.startWorkitem(workitem);
		return workitem;

	}

	private void startWorkitem(final Workitem workitem) {
		// An item already STARTED is left alone, so opening it twice does not fail. ALLOCATED
		// moves to STARTED, and any other state throws IllegalStateException.
		if (workitem.getState() != Workitem.State.STARTED) {
			// 状態を検査する。
			if (workitem.getState() != Workitem.State.ALLOCATED) {
				throw new IllegalStateException("workitem state is illegal. " + workitem.getState());
			}
			// ワークアイテム操作開始にする。
			workitem.start();
		}
	}

	/**
	 * ワークアイテムの実行を行う。
	 * <p>Formデータが渡された場合は、そのまま保存する。
	 * @param workitemId ワークアイテム識別子
	 * @param workitemForm Formデータ
	 */
	@Transactional
	public void executeWorkitem(final long workitemId, final WorkitemForm workitemForm) {

		// Passes false, so process data the user has no access to stays out of what the form can
		// edit.
		this.executeWorkitem(workitemId, workitemForm, false);

	}

	/**
	 * ワークアイテムの実行を行う。
	 * @param workitemId ワークアイテム識別子
	 * @param workitemForm Formデータ
	 * @param includeNoneAccessData アクセス権限を持っていない場合でも、プロセスデータを編集可能にする。
	 */
	@Transactional
	public void executeWorkitem(final long workitemId, final WorkitemForm workitemForm, boolean includeNoneAccessData) {

		final Workitem workitem = this.findAndCheckWorkitem(workitemId);

		// Runs before the state change, so a user with no executing role and no allocated group is
		// rejected before the item is started.
		this.setExecutingRoles(workitemForm, workitem);

		// 状態を検査する。
		startWorkitem(workitem);

		// FormにWorkitem情報をセットする。
		workitemForm.setProperties(workitem);
		// FormにプロセスデータをViewデータに変換してセットする。
		workitemForm.setData(processDataService.prepareForWorkitem(workitem, includeNoneAccessData));

		// Only form-routed nodes let the user choose the next flow, and other nodes leave the
		// form's flows unset here.
		if (workitem.getActivity().getNode().getRoutingType() == Node.RoutingType.FORM_ROUTING) {
			// Formルーティングであれば、未指定のFlow用ノードを追加する。
			final List<FlowCondition> flowConditions = workitem.getActivity().getNode().getFlowConditions();
			// Sorts the node's own condition list in place, so the order is changed on the list
			// the node returns.
			Collections.sort(flowConditions);
			final List<Flow> flows = new ArrayList<Flow>();
			// Keeps each flow once, at the position of its first sorted condition. With sorted
			// conditions A→f1, B→f1, C→f2 the result is [f1, f2], and an unnamed f1 takes the name
			// "A".
			for (FlowCondition cond : flowConditions) {
				if (!flows.contains(cond.getFlow())) {
					if (StringUtils.isEmpty(cond.getFlow().getName()))
						cond.getFlow().setName(cond.getName());
					flows.add(cond.getFlow());
				}
			}
			workitemForm.setFlows((flows));

			// 遷移ノードをロードする。
			for (Flow flow : workitemForm.getFlows()) {
				// Reads each target node so it is loaded for the view.
				flow.getToNode();
			}
		}

	}

	/**
	 * 実行権限を Form にセットする.
	 * @param workitemForm セット先のForm
	 * @param workitem 対象のワークアイテム
	 */
	private void setExecutingRoles(final WorkitemForm workitemForm, final Workitem workitem) {

		// All executing rows for the workitem are fetched and then narrowed to the current user
		// below.
		List<ExecutingQuser> executingQusers = this.executingQuserDao.findByWorkitem(workitem);

		// 遷移ユーザによる再度のフィルタリング。
		for (Iterator<ExecutingQuser> iterator = executingQusers.iterator(); iterator.hasNext();) {

			final ExecutingQuser executingQuser = iterator.next();
			// Rows for other users are removed from the list in place.
			if (executingQuser.getQuserId().longValue() != this.getQbpmContext().getQuser().getId().longValue()) {
				iterator.remove();
				continue;
			}

			// A row is primary when its group equals the user's primary group.
			executingQuser.setPrimary(executingQuser.getQgroupId().equals(this.getQbpmContext().getQuser().getPrimaryQgroupId()));

		}

		// A user with neither an allocated group on the item nor an executing row of their own
		// cannot execute it.
		if (workitem.getAllocatedQgroupId() == null && executingQusers.isEmpty()) {
			throw new AuthorityViolationException();
		}

		// A role choice is offered only when the user holds more than one executing role. With
		// zero or one role the form gets null.
		if (executingQusers.size() > 1) {
			Collections.sort(executingQusers);
			workitemForm.setExecutingRoles(executingQusers);
		} else {
			workitemForm.setExecutingRoles(null);
		}

		// May be null when no group is allocated yet. saveInputData later compares this against
		// the form's group.
		workitemForm.setQgroupId(workitem.getAllocatedQgroupId());

	}

	@Transactional
	public void saveInputData(final Long workitemId, final WorkitemForm form) {

		// Passes proceed as true, so the workitem is finished after its data is saved.
		this.saveInputData(workitemId, form, true);

	}

	/**
	 * ワークアイテムを保存する。
	 * @param workitemId ワークアイテム識別子
	 * @param form ワークアイテムフォーム
	 * @param proceed プロセスを進行するY/N
	 */
	@Transactional
	public void saveInputData(final Long workitemId, final WorkitemForm form, boolean proceed) {

		// The write lock makes concurrent saves of the same item wait for each other. The refresh
		// then reloads the row so the check below sees the latest committed state.
		final Workitem workitem = workitemDao.findOrException(workitemId);
		// 他の人が更新しないように、ロックする。
		workitemDao.lock(workitem, LockModeType.PESSIMISTIC_WRITE);
		workitemDao.refresh(workitem);
		// 最新の状態で権限チェックする。
		this.checkWorkitem(workitem);

		// For NORMAL swimlanes, an item whose group is unset or differs from the form's gets the
		// form's group. Allocated 3 with form 5 becomes 5, and an unknown form group fails in
		// findOrException.
		if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Swimlane.Type.NORMAL
				&& (workitem.getAllocatedQgroupId() == null
				|| !workitem.getAllocatedQgroupId().equals(form.getQgroupId()))) {
			// 遷移ロールが未割当て、または更新された場合は、処理権を変更する。
			final Qgroup qgroup = this.qgroupDao.findOrException(form.getQgroupId());
			this.allocationService.allocateQgroup(workitem, this.getQbpmContext().getQuser(), qgroup);
		}
		// FormRoutingの場合、次のノードを指定する。
		if (workitem.getActivity().getNode().getRoutingType() == Node.RoutingType.FORM_ROUTING
				&& workitem.getActivity().getNode().getOutputFlows().size() > 1) {

			List<Flow> nextFlows = new ArrayList<Flow>();
			for (Flow f : workitem.getActivity().getNode().getOutputFlows()) {
				// Keeps every outgoing flow whose target node id equals the form's chosen value.
				// If none match, the token gets an empty list.
				if (f.getToNode().getId().equals(form.getFlow())) {
					nextFlows.add(f);
				}
			}
			workitem.getToken().setNextFlows(nextFlows);

		}

		// Data is merged before the proceed check, so a call with proceed false still saves the
		// form data without finishing the item.
		this.processDataService.mergeProcessDataInstances(workitem, form);

		if (!proceed) {
			return;
		}

		try {
			// チームタスクワークアイテムならば、引数の qgroupId に一致する実行ユーザで完了させる
			switch (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType()) {
			// NORMAL items are finished directly.
			case NORMAL:
				// 完了させる
				workitem.finish();
				break;
			case TEAM:
				// チームタスクはこっちへ
				List<ExecutingQuser> eqs = this.executingQuserDao.findByQuserAndWorkitem(this.getQbpmContext().getQuser(), workitem);
				ExecutingQuser eq = null;
				// A single executing row is used whatever group the form sent. With several rows
				// the form's group picks one.
				if (eqs.size() == 1) {
					// 1つしかないなら、間違いなくこの場合
					eq = eqs.get(0);
				} else {
					// 該当を探す
					for (ExecutingQuser aEq : eqs) {
						if (aEq.getQgroupId().longValue() == form.getQgroupId().longValue()) {
							eq = aEq;
							break;
						}
					}
				}
				// No row matched the form's group for this user.
				if (eq == null) {
					// 対象がない
					// manipulated allocatedQgroupId
					throw new IllegalArgumentException("allocatedQgroupId is illegal : " + form.getQgroupId());
				}
				// The finish records the chosen row's user and group ids and names.
				workitem.teamTaskFinish(
						eq.getQuserId(), eq.getQuserName(),
						eq.getQgroupId(), eq.getQgroupName());
				break;
			// Swimlane types other than NORMAL and TEAM save their data but finish nothing.
			default:
				break;
			}

		} catch (TokenIllegalStateException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			// Reloads the item from the database before the token error is turned into an object
			// state error for the caller.
			workitemDao.refresh(workitem);
			throw new ObjectIllegalStateException(workitem);
		}
	}

	@Transactional( readOnly = true )
	public String createFormHtml(long workitemId) {
		Workitem workitem = workitemDao.findOrException(workitemId);
		// The HTML is built from the node of the workitem's activity, and a missing id fails in
		// findOrException.
		return formHtmlTemplateBuilder.buildLikeNormal(workitem.getActivity().getNode());
	}

	@Transactional
	public EnumMap<Workitem.State, List<Workitem>> returnWorkitem(long workitemId, boolean multiReturn) {

		final Workitem workitem = this.workitemDao.findOrException(workitemId);
		// The item must be delegatable and explicitly allocated to the current user. Unlike
		// checkWorkitem, an unallocated item is rejected too.
		if (!workitem.getState().isDelegatable()) {
			throw new ObjectIllegalStateException(workitem);
		}
		if (workitem.getAllocatedQuserId() == null
				|| workitem.getAllocatedQuserId().longValue() != this.getQbpmContext().getQuser().getId().longValue()) {
			throw new ObjectIllegalStateException(workitem);
		}

		// The service returns the affected workitems grouped by their resulting state.
		return this.allocationService.returnWorkitem(workitem, this.getQbpmContext().getQuser(), multiReturn);

	}

	/**
	 * ワークアイテムを取得し、委譲先の候補を集める。
	 * @param workitemId ワークアイテム識別子
	 * @param candidates 委譲先候補の保持先
	 * @return ワークアイテム
	 */
	@Transactional
	public Workitem findWorkitemAndDelegateCandidates(
			long workitemId,
			MultiValueMap<Qgroup, Membership> candidates) {

		Workitem workitem = this.workitemDao.findOrException(workitemId);
		// An allocation to another user is rejected here as a state error. An unallocated item
		// passes this block but is then rejected as an authority error in checkDelegate.
		if (!workitem.getState().isDelegatable()) {
			throw new ObjectIllegalStateException(workitem);
		}
		// 既にユーザ処理権を持っていれば、自分へ差し戻す等が可能である。
		// allocatedQgroupId != null は、ありえるため回避
		if (workitem.getAllocatedQuserId() != null
				&& workitem.getAllocatedQuserId().longValue() != this.getQbpmContext().getQuser().getId().longValue()) {
			// オファー状態で、ユーザが異なる
			throw new ObjectIllegalStateException(workitem);
		}

		checkDelegate(workitem);

		List<Membership> memberships;
		try {
			// The true flag is passed through to the allocation service. A ParseException is
			// logged and rethrown as an Error, so it is not treated as an ordinary failure.
			memberships = this.allocationService.findMatchQusers(workitem, true);
		} catch (ParseException e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			throw new Error(e);
		}
		// The current user is left out of the candidates. A user who belongs to two groups appears
		// under both group keys.
		for (Membership membership : memberships) {
			if (membership.getQuser().getId().longValue() == this.getQbpmContext().getQuser().getId().longValue()) {
				// 自分は省く
				continue;
			}
			candidates.put(membership.getQgroup(), membership);
		}

		return workitem;
	}

	@Transactional
	public EnumMap<Workitem.State, List<Workitem>> delegate(final long workitemId, final long membershipId, final boolean multiDelegate) {

		// Candidates are computed again on the server, so only a membership that findMatchQusers
		// returns can be chosen as the target.
		final MultiValueMap<Qgroup, Membership> candidates = new MultiValueMap<Qgroup, Membership>();
		final Workitem workitem = this.findWorkitemAndDelegateCandidates(workitemId, candidates);
		checkDelegate(workitem);

		Membership membership = null;
		CAN:
		for (Qgroup qgroup : candidates.keySet()) {
			for (Membership aMembership : candidates.get(qgroup)) {
				// The labeled break leaves both loops at the first membership whose id matches.
				if (aMembership.getId() == membershipId) {
					// 一致するものがあった。
					membership = aMembership;
					break CAN;
				}
			}
		}
		// The requested membership is not among the allowed candidates.
		if (membership == null) {
			throw new IllegalArgumentException("membership is null");
		}

		// The service returns the affected workitems grouped by their resulting state.
		return this.allocationService.delegate(workitem, this.getQbpmContext().getQuser(), membership, multiDelegate);

	}

	private void checkDelegate(final Workitem workitem) {
		// チーム紐付きかは、まず弾く
		if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() != Swimlane.Type.NORMAL) {
			throw new IllegalArgumentException("Team Task");
		}
		// 割り振り主はログイン者？
		if (workitem.getAllocatedQuserId() == null
				|| workitem.getAllocatedQuserId().longValue() != this.getQbpmContext().getQuser().getId().longValue()) {
			throw new AuthorityViolationException();
		}
		if (!workitem.getState().isDelegatable()) {
			throw new ObjectIllegalStateException(workitem);
		}
	}

	public ActivityBoard findActivityBoard(final long processModelInfoId, final long nodeNumber) {
		final ProcessModelInfo processModelInfo = this.processModelInfoDao.findOrException(processModelInfoId);
		// Returns whatever the DAO gives for the pair, which may be null when no board exists. A
		// missing model info id fails before the lookup.
		return this.activityBoardDao.queryByProcessModelInfoAndNodeNumber(processModelInfo, nodeNumber);
	}

	@Transactional
	public ActivityBoard updateActivityBoard(final long processModelInfoId, final long nodeNumber, final String comment) {

		// 存在チェック
		final ProcessModelInfo processModelInfo = this.processModelInfoDao.findOrException(processModelInfoId);

		// Creates a board if none exists yet. When one exists, only its comment is updated.
		ActivityBoard activityBoard = this.activityBoardDao.queryByProcessModelInfoAndNodeNumber(processModelInfo, nodeNumber);
		if (activityBoard == null) {
			activityBoard = new ActivityBoard();
			activityBoard.setProcessModelInfo(processModelInfo);
			activityBoard.setNodeNumber(nodeNumber);
		}
		activityBoard.setComment(comment);

		// A null id marks the new board created above, which is persisted. An existing board is
		// merged instead.
		if (activityBoard.getId() == null) {
			this.activityBoardDao.persist(activityBoard);
		} else {
			this.activityBoardDao.merge(activityBoard);
		}

		return activityBoard;

	}

	public List<ExecutingQuser> findExecutingQusers(Long workitemId){
		Workitem workitem = workitemDao.find(workitemId);
		// Returns every executing row of the workitem, not filtered by the current user as
		// setExecutingRoles does.
		return this.executingQuserDao.findByWorkitem(workitem);
	}

	public WorkitemView findWorkitemView(Long id) {
		return workitemViewDao.queryById(id);
	}

	/**
	 * 組織データを XML で取得する。
	 * @return 組織データ
	 */
	@Transactional(readOnly = true)
	public InputStream findQorganizationAsXml() throws JAXBException {

		// Exports every group, user and membership, with no filter by the current user.
		List<Qgroup> qgroups = qgroupDao.findAll();
		List<Quser> qusers = quserDao.findAll();
		List<Membership> memberships = membershipDao.findAll();

		String xml = qorganizationParser.marshall(qgroups, qusers, memberships);
		try {
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IOError(e);
		}

	}

	@Transactional
	public void updateDatetime(String strStart, String strEnd, Long workitemId, boolean workitemScope) {

		Timestamp start = null;
		Timestamp end = null;
		Workitem workitem = workitemDao.findOrException(workitemId);
		try {
			// Both strings use the pattern yyyy-MM-dd HH:mm:ss in the default time zone. If the
			// start fails to parse, both values stay null. If only the end fails, the start is set
			// and the end stays null.
			start = new Timestamp(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.parse(strStart).getTime());
			end = new Timestamp(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.parse(strEnd).getTime());
		} catch ( java.text.ParseException e   ) {
			e.printStackTrace();
		}
		// Chooses whether the dates go on the workitem itself or on its whole process instance.
		if ( workitemScope ) {
			workitem.updateDatetime(start, end);
		} else  {
			workitem.getProcessInstance().updateDatetime(start, end);
		}

	}
}
