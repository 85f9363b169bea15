/*
 * A Spring-wired service for process managers and history viewers, working on behalf of the user
 * held by the current QbpmContext. It lists the process model infos that user holds authorities
 * on, and searches process instances and workitems within those infos. It also stops or deletes
 * instances, reallocates workitems, and exports models and instances as UTF-8 XML streams.
 * Authorization is declared per method with @ProcessAuthorized, giving the accepted authority
 * types and, for single-entity methods, the target class that the id argument refers to. Read
 * methods touch lazy associations while their transaction is open, so callers can use the returned
 * entities after it closes.
 */
package com.pelvirio.bpms.core;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvirio.bpms.archiver.ProcessInstanceParser;
import com.pelvirio.bpms.archiver.ProcessParser;
import com.pelvirio.bpms.core.dao.ExecutingQuserDao;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.OfferedQuserDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoStatsDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.dao.WorkitemViewDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.OfferedQuser;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessAuthority.Type;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.ProcessModelInfoStats;
import com.pelvirio.bpms.core.model.ProcessModelInfoView;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.search.processinstance.WorkitemCriteria;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.security.ProcessAuthorized;
import com.pelvirio.bpms.core.service.AllocationService;
import com.pelvirio.bpms.core.service.ProcessInstanceSearchService;
import com.pelvirio.bpms.core.service.ProcessModelService;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.core.service.WorkitemSearchService;
import com.pelvirio.bpms.util.SearchResult;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no per-call state of its own: the acting user always comes from the thread's current
 * QbpmContext, and all collaborators are injected.
 */
public class PimQbpmContext {

  /**
   * Every collaborator is field-injected by Spring, so an instance created with new has all of
   * these null.
   */
  @Autowired
  private QuserService quserService;

  @Autowired
  private ProcessModelService processModelService;

  @Autowired
  private ProcessInstanceParser processInstanceParser;

  @Autowired
  private ProcessInstanceSearchService processInstanceSearchService;

  @Autowired
  private WorkitemSearchService workitemSearchService;

  @Autowired
  private AllocationService allocationService;

  @Autowired
  private ProcessModelInfoDao processModelInfoDao;

  @Autowired
  private ProcessModelDao processModelDao;

  @Autowired
  private ProcessInstanceDao processInstanceDao;

  @Autowired
  private WorkitemDao workitemDao;

  @Autowired
  private WorkitemViewDao workitemViewDao;

  @Autowired
  private MembershipDao membershipDao;

  @Autowired
  private OfferedQuserDao offeredQuserDao;

  @Autowired
  private ProcessParser processParser;

  @Autowired
  private ExecutingQuserDao executingQuserDao;

  @Autowired
  private ProcessModelInfoStatsDao processModelInfoStatsDao;

