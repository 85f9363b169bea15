/*
 * Creates, loads, resolves access for, and saves the typed data values attached to process
 * instances, and turns them into form data sets for screens and back. Every read and write goes
 * through getDaoMap, which builds a map from each value class to its DAO once, by reflection over
 * the typed DAO fields, and keeps it in a static field. Access is resolved before use: node-based
 * lookups, user-based lookups over the user's workitems, or forced READWRITE each set an
 * instance's current accessibility. The merge, copy and form-building methods read that
 * accessibility to decide what to write or show. Loaded lists are sorted by the instances' natural
 * ordering.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.base.Predicate;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.ProcessDataAccessibilityDao;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility.Accessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessDataView;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.formdata.DataDiscussion;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.ProcessDataForm;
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
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.search.processinstance.AbstractDataCriteria;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.select.ItemProviderFinder;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * ProcessDataインスタンスのサービス。
 */

@Component
public class ProcessDataService {

	private final static Logger log = LoggerFactory
			.getLogger(ProcessDataService.class);

	/**
	 * Used on every merge call to fetch the QbpmContext bean, whose current user becomes the
	 * writer recorded in discussion data.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;

	@Autowired
	private ProcessDataAccessibilityDao processDataAccessibilityDao;

	@Autowired
	private ProcessInstanceSearchService processInstanceSearchService;

	@Autowired
	private ProcessInstanceDao processInstanceDao;

	@Autowired
	private QuserService quserService;

	@Autowired
	private ItemProviderFinder itemProviderFinder;

	@Autowired
	private QfileDao qfileDao;

	@Autowired
	private FileRepository fileRepository;

	/**
	 * getDaoMap picks up every field whose type is a GenericDataInstanceDao and keys it by the
	 * field's generic type argument, so each data value class needs one field here declared with
	 * its exact class as that argument; the qualifier chooses which bean fills it.
	 */
	@Autowired
	@Qualifier("instanceStringDao")
	private GenericDataInstanceDao<InstanceString> instanceStringDao;

	@Autowired
	@Qualifier("instanceLongDao")
	private GenericDataInstanceDao<InstanceLong> instanceLongDao;

	@Autowired
	@Qualifier("instanceSingleSelectDao")
	private GenericDataInstanceDao<InstanceSingleSelect> instanceSingleSelectDao;

	@Autowired
	@Qualifier("instanceMultipleSelectDao")
	private GenericDataInstanceDao<InstanceMultipleSelect> instanceMultipleSelectDao;

	@Autowired
	@Qualifier("instanceCurrencyDao")
	private GenericDataInstanceDao<InstanceCurrency> instanceCurrencyDao;

	@Autowired
	@Qualifier("instanceDateDao")
	private GenericDataInstanceDao<InstanceDate> instanceDateDao;

	@Autowired
	@Qualifier("instanceFileDao")
	private GenericDataInstanceDao<InstanceFile> instanceFileDao;

	@Autowired
	@Qualifier("instanceQuserDao")
	private GenericDataInstanceDao<InstanceQuser> instanceQuserDao;

	@Autowired
	@Qualifier("instanceDiscussionDao")
	private GenericDataInstanceDao<InstanceDiscussion> instanceDiscussionDao;

	@Autowired
	@Qualifier("instanceDatetimeDao")
	private GenericDataInstanceDao<InstanceDatetime> instanceDatetimeDao;

	@Autowired
	@Qualifier("instanceSelectDao")
	private GenericDataInstanceDao<InstanceSelect> instanceSelectDao;

	@Autowired
	@Qualifier("instanceDecimalDao")
	private GenericDataInstanceDao<InstanceDecimal> instanceDecimalDao;

	@Autowired
	@Qualifier("instanceListDao")
	private GenericDataInstanceDao<InstanceList> instanceListDao;

	@Autowired
	@Qualifier("instanceFile2Dao")
	private GenericDataInstanceDao<InstanceFile2> instanceFile2Dao;

	/**
	 * プロセスデータインスタンスをインスタンス化、永続化する。
	 * 
	 * @param processInstance
	 *            プロセスデータインスタンスの紐づく対象のプロセスインスタンス
	 */
	@Transactional
	public void persistProcessDataInstance(ProcessInstance processInstance) {

		// One instance is created per definition of the instance's model; definitions whose data
		// type has no instance class are skipped by the null check below.
		List<ProcessDataDefinition> processDataDefinitions = processDataDefinitionDao
				.findByProcessModelId(processInstance.getProcessModel().getId());
		for (ProcessDataDefinition definition : processDataDefinitions) {
			ProcessDataInstance processDataInstance = initProcessDataInstance(
					definition, processInstance);
			if (processDataInstance == null)
				continue;
			// The DAO is looked up by the instance's exact runtime class, which must equal the
			// type argument of one of the DAO fields.
			GenericDataInstanceDao<ProcessDataInstance> dao = (GenericDataInstanceDao<ProcessDataInstance>) getDaoMap()
					.get(processDataInstance.getClass());
			dao.persist(processDataInstance);
		}
	}

