/*
 * Persistent JPA entity for one unit of human work, created when a process token reaches an
 * activity node, recording its state, timestamps, assigned user and group. Each lifecycle method
 * sets the state and timestamps, then persist() saves through an Executor built from the token
 * and, when the state differs from prevState, calls the matching WorkitemEventHandler method. Most
 * transitions also write a process log entry. create() schedules a timeout job when a time limit
 * was assigned, and finish() removes it before telling the token the node is done. Collaborators
 * are fetched from the Spring application context held by QbpmConfiguration.
 */
package com.pelvirio.bpms.core.model;

import com.google.common.base.Objects;
import com.pelvirio.bpms.core.Executor;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.log.ProcessLogType;
import com.pelvirio.bpms.core.log.ProcessLogger;
import com.pelvirio.bpms.core.model.observer.WorkitemEventHandler;
import com.pelvirio.bpms.core.service.TimeLimitService;
import com.pelvirio.bpms.core.timer.WorkitemTimeoutSchedulerService;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;

@Entity
@Table(name="workitem")
public class Workitem implements Serializable, NodeInstance {

  private static Log log = LogFactory.getLog(Workitem.class);

  /** 初回のログ出力時に取得される */
  @Transient
  private transient ProcessLogger processLog = null;

  /**
   * Logs with no detail text.
   */
  private synchronized void log(ProcessLogType type) {
    log(type, null);
  }
  /**
   * Synchronized so that concurrent callers share a single lazily fetched ProcessLogger; the field
   * is transient, so after deserialization it is null again and is looked up on the next call.
   */
  private synchronized void log(ProcessLogType type, String detail) {
    if (processLog == null) {
      processLog = QbpmConfiguration.getApplicationContext()
          .getBean(ProcessLogger.class);
    }
    processLog.log(type, this, detail);
  }

  @Id
  @GeneratedValue
  private Long id;

  @ManyToOne(targetEntity = Activity.class)
  @JoinColumn(name = "activity_id", referencedColumnName = "id", nullable = false)
  private Activity activity;

  @ManyToOne(targetEntity = ProcessInstance.class)
  @JoinColumn(name = "process_instance_id", referencedColumnName = "id", nullable = false)
  private ProcessInstance processInstance;

  @ManyToOne(targetEntity = SwimlaneInstance.class)
  @JoinColumn(name = "swimlane_instance_id", referencedColumnName = "id", nullable = false)
  private SwimlaneInstance swimlaneInstance;

  /**
   * Loaded lazily and nullable in the schema; persist() and finish() still need it to be set.
   */
  @ManyToOne(targetEntity = Token.class, fetch = FetchType.LAZY)
  @JoinColumn(name = "token_id", referencedColumnName = "id")
  private Token token;

  /**
   * Plain columns rather than relations, so the id and name stay as they were copied at allocation
   * even if the user is later renamed.
   */
  @Column(name = "allocated_quser_id")
  private Long allocatedQuserId;

  @Column(name = "allocated_quser_name", length = 1000)
  private String allocatedQuserName;

  @Column(name = "allocated_qgroup_id")
  private Long allocatedQgroupId;

  @Column(name = "allocated_qgroup_name", length = 1000)
  private String allocatedQgroupName;

  @Column(name = "create_datetime")
  private Timestamp createDatetime;

  @Column(name = "offer_datetime")
  private Timestamp offerDatetime;

  @Column(name = "allocate_datetime")
  private Timestamp allocateDatetime;

  @Column(name = "start_datetime")
  private Timestamp startDatetime;

  @Column(name = "end_datetime")
  private Timestamp endDatetime;

  @Column(name = "time_limit_datetime")
  private Timestamp timeLimitDatetime;

  @Column(name = "state", nullable = false, columnDefinition = "integer")
  @Enumerated
  private State state;

  /**
   * Stays null unless one of the fail paths sets it.
   */
  @Column(name = "fail_type", columnDefinition = "integer")
  @Enumerated
  private FailType failType;

  /**
   * Consulted by isExecutingBy() for TEAM swimlanes; removing the workitem cascades the removal to
   * these rows.
   */
  @OneToMany(targetEntity = ExecutingQuser.class, mappedBy = "workitem", cascade = CascadeType.REMOVE)
  private List<ExecutingQuser> executingQusers;

