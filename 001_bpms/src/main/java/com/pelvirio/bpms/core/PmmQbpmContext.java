/*
 * Serves as the facade for process model management: looking up, creating, editing, activating,
 * stopping, copying, archiving and importing process models and their info records, plus process
 * authorities, data definitions and activity form designs. Each method passes work to the injected
 * DAOs and services and uses the current QbpmContext to get the acting user and to run authority
 * checks. Methods that return entities with lazy associations touch those associations inside
 * their read-only transaction so they are loaded before the objects leave it. Methods that change
 * authorities then reset the current user's process authorities, and findProcessModelAsXml keeps
 * marshalled XML in a shared cache keyed by model id.
 */
package com.pelvirio.bpms.core;

import com.pelvirio.bpms.archiver.AllocationRuleArchiver;
import com.pelvirio.bpms.archiver.ProcessParser;
import com.pelvirio.bpms.archiver.QorganizationArchiver;
import com.pelvirio.bpms.archiver.file.GroupInfo;
import com.pelvirio.bpms.archiver.file.UserInfo;
import com.pelvirio.bpms.cache.ProcessModelXmlCache;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.dao.NodeDao;
import com.pelvirio.bpms.core.dao.ProcessAuthorityDao;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.exception.ConcurrentProcessModelModificationException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessArchive;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceSequence;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.allocation.RootAllocationRule;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.security.ProcessAuthorized;
import com.pelvirio.bpms.core.security.SystemAuthorized;
import com.pelvirio.bpms.core.service.AllocationService;
import com.pelvirio.bpms.core.service.FormHtmlTemplateBuilder;
import com.pelvirio.bpms.core.service.ProcessArchiveService;
import com.pelvirio.bpms.core.service.ProcessAuthorityService;
import com.pelvirio.bpms.core.service.ProcessInstanceSequenceService;
import com.pelvirio.bpms.core.service.ProcessModelService;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.core.validator.InvalidModelException;
import com.pelvirio.bpms.core.validator.ModelValidator;
import com.pelvirio.bpms.core.validator.ModelValidatorFactory;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring injects every collaborator into the fields below, and the transaction and authority
 * annotations on the methods declare each method's transaction and required authorities.
 */
public class PmmQbpmContext {

	/**
	 * Used only by mergeProcessModel, to log the merge id, the submitted XML and the merged
	 * result.
	 */
	private static final Logger log = LoggerFactory
			.getLogger(PmmQbpmContext.class);

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	@Autowired
	private ProcessModelDao processModelDao;

	@Autowired
	private ActivityFormDesignDao activityFormDesignDao;

	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;

	@Autowired
	private ProcessAuthorityDao processAuthorityDao;

	@Autowired
	private ProcessInstanceDao processInstanceDao;

	@Autowired
	private NodeDao nodeDao;

	@Autowired
	private AllocationRuleArchiver allocationRuleArchiver;

	@Autowired
	private AllocationService allocationService;

	@Autowired
	private ProcessModelService processModelService;

	/**
	 * Holds marshalled process model XML by process model id; findProcessModelAsXml reads and
	 * fills it.
	 */
	@Autowired
	private ProcessModelXmlCache processModelXmlCache;

	@Autowired
	private ProcessParser processParser;

	@Autowired
	private ProcessArchiveService processArchiveService;

	@Autowired
	private QuserService quserService;

	@Autowired
	private ProcessAuthorityService processAuthorityService;

	@Autowired
	private ModelValidatorFactory modelValidatorFactory;

	/**
	 * Despite its field name this is an archiver; findMatchQusersAsXml uses it to marshal the
	 * matched memberships back to XML.
	 */
	@Autowired
	private QorganizationArchiver qorganizationParser;

	@Autowired
	private FormHtmlTemplateBuilder formHtmlTemplateBuilder;

	@Autowired
	private ProcessInstanceSequenceService processInstanceSequenceService;