  /**
   * Looked up on each call rather than cached, so each method sees the context current on the
   * calling thread.
   */
  private QbpmContext getQbpmContext() {
    return QbpmConfiguration.getCurrentQbpmContext();
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
      Type.PROCESS_DATA_HISTORY_VIEWER }, target = ProcessModelInfo.class)
  @Transactional(readOnly = true)
  public ProcessModelInfo findAuthorizedProcessModelInfo(long processModelInfoId) {
    ProcessModelInfo processModelInfo = processModelInfoDao.findOrException(processModelInfoId);

    // A process model info has no latest model until it has been preprocessed, so the null check
    // avoids an exception for such infos.
    if (processModelInfo.getLatestProcessModel() != null) {
      // Reading the id initializes the latest model association inside the read-only transaction,
      // so callers can use it after the method returns.
      processModelInfo.getLatestProcessModel().getId();
    }

    return processModelInfo;
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
      Type.PROCESS_DATA_HISTORY_VIEWER })
  public List<ProcessModelInfo> findAuthorizedProcessModelInfos() {
    // A null category turns off category filtering, so every preprocessed info the user is
    // authorized for is returned.
    return findAuthorizedProcessModelInfos(null);
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
      Type.PROCESS_DATA_HISTORY_VIEWER })
  public List<ProcessModelInfo> findAuthorizedProcessModelInfos(String category) {
    // Must list the same three types as the annotation above; if the two differ, the caller passes
    // the check but gets a list filtered by another set.
    Type[] types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER, Type.PROCESS_DATA_HISTORY_VIEWER };
    return findAuthorizedProcessModelInfos(types, category);
  }

  private List<ProcessModelInfo> findAuthorizedProcessModelInfos(Type[] types, String category) {
    Quser quser = getQbpmContext().getQuser();
    if (quser == null) {
      // Fails fast when no user is bound to the current context, instead of querying with a null
      // user.
      throw new RuntimeException("QbpmContext.getQuser() is null");
    }
    // The returned list is pruned in place with Iterator.remove, so quserService must return a
    // modifiable list.
    List<ProcessModelInfo> infos = quserService.findProcessModelInfos(quser, types);

    // 前処理がされていないプロセスを一覧・カテゴリに含めないようにする
    Iterator<ProcessModelInfo> iterator = infos.iterator();
    while (iterator.hasNext()) {
      ProcessModelInfo info = iterator.next();
      // Infos that are not preprocessed are dropped whatever their category.
      if (info.getLatestProcessModel() == null) {
        // 未前処理だったら
        iterator.remove(); // 除去
      } else {
        if (category != null) { // カテゴリ指定ありのとき
          // StringUtils.equals is null-safe: with category "sales", an info whose category is null
          // or "hr" is removed, and only "sales" infos stay.
          if (!StringUtils.equals(category, info.getCategory())) { // カテゴリが違っていたら
            iterator.remove(); // 除去
          }
        }
      }
    }
    return infos;
  }

  public List<String> findAuthorizedProcessModelInfoCategories() {
    // Goes through the no-argument overload, so categories of infos that are not preprocessed
    // never appear. The HashSet removes duplicates, for example three infos in "hr" and one in
    // "sales" give {"hr", "sales"}.
    Set<String> categories = Sets
        .newHashSet(Iterables.transform(findAuthorizedProcessModelInfos(), new Function<ProcessModelInfo, String>() {
          @Override
          public String apply(ProcessModelInfo info) {
            return info.getCategory();
          }
        }));

    List<String> categoryList = Lists.newArrayList(categories);
    // Sorted into natural String order so the category list is stable between calls.
    Collections.sort(categoryList);
    return categoryList;
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
      Type.PROCESS_DATA_HISTORY_VIEWER })
  public List<ProcessModelInfoView> findAuthorizedProcessModelInfoViews() {
    // Unlike findAuthorizedProcessModelInfos, this method reads the user's ProcessAuthority
    // entries directly. It does not drop infos that are not preprocessed, and it does not check
    // the user for null.
    final EnumSet<Type> types = EnumSet.of(Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
        Type.PROCESS_DATA_HISTORY_VIEWER);
    Quser quser = getQbpmContext().getQuser();
    // Authorities are loaded on demand and cached on the Quser object, so a later call with the
    // same user skips the lookup.
    if (quser.getProcessAuthorities() == null) {
      quserService.findAndSetProcessAuthority(quser);
    }

    // A TreeMap with no comparator relies on ProcessModelInfo's natural ordering. It both merges
    // authorities per info and makes the views come out in that order.
    SortedMap<ProcessModelInfo, ProcessModelInfoView> infoViews = Maps.newTreeMap();
    for (ProcessAuthority authority : quser.getProcessAuthorities()) {
      Type type = authority.getAuthority();
      if (types.contains(type)) {
        ProcessModelInfo info = authority.getProcessModelInfo();
        if (infoViews.containsKey(info)) {
          // Merges a second authority on the same info into the existing view. For example,
          // MANAGER and HISTORY_VIEWER on info A give one view with both types, not two views.
          infoViews.get(info).getAuthorities().add(type);
        } else {
          ProcessModelInfoView view = new ProcessModelInfoView(authority.getProcessModelInfo());
          // EnumSet.of returns a mutable set, which the add above depends on when a later
          // authority for the same info arrives.
          view.setAuthorities(EnumSet.of(type));
          infoViews.put(info, view);
        }
      }
    }

    return Lists.newArrayList(infoViews.values());
  }

  /**
   * 各プロセスインスタンスの処理件数を月ごとに集計する
   * 担当しているプロセスはすべて集計する
   */
  public List<ProcessModelInfoStats> statistics(int year, int month) {
    List<ProcessModelInfo> infos = findAuthorizedProcessModelInfos();
    // Lists.transform gives a lazy view, so each id is read from the infos when the DAO iterates
    // the list. A user with no authorized infos yields an empty id list.
    List<Long> ids = Lists.transform(infos, new Function<ProcessModelInfo, Long>() {
      @Override
      public Long apply(ProcessModelInfo info) {
        return info.getId();
      }
    });
    return processModelInfoStatsDao.queryListProcessInstanceCount(ids, year, month);
  }

  /*******************************
   * ProcessInstance
   *******************************/

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
      Type.PROCESS_DATA_HISTORY_VIEWER }, target = ProcessModelInfo.class)
  @Transactional(readOnly = true)
  public SearchResult<ProcessInstanceView> findAuthorizedProcessInstances(Long processModelInfoId,
      ProcessInstanceCriteria criteria, int maxResult) {
    // Starts at offset 0, so maxResult acts as the page size of the first page.
    return findAuthorizedProcessInstances(processModelInfoId, criteria, 0, maxResult);
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
      Type.PROCESS_DATA_HISTORY_VIEWER }, target = ProcessModelInfo.class)
  @Transactional(readOnly = true)
  public SearchResult<ProcessInstanceView> findAuthorizedProcessInstances(Long processModelInfoId,
      ProcessInstanceCriteria criteria, int start, int limit) {
    SearchResult<ProcessInstanceView> processInstances;
    // A null or negative id means "all infos this user is authorized for" rather than one info.
    if (processModelInfoId != null && processModelInfoId >= 0) {
      ProcessModelInfo processModelInfo = processModelInfoDao.findOrException(processModelInfoId);

      // データ履歴閲覧権限が無い場合, criteria に検索項目が混入していたら除去する
      if (criteria.getDataCriteria() != null && criteria.getDataCriteria().size() != 0) {
        if (getQbpmContext().getQuser().hasProcessAuthority(processModelInfo, Type.PROCESS_DATA_HISTORY_VIEWER)) {
          // データ履歴閲覧権限があれば検索項目をそのまま使う
        } else {
          // Without PROCESS_DATA_HISTORY_VIEWER on this info, data-value search conditions are
          // silently discarded, not rejected.
          criteria.getDataCriteria().clear();
        }
      }

      processInstances = processInstanceSearchService.findAuthorized(start, limit, processModelInfo, criteria);
    } else {
      // This branch passes the criteria through unchanged, including any data criteria, and
      // searches across every authorized preprocessed info.
      Collection<ProcessModelInfo> infos = findAuthorizedProcessModelInfos();
      processInstances = processInstanceSearchService.findAuthorized(start, limit, infos, criteria);
    }
    return processInstances;
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
      Type.PROCESS_DATA_HISTORY_VIEWER }, target = ProcessModelInfo.class)
  @Transactional(readOnly = true)
  public SearchResult<ProcessInstanceView> findAuthorizedProcessInstances(Long processModelInfoId) {
    ProcessInstanceCriteria criteria = new ProcessInstanceCriteria();
    criteria.setProcessModelInfoId(processModelInfoId);
    // Integer.MAX_VALUE - 1 serves as the limit, so in practice every matching instance is
    // returned in one result.
    return findAuthorizedProcessInstances(processModelInfoId, criteria, 0, Integer.MAX_VALUE - 1);
  }

  /**
   * Applies the same rule as findAuthorizedProcessInstances: a non-negative id gives a one-element
   * set for that info, and otherwise the user's authorized preprocessed infos are used.
   */
  private Collection<ProcessModelInfo> prepareProcessModelInfos(Long processModelInfoId) {
    Collection<ProcessModelInfo> infos;
    if (processModelInfoId != null && processModelInfoId >= 0) {
      ProcessModelInfo processModelInfo = processModelInfoDao.findOrException(processModelInfoId);
      infos = new HashSet<ProcessModelInfo>();
      infos.add(processModelInfo);
    } else {
      infos = findAuthorizedProcessModelInfos();
    }
    return infos;
  }

  @ProcessAuthorized(types = { Type.PROCESS_HISTORY_VIEWER, Type.PROCESS_INSTANCE_MANAGER,
      Type.PROCESS_DATA_HISTORY_VIEWER }, target = ProcessInstance.class)
  @Transactional(readOnly = true)
  public ProcessInstance findProcessInstance(long processInstanceId) {
    ProcessInstance processInstance = processInstanceDao.findOrException(processInstanceId);
    // トランザクション内で関連を読み込んでおく
    for (Token token : processInstance.getActiveValidTokens()) {
      token.getNode().getName();
    }
    for (Workitem workitem : processInstance.getWorkitems()) {
      workitem.getId();
    }
    for (EventInstance ei : processInstance.getEventInstances()) {
      ei.getId();
    }
    return processInstance;
  }

  @Transactional
  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER }, target = ProcessInstance.class)
  public ProcessInstance stopProcessInstance(Long processInstanceId) {
    ProcessInstance processInstance = processInstanceDao.findOrException(processInstanceId);
    // Runs in a writable transaction, so changes that stop() makes to the managed entity are
    // written when the transaction commits.
    processInstance.stop();
    return processInstance;
  }

  @Transactional
  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER }, target = ProcessInstance.class)
  public ProcessInstance deleteProcessInstance(Long processInstanceId) {
    ProcessInstance processInstance = processInstanceDao.findOrException(processInstanceId);
    // The entity is returned after delete() so the caller still has its data for display.
    processInstance.delete();
    return processInstance;
  }

  /*******************************
   * Workitem
   *******************************/

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
      Type.PROCESS_DATA_HISTORY_VIEWER }, target = ProcessModelInfo.class)
  @Transactional(readOnly = true)
  public SearchResult<WorkitemView> findAuthorizedWorkitems(Long processModelInfoId, WorkitemCriteria criteria,
      int start, int limit) {
    // Resolves the target infos before defaults are applied; an unknown non-negative id fails
    // here.
    Collection<ProcessModelInfo> infos = prepareProcessModelInfos(processModelInfoId);
    /* デフォルトの条件を追加する */
    if (criteria.getStates() == null || criteria.getStates().isEmpty()) {
      criteria.setStates(EnumSet.allOf(ProcessInstance.State.class));
    }
    // The same default applies to workitem states: no filter given means every Workitem.State.
    if (criteria.getWorkitemStates() == null || criteria.getWorkitemStates().isEmpty()) {
      criteria.setWorkitemStates(EnumSet.allOf(Workitem.State.class));
    }

    return workitemSearchService.findAuthorizedViews(start, limit, infos, criteria);
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER,
      Type.PROCESS_DATA_HISTORY_VIEWER }, target = ProcessModelInfo.class)
  @Transactional(readOnly = true)
  public SearchResult<WorkitemView> findAuthorizedWorkitems(Long processModelInfoId) {
    // A fresh WorkitemCriteria has no states set, so the defaults above make this overload return
    // workitems in every state.
    return findAuthorizedWorkitems(processModelInfoId, new WorkitemCriteria(), 0, Integer.MAX_VALUE - 1);
  }

  @Transactional
  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER }, target = Workitem.class)
  public List<Workitem> reallocateWorkitem(long workitemId, Membership membership, boolean multiReallocate) {
    // Uses find, not findOrException as other lookups here do.
    Workitem workitem = workitemDao.find(workitemId);

    // Team swimlanes go through reallocateTeamTask and return a one-element list holding the
    // workitem itself. Every other swimlane type returns the workitems that the allocation service
    // reports under FAILED. The two branches therefore give lists with different meanings.
    if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Swimlane.Type.TEAM) {

      allocationService.reallocateTeamTask(workitem, getQbpmContext().getQuser(), membership);

      List<Workitem> workitems = new LinkedList<Workitem>();
      workitems.add(workitem);
      return workitems;
    }

    return allocationService.reallocate(workitem, getQbpmContext().getQuser(), membership, multiReallocate)
        .get(Workitem.State.FAILED);
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER })
  public List<WorkitemView> findNoOfferedAllocatedWorkitems() {
    Type[] types = { Type.PROCESS_INSTANCE_MANAGER };
    // Narrowed to PROCESS_INSTANCE_MANAGER only, so infos the user can merely view are excluded,
    // and so are infos that are not preprocessed.
    List<ProcessModelInfo> processModelInfos = findAuthorizedProcessModelInfos(types, null);
    if (processModelInfos.size() == 0) {
      // Returns early with a new empty list, so the DAO is never queried with an empty info
      // collection.
      return new ArrayList<WorkitemView>();
    }

    return workitemViewDao.findNoOfferedAllocated(processModelInfos);
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER }, target = Workitem.class)
  public Workitem findWorkitem(long workitemId) throws AuthorityViolationException {
    return workitemDao.find(workitemId);
  }

  /**
   * OfferedQuser => (Quser, membership) 配送可能な処理能力
   */
  public List<OfferedQuser> findOfferedQusersByProcessInstanceId(long processInstanceId) {
    // Carries no @ProcessAuthorized annotation and uses find. Each offered user's membership and
    // its Quser name are touched so they are loaded before return.
    ProcessInstance processInstance = processInstanceDao.find(processInstanceId);
    List<OfferedQuser> offeredQusers = offeredQuserDao.findByProcessInstance(processInstance);
    for (OfferedQuser quser : offeredQusers) {
      quser.getMembership().getQuser().getName(); // 関連を読み込んでおく
    }
    return offeredQusers;
  }

  /**
   * OfferedQuser => (Quser, membership) 配送可能な処理能力
   */
  public List<OfferedQuser> findOfferedQusersByWorkitemId(Long workitemId) {
    Workitem workitem = findWorkitem(workitemId);
    List<OfferedQuser> offeredQusers;
    // Only a workitem in the OFFERED state is looked up for offered users; in every other state
    // the result is an empty list.
    if (workitem.getState() == Workitem.State.OFFERED) {
      offeredQusers = offeredQuserDao.findByWorkitem(workitem);
    } else {
      offeredQusers = new ArrayList<OfferedQuser>() {
      };
    }
    for (OfferedQuser quser : offeredQusers) {
      quser.getMembership(); // 関連を読み込んでおく
    }
    return offeredQusers;
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_DATA_HISTORY_VIEWER,
      Type.PROCESS_HISTORY_VIEWER }, target = ProcessModel.class)
  @Transactional(readOnly = true)
  public InputStream findProcessModelAsXml(Long processModelId) throws ParseException {
    // Resolves the model by its own id; the annotation's target is ProcessModel, so the argument
    // is a model id, not an info id.
    ProcessModel processModel = processModelDao.findOrException(processModelId);
    String xml = processModelService.findProcessModelAsXml(processModel);
    try {
      // UTF-8 is a charset every Java platform must support, so the catch branch is not expected
      // to run. If it did, the checked exception would be rethrown as an IOError.
      return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new IOError(e);
    }
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_DATA_HISTORY_VIEWER,
      Type.PROCESS_HISTORY_VIEWER }, target = ProcessModelInfo.class)
  @Transactional(readOnly = true)
  public InputStream findLatestProcessModelAsXml(Long processModelInfoId) throws ParseException {
    ProcessModelInfo info = processModelInfoDao.findOrException(processModelInfoId);
    if (info.getLatestProcessModel() == null) {
      // An info that exists but has no preprocessed model is reported as EntityNotFoundException,
      // the same type used for a missing entity.
      throw new EntityNotFoundException();
    }
    Long processModelId = info.getLatestProcessModel().getId();

    // Only the id is kept. The DAO is cleared before the lookup, so the model is fetched again by
    // id instead of reusing the instance reached through info.
    processModelDao.clear();
    ProcessModel processModel = processModelDao.findOrException(processModelId);
    String xml = processModelService.findProcessModelAsXml(processModel);
    try {
      return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new IOError(e);
    }
  }

  @ProcessAuthorized(types = { Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_DATA_HISTORY_VIEWER,
      Type.PROCESS_HISTORY_VIEWER }, target = ProcessInstance.class)
  @Transactional(readOnly = true)
  public InputStream findProcessInstanceAsXml(Long processInstanceId) throws ParseException {
    ProcessInstance processInstance = processInstanceDao.findOrException(processInstanceId);
    // The whole instance is marshalled into one string in memory before it is wrapped as a stream,
    // so memory use grows with the size of the instance.
    String xml = processInstanceParser.marshal(processInstance);
    try {
      return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new IOError(e);
    }
  }

}