  @OneToMany(targetEntity = OfferedQuser.class, mappedBy = "workitem", cascade = CascadeType.REMOVE)
  private List<OfferedQuser> offeredQusers;

  /**
   * Last state for which the event handler ran. It is null on a new object, so the first persist()
   * always counts as a change.
   */
  @Transient
  private State prevState;

  /**
   * No-arg constructor required by JPA.
   */
  public Workitem() {
  }

  /**
   * Only builds the object and links it in memory; nothing is saved until create() is called.
   */
  public Workitem(Token token) {
    this.token = token;
    activity = token.getNode().getActivity();
    Swimlane swimlane = activity.getNode().getSwimlane();
    ProcessInstance pi = token.getProcessInstance();

    this.processInstance = pi;
    List<SwimlaneInstance> swimlaneInstances = pi.getSwimlaneInstances();
    // Matches by swimlane definition id, comparing long values because Long objects compared with
    // == would test identity.
    for (SwimlaneInstance aSwimlaneInstance: swimlaneInstances) {
      // レーン定義上のIDで、該当するレーンを探す
      if (aSwimlaneInstance.getSwimlane().getId().longValue() == swimlane.getId().longValue()) {
        this.swimlaneInstance = aSwimlaneInstance;
        // The list may not be initialized on a fresh swimlane instance.
        if (aSwimlaneInstance.getWorkitems() == null) {
          aSwimlaneInstance.setWorkitems(new ArrayList<Workitem>());
        }
        aSwimlaneInstance.getWorkitems().add(this);
      }
    }
    // The process instance has no lane for the activity's swimlane, so the workitem cannot be
    // placed.
    if (swimlaneInstance == null) {
      throw new RuntimeException("ワークアイテムに対応する swimlaneInstance が存在しない");
    }
  }

  /**
   * setTimeLimit() runs before persist() so any limit it assigns is saved with the first insert;
   * the timeout job is scheduled only afterwards, and a scheduler failure is rethrown unchecked.
   */
  public void create() {
    log.debug("created");
    state = State.CREATED;
    createDatetime = new CurrentTimestamp();
    setTimeLimit();
    persist();
    log(ProcessLogType.WORKITEM_CREATE);

    if (getTimeLimitDatetime() != null) {
      try {
        WorkitemTimeoutSchedulerService service = QbpmConfiguration
            .getApplicationContext().getBean(WorkitemTimeoutSchedulerService.class);
        service.addJob(this);
      } catch (Exception e) {
        throw new RuntimeException("ワークアイテムのデッドライン設定に失敗", e);
      }
    }
  }

  /**
   * TimeLimitService receives this workitem and may fill timeLimitDatetime; create() checks that
   * field afterwards to decide whether to schedule a timeout.
   */
  private void setTimeLimit() {
    TimeLimitService timeLimitService = QbpmConfiguration.getApplicationContext()
        .getBean(TimeLimitService.class);
    timeLimitService.setTimeLimit(this);
  }

  /**
   * Writes no process log entry, unlike the other transitions; the handler still receives onOffer
   * when the state changes.
   */
  public void offer() {
    state = State.OFFERED;
    offerDatetime = new CurrentTimestamp();
    persist();
  }