	/**
	 * Fetched on every call instead of being kept in a field, so each method works with whatever
	 * context QbpmConfiguration reports as current at that moment, including its user and its
	 * authority checks.
	 */
	private QbpmContext getQbpmContext() {
		return QbpmConfiguration.getCurrentQbpmContext();
	}

	/* ---------- ProcessModelInfo ----------------------------------------- */

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER }, target = ProcessModelInfo.class)
	public ProcessModelInfo findProcessModelInfo(long processModelInfoId) {
		ProcessModelInfo processModelInfo = processModelInfoDao
				.findOrException(processModelInfoId);
		return processModelInfo;
	}

	/**
	 * Any user with the process model creator system authority passes; without it the caller needs
	 * the process model manager process authority instead.
	 */
	@Transactional(readOnly = true)
	public List<ProcessModelInfo> findProcessModelInfos(
			EasySearchOption option, String category) {
		// ProcessModel Creator でなければ ProcessModel Manager の権限を確認する
		try {
			// When the creator check throws AuthorityViolationException, the manager check below
			// runs, and any violation it throws reaches the caller.
			getQbpmContext()
					.checkSystemAuthority(
							new SystemAuthority.Type[] { SystemAuthority.Type.PROCESS_MODEL_CREATOR });
		} catch (AuthorityViolationException e) {
			getQbpmContext()
					.checkProcessAuthority(
							new ProcessAuthority.Type[] { ProcessAuthority.Type.PROCESS_MODEL_MANAGER });
		}
		// A non-null option picks a preset filter and ignores category; only a null option filters
		// by category.
		List<ProcessModelInfo> processModelInfos = null;
		if (option != null) {
			switch (option) {
			case AUTHORIZED:
				// Returns the infos on which the current user holds the process model manager
				// authority.
				processModelInfos = quserService.findProcessModelInfos(
						getQbpmContext().getQuser(),
						new ProcessAuthority.Type[] { ProcessAuthority.Type.PROCESS_MODEL_MANAGER });
				break;
			case CREATED:
				processModelInfos = processModelInfoDao.findByCreatedVersion();
				break;
			case ACTIVATED:
				processModelInfos = processModelInfoDao.findByState();
				break;
			case STARRED:
				processModelInfos = processModelInfoDao
						.findByUserAndStar(getQbpmContext().getQuser().getId());
				break;
			// ALL is the only constant without its own case, so it lands here: every info, sorted
			// by the natural order of ProcessModelInfo.
			default:
				processModelInfos = processModelInfoDao.findAll();
				Collections.sort(processModelInfos);
				break;
			}
		} else {
			processModelInfos = processModelInfoDao
					.findByCategory(category);
		}
		// Loads the latest models for the whole list through the DAO, then touches each info's
		// latest model so it is initialized before the read-only transaction closes.
		if (!processModelInfos.isEmpty()) {
			processModelDao.findLatestByProcessModelInfos(processModelInfos);
			for (ProcessModelInfo info : processModelInfos) {
				info.getLatestProcessModel();
			}
			return processModelInfos;
		}
		// An empty list is returned unchanged without querying for latest models.
		return processModelInfos;
	}

	@Transactional(readOnly = true)
	public ProcessModelInfo findProcessModels(ProcessModelInfo processModelInfo) {
		// ProcessModelInfoに関連するProcessModel一覧を取得する。
		processModelInfo = processModelInfoDao.findOrException(
				processModelInfo.getId());

		// The version being created sorts first, then released versions from newest to oldest; for
		// versions 1, 3, 2 and a creating version the order becomes creating, 3, 2, 1.
		Collections.sort(processModelInfo.getProcessModels(),
				new Comparator<ProcessModel>() {
					@Override
					public int compare(ProcessModel o1, ProcessModel o2) {
						if (o2.isCreatingVersion()) {
							return 1;
						} else if (o1.isCreatingVersion()) {
							return -1;
						}
						// Subtracting o1 from o2 gives descending order: o1 at version 2 and o2 at
						// version 5 yield 3, which is positive, so o2 sorts ahead of o1.
						return (int) (o2.getVersion() - o1.getVersion());
					}
				});
		return processModelInfo;
	}

	/* ---------- ProcessModel --------------------------------------------- */

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional(readOnly = true)
	public ProcessModel findProcessModel(long processModelId) {
		// ProcessModel を取得する。
		// ProcessModelInfoが停止しているかは関係なくProcessModelは取得される。
		ProcessModel processModel = processModelDao
				.findOrException(processModelId);
		// Called for its side effect of loading the info and its models while the transaction is
		// open; the result is discarded.
		processModel.getProcessModelInfo().hasActiveProcessModel();
		// nodes proxy 初期化
		for (Node node : processModel.getNodes()) {
			node.getName();
		}
		return processModel;
	}

	/**
	 * 
	 * ProcessModelInfoに紐づく最新のProcessModelの出力用
	 * 
	 * @param processModelId
	 *            紐づけたいProcessModelのID
	 * @return 対象のProcessModelInfoの最新のProcessModel
	 */
	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional(readOnly = true)
	public ProcessModel findLatestProcessModel(long processModelId) {
		// The given id only locates the info, so the returned model can be a different, newer
		// version than the one with processModelId.
		ProcessModel model = findProcessModel(processModelId);
		return model.getProcessModelInfo().getLatestProcessModel();
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional(readOnly = true)
	public List<ProcessDataDefinition> findProcessDataDefinitions(
			long processModelId) {
		// ProcessDefinitionsを取得する。

		List<ProcessDataDefinition> processDataDefinitions = processDataDefinitionDao
				.findByProcessModelIdOrderByViewOrder(processModelId);

		// Orders accessibilities by ascending node id: node ids 7 and 3 give 7 - 3 = 4, so node 3
		// comes first.
		Comparator<ProcessDataAccessibility> accessibilityComparator = new Comparator<ProcessDataAccessibility>() {
			/*
			 * Comparator implementation compares
			 * {@link ProcessDataAccessibility}'s nodes. Note that compares by
			 * node IDs, not node orders. Don't use this method if you want to
			 * compare by node orders.
			 */
			@Override
			public int compare(ProcessDataAccessibility a1,
					ProcessDataAccessibility a2) {
				return (int) (a1.getNode().getId() - a2.getNode().getId());
			}
		};

		for (ProcessDataDefinition processDataDefinition : processDataDefinitions) {
			List<ProcessDataAccessibility> processDataAccessibilities = processDataDefinition
					.getProcessDataAccessibilities();
			// Sorts the entity's own accessibility list in place, so callers see each definition's
			// collection in node id order.
			Collections.sort(processDataAccessibilities, accessibilityComparator);
			// -> post: processDataAccessibilities are sorted

			// initialize
			for (ProcessDataAccessibility processDataAccessibility : processDataAccessibilities) {
				// Touches each node's swimlane so it is loaded before the read-only transaction
				// ends.
				processDataAccessibility.getNode().getSwimlane();
			}
		}
		return processDataDefinitions;
	}

	@SystemAuthorized(types = { SystemAuthority.Type.PROCESS_MODEL_CREATOR })
	@Transactional
	public ProcessModel addProcessModelInfo(String name, String category,
			int viewPriority, String note) {
		// The service creates the info with the current user as creator and returns a
		// ProcessModel, not the ProcessModelInfo.
		ProcessModel processModel = processModelService
				.persistProcessModelInfo(
						getQbpmContext().getQuser(), name, category, viewPriority, note);
		return processModel;
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER }, target = ProcessModelInfo.class)
	@Transactional
	public ProcessModelInfo updateProcessModelInfo(long processModelInfoId,
			String name, String category, int viewPriority, String note) {
		ProcessModelInfo processModelInfo = processModelInfoDao
				.findOrException(processModelInfoId);
		// stripToEmpty turns null or whitespace-only input into "" and trims the rest, so "  Sales
		// " is stored as "Sales".
		processModelInfo.setName(StringUtils.stripToEmpty(name));
		processModelInfo.setCategory(StringUtils.stripToEmpty(category));
		processModelInfo.setViewPriority(viewPriority);
		processModelInfo.setNote(StringUtils.stripToEmpty(note));
		processModelInfoDao.merge(processModelInfo);
		return processModelInfo;
	}

	/**
	 * The sequence of a process model info shares its id. A null nextValue keeps the counter.
	 */
	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER }, target = ProcessModelInfo.class)
	public void updateSequence(Long processModelInfoId, Long nextValue, Long initValue,
			ProcessInstanceSequence.RefreshType refreshType) {
		processInstanceSequenceService.updateSequence(processModelInfoId, nextValue, initValue, refreshType);
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional(readOnly = true)
	public InputStream findProcessModelAsXml(long processModelId)
			throws ParseException {
		// On a cache hit no entities are loaded; on a miss the model and its graph entities are
		// loaded and marshalled.
		ProcessModelXmlCache cache = processModelXmlCache;
		String xml = cache.get(processModelId);
		if (xml == null) {
			ProcessModel processModel = processModelService
					.findProcessModelAndGraphEntities(processModelId);
			xml = processParser.marshal(processModel);
			// Only models not in the creating state are cached, so a version being created is
			// marshalled again on every call.
			if (!processModel.isCreatingVersion()) {
				cache.put(processModelId, xml);
			}
		}
		try {
			// Every Java platform must support UTF-8, so this catch only wraps the checked
			// exception in an IOError to keep it out of the signature.
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IOError(e);
		}
	}

	/**
	 * Unmarshals the allocation rule XML, finds the memberships the rule matches, and marshals
	 * them back to XML; the parse and JAXB exceptions go to the caller.
	 */
	public String findMatchQusersAsXml(String allocationRuleXml)
			throws ParseException, JAXBException {
		// allocationRuleXml: データ項目の割り当て設定
		RootAllocationRule rootRule = allocationRuleArchiver
				.unmarshal(allocationRuleXml);
		List<Membership> memberships = allocationService
				.findMatchQusers(rootRule);
		return qorganizationParser.marshall(memberships);
	}

	/**
	 * Listing the checked exceptions makes Spring roll back on them too, since by default it rolls
	 * back only on unchecked exceptions.
	 */
	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional(rollbackFor = { ParseException.class,
			InvalidModelException.class })
	public ProcessModel mergeProcessModel(long processModelId,
			String processModelXml) throws ParseException,
			InvalidModelException,
			ConcurrentProcessModelModificationException {
		log.info(new StringBuilder("Merge ProcessModel id:").append(
				processModelId).toString());
		// Logs the whole submitted model XML at info level, before the merge runs.
		log.info(processModelXml);
		// The service parses the XML and merges it into the model as the current user.
		ProcessModel processModel = processModelService.mergeProcessModel(
				getQbpmContext().getQuser(), processModelId, processModelXml);

		log.info(new StringBuilder("Merge Completed: ").append(
				processModel.toString()).toString());

		return processModel;
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional
	public ProcessModel activateProcessModel(long processModelId)
			throws ConcurrentProcessModelModificationException {
		// Loads the model together with its graph entities and passes that object to the service
		// rather than the id.
		ProcessModel processModel = processModelService
				.findProcessModelAndGraphEntities(processModelId);
		return processModelService.activateProcessModel(
				getQbpmContext().getQuser(), processModel);
	}

	@Transactional(readOnly = true)
	public List<ProcessInstance> findStartedProcessInstances(
			long processModelId) {
		ProcessModel processModel = processModelDao
				.findOrException(processModelId);
		List<ProcessInstance> processInstances = processInstanceDao
				.findByProcessModelAndState(processModel,
						ProcessInstance.State.STARTED);
		// For each started instance, touches the node of every active valid token so node names
		// are readable after the read-only transaction ends.
		for (ProcessInstance pi : processInstances) {
			for (Token token : pi.getActiveValidTokens()) {
				token.getNode().getName();
			}
		}
		return processInstances;
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional
	public ProcessModel stopProcessModel(long processModelId,
			boolean stopProcessInstance) {
		// Stops the model first; only when stopProcessInstance is true are its instances in
		// STARTED state then stopped one by one in the same transaction.
		ProcessModel processModel = processModelService
				.stopProcessModel(processModelId);
		if (stopProcessInstance) {
			for (ProcessInstance pi : processInstanceDao
					.findByProcessModelAndState(processModel,
							ProcessInstance.State.STARTED)) {
				pi.stop();
			}
		}
		return processModel;
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	public ProcessModel restartProcessModel(long processModelId) {
		return processModelService.restartProcessModel(processModelId);
	}

	public InputStream validateProcessModel(String modelXml) {
		// Takes a new validator from the factory on each call and reads its errors after validate,
		// whether or not validate threw.
		ModelValidator validator = modelValidatorFactory.create();
		try {
			validator.validate(modelXml);
		} catch (InvalidModelException e) {
			// エラー内容は validator から取得する
		}
		// Returned as a UTF-8 stream in both cases, so the caller learns about problems from this
		// XML rather than from an exception.
		String errorsXml = validator.getErrorsXml();

		try {
			return new ByteArrayInputStream(errorsXml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IOError(e);
		}
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER }, target = ProcessModelInfo.class)
	public ProcessModelInfo deleteProcessModelInfo(long processModelInfoId) {
		return processModelService.removeProcessModelInfo(processModelInfoId);
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	public InputStream archive(long processModelId) throws ParseException,
			IOException {
		// The service builds the binary archive for the model and returns it as a stream.
		return processArchiveService.binaryArchive(processModelId);
	}

	/**
	 * ファイルからの(新しいProcessModelのpersist時)インポートを行う
	 * 
	 * @param archive
	 *            インポートする {@link ProcessArchive}
	 * @param groupMap
	 *            グループの設定
	 * @param userMap
	 *            ユーザの設定
	 * @throws ParseException
	 * @throws InvalidModelException
	 */
	@SystemAuthorized(types = { SystemAuthority.Type.PROCESS_MODEL_CREATOR })
	@Transactional
	public void importArchive(ProcessArchive archive,
			List<GroupInfo> groupMap, List<UserInfo> userMap)
			throws ParseException, InvalidModelException {
		// The archive is persisted with the current user as the acting user; groupMap and userMap
		// carry the group and user settings for the import.
		processArchiveService.persist(getQbpmContext().getQuser(), archive,
				groupMap, userMap);
	}

	/* ---------- ProcessAuthority ----------------------------------------- */

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER }, target = ProcessModelInfo.class)
	public List<ProcessAuthority> findProcessAuthorities(
			long processModelInfoId) {
		// Loads the info first through findProcessModelInfo, then lists the authorities attached
		// to it.
		ProcessModelInfo processModelInfo = findProcessModelInfo(processModelInfoId);
		return processAuthorityDao.findByProcessModelInfo(processModelInfo);
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER }, target = ProcessModelInfo.class)
	public Map<ProcessAuthority.Type, LinkedHashSet<Quser>> findAuthorizedQusers(
			long processModelInfoId) {
		return processAuthorityService.findAuthorizedQusers(processModelInfoId);
	}

	/**
	 * 特定の ProcessModelInfo に対する個人ユーザの authority を追加する。
	 * 
	 * @param processModelInfoId
	 *            対象となる {@link ProcessModelInfo} のID
	 * @param authorityType
	 *            追加される権限タイプ
	 * @param quserEmail
	 *            追加するユーザのEmail
	 * @return 追加された {@link ProcessAuthority}
	 * @throws QuserDoesNotExistException
	 *             emailに対応するユーザが存在しなかった場合
	 */
	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER }, target = ProcessModelInfo.class)
	public ProcessAuthority addProcessAuthority(long processModelInfoId,
			ProcessAuthority.Type authorityType, String quserEmail)
			throws QuserDoesNotExistException {

		// The service adds the authority for the user with that email; the current user's process
		// authorities are reset right after, so later checks do not use the set held before the
		// change.
		ProcessAuthority authority = processAuthorityService
				.addProcessAuthority(processModelInfoId, authorityType,
						quserEmail);
		getQbpmContext().getQuser().resetProcessAuthorities();
		return authority;
	}

	/**
	 * 特定の ProcessModelInfo に対する部署の authority を追加する。
	 * 
	 * @param processModelInfoId
	 *            対象となる {@link ProcessModelInfo} のID
	 * @param authorityType
	 *            追加される権限タイプ
	 * @param qgroupId
	 *            部署のID
	 * @param role
	 *            チェックを行うユーザのロール
	 * @param containsDescendants
	 *            trueなら下位組織にも影響範囲を持つ
	 */
	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER }, target = ProcessModelInfo.class)
	@Transactional
	public void addProcessAuthority(long processModelInfoId,
			ProcessAuthority.Type authorityType, long qgroupId, String role,
			boolean containsDescendants) {

		// Adds a group authority; containsDescendants extends it to lower organizations, and the
		// current user's authorities are reset afterward in the same way.
		processAuthorityService.addProcessAuthority(processModelInfoId,
				authorityType, qgroupId, role, containsDescendants);
		getQbpmContext().getQuser().resetProcessAuthorities();
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER }, target = ProcessAuthority.class)
	@Transactional
	public ProcessAuthority deleteProcessAuthority(long processAuthorityId) {

		// Loads the authority, removes it, resets the current user's authorities and returns the
		// removed entity.
		ProcessAuthority authority = processAuthorityDao
				.findOrException(processAuthorityId);
		processAuthorityDao.remove(authority);
		getQbpmContext().getQuser().resetProcessAuthorities();

		return authority;
	}

	/* ---------- Node ----------------------------------------------------- */

	/**
	 * {@link ProcessModel} で定義されているEvent NodeがMessageCacheに属する
	 * start event または IntermediateCatchEvent のNode一覧を取得する。
	 * 
	 * @param processModel
	 *            対象の {@link ProcessModel}
	 * @return 該当する {@link Node} の一覧
	 */
	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	public List<Node> findNodesOfMessageCacheEvent(ProcessModel processModel) {
		// Event関連のNode一覧を取得
		List<Node> nodes = nodeDao.findByProcessModelAndEventType(
				processModel, Event.Type.START_EVENT_MESSAGE);
		nodes.addAll(nodeDao
				.findByProcessModelAndEventType(processModel,
						Event.Type.INTERMEDIATE_EVENT_MESSAGE_RECEIVE));
		return nodes;
	}

	/**
	 * {@link ProcessModel} に定義されている {@link Node} をセレクトした場合のフォームデザインも含めて
	 * {@link ActivityFormDesign} を取得する。
	 * 
	 * @param processModel
	 *            対象の {@link ProcessModel}
	 * @param nodeNumber
	 *            対象のNodeNumber、null指定を行う場合は標準フォームの取得
	 * @return {@link Node} をセレクトした場合のフォームデザイン取得結果
	 */
	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	public ActivityFormDesign findActivityFormDesign(
			ProcessModel processModel, Long nodeNumber) {
		ActivityFormDesign design = null;
		// Looks for the node's own HTML design first; when nodeNumber is null or the node has
		// none, the model-wide standard HTML design is returned, which may itself be null. For
		// example node 5 without its own design gets the standard form.
		if (nodeNumber != null) {
			// Node専用のフォーム確認
			design = activityFormDesignDao
					.queryByProcessModelAndNodeNumberAndType(processModel,
							nodeNumber, ActivityFormDesign.Type.HTML);
			if (design != null) {
				return design;
			}
		}
		// 標準のフォームを確認
		design = activityFormDesignDao.queryByProcessModelAndType(
				processModel, ActivityFormDesign.Type.HTML);
		return design;
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional
	public ActivityFormDesign updateActivityFormDesign(
			ProcessModel processModel, Long nodeNumber, String formXml,
			int type) {
		// With a node number, only that node's design is looked up, with no fallback, so editing a
		// node's form never touches the standard form; with null, the standard form is looked up.
		ActivityFormDesign activityFormDesign = nodeNumber != null
				? activityFormDesignDao.queryByProcessModelAndNodeNumberAndType(
						processModel, nodeNumber, ActivityFormDesign.Type.HTML)
				: findActivityFormDesign(processModel, null);
		if (activityFormDesign != null) {
			// A blank formXml deletes the existing design, and the method then returns null.
			if (StringUtils.isBlank(formXml)) {
				activityFormDesignDao.remove(activityFormDesign);
				activityFormDesign = null;
			} else {
				activityFormDesign.setDetail(formXml);
				// type is an index into ActivityFormDesign.Type.values(), so 0 picks the first
				// constant; an index outside the array throws ArrayIndexOutOfBoundsException.
				activityFormDesign.setType(ActivityFormDesign.Type.values()[type]);
				activityFormDesignDao.merge(activityFormDesign);
			}
		} else {
			// When there is no existing design and formXml is blank, nothing is stored and null is
			// returned.
			if (!StringUtils.isBlank(formXml)) {
				activityFormDesign = new ActivityFormDesign();
				activityFormDesign.setProcessModel(processModel);
				// A null nodeNumber here stores the new design as the model's standard form.
				activityFormDesign.setNodeNumber(nodeNumber);
				activityFormDesign.setDetail(formXml);
				activityFormDesign.setType(ActivityFormDesign.Type.values()[type]);
				activityFormDesignDao.persist(activityFormDesign);
			}
		}
		// Runs on every path, including deletes and cases where nothing was stored, so the model's
		// timestamp moves whenever this method is called.
		processModelService.updateTimestamp(processModel.getId());
		return activityFormDesign;
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional
	public String createDefaultFormTemplateHtml(long processModelId) {
		// findProcessModel loads the model with its nodes before the builder creates the default
		// form HTML from it.
		ProcessModel model = findProcessModel(processModelId);
		return formHtmlTemplateBuilder.buildLikeNormal(model);
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@SystemAuthorized(types = { SystemAuthority.Type.PROCESS_MODEL_CREATOR })
	@Transactional
	public ProcessModel copyAsNewProcessModel(long processModelId) {
		// The caller needs both the manager process authority and the creator system authority;
		// the copy is saved as a new process model under the current user.
		return processModelService.copyAndSaveAsNewProcessModel(getQbpmContext().getQuser(), processModelId);
	}

	@ProcessAuthorized(types = { ProcessAuthority.Type.PROCESS_MODEL_MANAGER })
	@Transactional
	public ProcessModel undoCreatingVersion(long processModelId) {
		// The service undoes the model's creating version as the current user and returns the
		// resulting model.
		return processModelService.undoCreatingVersion(getQbpmContext().getQuser(), processModelId);
	}

	/* ---------- enum EasySearchOption ------------------------------------ */

	public static enum EasySearchOption {
		ALL, AUTHORIZED, CREATED, ACTIVATED, STARRED;

		@Override
		public String toString() {
			// The label comes from the application context as a MessageSource with the current
			// locale, under the key "label.pmm.ProcessModel.list." plus the constant name, for
			// example "label.pmm.ProcessModel.list.STARRED"; a missing key makes getMessage throw
			// NoSuchMessageException.
			MessageSource messageSource = QbpmConfiguration
					.getCurrentQbpmContext().getApplicationContext();
			Locale locale = QbpmConfiguration.getLocale();
			return messageSource
					.getMessage(new StringBuilder(
							"label.pmm.ProcessModel.list.").append(name())
							.toString(), null, locale);
		}
	}

}
