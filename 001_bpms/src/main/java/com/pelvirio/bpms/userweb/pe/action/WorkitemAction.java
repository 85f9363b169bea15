/*
 * Runs workitem operations for the signed-in user: accept, return, start and delegate, plus
 * listing the users executing a workitem. Request parameters arrive through the setters
 * (workitemId, multi, membershipId), each action method calls PeQbpmContext, and the outcome is
 * stored in fields that the view reads through the getters. Accept, return and delegate map their
 * outcomes to result names: "success" when the call completes, "input" when
 * NeedToBatchAcceptException hands back a group of workitems, and "error" when
 * ObjectIllegalStateException carries the object it rejected. delegateEdit() prepares the
 * candidate lists that a following delegate() request chooses from.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.inject.internal.Lists;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.NeedToBatchAcceptException;
import com.pelvirio.bpms.core.exception.ObjectIllegalStateException;
import com.pelvirio.bpms.core.exception.WorkitemReturnMeaninglessException;
import com.pelvirio.bpms.core.model.ExecutingQuser;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.WorkitemOpResult;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.AllocationService;
import com.pelvirio.bpms.core.service.ProcessAuthorityService;
import com.pelvirio.bpms.util.MultiValueMap;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.comparators.ComparableComparator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Request scope gives every HTTP request a new instance, so the parameter and result fields start
 * empty and never carry over between calls.
 */
@Component("pe-workitemAction")
@Scope("request")
public class WorkitemAction extends com.pelvirio.bpms.userweb.api.pe.WorkitemAction {
    @Autowired
    private PeQbpmContext peQbpmContext;
    @Autowired
    private AllocationService allocationService;
    @Autowired
    private QuserDao quserDao;
    @Autowired
    private ProcessAuthorityService processAuthorityService;

    /**
     * Holds what the view lists after an operation: the FAILED-state list after a successful
     * return or delegate, the exception's group on "input", or a one-element list holding the
     * rejected item on "error".
     */
    private List<Workitem> workitems;
    /**
     * Set only by delegate(), from the ALLOCATED entry of the context's result map.
     */
    private List<Workitem> newWorkitems;
    private ProcessInstance processInstance;
    private Workitem workitem;

    //入力パラメータ
    private Long workitemId;
    /**
     * Passed unchanged to the context by accept, returnWorkitem and delegate; false unless the
     * request sets it.
     */
    private boolean multi = false;

    //委譲時に使う
    private MultiValueMap<Qgroup, Membership> membershipMap;
    /**
     * Users holding PROCESS_INSTANCE_MANAGER authority on the instance's process model; filled
     * only by delegateEdit().
     */
    private LinkedHashSet<Quser> processManagers;
    private Long qgroupId;
    private Long membershipId;

    /**
     * Filled only by executingUsers().
     */
    private List<ExecutingQuser> executingQusers;

    /**
     * Every branch reads element 0 of the list it gets, so an empty list from the context or from
     * either exception would end in IndexOutOfBoundsException instead of a result name.
     */
    public String accept() {
        // Null or negative ids stop here before any context call; zero passes the check.
        if (workitemId == null || workitemId < 0) {
            throw new IllegalArgumentException("workitemId > 0");
        }

        try {
            workitems = peQbpmContext.acceptWorkitem(workitemId, multi);
            processInstance = workitems.get(0).getProcessInstance();
            return "success";
        } catch (NeedToBatchAcceptException e) {
            workitems = e.getWorkitems();
            processInstance = workitems.get(0).getProcessInstance();
            return "input";
        } catch (ObjectIllegalStateException e) {
            // In accept the rejected object is cast to a list of workitems, whereas returnWorkitem
            // and delegate cast it to a single Workitem.
            workitems = (List<Workitem>) e.getObject();
            processInstance = workitems.get(0).getProcessInstance();
            return "error";
        }
    }

    public String returnWorkitem() {
        if (workitemId == null || workitemId < 0) {
            throw new IllegalArgumentException("workitemId > 0");
        }
        try {
            // The context answers with a map keyed by workitem state, and only the FAILED entry is
            // kept; the raw cast means a missing key leaves workitems null and the next line
            // throws NullPointerException.
            workitems = (List) peQbpmContext.returnWorkitem(workitemId, multi).get(Workitem.State.FAILED);
            processInstance = workitems.get(0).getProcessInstance();
            return "success";
        } catch (WorkitemReturnMeaninglessException e) {
            // A return the context judges meaningless names one workitem, so only the single
            // workitem field is set and workitems keeps its previous value.
            workitem = e.getWorkitem();
            processInstance = workitem.getProcessInstance();
            return "meaningless";
        } catch (NeedToBatchAcceptException e) {
            workitems = e.getWorkitems();
            processInstance = workitems.get(0).getProcessInstance();
            return "input";
        } catch (ObjectIllegalStateException e) {
            workitem = (Workitem) e.getObject();
            // The single rejected workitem is wrapped in a list so the "error" view can read
            // workitems the same way for every operation.
            workitems = new LinkedList<Workitem>();
            workitems.add(workitem);
            processInstance = workitem.getProcessInstance();
            return "error";
        }
    }