	/**
	 * Builds an unsaved value through the instance class's no-argument constructor and copies the
	 * definition, its number, model info and model version onto it; returns null when the data
	 * type has no instance class. Reflection failures are logged and rethrown wrapped in an Error.
	 */
	private ProcessDataInstance initProcessDataInstance(
			ProcessDataDefinition definition, ProcessInstance processInstance) {
		ProcessDataInstance processDataInstance;
		try {
			Class<? extends ProcessDataInstance> clazz = definition
					.getDataType().getInstanceClass();
			if (clazz == null)
				return null;
			processDataInstance = clazz.newInstance();
		} catch (Exception e) {
			log.error("can't instantiate ProcessDataInstance", e);
			throw new Error(e);
		}
		processDataInstance.setProcessDataDefinition(definition);
		processDataInstance.setProcessDataDefinitionNumber(definition
				.getProcessDataDefinitionNumber());
		processDataInstance.setProcessInstance(processInstance);
		processDataInstance.setProcessModelInfo(definition
				.getProcessModelInfo());
		processDataInstance.setProcessModelVersion(definition
				.getProcessModel().getVersion());

		// Runs after the definition and process instance are set, so the initial value is computed
		// on a fully linked instance.
		processDataInstance.setInitValue(definition.getInitValue(),
				processInstance);
		return processDataInstance;
	}

	@Transactional
	public void mergeProcessDataInstances(Workitem workitem, ProcessDataForm form) {
		// The node whose access rules apply is taken from the workitem's activity.
		mergeProcessDataInstances(workitem.getProcessInstance(), workitem
				.getActivity().getNode(), form);
	}

	/**
	 * Calls isReadable on the current accessibility, so it must only be applied to instances whose
	 * accessibility has already been set.
	 */
	private final Predicate<ProcessDataInstance> readableData = new Predicate<ProcessDataInstance>() {
		@Override
		public boolean apply(ProcessDataInstance pdi) {
			return pdi.getCurrentProcessDataAccessibility().isReadable();
		}
	};

	/**
	 * 書き込み可能な ProcessDataInstance をマージする。
	 * 
	 * @param processInstance
	 * @param node
	 *            null の場合はすべてのデータを書き込み可能として扱う。
	 * @param form
	 */
	@Transactional
	public void mergeProcessDataInstances(ProcessInstance processInstance,
			Node node, ProcessDataForm form) {
		// With a node, the title is written when the node has no title accessibility or a writable
		// one; without a node, the form's own title accessibility decides. For example a node
		// whose title accessibility is READONLY leaves the title unchanged.
		if ((node != null && (node.getTitleAccessibility() == null || node
				.getTitleAccessibility().isWritable()))
				||
				// --- 操作実体のない、フォームからのデータのセット ---
				(node == null && form.getTitleAccessibility().isWritable())) {
			// タイトルを更新
			processInstance.setTitle(form.getTitle());
			processInstanceDao.merge(processInstance);
		}

		List<ProcessDataInstance> processDataInstances = null;

		// DataDiscussion オブジェクトに書きこむデータ
		String discussionWriter = "";
		// もし、ログイン状態であればユーザ名を、ログインしていなければ、処理の主体者のノードの名前を入れる
		Quser operator = applicationContext.getBean(QbpmContext.class).getQuser();
		if (operator != null) {
			discussionWriter = operator.getName();
		} else if (node != null) {// --- 処理の主体者のノードの名前になる場合 ---
			discussionWriter = node.getName();
		}

		// Without a node every instance is loaded and forced to READWRITE, so all submitted values
		// are applied.
		if (node == null) {
			// --- 操作実体の在り得ない場合 ---
			processDataInstances = findProcessDataInstances(processInstance);
			// タスクなければ書き込み権限専用ブロック
			for (ProcessDataInstance pdi : processDataInstances) {
				// 足りない情報の復元 : currentPDA set
				pdi.setCurrentProcessDataAccessibility(
						ProcessDataAccessibility.Accessibility.READWRITE);
			}
		} else {
			// Instances whose definition has no accessibility record for this node keep whatever
			// current accessibility they already had.
			processDataInstances = findProcessDataInstances(processInstance,
					node);
		}

		for (ProcessDataInstance pdi : processDataInstances) {
			Accessibility accessibility = pdi.getCurrentProcessDataAccessibility();
			if (accessibility.isWritable()) {
				// Submitted data is keyed by the definition number as a string, so definition
				// number 3 is looked up under "3"; values missing from the form are skipped and
				// left unchanged.
				FormData formData = form.getData().get(
						pdi.getProcessDataDefinitionNumber().toString());
				if (formData == null)
					continue;
				// Stamps the form data with the stored instance's id before its value is read
				// back.
				formData.setId(pdi.getId());
				if (pdi.getDataType() == ProcessDataDefinition.DataType.DISCUSSION
						&& formData instanceof DataDiscussion) {
					// The stored discussion text is loaded into the form object first, so
					// consumeConsole works on top of the previous value with the resolved writer.
					DataDiscussion discussion = (DataDiscussion) formData;
					// discussionについてのみ、以前のコンソールの値をセット
					discussion.setValue((String) pdi.getValue());
					discussion.consumeConsole(discussionWriter);
				}
				pdi.setValue(formData.getValue());
			}
		}
		// Built only after every writable value has been assigned, so preMerge sees the new values
		// of readable data.
		List<ProcessDataInstance> readableDataList = Lists.newArrayList(Iterables
						.filter(processDataInstances, readableData));
		// A separate pass ensures all writable values are set before any instance's preMerge runs;
		// only writable instances are passed to preMerge and saved.
		for (ProcessDataInstance pdi : processDataInstances) {
			Accessibility accessibility = pdi.getCurrentProcessDataAccessibility();
			if (accessibility.isWritable()) {
				
				pdi.preMerge(readableDataList);
				GenericDataInstanceDao<ProcessDataInstance> dao = (GenericDataInstanceDao<ProcessDataInstance>) getDaoMap()
						.get(pdi.getClass());
				dao.merge(pdi);
			}
		}
	}

