/*
 * Manages the lifecycle of process model definitions: it creates a definition record with an empty
 * working model at version -1, replaces that model's contents from an object graph or XML,
 * activates it, stops and restarts active models, copies and reverts models, and deletes models
 * with their instances. Edits always replace the whole working model: children are removed, then
 * the incoming graph is re-persisted with fresh ids and its internal references rewritten.
 * Activation leaves the edited model as a working copy and makes a new, separately persisted copy
 * the active latest model, numbered one above the previous active version. A static per-JVM id set
 * stops two edits or activations of the same model id from running at once.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.base.Objects;
import com.pelvirio.bpms.archiver.ProcessParser;
import com.pelvirio.bpms.archiver.ProcessVisitor;
import com.pelvirio.bpms.cache.ProcessModelXmlCache;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.ActivityDao;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.dao.GraphEntityDao;
import com.pelvirio.bpms.core.dao.NodeDao;
import com.pelvirio.bpms.core.dao.ProcessAuthorityDao;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.dao.StartableQuserDao;
import com.pelvirio.bpms.core.exception.ConcurrentProcessModelModificationException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.FlowCondition;
import com.pelvirio.bpms.core.model.GraphEntity;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.Persistable;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.StartableQuser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.timer.TimerEventSchedulerService;
import com.pelvirio.bpms.core.validator.InvalidModelException;
import com.pelvirio.bpms.core.validator.ModelValidator;
import com.pelvirio.bpms.core.validator.ModelValidatorFactory;
import com.pelvirio.bpms.core.versionup.ActivityFormDesignConverter;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.io.IOError;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.scheduling.SchedulingException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("singleton")
public class ProcessModelService {
	private static final Logger log = LoggerFactory
			.getLogger(ProcessModelService.class);

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;
	@Autowired
	private ProcessModelDao processModelDao;
	@Autowired
	private ActivityFormDesignDao activityFormDesignDao;
	@Autowired
	private NodeDao nodeDao;
	@Autowired
	private ActivityDao activityDao;
	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;
	@Autowired
	private GraphEntityDao graphEntityDao;

	@Autowired
	private ProcessInstanceDao processInstanceDao;
	@Autowired
	private StartableQuserDao startableQuserDao;
	@Autowired
	private QfileDao qfileDao;
	@Autowired
	private ProcessParser processParser;
	@Autowired
	private AllocationService allocationService;
	@Autowired
	private TimerEventSchedulerService schedulerService;
	@Autowired
	private ModelValidatorFactory modelValidatorFactory;
	@Autowired
	private ProcessAuthorityDao processAuthorityDao;
	@Autowired
	private ProcessArchiveService processArchiveService;
	@Autowired
	private FileRepository fileRepository;
	@Autowired
	private ActivityFormDesignConverter activityFormDesignConverter;
	/**
	 * XML text of process models keyed by model id; findProcessModelAsXml reads it and fills it
	 * only for models that are not creating versions.
	 */
	@Autowired
	private ProcessModelXmlCache processModelXmlCache;
	/**
	 * Used only by removeProcessModelFast to run bulk JPQL deletes in one entity manager callback.
	 */
	@Autowired
	private JpaTemplate jpaTemplate;
	@Autowired
	private StarService starService;

	// 定義本体
	@Transactional
	public ProcessModel persistProcessModelInfo(Quser quser,
			String processModelInfoName, String category, int viewPriority,
			String note) {
		// Name, category and note are stripped, so null or blank input is stored as an empty
		// string. The new definition starts with no latest model and grants its creator each
		// authority type in INITIAL_PROCESS_AUTHORITY; the returned value is the new working
		// model, not the definition.
		ProcessModelInfo processModelInfo = new ProcessModelInfo();
		processModelInfo.setName(StringUtils.stripToEmpty(processModelInfoName));
		processModelInfo.setCategory(StringUtils.stripToEmpty(category));
		processModelInfo.setViewPriority(Integer.valueOf(viewPriority));
		processModelInfo.setNote(StringUtils.stripToEmpty(note));
		processModelInfo.setLatestProcessModel(null);
		processModelInfo.setCreateQuserId(quser.getId());
		processModelInfo.setCreateQuserName(quser.getName());
		processModelInfo.setCreateDatetime(new CurrentTimestamp());

		processModelInfoDao.persist(processModelInfo);

		for (ProcessAuthority.Type type : ProcessAuthority.INITIAL_PROCESS_AUTHORITY) {
			ProcessAuthority authority = new ProcessAuthority();
			authority.setProcessModelInfo(processModelInfo);
			authority.setQuser(quser);
			authority.setAuthority(type);
			processAuthorityDao.persist(authority);
		}

		return persistCreatingProcessModel(processModelInfo);
	}

	@Transactional(readOnly = false)
	public void updateTimestamp(long processModelId) {
		// Without a user in the current context the call does nothing, so the model's update
		// fields are left as they were.
		Quser quser = QbpmConfiguration.getCurrentQbpmContext().getQuser();
		if (quser == null) {
			return;
		}

		ProcessModel model = processModelDao.findOrException(processModelId);
		model.setUpdateDatetime(new CurrentTimestamp());
		model.setUpdateQuserId(quser.getId());
		model.setUpdateQuserName(quser.getName());
		processModelDao.merge(model);
	}

	/**
	 * Only a model that reports itself as a creating version may be replaced; otherwise
	 * IllegalStateException. A validation failure does not stop the save: it is recorded in the
	 * valid flag, which changeActive checks later. The incoming version must equal the stored one,
	 * otherwise IllegalArgumentException.
	 */
	@Transactional
	public ProcessModel mergeProcessModel(Quser quser, long processModelId,
			ProcessModel newProcessModel) throws ParseException,
			InvalidModelException {
		ProcessModel processModel = processModelDao.findOrException(processModelId);
		if (!processModel.isCreatingVersion()) {
			throw new IllegalStateException("ProcessModel uneditable :"
					+ processModelId);
		}
		ModelValidator validator = modelValidatorFactory.create();
		try {
			validator.validate(newProcessModel);
			newProcessModel.setValid(true);
		} catch (InvalidModelException e) {
			newProcessModel.setValid(false);
		}
		if (newProcessModel.getVersion().longValue() != processModel.getVersion().longValue()) {
			throw new IllegalArgumentException(
					"ProcessModel version does not match expected:"
							+ processModel.getVersion() + " real:"
							+ newProcessModel.getVersion());
		}
		// The old children are deleted before the new graph takes over the stored id, so the merge
		// does not keep rows from the previous contents.
		removeChildren(processModel);
		newProcessModel.setId(processModelId);
		newProcessModel.setProcessModelInfo(processModel.getProcessModelInfo());
		newProcessModel.setUpdateDatetime(new CurrentTimestamp());
		newProcessModel.setUpdateQuserId(quser.getId());
		newProcessModel.setUpdateQuserName(quser.getName());
		// Data definitions are tied to the definition record rather than to one model version, so
		// each incoming one is pointed at the stored model's record.
		for (ProcessDataDefinition processDataDefinition : newProcessModel
				.getProcessDataDefinitions()) {
			processDataDefinition.setProcessModelInfo(processModel
					.getProcessModelInfo());
		}
		return mergeProcessModelAndPersistChildren(newProcessModel);
	}

	/**
	 * Deletes the modeler-view graph entities, then the data definitions, swimlanes, nodes and
	 * flows reached by the visitor, and finally empties the four collections so the model no
	 * longer holds the removed objects.
	 */
	private void removeChildren(ProcessModel processModel) {
		List<GraphEntity> graphEntities = graphEntityDao
				.findByProcessModelAndViewerType(processModel,
						GraphEntity.ViewerType.MODELER);
		for (GraphEntity graphEntity : graphEntities) {
			graphEntityDao.remove(graphEntity);
		}

		ProcessVisitor visitor = new ProcessVisitor(processModel) {
			@Transactional
			protected void afterVisit(Object obj) {
				if (obj instanceof Persistable) {
					// Only these four kinds are removed directly; any other persistable the
					// visitor reaches returns early and is left to whatever owns it.
					if (obj instanceof ProcessDataDefinition
							|| obj instanceof Swimlane
							|| obj instanceof Node || obj instanceof Flow) {

					} else {
						return;
					}
					Persistable p = (Persistable) obj;
					QbpmContext qbpmContext = QbpmConfiguration
							.getCurrentQbpmContext();
					qbpmContext.remove(p);
				}
			}
		};
		visitor.visit();
		processModel.getProcessDataDefinitions().clear();
		processModel.getSwimlanes().clear();
		processModel.getNodes().clear();
		processModel.getFlows().clear();
	}

	private ProcessModel mergeProcessModelAndPersistChildren(
			ProcessModel processModel) throws ParseException {
		// Both maps are keyed by the ids the objects carry before persisting; because the visitor
		// below nulls and regenerates every id, these maps are the only link from old reference
		// ids to the same objects, now holding new ids.
		Map<Long, Swimlane> swimlaneMap = new HashMap<Long, Swimlane>();
		for (Swimlane swimlane : processModel.getSwimlanes()) {
			swimlaneMap.put(swimlane.getId(), swimlane);
		}

		Map<Long, ProcessDataDefinition> definitionMap = new HashMap<>();
		for (ProcessDataDefinition def : processModel
				.getProcessDataDefinitions()) {
			definitionMap.put(def.getId(), def);
		}

		// Each persistable in the graph gets its id cleared and is persisted again, so the
		// incoming graph is stored as new rows even if it came with ids.
		ProcessVisitor visitor = new ProcessVisitor(processModel) {
			protected void beforeVisit(Object obj) {
				if (obj instanceof Persistable) {
					Persistable p = (Persistable) obj;
					p.setId(null);
					p.persist();
				}
			}
		};
		visitor.visit();

		// References written with the old ids are now rewritten through the maps, for swimlanes,
		// flow conditions, event and activity nodes, and the data definitions themselves.
		for (Swimlane swimlane : processModel.getSwimlanes()) {
			swimlane.resetReferenceId(swimlaneMap, definitionMap);
		}

		for (FlowCondition flowCondition : processModel.getFlowConditions()) {
			flowCondition.resetReferenceId(definitionMap);
		}

		for (Node node : processModel.getNodes()) {
			if (node.getNodeType() == Node.Type.EVENT) {
				Event event = node.getEvent();
				event.resetReferenceId(definitionMap);
			} else if (node.getNodeType() == Node.Type.ACTIVITY) {
				Activity activity = node.getActivity();
				activity.resetReferenceId(definitionMap);
			}
		}

		for (ProcessDataDefinition pdd : processModel
				.getProcessDataDefinitions()) {
			pdd.resetReferenceId(definitionMap);
		}

		for (Node node : processModel.getNodes()) {

			// Nodes still at their default number get a temporary number here; real numbers are
			// allocated only on activation by setPddAndNodeNumber.
			if (node.isNumberDefault()) {
				node.setTemporaryNodeNumber();
				nodeDao.merge(node);
			}
		}

		// The merged instance returned by the DAO replaces the local variable, so the graph
		// entities and log lines below use the managed model.
		processModel = processModelDao.merge(processModel);

		// persist graphEntities
		for (GraphEntity graphEntity : processModel.getCurrentGraphEntities()) {
			// Graph entities are persisted after the model merge so they refer to the already
			// stored nodes, swimlanes and flows.
			graphEntityDao.persist(graphEntity);
		}

		if (log.isInfoEnabled()) {
			for (ProcessDataDefinition pdd : processModel
					.getProcessDataDefinitions()) {
				log.info("merge pdd id:" + pdd.getId() + " number:"
						+ pdd.getProcessDataDefinitionNumber());
			}
		}

		return processModel;
	}

	/**
	 * Shared by every caller in this JVM because it is static; it does not coordinate separate
	 * processes.
	 */
	private static final ProcessModelLock processModelLock = new ProcessModelLock();

	/**
	 * A non-reentrant set of model ids being edited; a second tryLock for the same id fails at
	 * once instead of waiting.
	 */
	static class ProcessModelLock {
		private Set<Long> lockedIds = new HashSet<Long>();

		/**
		 * Check and add happen under the same monitor, so of two concurrent callers for one id
		 * exactly one succeeds and the other gets ConcurrentProcessModelModificationException.
		 */
		public synchronized void tryLock(Long processModelId)
				throws ConcurrentProcessModelModificationException {
			if (lockedIds.contains(processModelId)) {
				throw new ConcurrentProcessModelModificationException(
						processModelId);
			}
			lockedIds.add(processModelId);
		}

		public synchronized void unlock(Long processModelId) {
			lockedIds.remove(processModelId);
		}
	}

	/**
	 * Unmarshalling happens before the lock is taken, so a parse error never leaves an id locked;
	 * the finally block releases the id whether the merge succeeds or throws.
	 */
	@Transactional
	public ProcessModel mergeProcessModel(Quser quser, long processModelId,
			String processModelXml) throws ParseException,
			InvalidModelException, ConcurrentProcessModelModificationException {
		ProcessModel processModel = processParser.unmarshal(processModelXml);

		processModelLock.tryLock(processModelId);
		try {
			processModel = mergeProcessModel(quser, processModelId, processModel);
		} finally {
			processModelLock.unlock(processModelId);
		}
		return processModel;
	}

	@Transactional
	public ProcessModelInfo removeProcessModelInfo(long processModelInfoId) {
		ProcessModelInfo info = processModelInfoDao.find(processModelInfoId);
		// The latest-model pointer is cleared first so the definition no longer references a model
		// that is deleted below.
		info.setLatestProcessModel(null);

		starService.removeByProcessModelInfoId(info.getId());

		// Timer job and file removal failures are only logged; the models and the definition are
		// still deleted.
		try {
			schedulerService.removeJob(info);
		} catch (SchedulerException e) {
			log.error("プロセスモデル削除時のタイマージョブ削除エラー", e);
		}

		List<Qfile> qfiles = qfileDao.findByProcessModelInfo(info);
		try {
			fileRepository.removeFiles(qfiles);
		} catch (FileRepositoryIOException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
				// 削除は続行
			}
		}

		// Each model's instances and their data are deleted by bulk statements before the
		// definition itself is removed.
		for (ProcessModel model : info.getProcessModels()) {
			removeProcessModelFast(model);
		}
		info.getProcessModels().clear();

		processModelInfoDao.remove(info);

		return info;
	}

	@Transactional
	public void removeProcessModel(long processModelId) {
		ProcessModel model = processModelDao.find(processModelId);
		// The reference comparison works because both objects come from the same persistence
		// context; the latest model, active or stopped, cannot be deleted this way.
		if (model == model.getProcessModelInfo().getLatestProcessModel()) {
			throw new IllegalArgumentException(
					"稼働中もしくは休止中の最新プロセスモデルは削除できません。processModel<"
							+ processModelId + ">");
		}

		// Instances are removed one at a time through the DAO before the model, unlike the bulk
		// path in removeProcessModelFast.
		for (ProcessInstance instance : model.getProcessInstances()) {
			processInstanceDao.remove(instance);
		}

		processModelDao.remove(model);
	}

	@Transactional
	public void removeProcessModelFast(final ProcessModel processModel) {
		// Order matters: the first statement clears any definition's pointer to this model, then
		// every table keyed by process instance is emptied, and instances are deleted last so no
		// row still refers to a deleted instance.
		final String[] queries = new String[] {
				"update ProcessModelInfo as e set e.latestProcessModel=null where e.latestProcessModel = :pm",

				"delete ExecutingQuser as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete OfferedQuser as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete Workitem as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete EventInstance as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete SwimlaneInstance as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete Token as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceString as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceDiscussion as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceDecimal as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceLong as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceCurrency as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceDate as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceDatetime as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceSelect as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceSingleSelect as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceMultipleSelect as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceQuser as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceList as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceFile2 as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete InstanceFile as e where e.processInstance in (select i from ProcessInstance as i where i.processModel = :pm)",
				"delete ProcessInstance i where i.processModel = :pm" };

		jpaTemplate.execute(new JpaCallback<Long>() {
			@Override
			public Long doInJpa(EntityManager em) throws PersistenceException {
				for (String queryString : queries) {
					Query query = em.createQuery(queryString).setParameter(
							"pm", processModel);
					query.executeUpdate();
					// Flushing after each statement keeps later statements from running against
					// pending changes the bulk deletes have not yet seen.
					em.flush();
				}
				return null;
			}
		});
		// The bulk deletes bypass the in-memory model, so its instance list is replaced with an
		// empty one before the model itself is removed.
		processModel.setProcessInstances(new ArrayList<ProcessInstance>());

		processModelDao.remove(processModel);
	}

	/**
	 * Activation does not change the given model's role: it stays the working copy, and a new
	 * model built from its XML becomes the active latest version. The lock is held on the given
	 * model's id for the whole sequence.
	 */
	@Transactional
	public ProcessModel activateProcessModel(Quser quser,
			ProcessModel processModel)
			throws ConcurrentProcessModelModificationException {
		processModelLock.tryLock(processModel.getId());
		try {
			List<ActivityFormDesign> designs = activityFormDesignDao
					.findByProcessModel(processModel);
			startableQuserDao.removeByProcessModelInfoId(processModel
					.getProcessModelInfo().getId());
			// Numbering runs before the copy so the marshalled XML already carries final data
			// definition view orders and node numbers.
			setPddAndNodeNumber(processModel, designs);
			// The new model is created at version -1 so the XML merge in copyProcessModelXml
			// accepts it as an editable target.
			ProcessModel newModel = persistCreatingProcessModel(processModel
					.getProcessModelInfo());
			// copyProcessModelXml locks the new model's id, which differs from the id held here,
			// so the nested lock does not clash.
			newModel = copyProcessModelXml(quser, processModel, newModel);
			copyActivityFormDesigns(newModel, designs);
			newModel.setUpdateDatetime(processModel.getUpdateDatetime());
			newModel.setUpdateQuserId(processModel.getUpdateQuserId());
			newModel.setUpdateQuserName(processModel.getUpdateQuserName());
			processModelDao.merge(newModel);
			// Startable users of the whole definition were removed earlier and are computed again
			// from the newly active model.
			changeActive(quser, newModel);
			calculateAndPersistStartableQusers(newModel);

			// The working copy's update fields are cleared after their values were moved to the
			// new active model.
			processModel.setUpdateDatetime(null);
			processModel.setUpdateQuserId(null);
			processModel.setUpdateQuserName(null);
			processModelDao.merge(processModel);

			return newModel;
		} finally {
			processModelLock.unlock(processModel.getId());
		}
	}

	private void setPddAndNodeNumber(ProcessModel processModel,
			List<ActivityFormDesign> designs) {
		// Definitions are walked in view order and renumbered from 1 without gaps. Example: orders
		// 1, 2, 3 where the second is already activated and marked willDelete give two definitions
		// with orders 1 and 2.
		Collections.sort(processModel.getProcessDataDefinitions(),
				new ProcessDataDefinition.ViewOrderComparator());
		long viewOrder = 1L;

		Iterator<ProcessDataDefinition> iterator = processModel
				.getProcessDataDefinitions().iterator();
		while (iterator.hasNext()) {
			ProcessDataDefinition pdd = iterator.next();
			// A definition activated for the first time is only marked activated; the willDelete
			// flag is honoured only for ones activated earlier, which are then deleted and dropped
			// from the list.
			if (!pdd.isActivated()) {
				pdd.setActivated(true);
			} else {
				if (Objects.equal(Boolean.TRUE, pdd.getWillDelete())) {
					processDataDefinitionDao.remove(pdd);
					iterator.remove();
					continue;
				}
			}
			pdd.setViewOrder(viewOrder++);
			processDataDefinitionDao.merge(pdd);
		}

		// New node numbers continue after the highest number used across the definition's models;
		// with no number or a negative maximum they start at 0. Example: maximum 7 gives 8, 9, and
		// so on.
		Long maxNumber = nodeDao
				.queryMaxNumberByProcessModelInfo(processModel
						.getProcessModelInfo());
		long number = 0L;
		if (maxNumber != null && maxNumber >= 0L) {
			number = maxNumber + 1L;
		}
		// Maps each node's number before this step to its number after; allocated nodes map to
		// themselves so designs that use them survive setNumber.
		Map<Long, Long> nodeNumberMap = new HashMap<Long, Long>();
		for (Node node : processModel.getNodes()) {
			if (node.isNumberAllocated()) {
				if (log.isInfoEnabled()) {
					log.info("(not update) node id:" + node.getId()
							+ " number:" + node.getNodeNumber());
				}
				nodeNumberMap.put(node.getNodeNumber(), node.getNodeNumber());
			} else {
				// The old number is read before it is overwritten, since it is the key later used
				// to rewrite form designs.
				Long oldNumber = node.getNodeNumber();
				node.setNodeNumber(number++);
				nodeDao.merge(node);
				nodeNumberMap.put(oldNumber, node.getNodeNumber());

				if (log.isInfoEnabled()) {
					log.info("(update) node id:" + node.getId() + " number:"
							+ node.getNodeNumber());
				}
			}
		}
		// view中のnodeNumberを更新
		Iterator<ActivityFormDesign> designIterator = designs.iterator();
		// Designs that setNumber deletes are also taken out of the list, so they are not cloned
		// onto the new model.
		while (designIterator.hasNext()) {
			ActivityFormDesign design = designIterator.next();
			if (!setNumber(nodeNumberMap, design)) {
				designIterator.remove();
			}
		}
	}

	/**
	 * Same rule as node numbering: one above the definition's highest data definition number, or 0
	 * when there is none or it is negative.
	 */
	public long calculateMinimumPDDNumber(ProcessModel processModel) {
		Long maxNumber = processDataDefinitionDao
				.queryMaxNumberByProcessModelInfo(processModel
						.getProcessModelInfo());
		long number = 0L;
		if (maxNumber != null && maxNumber >= 0L) {
			number = maxNumber + 1L;
		}
		return number;
	}

	/**
	 * Returns false after deleting the design when its node number has no entry in the map;
	 * otherwise rewrites its numbers and merges it. A design with a null node number is never
	 * deleted here.
	 */
	private boolean setNumber(final Map<Long, Long> nodeNumberMap,
			ActivityFormDesign design) {
		// A negative number is replaced by the number the map gives for it; a non-negative one
		// must already appear as a key, meaning its node kept its number.
		if (design.getNodeNumber() != null) {
			if (design.getNodeNumber().longValue() < 0L) {
				Long oldNumber = design.getNodeNumber();
				if (!nodeNumberMap.containsKey(oldNumber)) {
					activityFormDesignDao.remove(design);
					return false;
				}
				design.setNodeNumber(nodeNumberMap.get(oldNumber));
			} else {
				if (!nodeNumberMap.containsKey(design.getNodeNumber())) {
					activityFormDesignDao.remove(design);
					return false;
				}
			}
		}

		// Every old-to-new pair is also applied to node numbers inside the design's content, not
		// only to its own node number field.
		for (Map.Entry<Long, Long> entry : nodeNumberMap.entrySet()) {
			design.replaceNodeNumber(entry.getKey().longValue(), entry
					.getValue().longValue());
		}

		activityFormDesignDao.merge(design);

		return true;
	}

	/**
	 * Copies the graph by marshalling the source and merging the XML into the target, so the
	 * target goes through the full validate, remove and re-persist path. Checked failures are
	 * rethrown as IOError.
	 */
	private ProcessModel copyProcessModelXml(Quser quser,
			ProcessModel copyFrom, ProcessModel copyTo) {
		Long copyFromVersion = copyFrom.getVersion();
		// The merge rejects XML whose version differs from the target's, so the source briefly
		// takes the target's version before marshalling and gets its own back afterwards.
		copyFrom.setVersion(copyTo.getVersion());

		try {
			String modelXml = processParser.marshal(copyFrom);
			copyTo = mergeProcessModel(quser, copyTo.getId().longValue(),
					modelXml);
		} catch (InvalidModelException e) {
			log.error("Error while copy process model", e);
			throw new IOError(e);
		} catch (ParseException e) {
			log.error("Error while copy process model", e);
			throw new IOError(e);
		} catch (ConcurrentProcessModelModificationException e) {
			log.error("Error while copy process model", e);
			throw new IOError(e);
		}
		copyFrom.setVersion(copyFromVersion);
		return copyTo;
	}

	/**
	 * Each design is cloned and persisted under the target; a null or empty list leaves the target
	 * without designs.
	 */
	private void copyActivityFormDesigns(ProcessModel copyTo,
			List<ActivityFormDesign> formDesigns) {
		if (CollectionUtils.isNotEmpty(formDesigns)) {
			for (ActivityFormDesign design : formDesigns) {
				ActivityFormDesign newDesign = design.clone();
				newDesign.setProcessModel(copyTo);
				activityFormDesignDao.persist(newDesign);
			}
		}
	}

	/**
	 * Both the stored valid flag and a fresh validation must pass; a failed revalidation is thrown
	 * as an Error.
	 */
	private void changeActive(Quser quser, ProcessModel processModel) {
		if (!processModel.getValid()) {
			throw new IllegalStateException("Process Model is not valid"
					+ processModel.getId());
		}

		ModelValidator validator = modelValidatorFactory.create();
		try {
			validator.validate(processModel);
		} catch (InvalidModelException e) {
			throw new Error(e);
		}

		ProcessModelInfo processModelInfo = processModel.getProcessModelInfo();
		ProcessModel activeProcessModel = processModelInfo
				.getLatestProcessModel();
		// The previous latest model is marked inactive and the new one gets the next version.
		// Example: previous version 3 gives 4; with no previous latest model it gets 1.
		if (activeProcessModel != null) {
			activeProcessModel.setState(false);
			processModelDao.merge(activeProcessModel);
			processModel.setVersion(activeProcessModel.getVersion()
					.longValue() + 1L);
		} else {
			processModel.setVersion(1L);
		}

		processModel.setState(true); // active
		processModel.setActivateQuserId(quser.getId());
		processModel.setActivateQuserName(quser.getName());
		processModel.setActivateDatetime(new CurrentTimestamp());

		processModelDao.merge(processModel);

		// Scheduler failures are rethrown as unchecked exceptions, which undoes the transaction
		// before the definition's latest pointer would be updated below.
		try {
			schedulerService.updateJob(processModel);
		} catch (SchedulerException e) {
			throw new SchedulingException(e.getMessage(), e);
		} catch (java.text.ParseException e) {
			log.error(e.getMessage(), e);
			throw new IOError(e);
		}

		processModelInfo.setLatestProcessModel(processModel);
		processModelInfoDao.merge(processModelInfo);
	}

	/**
	 * Delegates to the DAO without any per-model filtering.
	 */
	@Transactional(readOnly = true)
	public List<Activity> findStartableActivities() {
		return activityDao.findStartable();
	}

	/**
	 * Package-private; only start event nodes of the given model are considered.
	 */
	List<Activity> findStartableActivities(ProcessModel processModel) {
		List<Node> nodes = nodeDao.findByProcessModelAndEventType(
				processModel, Event.Type.START_EVENT);
		return transform(nodes);
	}

	private List<Activity> transform(List<Node> nodes) {
		List<Activity> startableActivities = new ArrayList<Activity>();
		for (Node node : nodes) {
			// An activity counts as startable only when the start event has exactly one outgoing
			// node and that node has an activity; any other start event is skipped.
			if (CollectionUtils.isEmpty(node.getOutNodes())
					|| node.getOutNodes().size() != 1) {
				continue;
			}
			Node next = node.getOutNodes().iterator().next();
			if (next.getActivity() == null) {
				continue;
			}
			startableActivities.add(next.getActivity());
		}

		return startableActivities;
	}

	/**
	 * Produces one entry per activity and membership pair returned by the allocation service, so
	 * an activity with no memberships adds nothing.
	 */
	List<StartableQuser> findStartableQusers(List<Activity> startableActivities)
			throws ParseException {
		List<StartableQuser> startableQusers = new ArrayList<StartableQuser>();
		for (Activity activity : startableActivities) {
			List<Membership> memberships = allocationService
					.findStartableQusers(activity);
			for (Membership membership : memberships) {
				StartableQuser startableQuser = new StartableQuser();
				startableQuser.setActivity(activity);
				startableQuser.setMembership(membership);
				startableQusers.add(startableQuser);
			}
		}
		return startableQusers;
	}

	/**
	 * The entries are persisted as computed; a ParseException from membership lookup is rethrown
	 * as an Error.
	 */
	List<StartableQuser> calculateAndPersistStartableQusers(
			ProcessModel processModel) {
		List<Activity> startableActivities = findStartableActivities(processModel);
		try {
			List<StartableQuser> startableQusers = findStartableQusers(startableActivities);
			for (StartableQuser startableQuser : startableQusers) {
				startableQuserDao.persist(startableQuser);
			}
			return startableQusers;
		} catch (ParseException e) {
			throw new Error(e);
		}
	}

	// プロセスモデル本体 -------
	/**
	 * ProcessModelInfoと紐付いたProcessModelを作成し永続化
	 * 
	 * @param processModelInfo
	 */
	private ProcessModel persistCreatingProcessModel(
			ProcessModelInfo processModelInfo) {
		// The model is persisted on its own and is not set as the definition's latest model;
		// version -1 is what mergeProcessModel later compares incoming XML against.
		ProcessModel processModel = new ProcessModel();

		processModel.setProcessModelInfo(processModelInfo);
		processModel.setVersion(-1L);

		processModel.persist();
		return processModel;
	}

	/**
	 * Touching each element forces the lazy collections to load while the read-only transaction is
	 * open, so the returned model can be used after it ends.
	 */
	@Transactional(readOnly = true)
	public ProcessModel findProcessModelAndGraphEntities(long processModelId) {
		ProcessModel processModel = processModelDao
				.findOrException(processModelId);
		for (Swimlane swimlane : processModel.getSwimlanes()) {
			swimlane.getId(); // select swimlane
		}
		for (Node node : processModel.getNodes()) {
			node.getId();
		}
		for (Flow flow : processModel.getFlows()) {
			flow.getId();
		}
		for (ProcessDataDefinition definition : processModel
				.getProcessDataDefinitions()) {
			definition.getId();
		}
		bindGraphEntities(processModel);
		return processModel;
	}

	/**
	 * Each modeler-view graph entity is attached to the first of swimlane, node or flow it points
	 * to; one that points to none is ignored.
	 */
	private void bindGraphEntities(ProcessModel processModel) {
		List<GraphEntity> graphEntities = graphEntityDao
				.findByProcessModelAndViewerType(processModel,
						GraphEntity.ViewerType.MODELER);
		for (GraphEntity graphEntity : graphEntities) {
			if (graphEntity.getSwimlane() != null) {
				graphEntity.getSwimlane().setCurrentGraphEntity(graphEntity);
			} else if (graphEntity.getNode() != null) {
				graphEntity.getNode().setCurrentGraphEntity(graphEntity);
			} else if (graphEntity.getFlow() != null) {
				graphEntity.getFlow().setCurrentGraphEntity(graphEntity);
			}

		}
	}

	@Transactional(readOnly = true)
	public String findProcessModelAsXml(ProcessModel processModel)
			throws ParseException {
		// A cache miss binds graph entities before marshalling so layout data is included in the
		// XML.
		String xml = processModelXmlCache.get(processModel.getId());

		if (xml == null) {
			bindGraphEntities(processModel);
			xml = processParser.marshal(processModel);
			// A creating version can still change through merges, so its XML is rebuilt on every
			// call and never cached.
			if (!processModel.isCreatingVersion()) {
				processModelXmlCache.put(processModel.getId(), xml);
			}
		}
		return xml;
	}

	/**
	 * The copy gets a new definition named with a "Copy of " prefix, the caller as creator, and a
	 * view priority of 0 when the source has none.
	 */
	@Transactional
	public ProcessModel copyAndSaveAsNewProcessModel(Quser quser,
			long processModelId) {
		ProcessModel baseModel = findProcessModelAndGraphEntities(processModelId);
		ProcessModelInfo baseModelInfo = baseModel.getProcessModelInfo();
		List<ActivityFormDesign> baseDesigns = activityFormDesignDao
				.findByProcessModel(baseModel);

		ProcessModel tempProcessModel = persistProcessModelInfo(quser,
				"Copy of " + baseModelInfo.getName(),
				baseModelInfo.getCategory(),
				baseModelInfo.getViewPriority() == null ? 0
						: baseModelInfo.getViewPriority().intValue(),
				baseModelInfo.getNote());

		ProcessModel newModel = copyProcessModelXml(quser, baseModel,
				tempProcessModel);

		ActivityFormDesign newDesign = null;
		List<ActivityFormDesign> newDesigns = new ArrayList<>();
		// Only HTML designs with no node number are carried over; node-bound designs are not
		// copied.
		for (ActivityFormDesign design : baseDesigns) {
			if (design.getNodeNumber() == null
					&& design.getType() == ActivityFormDesign.Type.HTML) {
				newDesign = design.clone();
				newDesign.setProcessModel(newModel);
				newDesigns.add(newDesign);
			}
		}
		processArchiveService.initializeProcessModel(newModel, newDesigns);

		if (newDesign != null) {
			activityFormDesignDao.persist(newDesign);
		}

		return newModel;
	}

	/**
	 * Discards edits by overwriting the creating version with the active version's XML and form
	 * designs. Fails with IllegalArgumentException when the model is not a creating version or its
	 * definition has no latest model.
	 */
	public ProcessModel undoCreatingVersion(Quser quser, long processModelId) {
		ProcessModel creatingVersion = processModelDao
				.findOrException(processModelId);

		if (!creatingVersion.isCreatingVersion()) {
			if (log.isErrorEnabled()) {
				log.error("not creating Version " + creatingVersion.toString());
			}
			throw new IllegalArgumentException();
		}
		ProcessModel activeVersion = creatingVersion.getProcessModelInfo()
				.getLatestProcessModel();
		if (activeVersion == null) {
			if (log.isErrorEnabled()) {
				log.error("no active version " + creatingVersion.toString());
			}
			throw new IllegalArgumentException();
		}
		Long activeVersionId = activeVersion.getId();
		// Clearing the persistence context and reloading makes the active version come from the
		// database rather than from instances already loaded.
		processModelDao.clear();
		activeVersion = findProcessModelAndGraphEntities(activeVersionId);
		copyProcessModelXml(quser, activeVersion, creatingVersion);

		// The draft's own designs are deleted before the active version's designs are cloned onto
		// it, so no duplicates remain.
		for (ActivityFormDesign design : activityFormDesignDao
				.findByProcessModel(creatingVersion)) {
			activityFormDesignDao.remove(design);
		}
		copyActivityFormDesigns(creatingVersion,
				activityFormDesignDao.findByProcessModel(activeVersion));
		return creatingVersion;
	}

	@Transactional
	public ProcessModel stopProcessModel(long processModelId) {
		ProcessModel processModel = processModelDao
				.findOrException(processModelId);
		processModel.setState(false);
		processModelDao.merge(processModel);
		try {
			schedulerService.updateJob(processModel);
		} catch (java.text.ParseException e) {
			log.error(e.getMessage(), e);
			throw new IllegalArgumentException(e);
		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
			throw new SchedulingException(e.getMessage(), e);
		}
		// Stopping removes the startable users of the whole definition, not only of this model.
		startableQuserDao.removeByProcessModelInfoId(processModel
				.getProcessModelInfo().getId());
		return processModel;
	}

	@Transactional
	public ProcessModel restartProcessModel(long processModelId) {
		ProcessModel processModel = processModelDao
				.findOrException(processModelId);
		// Restarting an already active model returns it unchanged, without touching the scheduler
		// or startable users.
		if (processModel.getState()) {
			if (log.isInfoEnabled()) {
				log.info("process model is already active. " + processModelId);
			}
			return processModel;
		}
		// Only the definition's latest model may be restarted, and only when its valid flag is
		// set; otherwise IllegalStateException.
		if (processModel.getProcessModelInfo().getLatestProcessModel() != processModel) {
			throw new IllegalStateException(
					"This version is not suitable to activate "
							+ processModelId);
		}
		if (!processModel.getValid()) {
			throw new IllegalStateException("This version is invalid"
					+ processModelId);
		}
		processModel.setState(true);
		processModelDao.merge(processModel);
		try {
			// Startable users are computed before the scheduler update; a scheduler failure is
			// rethrown unchecked, so both changes are undone together.
			calculateAndPersistStartableQusers(processModel);
			schedulerService.updateJob(processModel);
		} catch (java.text.ParseException e) {
			log.error(e.getMessage(), e);
			throw new IllegalArgumentException(e);
		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
			throw new SchedulingException(e.getMessage(), e);
		}
		return processModel;
	}

	/**
	 * Returns the model's timer start events in node order; an empty list when there are none.
	 */
	public List<Event> getTimerEvent(ProcessModel model) {
		List<Event> events = new ArrayList<Event>();
		for (Node node : model.getNodes()) {
			if (node.getNodeType() == Node.Type.EVENT
					&& node.getEvent().getEventType() == Event.Type.START_EVENT_TIMER) {
				events.add(node.getEvent());
			}
		}
		return events;
	}

	/**
	 * Returns null, after logging, when the definition is missing or reports no active model;
	 * otherwise its latest model.
	 */
	public ProcessModel findActiveProcessModel(long processModelInfoId) {
		ProcessModelInfo info = processModelInfoDao.find(processModelInfoId);
		if (info == null) {
			log.error("Can't find processModelInfo id:" + processModelInfoId);
			return null;
		}
		if (!info.hasActiveProcessModel()) {
			log.error("ProcessModelInfo id:" + processModelInfoId
					+ " is inactive");
			return null;
		}

		return info.getLatestProcessModel();
	}

}