  /**
   * True only while OFFERED and some offered membership belongs to a user with the same id; in any
   * other state it returns false without looking at the list.
   */
  public boolean isOffered(Quser quser) {
    if (getState() == State.OFFERED) {
      for (OfferedQuser offeredQuser: offeredQusers) {
        if (offeredQuser.getMembership().getQuser().getId().longValue() == quser.getId().longValue()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Applies only to ALLOCATED, STARTED and SUSPENDED. TEAM swimlanes check the executing-user
   * rows; other swimlanes compare the single allocated user id, where Objects.equal gives false
   * rather than throwing when no user is allocated.
   */
  public boolean isExecutingBy(Quser quser) {
    if (getState().isDelegatable()) {
      if (getSwimlaneInstance().getSwimlane().getSwimlaneType() == Swimlane.Type.TEAM) {
        for (ExecutingQuser executingQuser: executingQusers) {
          if (executingQuser.getQuserId().longValue() == quser.getId().longValue()) {
            return true;
          }
        }
      }
      else {
        if (Objects.equal(getAllocatedQuserId(), quser.getId())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A null group leaves the previous group fields untouched. startDatetime is cleared so that
   * reallocating a started item leaves it unstarted, and the user name is logged as detail.
   */
  public void allocate(Quser allocatingQuser, Qgroup allocatingQgroup) {
    allocatedQuserId = allocatingQuser.getId();
    allocatedQuserName = allocatingQuser.getName();

    if (allocatingQgroup != null) {
      allocatedQgroupId = allocatingQgroup.getId();
      allocatedQgroupName = allocatingQgroup.getName();
    }

    allocateDatetime = new CurrentTimestamp();
    startDatetime = null;
    state = State.ALLOCATED;
    persist();
    log(ProcessLogType.WORKITEM_ALLOCATE, allocatedQuserName);
  }

  /**
   * Returns early when the group id is unchanged. State is not touched, so this writes no log
   * entry.
   */
  public void allocateQgroup(Qgroup qgroup) {
    if (Objects.equal(allocatedQgroupId, qgroup.getId())) {
      return;
    }
    allocatedQgroupId = qgroup.getId();
    allocatedQgroupName = qgroup.getName();
    persist();
  }

  /**
   * Records no user; for team tasks the user who finishes is written later by teamTaskFinish().
   */
  public void teamTaskAllocate() {
    // for Team Task
    allocateDatetime = new CurrentTimestamp();
    state = State.ALLOCATED;
    persist();
    log(ProcessLogType.WORKITEM_ALLOCATE);
  }

  public void start() {
    state = State.STARTED;
    startDatetime = new CurrentTimestamp();
    persist();
    log(ProcessLogType.WORKITEM_START);
  }

  /**
   * Leaves startDatetime as it is.
   */
  public void suspend() {
    state = State.SUSPENDED;
    persist();
    log(ProcessLogType.WORKITEM_SUSPEND);
  }

  /**
   * Keeps the original startDatetime, so suspend and resume do not restart the clock.
   */
  public void resume() {
    state = State.STARTED;
    persist();
    log(ProcessLogType.WORKITEM_RESUME);
  }

  /**
   * The ENDED state is saved and logged before the token is notified, so a
   * TokenIllegalStateException from the token leaves the workitem already ended with its timeout
   * job removed.
   */
  public void finish() throws TokenIllegalStateException {
    endDatetime = new CurrentTimestamp();
    state = State.ENDED;
    persist();
    log(ProcessLogType.WORKITEM_FINISH);
    cancelJob();
    getToken().notifyFinishExecution(getActivity().getNode().getId());
  }

  /**
   * Failures from the scheduler are rethrown unchecked, which aborts finish() before the token is
   * notified.
   */
  private void cancelJob() {
    try {
      WorkitemTimeoutSchedulerService service = QbpmConfiguration
          .getApplicationContext().getBean(WorkitemTimeoutSchedulerService.class);
      service.removeJob(this);
    } catch (Exception e) {
      throw new RuntimeException("ワークアイテムのデッドライン削除に失敗", e);
    }
  }

  /**
   * Records the team member and group who finished, then goes through the normal finish path.
   */
  public void teamTaskFinish(Long quserId, String quserName, Long qgroupId, String qgroupName)
      throws TokenIllegalStateException {
    this.allocatedQuserId = quserId;
    this.allocatedQuserName = quserName;
    this.allocatedQgroupId = qgroupId;
    this.allocatedQgroupName = qgroupName;
    this.finish();
  }

  /**
   * Items that are already ENDED or FAILED are ignored. Only this path informs the token; the
   * other fail paths do not.
   */
  public void cancel(FailType detail) {
    if (getState().isActive()) {
      fail(detail);
      getToken().notifyWorkitemCanceled();
    }
  }

  /**
   * Marks the item TERMINATED without notifying the token.
   */
  public void notifyProcessStopped() {
    if (getState().isActive()) {
      fail(FailType.TERMINATED);
    }
  }

  /**
   * Same as a failure but logged as an allocation cancel, and the token is not notified.
   */
  public void cancelAllocation(FailType detail) {
    if (getState().isActive()) {
      fail(detail, ProcessLogType.WORKITEM_ALLOCATE_CANCEL);
    }
  }

  private void fail(FailType detail) {
    fail(detail, ProcessLogType.WORKITEM_FAIL);
  }

  /**
   * FAILED has no case in fireEventHandler(), so failing an item sends no handler callback.
   */
  private void fail(FailType detail, ProcessLogType logType) {
    state = State.FAILED;
    endDatetime = new CurrentTimestamp();
    failType = detail;
    persist();
    log(logType);
  }

  /**
   * The handler fires only on a state change, so saves such as allocateQgroup() that keep the
   * state do not repeat callbacks.
   */
  private void persist() {
    new Executor(getToken()).persist(this);
    if (prevState != getState()) {
      fireEventHandler();
    }
  }

  /**
   * Seeds prevState from the loaded row, so saving a loaded item without changing its state fires
   * nothing.
   */
  @PostLoad
  public void postLoad() {
    prevState = getState();
  }

  public void postPersist() {
  }

  public void postUpdate() {
  }

  /**
   * Without a current context it returns before updating prevState, so the next persist() made
   * inside a context fires for the current state. CREATED, SUSPENDED and FAILED fall through to
   * default with no callback.
   */
  private void fireEventHandler() {
    QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
    if (context == null) {
      return;
    }
    WorkitemEventHandler handler = QbpmConfiguration.getApplicationContext()
        .getBean(WorkitemEventHandler.class);
    switch (getState()) {
    case OFFERED:
      handler.onOffer(this);
      break;
    case ALLOCATED:
      handler.onAllocate(this);
      break;
    case STARTED:
      handler.onStart(this);
      break;
    case ENDED:
      handler.onFinish(this);
      break;
    default:
    }
    prevState = getState();
  }

  /**
   * Sets all four start-side timestamps to the same value. It saves through context.update()
   * rather than persist(), so no handler fires and no log entry is written; a current context is
   * required.
   */
  public void updateDatetime(Timestamp start, Timestamp end) {
    if (start != null) {
      setCreateDatetime(start);
      setOfferDatetime(start);
      setAllocateDatetime(start);
      setStartDatetime(start);
    }
    if (end != null) {
      setEndDatetime(end);
    }
    QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
    context.update(this);
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Activity getActivity() {
    return activity;
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public ProcessInstance getProcessInstance() {
    return processInstance;
  }

  public void setProcessInstance(ProcessInstance processInstance) {
    this.processInstance = processInstance;
  }

  public SwimlaneInstance getSwimlaneInstance() {
    return swimlaneInstance;
  }

  public void setSwimlaneInstance(SwimlaneInstance swimlaneInstance) {
    this.swimlaneInstance = swimlaneInstance;
  }

  public Token getToken() {
    return token;
  }

  public void setToken(Token token) {
    this.token = token;
  }

  public String getAllocatedQuserName() {
    return allocatedQuserName;
  }

  public void setAllocatedQuserName(String allocatedQuserName) {
    this.allocatedQuserName = allocatedQuserName;
  }

  public String getAllocatedQgroupName() {
    return allocatedQgroupName;
  }

  public void setAllocatedQgroupName(String allocatedQgroupName) {
    this.allocatedQgroupName = allocatedQgroupName;
  }

  @Override
  public Timestamp getCreateDatetime() {
    return createDatetime;
  }

  public void setCreateDatetime(Timestamp createDatetime) {
    this.createDatetime = createDatetime;
  }

  public Timestamp getOfferDatetime() {
    return offerDatetime;
  }

  public void setOfferDatetime(Timestamp offerDatetime) {
    this.offerDatetime = offerDatetime;
  }

  public Timestamp getAllocateDatetime() {
    return allocateDatetime;
  }

  public void setAllocateDatetime(Timestamp allocateDatetime) {
    this.allocateDatetime = allocateDatetime;
  }

  /**
   * Finished items measure from creation to end, while active ones measure from allocation to now.
   * For example, created at 10:00 and ended at 11:30 gives 5,400,000 ms; an active item that was
   * never allocated gives null.
   */
  public Long getElapsedTime() {
    // Failとなった場合も endDatetime は書いてあるが ...
    if (state == State.ENDED || state == State.FAILED) {
      return endDatetime.getTime() - createDatetime.getTime();
    }
    if (allocateDatetime == null) {
      return null;
    }
    return System.currentTimeMillis() - allocateDatetime.getTime();
  }

  /**
   * With no day token in the pattern, hours are not wrapped at 24: 5,400,000 ms gives "01:30" and
   * 26.5 hours gives "26:30".
   */
  public String getElapsedTimeAsString() {
    if (getElapsedTime() == null) {
      return null;
    }

    // TODO 日数を用いるようにする
    return DurationFormatUtils.formatDuration(getElapsedTime(), "HH:mm");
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

  public Timestamp getTimeLimitDatetime() {
    return timeLimitDatetime;
  }

  public void setTimeLimitDatetime(Timestamp timeLimitDatetime) {
    this.timeLimitDatetime = timeLimitDatetime;
  }

  public Long getAllocatedQuserId() {
    return allocatedQuserId;
  }

  public void setAllocatedQuserId(Long allocatedQuserId) {
    this.allocatedQuserId = allocatedQuserId;
  }

  public String getAllocatedQuserIdForView() {
    return Quser.formatId(this.allocatedQuserId);
  }

  public Long getAllocatedQgroupId() {
    return allocatedQgroupId;
  }

  public void setAllocatedQgroupId(Long allocatedQgroupId) {
    this.allocatedQgroupId = allocatedQgroupId;
  }

  public String getAllocatedQgroupIdForView() {
    return Qgroup.formatId(this.allocatedQgroupId);
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public FailType getFailType() {
    return failType;
  }

  public void setFailType(FailType failType) {
    this.failType = failType;
  }

  /**
   * Workitems always belong to activity nodes.
   */
  @Override
  public Node.Type getNodeType() {
    return Node.Type.ACTIVITY;
  }

  @XmlType(name = "workitem-state")
  @XmlEnum
  public enum State {
    CREATED, OFFERED, ALLOCATED, STARTED, SUSPENDED, ENDED, FAILED;

    /**
     * Active means not yet ENDED or FAILED. Reallocatable also leaves out CREATED, and delegatable
     * leaves out OFFERED as well, so only taken items can be delegated.
     */
    public final static EnumSet<State> activeStates = EnumSet.of(CREATED, OFFERED, ALLOCATED, STARTED,
        SUSPENDED);
    public final static EnumSet<State> reallocatableStates = EnumSet.of(OFFERED, ALLOCATED, STARTED, SUSPENDED);
    public final static EnumSet<State> delegatableStates = EnumSet.of(ALLOCATED, STARTED, SUSPENDED);

    public boolean isActive() {
      return activeStates.contains(this);
    }

    public boolean isReallocatable() {
      return reallocatableStates.contains(this);
    }

    public boolean isDelegatable() {
      return delegatableStates.contains(this);
    }

    /**
     * Looks up label.Workitem.State.<name> for the configured locale and falls back to the
     * constant name when no message exists; it needs a current QbpmContext.
     */
    @Override
    public String toString() {
      MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext().getApplicationContext();
      Locale locale = QbpmConfiguration.getLocale();
      return messageSource.getMessage("label.Workitem.State." + name(), null, name(), locale);
    }
  }

  /**
   * Passed to the fail paths; notifyProcessStopped() uses TERMINATED, and callers choose the
   * others.
   */
  public enum FailType {
    RESOURCE_UNAVAILABLE, TIMEOUT, TERMINATED, RETURN, DELEGATE, REALLOCATE;

    /**
     * Same lookup as State.toString(), using the label.Workitem.FailType prefix.
     */
    @Override
    public String toString() {
      MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext().getApplicationContext();
      Locale locale = QbpmConfiguration.getLocale();
      return messageSource.getMessage("label.Workitem.FailType." + name(), null, name(), locale);
    }
  }
}