	/**
	 * プロセスデータインスタンス値を更新する
	 * 
	 * @param processInstance
	 * @param form
	 *            プロセスデータ定義のIDをキーとした値を持つ
	 */
	@Transactional
	public void mergeProcessDataInstances(ProcessInstance processInstance,
			Map<Long, FormData> form) {
		// Unlike the node-based overload, this one matches form entries by definition id rather
		// than number and applies no accessibility checks.
		List<ProcessDataInstance> processDataInstances = findProcessDataInstances(processInstance);
		for (ProcessDataInstance pdi : processDataInstances) {
			FormData formData = form.get(pdi.getProcessDataDefinition().getId());
			if (formData == null)
				continue;
			pdi.setValue(formData.getValue());
		}

		// Every instance is passed to preMerge with the full list and merged, including those with
		// no entry in the form.
		for (ProcessDataInstance pdi : processDataInstances) {
			pdi.preMerge(processDataInstances);
			GenericDataInstanceDao<ProcessDataInstance> dao = (GenericDataInstanceDao<ProcessDataInstance>) getDaoMap()
					.get(pdi.getClass());
			dao.merge(pdi);
		}
	}

	/**
	 * Static, so the map built on the first call is shared by every later caller.
	 */
	private static Map<Class<? extends ProcessDataInstance>, GenericDataInstanceDao<? extends ProcessDataInstance>> daoMap = null;

	@SuppressWarnings("unchecked")
	Map<Class<? extends ProcessDataInstance>, GenericDataInstanceDao<? extends ProcessDataInstance>> getDaoMap() {
		synchronized (this) {
			if (daoMap != null)
				return daoMap;

			Map<Class<? extends ProcessDataInstance>, GenericDataInstanceDao<? extends ProcessDataInstance>> map = new HashMap<Class<? extends ProcessDataInstance>, GenericDataInstanceDao<? extends ProcessDataInstance>>();
			for (Field field : ProcessDataService.class.getDeclaredFields()) {
				if (GenericDataInstanceDao.class.isAssignableFrom(field
						.getType())) {
					/* フィールドの型引数から DAO の対象クラスを取得する */
					Class<? extends ProcessDataInstance> clazz = null;
					// For a field declared as GenericDataInstanceDao<InstanceLong> this yields
					// InstanceLong.class, which becomes the key.
					Type type = ((ParameterizedType) field.getGenericType())
							.getActualTypeArguments()[0];
					clazz = (Class<? extends ProcessDataInstance>) type;

					try {
						GenericDataInstanceDao<? extends ProcessDataInstance> dao = (GenericDataInstanceDao<? extends ProcessDataInstance>) field
								.get(this);
						// If reading the field fails, the exception is swallowed and that value
						// class simply has no entry in the map.
						map.put(clazz, dao);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					}
				}
			}
			// Stored read-only, so callers cannot alter the shared mapping.
			daoMap = Collections.unmodifiableMap(map);
			return daoMap;
		}
	}

