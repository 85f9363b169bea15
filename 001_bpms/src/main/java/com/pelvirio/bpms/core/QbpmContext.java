/*
 * Holds one user's working context: the authenticated Quser and the Spring ApplicationContext.
 * Every operation looks up the DAO or service bean it needs from that ApplicationContext on each
 * call instead of keeping references. Work-list queries filter by the stored user, and authority
 * checks go to QuserService. Workitem execution and form saving are forwarded to the PeQbpmContext
 * bean, and the add, update, persist and remove methods route each entity to the DAO for its type.
 * setApplicationContext must run before any operation, and the user-based queries also need
 * setQuser first. Each instance gets a sequential id from a class-wide counter.
 */
package com.pelvirio.bpms.core;

import com.pelvirio.bpms.core.dao.ActivityDao;
import com.pelvirio.bpms.core.dao.EventDao;
import com.pelvirio.bpms.core.dao.EventInstanceDao;
import com.pelvirio.bpms.core.dao.FlowConditionDao;
import com.pelvirio.bpms.core.dao.FlowDao;
import com.pelvirio.bpms.core.dao.GatewayDao;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.NodeDao;
import com.pelvirio.bpms.core.dao.ProcessDataAccessibilityDao;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.ProcessTriggerDao;
import com.pelvirio.bpms.core.dao.SwimlaneDao;
import com.pelvirio.bpms.core.dao.SwimlaneInstanceDao;
import com.pelvirio.bpms.core.dao.TokenDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.FlowCondition;
import com.pelvirio.bpms.core.model.Gateway;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.Persistable;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.ProcessTrigger;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.SwimlaneInstance;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

/**
 * BPMS 時のユーザーのコンテクストです.
 */
public class QbpmContext {
	private static final Logger log = LoggerFactory.getLogger(QbpmContext.class);

	/**
	 * 認証済みユーザー
	 */
	private Quser quser;
	/**
	 * This is the source of all DAO and service beans. It stays null until setApplicationContext
	 * is called, which QbpmContextFactoryBean does in afterPropertiesSet.
	 */
	private ApplicationContext applicationContext;

	/**
	 * インスタンスごとに採番される識別子
	 */
	private int id = -1;
	/**
	 * The counter is shared by all instances and only changed inside the class-level lock in the
	 * constructor. So the first context gets id 1, the second gets 2, and no two share an id.
	 */
	private static int idCount = 0;

	/**
	 * The constructor locks on the class object so that concurrent construction cannot read the
	 * same counter value. This happens, for example, when several threads first touch the
	 * ThreadLocal in QbpmConfiguration at once.
	 */
	public QbpmContext() {
		synchronized (QbpmContext.class) {
			id = ++idCount;
		}
	}

	public int getId() {
		return id;
	}

	public Quser getQuser() {
		return quser;
	}