    /**
     * AuthorityViolationException from the context is not mapped to a result name; it propagates
     * to the caller.
     */
    public String start() throws AuthorityViolationException {
        if (workitemId == null || workitemId < 0) {
            throw new IllegalArgumentException("workitem id >= 0");
        }
        workitem = peQbpmContext.startWorkitem(workitemId);
        return "success";
    }


    public String delegateEdit() {
        if (workitemId == null || workitemId < 0) {
            throw new IllegalArgumentException("workitem id >= 0");
        }

        //get delegatable activity, allocation candidates 
        membershipMap = new MultiValueMap<Qgroup, Membership>(ComparableComparator.getInstance(), ComparableComparator.getInstance());
        try {
            // The empty map built just above is passed to the context to be populated with
            // delegation candidates keyed by group; both of its comparators use natural ordering,
            // so groups and their memberships come out sorted.
            workitem = peQbpmContext.findWorkitemAndDelegateCandidates(workitemId, membershipMap);
            processInstance = workitem.getProcessInstance();
            // Process managers come from the instance's process model so the edit view can offer
            // them next to the group candidates.
            processManagers = processAuthorityService.
                    findAuthorizedQusersByType(processInstance.getProcessModelInfo(), ProcessAuthority.Type.PROCESS_INSTANCE_MANAGER);
        } catch (ObjectIllegalStateException e) {
            workitem = (Workitem) e.getObject();
            workitems = new LinkedList<Workitem>();
            workitems.add(workitem);
            processInstance = workitem.getProcessInstance();
            return "error";
        }
        return "success";
    }

    /**
     * Both ids must be present and non-negative; membershipId is the candidate picked from the
     * list that delegateEdit() produced.
     */
    public String delegate() {
        if (workitemId == null || workitemId < 0) {
            throw new IllegalArgumentException("workitemId >= 0");
        }
        if (membershipId == null || membershipId < 0) {
            throw new IllegalArgumentException("membershipId >= 0");
        }

        try {
            EnumMap workitemMap = peQbpmContext.delegate(workitemId, membershipId, multi);
            // The result map keeps the FAILED and ALLOCATED lists apart; the process instance is
            // read from the first FAILED entry, so that list must be non-empty.
            workitems = (List) workitemMap.get(Workitem.State.FAILED);
            newWorkitems = (List) workitemMap.get(Workitem.State.ALLOCATED);
            processInstance = workitems.get(0).getProcessInstance();
            return "success";
        } catch (NeedToBatchAcceptException e) {
            workitems = e.getWorkitems();
            processInstance = workitems.get(0).getProcessInstance();
            return "input";
        } catch (ObjectIllegalStateException e) {
            workitem = (Workitem) e.getObject();
            workitems = new LinkedList<Workitem>();
            workitems.add(workitem);
            processInstance = workitem.getProcessInstance();
            return "error";
        }
    }

    public String executingUsers() {
        // The list is exposed only through getExecutingQusers().
        this.executingQusers = peQbpmContext.findExecutingQusers(workitemId); //実行中のユーザを取得
        return "success";
    }

    public List<Workitem> getWorkitems() {
        return workitems;
    }

    //allocation後workitemのidが入った、新Workitemのリスト
    public List<Workitem> getNewWorkitems() {
        return newWorkitems;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public Long getWorkitemId() {
        return workitemId;
    }

    public void setWorkitemId(Long workitemId) {
        this.workitemId = workitemId;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public Workitem getWorkitem() {
        return workitem;
    }

    public MultiValueMap<Qgroup, Membership> getMembershipMap() {
        return membershipMap;
    }


    public LinkedHashSet<Quser> getProcessManagers() {
        return processManagers;
    }


    public void setQgroupId(Long qgroupId) {
        this.qgroupId = qgroupId;
    }

    public void setMembershipId(Long membershipId) {
        this.membershipId = membershipId;
    }


    public Long getMembershipId() {
        return membershipId;
    }


    public List<ExecutingQuser> getExecutingQusers() {
        return executingQusers;
    }

    //成功した結果だけをリストアップして返す
    public List<WorkitemOpResult> getSuccessResults() {
        // Guava's filter is a lazy view, so it is copied into a new ArrayList and the returned
        // list no longer changes with getResults().
        return Lists.newArrayList(Iterables.filter(getResults(), new Predicate<WorkitemOpResult>() {
            @Override
            public boolean apply(WorkitemOpResult result) {
                return result.isSuccess();
            }
        }));
    }

    public boolean isFailsExist() {
        // Iterables.any stops at the first result whose isSuccess() is false and returns false
        // when getResults() yields no results.
        return Iterables.any(getResults(), new Predicate<WorkitemOpResult>() {
            @Override
            public boolean apply(WorkitemOpResult result) {
                return !(result.isSuccess());
            }
        });
    }


}