	/**
	 * 書き込み可能なプロセスデータインスタンスに、コピー元プロセスインスタンスのうちユーザが読み込み可能なプロセスデータインスタンス値をコピーする。
	 * 
	 * @param quser
	 *            コピー元のプロセスデータを参照するユーザ
	 * @param source
	 *            コピー元プロセスインスタンス
	 * @param target
	 *            コピー先プロセスインスタンス
	 * @param node
	 *            コピー先への書き込み権限を決めるノード
	 */
	@Transactional(propagation = Propagation.MANDATORY)
	public void copyProcessDataInstances(Quser quser,
			ProcessInstance source, ProcessInstance target, Node node) {
		// Source values get their accessibility from the user's own workitems, while target values
		// get theirs from the given node. MANDATORY propagation means the caller must already be
		// inside a transaction.
		List<ProcessDataInstance> sourceDatas = new ArrayList<ProcessDataInstance>();
		findProcessDataInstances(source, quser, sourceDatas);

		List<ProcessDataInstance> targetDatas = findProcessDataInstances(
				target, node);
		for (ProcessDataInstance targetData : targetDatas) {
			if (!targetData.getCurrentProcessDataAccessibility().isWritable())
				continue;
			// Pairs each writable target with the first source value that has the same definition
			// number. At that match the loop ends whether or not anything was copied: an
			// unreadable source, or a copyTo result of false, leaves the target unsaved.
			for (ProcessDataInstance sourceData : sourceDatas) {
				if (targetData.getProcessDataDefinitionNumber().longValue() != sourceData
						.getProcessDataDefinitionNumber().longValue())
					continue;
				if (!sourceData.getCurrentProcessDataAccessibility()
						.isReadable())
					break;
				if (!sourceData.copyTo(targetData))
					break;
				GenericDataInstanceDao<ProcessDataInstance> dao = (GenericDataInstanceDao<ProcessDataInstance>) getDaoMap()
						.get(targetData.getClass());
				dao.merge(targetData);
				break;
			}
		}
	}

	/**
	 * プロセスインスンタンスに紐づくすべてのプロセスデータを返す
	 * 
	 * @param processInstance
	 */
	public List<ProcessDataInstance> findProcessDataInstances(
			ProcessInstance processInstance) {
		// Values of every type are gathered into a new list, with no accessibility set.
		List<ProcessDataInstance> processDataInstanceList = new ArrayList<ProcessDataInstance>();
		findProcessDataInstances(processInstance, processDataInstanceList);
		return processDataInstanceList;
	}

	public void findProcessDataInstances(ProcessInstance processInstance,
			List<ProcessDataInstance> processDataInstances) {

		// Queries each DAO in the map in turn, then sorts the whole list, including any entries
		// the caller put in it beforehand.
		for (GenericDataInstanceDao<? extends ProcessDataInstance> dataInstanceDao : getDaoMap()
				.values())
			processDataInstances.addAll(dataInstanceDao
					.findByProcessInstance(processInstance));
		Collections.sort(processDataInstances);
	}

	/**
	 * 当該処理のみで有効なプロセスデータインスタンスを返す。
	 * 
	 * @param workitem
	 */
	public List<ProcessDataInstance> findProcessDataInstances(Workitem workitem) {
		// The node is taken from the workitem's activity, as in the workitem merge overload.
		return findProcessDataInstances(workitem.getProcessInstance(), workitem
				.getActivity().getNode());
	}

	/**
	 * 当該ノードで有効なプロセスデータインスタンスを返す。
	 * 
	 * @param processInstance
	 * @param node
	 */
	@Transactional(readOnly = true)
	public List<ProcessDataInstance> findProcessDataInstances(
			ProcessInstance processInstance, Node node) {
		List<ProcessDataInstance> processDataInstances = findProcessDataInstances(processInstance);
		// Fetches the node's accessibility records and copies onto each instance the one for its
		// definition.
		List<ProcessDataAccessibility> accesibilities = processDataAccessibilityDao
				.findByNode(node);
		setCurrentAccessibilities(processDataInstances, accesibilities);
		return processDataInstances;
	}

	private void setCurrentAccessibilities(
			List<ProcessDataInstance> processDataInstances,
			List<ProcessDataAccessibility> accesibilities) {
		// For each instance the first record with the same definition id wins; instances with no
		// matching record are left unchanged.
		for (ProcessDataInstance processDataInstance : processDataInstances) {
			for (ProcessDataAccessibility processDataAccessibility : accesibilities) {
				if (processDataInstance.getProcessDataDefinition().getId()
						.longValue() == processDataAccessibility
						.getProcessDataDefinition().getId().longValue()) {
					processDataInstance
							.setCurrentProcessDataAccessibility(processDataAccessibility
									.getAccessibility());
					break;
				}
			}
		}
	}