	public void setQuser(Quser quser) {
		this.quser = quser;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Only the user is forgotten; the ApplicationContext and id stay. Bean lookups keep working,
	 * but the user-based queries no longer have a user to read.
	 */
	public void clear() {
		quser = null;
	}

	/*
	 * Workitem
	 */

	public List<Workitem> findAllocatedAndStartedWorkitems() {
		// The query reads quser.getId(), so it needs a user to have been set.
		return applicationContext.getBean(WorkitemDao.class).findAllocatedAndStartedByQuserId(quser.getId());
	}

	public List<Workitem> findOfferedWorkitems() {
		return applicationContext.getBean(WorkitemDao.class).findOfferedByOfferedQuser(quser);
	}

	/**
	 * Fills the given lists with the user's offered workitems, allocated or started workitems, and
	 * team tasks.
	 */
	public void findWorkitems(List<Workitem> offeredWorkitems, List<Workitem> workitems, List<Workitem> teamTasks) {
		// The three lists are appended to, not replaced. Entries already in them stay, and nothing
		// is de-duplicated. The lists are filled by separate queries in this order: offered, then
		// allocated or started, then team tasks.
		offeredWorkitems.addAll(findOfferedWorkitems());
		workitems.addAll(findAllocatedAndStartedWorkitems());
		teamTasks.addAll(applicationContext.getBean(WorkitemDao.class).findTeamByQuserId(quser.getId()));
	}

	public void executeWorkitem(Long workitemId, WorkitemForm workitemForm) {
		// The execution logic is in the PeQbpmContext bean; this method only passes the workitem
		// id and form on, without checks of its own.
		applicationContext.getBean(PeQbpmContext.class).executeWorkitem(workitemId, workitemForm);
	}

	public void saveInputData(Long workitemId, WorkitemForm form) {
		applicationContext.getBean(PeQbpmContext.class).saveInputData(workitemId, form);
	}

	public void saveInputData(Long workitemId, WorkitemForm form, boolean proceed) {
		// proceed is passed through unchanged, and PeQbpmContext decides its effect.
		applicationContext.getBean(PeQbpmContext.class).saveInputData(workitemId, form, proceed);
	}

	@Transactional(readOnly = true)
	public List<Workitem> findGroupWorkitems() {
		// This collects the ids of the groups whose workitems the user can see. That is every
		// group the user is a member of, plus all descendant groups of any group where the user's
		// role is "_leader". Example: a member of group 3 who leads group 5 gets {3, 5} plus
		// whatever findDescendantQgroups(5) returns, such as 6 and 7. The HashSet drops the
		// duplicate if a descendant list repeats a group.
		Set<Long> qgroupIds = new HashSet<Long>();
		for (Membership m : applicationContext.getBean(MembershipDao.class).findByQuser(quser)) {
			if ("_leader".equals(m.getRole())) {
				for (Qgroup qgroup : applicationContext.getBean(QgroupService.class).findDescendantQgroups(m.getQgroup().getId())) {
					qgroupIds.add(qgroup.getId());
				}
			}
			qgroupIds.add(m.getQgroup().getId());
		}
		// With no memberships, the DAO is never called and an empty list is returned, so no query
		// is run with an empty id set.
		if (qgroupIds.size() == 0) {
			return new ArrayList<>();
		}

		// Only workitems in the ALLOCATED, STARTED or SUSPENDED state are returned; workitems in
		// any other state are left out.
		Set<Workitem.State> states = new HashSet<Workitem.State>();
		states.add(Workitem.State.ALLOCATED);
		states.add(Workitem.State.STARTED);
		states.add(Workitem.State.SUSPENDED);

		return applicationContext.getBean(WorkitemDao.class).findByAllocatedQgroupIdsAndStates(qgroupIds, states);
	}

	public ProcessModel findProcessModel(long processModelId) {
		return applicationContext.getBean(ProcessModelDao.class).findOrException(processModelId);
	}

	/**
	 * @throws AuthorityViolationException
	 *             アクセス権限がない場合。
	 */
	public ProcessAuthority.Type[] checkProcessAuthority(ProcessModelInfo processModelInfo, ProcessAuthority.Type... types) throws AuthorityViolationException {
		// QuserService decides whether the user holds the given types for this process model. The
		// result is whatever array that service returns.
		return applicationContext.getBean(QuserService.class).checkProcessAuthority(quser, processModelInfo, types);
	}

	/**
	 * @throws AuthorityViolationException
	 *             アクセス権限がない場合。
	 */
	public ProcessAuthority.Type[] checkProcessAuthority(ProcessAuthority.Type[] types) {
		// Unlike checkSystemAuthority, neither process overload tests for a null user here; the
		// stored quser is handed to QuserService as it is.
		return applicationContext.getBean(QuserService.class).checkProcessAuthority(quser, types);
	}

	/**
	 * @throws AuthorityViolationException
	 *             アクセス権限がない場合。
	 */
	public SystemAuthority.Type[] checkSystemAuthority(SystemAuthority.Type... types) {
		// A context with no user is refused here, before QuserService is consulted, so an
		// unauthenticated caller always gets AuthorityViolationException.
		if (quser == null) {
			throw new AuthorityViolationException();
		}
		return applicationContext.getBean(QuserService.class).checkSystemAuthority(quser, types);
	}

	@Transactional(readOnly = true)
	public List<Qgroup> findQgroups() {
		return applicationContext.getBean(QgroupService.class).findQgroupsWithMembers();
	}

	/*
	 * crud
	 */

	@Transactional
	public void add(Workitem workitem) {
		// Every add method calls its DAO's persist, and every update method calls its DAO's merge.
		// Each pair targets the DAO for that one entity type.
		applicationContext.getBean(WorkitemDao.class).persist(workitem);
	}

	@Transactional
	public void update(Workitem workitem) {
		applicationContext.getBean(WorkitemDao.class).merge(workitem);
	}

	@Transactional
	public void add(EventInstance eventInstance) {
		applicationContext.getBean(EventInstanceDao.class).persist(eventInstance);
	}

	@Transactional
	public void update(EventInstance eventInstance) {
		applicationContext.getBean(EventInstanceDao.class).merge(eventInstance);
	}

	@Transactional
	public void add(Token token) {
		applicationContext.getBean(TokenDao.class).persist(token);
	}

	@Transactional
	public void update(Token token) {
		applicationContext.getBean(TokenDao.class).merge(token);
	}

	@Transactional
	public void add(SwimlaneInstance swimlaneInstance) {
		applicationContext.getBean(SwimlaneInstanceDao.class).persist(swimlaneInstance);
	}

	@Transactional
	public void update(SwimlaneInstance swimlaneInstance) {
		applicationContext.getBean(SwimlaneInstanceDao.class).merge(swimlaneInstance);
	}

	@Transactional
	public void add(ProcessInstance processInstance) {
		applicationContext.getBean(ProcessInstanceDao.class).persist(processInstance);
	}

	@Transactional
	public void update(ProcessInstance processInstance) {
		applicationContext.getBean(ProcessInstanceDao.class).merge(processInstance);
	}

	/*
	 * Generic Entity methods
	 */

	@Transactional
	public void persist(Persistable entity) {
		// Dispatch uses a chain of instanceof checks, and the first match wins. If one model type
		// extended another listed type, the earlier branch would take it. An entity of a type not
		// listed falls through every branch and nothing is stored.
		if (entity instanceof ProcessModel) {
			applicationContext.getBean(ProcessModelDao.class).persist((ProcessModel) entity);
		} else if (entity instanceof ProcessModelInfo) {
			applicationContext.getBean(ProcessModelInfoDao.class).persist((ProcessModelInfo) entity);
		} else if (entity instanceof Swimlane) {
			applicationContext.getBean(SwimlaneDao.class).persist((Swimlane) entity);
		} else if (entity instanceof Node) {
			applicationContext.getBean(NodeDao.class).persist((Node) entity);
		} else if (entity instanceof Activity) {
			applicationContext.getBean(ActivityDao.class).persist((Activity) entity);
		} else if (entity instanceof ProcessDataAccessibility) {
			applicationContext.getBean(ProcessDataAccessibilityDao.class).persist((ProcessDataAccessibility) entity);
		} else if (entity instanceof ProcessDataDefinition) {
			applicationContext.getBean(ProcessDataDefinitionDao.class).persist((ProcessDataDefinition) entity);
		} else if (entity instanceof Event) {
			applicationContext.getBean(EventDao.class).persist((Event) entity);
		} else if (entity instanceof Gateway) {
			applicationContext.getBean(GatewayDao.class).persist((Gateway) entity);
		} else if (entity instanceof Flow) {
			applicationContext.getBean(FlowDao.class).persist((Flow) entity);
		} else if (entity instanceof FlowCondition) {
			applicationContext.getBean(FlowConditionDao.class).persist((FlowCondition) entity);
		} else if (entity instanceof ProcessInstance) {
			applicationContext.getBean(ProcessInstanceDao.class).persist((ProcessInstance) entity);
		} else if (entity instanceof SelectItem) {
			// SelectItem has no typed DAO class here, so the GenericJpaDao bean registered under
			// the name "selectItemDao" is looked up by name.
			applicationContext.getBean("selectItemDao", GenericJpaDao.class).persist((SelectItem) entity);
		} else if (entity instanceof ProcessTrigger) {
			applicationContext.getBean(ProcessTriggerDao.class).persist((ProcessTrigger) entity);
		}
	}

	@Transactional
	public void remove(Persistable persistable) {
		// This covers fewer types than persist. ProcessInstance, SelectItem and ProcessTrigger
		// have no branch, so passing one of them, or any unlisted type, removes nothing.
		if (persistable instanceof ProcessModel) {
			applicationContext.getBean(ProcessModelDao.class).remove((ProcessModel) persistable);
		} else if (persistable instanceof ProcessModelInfo) {
			applicationContext.getBean(ProcessModelInfoDao.class).remove((ProcessModelInfo) persistable);
		} else if (persistable instanceof Swimlane) {
			Swimlane sw = (Swimlane) persistable;
			applicationContext.getBean(SwimlaneDao.class).remove(sw);
		} else if (persistable instanceof Node) {
			applicationContext.getBean(NodeDao.class).remove((Node) persistable);
		} else if (persistable instanceof Activity) {
			applicationContext.getBean(ActivityDao.class).remove((Activity) persistable);
		} else if (persistable instanceof ProcessDataAccessibility) {
			applicationContext.getBean(ProcessDataAccessibilityDao.class).remove((ProcessDataAccessibility) persistable);
		} else if (persistable instanceof ProcessDataDefinition) {
			applicationContext.getBean(ProcessDataDefinitionDao.class).remove((ProcessDataDefinition) persistable);
		} else if (persistable instanceof Event) {
			applicationContext.getBean(EventDao.class).remove((Event) persistable);
		} else if (persistable instanceof Gateway) {
			applicationContext.getBean(GatewayDao.class).remove((Gateway) persistable);
		} else if (persistable instanceof Flow) {
			applicationContext.getBean(FlowDao.class).remove((Flow) persistable);
		} else if (persistable instanceof FlowCondition) {
			applicationContext.getBean(FlowConditionDao.class).remove((FlowCondition) persistable);
		}
	}
}