	@Transactional(readOnly = true)
	public InstanceFile2 findInstanceFile2(Quser quser, Long processDataInstanceId) {
		// A user holding the PROCESS_DATA_HISTORY_VIEWER authority gets the file value directly;
		// the authority exception just means falling through to the workitem-based check.
		InstanceFile2 instanceFile2 = instanceFile2Dao.find(processDataInstanceId);
		// プロセスデータ履歴確認権限をもつユーザに対しては権限チェックを行わない
		try {
			quserService.checkProcessAuthority(quser,
					instanceFile2.getProcessModelInfo(),
					ProcessAuthority.Type.PROCESS_DATA_HISTORY_VIEWER);
			return instanceFile2;
		} catch (AuthorityViolationException e) {
		}
		// Otherwise the value is returned if any accessibility record from the user's workitems
		// for the same definition is readable, and null if none is.
		List<ProcessDataAccessibility> accesibilities = findAccessibilities(
				instanceFile2.getProcessInstance(), quser);
		for (ProcessDataAccessibility accesibility : accesibilities) {
			if (accesibility.getProcessDataDefinition().getId().longValue() == instanceFile2
					.getProcessDataDefinition().getId().longValue()) {
				if (accesibility.getAccessibility().isReadable())
					return instanceFile2;
			}
		}
		return null;
	}

	/**
	 * 無駄なQfileを削除する
	 * 
	 * @param processInstance
	 */
	@Transactional
	public void removeTrushQfiles(ProcessInstance processInstance) {

		// For each file value of the instance, every Qfile linked to it by id, minus those in its
		// current value, is passed to the repository for removal. With an empty current value all
		// linked Qfiles are removed.
		List<InstanceFile2> items = instanceFile2Dao
				.findByProcessInstance(processInstance);
		for (InstanceFile2 instanceFile2 : items) {
			List<Qfile> keepingQfiles = instanceFile2.getValue();
			List<Qfile> allQfiles = qfileDao
					.findByProcessDataInstanceId(instanceFile2.getId());
			if (CollectionUtils.isNotEmpty(keepingQfiles))
				allQfiles.removeAll(keepingQfiles);
			// A repository I/O failure is logged as a warning and the loop goes on with the next
			// file value.
			try {
				fileRepository.removeFiles(allQfiles);
			} catch (FileRepositoryIOException e) {
				if (log.isWarnEnabled())
					log.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * 処理権のあるユーザが操作可能なプロセスデータを dataInstances に格納する
	 * 
	 * @param processInstance
	 *            プロセスインスタンス
	 * @param quser
	 *            ユーザ
	 * @param dataInstances
	 *            結果の格納先
	 */
	@Transactional
	public void findProcessDataInstances(ProcessInstance processInstance,
			Quser quser, List<ProcessDataInstance> dataInstances) {
		// Hibernate Lazy Collection Issue
		for (ProcessDataDefinition pdd : processInstance.getProcessModel()
				.getProcessDataDefinitions()) {
			// Touching each element forces the lazy definitions collection to load; the workitems
			// loop below does the same before findAccessibilities walks them.
			pdd.getId();
		}
		findProcessDataInstances(processInstance, dataInstances);
		for (Workitem workitem : processInstance.getWorkitems()) {
			workitem.getId();
		}
		// Each instance gets the strongest accessibility among all records for its definition from
		// the user's workitems, ranked by compare. For example READONLY from one activity and
		// READWRITE from another give READWRITE. Instances with no matching record end with NONE.
		for (ProcessDataInstance dataInstance : dataInstances) {
			// findAccessibilities is called again for every data instance, so the activity query
			// runs once per instance.
			for (ProcessDataAccessibility accessibility : findAccessibilities(
					processInstance, quser)) {
				if (dataInstance.getProcessDataDefinition().getId().longValue() == accessibility
						.getProcessDataDefinition().getId().longValue()) {
					if (dataInstance.getCurrentProcessDataAccessibility() != null
							&& compare(dataInstance
									.getCurrentProcessDataAccessibility(),
									accessibility.getAccessibility()) < 0) {
						dataInstance
								.setCurrentProcessDataAccessibility(accessibility
										.getAccessibility());
						continue;
					}
					if (dataInstance.getCurrentProcessDataAccessibility() == null) {
						dataInstance.setCurrentProcessDataAccessibility(accessibility
								.getAccessibility());
					}
				}
			}
			if (dataInstance.getCurrentProcessDataAccessibility() == null)
				dataInstance
						.setCurrentProcessDataAccessibility(Accessibility.NONE);
		}
	}

	/**
	 * 指定されたプロセスインスタンスにおいてアサインされたワークアイテムから ユーザが操作可能なプロセスデータアクセシビリティ取得する
	 * 
	 * @param processInstance
	 * @param quser
	 */
	private List<ProcessDataAccessibility> findAccessibilities(ProcessInstance processInstance,
			Quser quser) {
		// Collects the activities of workitems that are allocated to, offered to, or being
		// executed by the user; the set keeps each activity once.
		Set<Activity> activities = new HashSet<Activity>();
		for (Workitem workitem : processInstance.getWorkitems()) {
			if (workitem.getAllocatedQuserId() != null
					&& workitem.getAllocatedQuserId().longValue() == quser
							.getId().longValue()) {
				activities.add(workitem.getActivity());
				continue;
			}
			if (workitem.isOffered(quser)) {
				activities.add(workitem.getActivity());
				continue;
			}
			if (workitem.isExecutingBy(quser)) {
				activities.add(workitem.getActivity());
			}
		}
		// With no matching workitems, an empty list is returned without querying the DAO.
		if (activities.size() == 0)
			return new ArrayList<ProcessDataAccessibility>();
		return processDataAccessibilityDao.findByActivities(activities);
	}

	/**
	 * ProcessDataAccessibility の内容によるアクセス制御のための比較
	 */
	private int compare(Accessibility left, Accessibility right) {
		if (left == right)
			return 0;
		if (left == Accessibility.NONE)
			return -1;
		if (left == Accessibility.READWRITE)
			return 1;
		if (right == Accessibility.READWRITE)
			return -1;
		if (right == Accessibility.NONE)
			return 1;
		if (left == Accessibility.READONLY)
			return 1;
		return -1;
	}

	/**
	 * ワークアイテムのノードの処理権限を加味したプロセスデータのフォームデータを返す。
	 * 
	 * @param workitem
	 */
	public Set<FormData> prepareForWorkitem(Workitem workitem) {
		// Data the node gives no access to is left out.
		return prepareForWorkitem(workitem, false);
	}

	public Set<FormData> prepareForWorkitem(Workitem workitem,
			boolean includeNoneAccessData) {

		// Resolves access like the node-based find, but keeps the accessibility records so
		// form-only definitions get the same rules.
		List<ProcessDataInstance> processDataInstances = findProcessDataInstances(workitem
				.getProcessInstance());
		List<ProcessDataAccessibility> accesibilities = processDataAccessibilityDao
				.findByNode(workitem.getActivity().getNode());
		setCurrentAccessibilities(processDataInstances, accesibilities);

		Set<FormData> dataSet = prepareFormData(processDataInstances,
				includeNoneAccessData);
		// Form-only entries are added after the ordered instance data.
		dataSet.addAll(prepareFormOnlyData(workitem.getProcessInstance()
				.getProcessModel(), accesibilities, workitem
				.getProcessInstance().getId()));
		return dataSet;
	}

	@Transactional(readOnly = true)
	public Set<FormData> prepareForWorkitemPreview(ProcessModel processModel,
			Node node) {

		// Previews need no saved instance: values are built from the model's definitions with the
		// node's access, and data with NONE access is included.
		List<ProcessDataInstance> dataInstances = createDummyProcessDataInstances(
				processModel, node);
		Set<FormData> dataSet = prepareFormData(dataInstances, true);

		// Zero is used as the process instance id for every previewed item, including form-only
		// data.
		Long dummyPID = 0L;
		for (FormData aData : dataSet)
			aData.setProcessInstanceId(dummyPID);

		dataSet.addAll(prepareFormOnlyData(processModel,
				node.getProcessDataAccessibilities(), dummyPID));
		return dataSet;
	}

	@Transactional(readOnly = true)
	public Set<FormData> prepareForStartEvent(ProcessModel processModel,
			Node node) {
		List<ProcessDataInstance> dataInstances = createDummyProcessDataInstances(
				processModel, node);
		// Unlike the preview, data with NONE access is left out.
		return prepareFormData(dataInstances);
	}

	private List<ProcessDataInstance> createDummyProcessDataInstances(
			ProcessModel processModel, Node node) {
		// Keyed by the definition object, so lookups rely on ProcessDataDefinition equality.
		Map<ProcessDataDefinition, Accessibility> accessibilityMap = 
				new HashMap<ProcessDataDefinition, Accessibility>();
		for (ProcessDataAccessibility ac : node
				.getProcessDataAccessibilities()) {
			accessibilityMap.put(ac.getProcessDataDefinition(),
					ac.getAccessibility());
		}
		// An unsaved instance on the node's model, with its start time set to now, so initial
		// values have an instance to be computed against.
		ProcessInstance pi = new ProcessInstance(null, null,
				node.getProcessModel());
		pi.setStartDatetime(new CurrentTimestamp());
		List<ProcessDataInstance> dataInstances = new ArrayList<ProcessDataInstance>();

		for (ProcessDataDefinition def : processModel
				.getProcessDataDefinitions()) {
			ProcessDataInstance pdi = initProcessDataInstance(def, pi);
			if (pdi == null)
				continue;
			// id には definitionNumber を使用する
			pdi.setId(def.getProcessDataDefinitionNumber());
			// Definitions the node has no record for become NONE.
			if (accessibilityMap.containsKey(def))
				pdi.setCurrentProcessDataAccessibility(accessibilityMap
						.get(def));
			else
				pdi.setCurrentProcessDataAccessibility(Accessibility.NONE);
			dataInstances.add(pdi);
		}
		return dataInstances;
	}

	/**
	 * 当該ノードの処理権限を加味したプロセスデータのフォームデータを返す。
	 * 
	 * @param processInstance
	 * @param node
	 */
	public Set<FormData> prepareForIntermediateEventMessageReceive(
			ProcessInstance processInstance, Node node) {
		// Access comes from the node's accessibility records.
		return prepareFormData(findProcessDataInstances(processInstance, node));
	}

	/**
	 * Every value is forced to READWRITE, and the result is keyed by definition id rather than
	 * number. For example definition number 2 whose definition id is 57 ends up under key 57, the
	 * keying the Map-based mergeProcessDataInstances expects. Form-only data is not included.
	 */
	public Map<Long, FormData> prepareForIntermediateEventMessageThrowDataSpider(
			ProcessInstance processInstance) {
		// 定義番号 -> 定義ID
		Map<Long, Long> numberIdMap = new HashMap<Long, Long>();
		Map<Long, FormData> formMap = new HashMap<Long, FormData>();
		List<ProcessDataInstance> list = findProcessDataInstances(processInstance);
		for (ProcessDataInstance pdi : list) {
			// 権限上書き
			pdi.setCurrentProcessDataAccessibility(Accessibility.READWRITE);
			numberIdMap.put(pdi.getProcessDataDefinitionNumber(), pdi
					.getProcessDataDefinition().getId());
		}
		for (FormData form : prepareFormData(list)) {
			// 定義IDをキーにする
			formMap.put(numberIdMap.get(form.getProcessDataDefinitionNumber()),
					form);
		}
		return formMap;
	}

	/**
	 * すべてのデータを書き込み可能としたプロセスデータのフォームデータを作成、返す。
	 * 
	 * @param processInstance
	 *            プロセスインスタンス
	 */
	public Set<FormData> prepareForProcessInstanceForm(
			ProcessInstance processInstance) {

		// Every stored value is forced to READWRITE, while form-only items get an empty record
		// list and so end with NONE.
		List<ProcessDataInstance> processDataInstances = findProcessDataInstances(processInstance);
		for (ProcessDataInstance pdi : processDataInstances) {
			// 権限上書き
			pdi.setCurrentProcessDataAccessibility(Accessibility.READWRITE);
		}
		Set<FormData> dataSet = prepareFormData(processDataInstances);
		dataSet.addAll(prepareFormOnlyData(processInstance.getProcessModel(),
				new ArrayList<ProcessDataAccessibility>(),
				processInstance.getId()));
		return dataSet;
	}

	private Set<FormData> prepareFormData(
			List<ProcessDataInstance> processDataInstances) {
		return prepareFormData(processDataInstances, false);
	}

	/**
	 * Readable data is added with its value, write-only data is added without one, and other data
	 * is added only when includeNoneAccessData is true. The linked set keeps the input order.
	 */
	private Set<FormData> prepareFormData(
			List<ProcessDataInstance> processDataInstances,
			boolean includeNoneAccessData) {
		Set<FormData> dataSet = new LinkedHashSet<FormData>();
		for (ProcessDataInstance pdi : processDataInstances) {
			// Each item is built by the instance itself and filled from its properties before the
			// access checks.
			FormData data = pdi.newFormData();
			data.setProperties(pdi);

			if (pdi.getCurrentProcessDataAccessibility().isReadable()) {
				data.setValue(pdi.getValue());
				dataSet.add(data);
				continue;
			}
			if (pdi.getCurrentProcessDataAccessibility().isWritable()) {
				dataSet.add(data);
				continue;
			}
			if (includeNoneAccessData)
				dataSet.add(data);
		}
		return dataSet;
	}

	private Set<FormData> prepareFormOnlyData(
			ProcessModel processModel,
			List<ProcessDataAccessibility> accesibilities,
			Long processInstanceId) {
		// One form object is created per form-only definition; the first record whose definition
		// id equals the form's takes effect, and no match gives NONE. A form class that cannot be
		// instantiated skips that definition silently.
		Set<FormData> dataSet = new HashSet<FormData>();
		for (ProcessDataDefinition definition : processModel
				.getProcessDataDefinitions()) {
			if (!definition.getDataType().isFormOnly())
				continue;
			try {
				FormData formData = definition.getDataType().getFormClass()
						.newInstance();
				formData.setProperties(definition);
				for (ProcessDataAccessibility accessibility : accesibilities) {
					if (ObjectUtils.equals(
							formData.getProcessDataDefinitionId(), accessibility
									.getProcessDataDefinition().getId())) {
						formData.setAccessibility(accessibility
								.getAccessibility());
						break;
					}
				}
				formData.setProcessInstanceId(processInstanceId);
				if (formData.getAccessibility() == null)
					formData.setAccessibility(Accessibility.NONE);
				dataSet.add(formData);
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return dataSet;
	}

	/**
	 * ProcessDataDefinition と ProcessInstance のリストからプロセスデータのテーブルを構成する。
	 * 
	 * @param definitions
	 * @param processInstances
	 */
	public Table<ProcessInstanceView, ProcessDataDefinition, ProcessDataInstance> findProcessDataInstances(
			List<ProcessDataDefinition> definitions,
			List<ProcessInstanceView> processInstances) {

		// Views are indexed by process instance id; when two views share an id the later one is
		// kept.
		Map<Long, ProcessInstanceView> piMap = Maps.newHashMap();
		for (ProcessInstanceView pi : processInstances) {
			piMap.put(pi.getProcessInstanceId(), pi);
		}

		Table<ProcessInstanceView, ProcessDataDefinition, ProcessDataInstance> dataTable = HashBasedTable
				.create();
		// With no instances the empty table is returned without any query.
		if (piMap.size() == 0)
			return dataTable;

		// One query per non-form-only definition fetches that definition number's values for all
		// listed instances at once, using the DAO of the data type's instance class; each result
		// lands in the row of its view and the column of its definition.
		for (ProcessDataDefinition definition : definitions) {
			if (definition.getDataType().isFormOnly())
				continue;
			GenericDataInstanceDao<ProcessDataInstance> dataInstanceDao = (GenericDataInstanceDao<ProcessDataInstance>) getDaoMap()
					.get(definition.getDataType().getInstanceClass());

			List<ProcessDataInstance> dataInstances = dataInstanceDao
					.findByProcessInstanceIdsAndDefinitionNumber(
							piMap.keySet(),
							definition.getProcessDataDefinitionNumber());

			for (ProcessDataInstance dataInstance : dataInstances) {
				dataTable.put(
						piMap.get(dataInstance.getProcessInstanceId()), 
						definition, 
						dataInstance);
			}
		}
		return dataTable;
	}

	/**
	 * ProcessInstance に対して、検索条件のデータ項目の ProcessData 情報を埋め込む。
	 * 
	 * @param criteria
	 * @param processInstances
	 */
	@Transactional(readOnly = true)
	public void embedProcessData(
			ProcessInstanceCriteria criteria, 
			List<ProcessInstanceView> processInstances) {
		// An empty list returns at once with no queries and no data maps reset.
		if (processInstances.isEmpty())
			return;
		// プロセスインスタンスIDをキーにしたマップ
		Map<Long, ProcessInstanceView> piMap = Maps.newHashMap();
		for (ProcessInstanceView pi : processInstances) {
			// Every view gets a fresh data map, replacing any earlier contents.
			pi.setData(new HashMap<String, ProcessDataView>());
			piMap.put(pi.getProcessInstanceId(), pi);
		}

		// Each data criterion is loaded through the DAO of the criterion's target class and stored
		// under its definition number as a string. Two criteria with the same number write to the
		// same key, so the later one is kept.
		for (AbstractDataCriteria dataCriteria : criteria.getDataCriteria()) {
			Long number = dataCriteria.getDataDefinitionNumber();

			GenericDataInstanceDao<ProcessDataInstance> dataInstanceDao = 
					(GenericDataInstanceDao<ProcessDataInstance>) getDaoMap()
					.get(dataCriteria.getTargetClass());
			List<ProcessDataInstance> dis = 
					dataInstanceDao
						.findByProcessInstanceIdsAndDefinitionNumber(
							piMap.keySet(),
							number);
			for (ProcessDataInstance dataInstance : dis) {
				if (piMap.containsKey(dataInstance.getProcessInstanceId())) {
					ProcessInstanceView pi = piMap.get(dataInstance.getProcessInstanceId());
					pi.getData().put(
						number.toString(),
						new ProcessDataView(dataInstance));
				}
			}
		}
	}

	/**
	 * 最新の ProcessDataDefinition群を返す。
	 * 
	 * @param processModelInfo
	 */
	@Transactional(readOnly = true)
	public List<ProcessDataDefinition> findLatestProcessDataDefinitions(
			ProcessModelInfo processModelInfo) {
		// Delegates to the definition DAO; the method name says results are ordered by view order.
		return processDataDefinitionDao
				.findLatestOrderByViewOrder(processModelInfo);
	}
}
