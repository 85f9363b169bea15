/*
 * Decides who works on a workitem and carries that assignment through its lifecycle: the first
 * offer or automatic allocation, acceptance by a candidate user, choice of the group a user acts
 * under, returning, delegating and reallocating, plus lookups of candidate and assigned users.
 * Candidates come from the swimlane's RootAllocationRule as Membership entries, each pairing a
 * user with a group. When several different users match, they are stored as OfferedQuser rows.
 * When one user matches through several groups, or when a team swimlane assigns everyone at once,
 * they are stored as ExecutingQuser rows. Assignment is written both on the Workitem and on its
 * SwimlaneInstance. When the rule's retain-familiar flag is set, operations act on all eligible
 * workitems of the same swimlane instance together, and NeedToBatchAcceptException is raised
 * unless the caller opted into batch handling.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.core.dao.ExecutingQuserDao;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.OfferedQuserDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.SwimlaneInstanceDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.exception.NeedToBatchAcceptException;
import com.pelvirio.bpms.core.exception.ObjectIllegalStateException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.exception.WorkitemReturnMeaninglessException;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.ExecutingQuser;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.OfferedQuser;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.SwimlaneInstance;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.WorkitemOpResult;
import com.pelvirio.bpms.core.model.allocation.RootAllocationRule;
import com.pelvirio.bpms.core.model.observer.WorkitemEventHandler;
import com.pelvirio.bpms.core.security.AuthorityViolationException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton bean whose fields are all injected collaborators, so no per-call state is kept
 * between calls.
 */
@Component
public class AllocationService {

    /**
     * Used only to log the authority failure in allocateQgroup before it is rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(AllocationService.class);

    @Autowired
    private QuserDao quserDao;

    @Autowired
    private QgroupDao qgroupDao;

    @Autowired
    private MembershipDao membershipDao;

    @Autowired
    private QgroupService qgroupService;

    @Autowired
    private OfferedQuserDao offeredQuserDao;

    @Autowired
    private ExecutingQuserDao executingQuserDao;

    @Autowired
    private WorkitemDao workitemDao;

    @Autowired
    private SwimlaneInstanceDao swimlaneInstanceDao;

    @Autowired
    private WorkitemEventHandler workitemEventHandler;

    @Autowired
    private WorkitemNotificationService workitemNotificationService;

    @Autowired
    private AllocationErrorMailService allocationErrorMailService;

    @Transactional
    public void offer(final Workitem workitem) {
        // Only a freshly created workitem can be offered; any later state means offering or
        // allocation already happened.
        if (workitem.getState() != Workitem.State.CREATED) {
            throw new IllegalStateException("Workitem is not created :" + workitem.getState());
        }
        // Team swimlanes skip the offer stage: every matching member becomes an executor at once,
        // and nothing below runs.
        if (workitem.getSwimlaneInstance().getSwimlane()
                .getSwimlaneType() == com.pelvirio.bpms.core.model.Swimlane.Type.TEAM) {
            allocateTeamTask(workitem);
            return;
        }
        // FIXME offerされる前のworkitemをどのように扱うべきか
        List<Membership> offeringQusers;
        // quser に隠蔽されている波及効果を意識させる
        try {
            // Asks the swimlane's rule for candidates with its default retain-familiar handling; a
            // rule that cannot be parsed surfaces as an unchecked IllegalArgumentException.
            offeringQusers = findMatchQusers(workitem);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        // With no candidates the workitem still moves to offered, but no OfferedQuser rows exist,
        // so acceptByQuser will refuse every user; the error mail reports the empty allocation.
        if (offeringQusers.size() == 0) {
            workitem.offer();
            allocationErrorMailService.notifyNoOfferedAllocated(workitem);
        } else if (offeringQusers.size() == 1) {
            // offeredではなく割当状態にする
            allocate(workitem, offeringQusers.get(0).getQuser(), Lists.newArrayList(offeringQusers.get(0)));
            // A single candidate is allocated directly, and its one membership fixes the group;
            // the handler is told after the state change.
            workitemEventHandler.onAutoAllocate(workitem);
        } else {
            // 候補ユーザーのqusersとqgroupsがすべて同一のユーザーIDになっていれば、
            // offer状態をスキップして割当状態にする。
            final Quser quser = offeringQusers.get(0).getQuser();
            // Several memberships that all belong to the same user mean only one possible worker,
            // so offering is skipped. Example: [(u1,gA),(u1,gB)] leads allocate to leave the group
            // unset and store two ExecutingQuser rows; the user picks the group later through
            // allocateQgroup.
            if (Iterables.all(offeringQusers, new Predicate<Membership>() {
                @Override
                public boolean apply(Membership input) {
                    if (quser.equals(input.getQuser())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            })) {
                // 割り当て
                allocate(workitem, quser, offeringQusers);
                // 担当者決定が決定されたことを通知
                workitemEventHandler.onAutoAllocate(workitem);
            } else {
                // offered状態にしたうえでofferedQusersを保存
                persistOfferingQusers(workitem, offeringQusers);
                // Candidate rows are saved before the state change; acceptByQuser later reads
                // exactly these rows to decide who may accept.
                workitem.offer();
            }
        }
    }

    /**
     * Writes one OfferedQuser per membership, so a user matched through two groups gets two rows
     * for the same workitem, each tied to its process instance.
     */
    void persistOfferingQusers(Workitem workitem, List<Membership> offeringQusers) {
        for (Membership membership : offeringQusers) {
            OfferedQuser offeredQuser = new OfferedQuser();
            offeredQuser.setMembership(membership);
            offeredQuser.setProcessInstance(workitem.getProcessInstance());
            offeredQuser.setWorkitem(workitem);
            offeredQuserDao.persist(offeredQuser);
        }
    }

    /**
     * このメソッドを使用する場合は、必ずtransactionがすでに始められている状態にする。 workitem, swimlaneInstanceをsynchronizedにする。 アクセス制限はできないので、慎重にコーディングすること。
     */
    @Transactional(propagation = Propagation.MANDATORY)
    // FIXME これを依頼状態からの
    // 割当に使ってはいけない。doASを使わないと権限を越える可能性があるからだ。
    // 割り当てできる状態のworkitemであるかチェックする必要がある。
    public List<Workitem> allocate(Workitem workitem, Quser quser, List<Membership> memberships) {
        // quserが担当していることを意味している
        // admin が修正する場合もある
        // searchの権限チェック？
        // throw No Such Quser
        checkMemberships(quser, memberships);

        // The group stays null for zero or several memberships; in the several case it is resolved
        // later by allocateQgroup against the ExecutingQuser rows.
        Qgroup qgroup = null;
        // quserが複数qgroupに属している場合は、qgroupが１つに決まらない
        if (memberships.size() == 1) {
            qgroup = memberships.get(0).getQgroup();
        }

        // The swimlane instance records the new owner whatever the workitem's state, so its owner
        // is updated even when the workitem itself is left as it is.
        SwimlaneInstance swimlaneInstance = workitem.getSwimlaneInstance();
        swimlaneInstance.allocate(quser, qgroup);

        // Only created or offered workitems take the new assignment; a workitem in any other state
        // is left unchanged but is still returned in the list.
        if (workitem.getState() == Workitem.State.CREATED || workitem.getState() == Workitem.State.OFFERED) {

            // ExecutingQuser rows are only needed in the ambiguous multi-group case; with one
            // membership the group is stored directly on the workitem.
            if (memberships.size() > 1) {
                persistExecutingQuser(workitem, memberships);
            }
            workitem.allocate(quser, qgroup);
        }
        // Returned as a one-element list so that acceptByQuser can hand back either this result or
        // allocateOnRetainFamiliar's multi-workitem result.
        List<Workitem> workitems = new LinkedList<Workitem>();
        workitems.add(workitem);
        return workitems;
    }

    /**
     * Retain-familiar variant of allocate: it assigns the instance once, then moves every created
     * or offered workitem in it to the same user and group. Example: siblings in OFFERED, OFFERED
     * and any other state yield the first two, allocated and returned; the third is left alone.
     */
    private List<Workitem> allocateOnRetainFamiliar(SwimlaneInstance swimlaneInstance, Quser quser,
                                                    List<Membership> memberships) {
        // quserが担当していることを意味している
        // admin が修正する場合もある
        // searchの権限チェック？
        // throw No Such Quser
        checkMemberships(quser, memberships);

        Qgroup qgroup = null;
        // quserが複数qgroupに属している場合は、qgroupが１つに決まらない
        if (memberships.size() == 1) {
            qgroup = memberships.get(0).getQgroup();
        }
        swimlaneInstance.allocate(quser, qgroup);

        // 依頼状態になっているすべてのworkitemを自分に割り当てる
        List<Workitem> workitems = new LinkedList<Workitem>();
        // The passed workitem gets no special treatment here; the result holds only the siblings
        // that were actually changed.
        for (Workitem workitem : swimlaneInstance.getWorkitems()) {
            if (workitem.getState() == Workitem.State.CREATED || workitem.getState() == Workitem.State.OFFERED) {
                if (memberships.size() > 1) {
                    // quserは複数qgroupに属しているので、qgroupが１つに決まらない
                    persistExecutingQuser(workitem, memberships);
                }
                workitem.allocate(quser, qgroup);
                workitems.add(workitem);
            }
        }
        return workitems;
    }

    /**
     * Every membership must belong to the same user id as quser, or an IllegalArgumentException
     * without a message is thrown; an empty list passes.
     */
    private void checkMemberships(Quser quser, List<Membership> memberships) {
        for (Membership membership : memberships) {
            if (membership.getQuser().getId().longValue() == quser.getId().longValue()) {
                continue;
            } else {
                // Permission違反
                throw new IllegalArgumentException();
            }
        }
    }

    // Queueで考えるとFIFOで取り出すので、点数は考えなくて良い。
    // ただ、この設計ならPROCESS SPAWNで発行しなおすほうがきれいかな
    private void persistExecutingQuser(Workitem workitem, List<Membership> memberships) {
        // FIXME ExecutingQuserを再割り当てするようにしないと困る
        // QuserとWorkitemの関係は重複してはいけない。重複させたい場合はtokenを解除状態にし、再度割り当てする形になる

        // 既存のメンバーを削除する
        for (ExecutingQuser executingQuser : executingQuserDao.findByWorkitem(workitem)) {
            // Replaces the rows instead of appending to them: the workitem's earlier executor rows
            // are deleted first, so only the latest memberships remain.
            executingQuserDao.remove(executingQuser);
        }
        // 今回割り当てたメンバーでExecutingQuserを作り直す
        for (Membership membership : memberships) {
            // One row per membership; the group stays open until allocateQgroup chooses among
            // these pairs.
            ExecutingQuser executingQuser = new ExecutingQuser(workitem, membership);
            executingQuserDao.persist(executingQuser);
        }
    }

    /**
     * quserがworkitemを引き受ける（割り当てられる）機能
     *
     *
     * @param workitem
     * @param quser
     * @param multiAccept
     * @return バッチで他のWorkitemも引き受ける場合は複数、引き受けが必要ない場合は単数のListが返る
     * @throws ObjectIllegalStateException           依頼状態以外の場合
     * @throws NeedToBatchAcceptException            功夫を類似で依頼状態のもの
     * @throws com.pelvirio.bpms.core.security.AuthorityViolationException 自分にofferされていないがアクセスした場合
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public List<Workitem> acceptByQuser(Workitem workitem, Quser quser, boolean multiAccept) {

        // workitemが依頼状態であることが条件
        if (workitem.getState() != Workitem.State.OFFERED) {
            // The exception carries the workitem; the batch overload turns it into
            // WorkitemStatusAlreadyChanged.
            throw new ObjectIllegalStateException(Lists.newArrayList(workitem));
        }

        SwimlaneInstance swimlaneInstance = workitem.getSwimlaneInstance();
        // Permission to accept comes only from the OfferedQuser rows written by
        // persistOfferingQusers for this user and this workitem.
        List<OfferedQuser> offeredQusers = offeredQuserDao.findByQuserAndWorkitem(quser, workitem);
        if (offeredQusers.size() == 0) {
            throw new AuthorityViolationException("quser is not offered");
        }
        // TODO checkMemberships

        // familiar ? カレントworkitemに加え、依頼workitemも割り当てる。
        // 同一担当者を保持して作業に当たらせたい場合に。

        // TODO multiAccept = falseでも、catするのはフェーズが進む段階で、いまこのトランザクションの
        // エントリポイントではないので引き受けそのものがロールバックされる可能性が在る。
        // ＃責任の所在が不明確、ExceptionがWebMVC層を突破するかどうか

        // 依頼状態で自分に振られているので、自分＋自分にofferされている木風の依頼状態のworkitemを割り当てる。

        boolean retainFamiliar = isRetainFamiliar(swimlaneInstance);
        // In retain-familiar swimlanes, accepting one item means taking every offered sibling.
        // Without multiAccept the caller gets the list back as an exception so it can confirm.
        // Example: three siblings, two OFFERED leads to an exception listing those two; a single
        // offered one lets the call go on.
        if (retainFamiliar && !multiAccept && swimlaneInstance.getWorkitems().size() > 1) {
            List<Workitem> workitems = new LinkedList<Workitem>();
            for (Workitem aWorkitem : swimlaneInstance.getWorkitems()) {
                // TODO これで担当者がみんなnullになってしまう可能性があるな
                if (aWorkitem.getState() == Workitem.State.OFFERED) {
                    workitems.add(aWorkitem);
                }
            }
            if (workitems.size() > 1) {
                throw new NeedToBatchAcceptException(workitems);
            }
        }
        // Lists.transform gives a lazy view over offeredQusers rather than a copy; each membership
        // is read as allocate iterates it.
        List<Membership> memberships = Lists.transform(offeredQusers, new Function<OfferedQuser, Membership>() {
            @Override
            public Membership apply(OfferedQuser from) {
                return from.getMembership();
            }
        });
        if (retainFamiliar) {
            // Retain-familiar acceptance assigns every created or offered sibling; otherwise only
            // this workitem is allocated.
            return allocateOnRetainFamiliar(swimlaneInstance, quser, memberships);
        } else {
            return allocate(workitem, quser, memberships);
        }
    }

    /**
     * Batch entry point: each requested id gets a WorkitemOpResult with either success or an error
     * code, instead of an exception stopping the whole request.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public List<WorkitemOpResult> acceptByQuser(long[] workitemIds, final Quser quser) {
        // 引数のIDの現在のステータスに応じて、引き受け可能かどうかを判断し、返す。
        // 引き受け可能なワークアイテムは引き受け処理し、引き受け可能でも残りは返す
        // # このとき、同一のworkitmeIdには、最終的に引き受けがリクエストされた状態になることが期待される

        // DBの状態と与えられたIDの状態が変わっている場合に対応できる
        // IDのもつ意味
        List<WorkitemOpResult> results = new ArrayList<WorkitemOpResult>();
        // The label lets the batch check inside the catch block drop the current id and go on to
        // the next one.
        nextId:
        for (int i = 0; i < workitemIds.length; i++) {
            // Final so that the anonymous predicate can capture it.
            final long workitemId = workitemIds[i];

            // 結果が追加済み
            Predicate<WorkitemOpResult> workitemIdPredicate = new Predicate<WorkitemOpResult>() {
                @Override
                public boolean apply(WorkitemOpResult result) {
                    if (result.getWorkitemId() == workitemId) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            // Ids that already have a result are skipped, either because they were repeated in the
            // input or because an earlier batch accepted them.
            if (!Iterables.any(results, workitemIdPredicate)) {
                Workitem workitem = workitemDao.find(workitemId);
                // An unknown id is reported as WorkitemDoesNotExist rather than failing the call.
                if (workitem == null) {
                    WorkitemOpResult result = new WorkitemOpResult(workitemId, ErrorCode.WorkitemDoesNotExist);
                    results.add(result);
                    continue;
                }
                try {
                    // First tries a single accept; if siblings would have to come along,
                    // NeedToBatchAcceptException leads to the batch branch.
                    acceptByQuser(workitem, quser, false);
                    WorkitemOpResult result = new WorkitemOpResult(workitem);
                    results.add(result);
                } catch (NeedToBatchAcceptException e) {
                    // 一括引き受けが必要になった場合、実行する
                    for (Workitem aWorkitem : e.getWorkitems()) {
                        // The batch only goes ahead if every sibling was also requested. Example:
                        // ids {5,6} with siblings {5,6,7} gives 7 missing, so id 5 gets
                        // NeedToAcceptOtherWorkitems and nothing is accepted for it.
                        if (!ArrayUtils.contains(workitemIds, aWorkitem.getId().longValue())) {
                            // 含まれているものから含まれていないものに対して一括引き受けするのを許可しない
                            WorkitemOpResult result = new WorkitemOpResult(workitem,
                                    ErrorCode.NeedToAcceptOtherWorkitems);
                            results.add(result);
                            continue nextId;
                        }
                    }

                    // 一括引き受け
                    List<Workitem> allocates = acceptByQuser(workitem, quser, true);
                    for (Workitem aWorkitem : allocates) {
                        WorkitemOpResult result = new WorkitemOpResult(aWorkitem);
                        results.add(result);
                    }
                } catch (AuthorityViolationException e) {
                    // No OfferedQuser row for this user: the request is reported as not offered.
                    WorkitemOpResult result = new WorkitemOpResult(workitem.getId().longValue(),
                            ErrorCode.WorkitemIsNotOffered);
                    results.add(result);
                } catch (ObjectIllegalStateException e) {
                    // The workitem is no longer offered by the time it is read, so its state
                    // changed since the caller saw it.
                    WorkitemOpResult result = new WorkitemOpResult(workitem.getId().longValue(),
                            ErrorCode.WorkitemStatusAlreadyChanged);
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * Reads the retain-familiar flag from the swimlane's rule; a rule that cannot be parsed is
     * wrapped in Error, so callers cannot handle it as an ordinary exception.
     */
    private boolean isRetainFamiliar(SwimlaneInstance swimlaneInstance) {
        RootAllocationRule rule;
        try {
            rule = swimlaneInstance.getSwimlane().getRootAllocationRule();
        } catch (ParseException e) {
            throw new Error(e);
        }
        return rule.isRetainFamiliar();
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void allocateQgroup(Workitem workitem, Quser quser, Qgroup qgroup) {
        // quserが対象のワークアイテムを持っているかどうかチェック
        boolean exists = false;
        // The user-group pair must be one of the executor rows stored when an ambiguous allocation
        // was made; otherwise the failure is logged and an AuthorityViolationException is thrown.
        for (ExecutingQuser eq : executingQuserDao.findByWorkitem(workitem)) {
            if (eq.getQuserId().longValue() == quser.getId().longValue()
                    && eq.getQgroupId().longValue() == qgroup.getId().longValue()) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            final AuthorityViolationException e = new AuthorityViolationException(
                    "Quser, Qgroup not found in ExecutingQuser");
            log.error(e.getMessage(), e);
            throw e;
        }

        // FIXME 無差別取得は後でなくす。seriaのworkitemsは同じqgroupを保持できるようにするべきだな

        // qgroupが存在しているか権限チェック？
        SwimlaneInstance swimlaneInstance = workitem.getSwimlaneInstance();

        // 担当の Qgroupが設定されていない場合もあるので
        if (swimlaneInstance.getAllocatedQuserId().longValue() == quser.getId().longValue()
                && !Objects.equal(swimlaneInstance.getAllocatedQgroupId(), qgroup.getId())) {
            // The instance's group changes only when this user owns the instance and the group
            // differs; Objects.equal also copes with a group id that is still null.
            swimlaneInstance.allocateQgroup(qgroup);
        }

        // In retain-familiar mode, every active sibling owned by this user switches to the chosen
        // group, not just the passed workitem.
        if (isRetainFamiliar(swimlaneInstance)) {
            // TODO ExecutingQusersも同じにするべきかも
            for (Workitem aWorkitem : swimlaneInstance.getWorkitems()) {
                // Inactive siblings keep the group they were finished with.
                if (!aWorkitem.getState().isActive()) {
                    continue;
                }

                if (Objects.equal(aWorkitem.getAllocatedQuserId(), quser.getId())
                        && !Objects.equal(aWorkitem.getAllocatedQgroupId(), qgroup.getId())) {

                    // Each changed sibling may also set the process's initial group; that method
                    // ignores all calls but the first qualifying one.
                    aWorkitem.allocateQgroup(qgroup);

                    // 最初の実行者の設定を行う
                    setProcessInstanceInitQgroup(aWorkitem, quser, qgroup);
                }
            }
            // Returning here keeps the single-workitem path below from running again on a workitem
            // already handled in the loop.
            return;
        }
        workitem.allocateQgroup(qgroup);

        // 最初の実行者の設定を行う
        setProcessInstanceInitQgroup(workitem, quser, qgroup);

    }

    /**
     *
     * 最初に一回だけ触れられる
     *
     * @param workitem
     * @param quser
     * @param qgroup
     */
    private void setProcessInstanceInitQgroup(Workitem workitem, Quser quser, Qgroup qgroup) {

        // Records the group the process initiator acted under, at most once. It is skipped while
        // the initiator fields are unset, when the acting user is not the initiator, when the
        // process already has more than one workitem, and when the same group is already stored.
        // Example: initiator 7 taking the process's only workitem under group 3 sets initQgroupId
        // to 3.
        ProcessInstance pi = workitem.getProcessInstance();

        // requestからinitQuserのidが不明確なのでqgroupのみを用いる。
        // TODO しかし、これではすべてのconfirmingが打ち消されてしまう可能性がある・・・
        if (pi.getInitQuserId() == null || pi.getInitQuserName() == null) {
            // 初期化待ち
            return;
        }
        if (pi.getInitQuserId().longValue() != quser.getId().longValue()) {
            // 申請者の最初の触れられ時ではないから何もしない＃正確でないのわかってるがQuserのコンテキストがとれなし
            return;
        }

        // More than one workitem means the process has moved past its first task, so the initial
        // context is left as it is.
        if (pi.getWorkitems().size() > 1) {
            // 最初のworkitemのみ
            return;
        }

        if (Objects.equal(pi.getInitQgroupId(), qgroup.getId())) {
            // 同じqgroupが設定されている
            return;
        }
        // コンテキストを設定する
        pi.setInitQgroupId(qgroup.getId());
        pi.setInitQgroupName(qgroup.getName());
        // The process instance is saved explicitly because its fields were changed here.
        pi.persist();
    }

    /**
     * Team candidates are computed with retain-familiar ignored, so every matching member is
     * included.
     */
    public void allocateTeamTask(Workitem workitem) {
        List<Membership> teamMembers;
        try {
            teamMembers = this.findMatchQusers(workitem, true);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        // Runs even with an empty list, so the workitem enters the team-allocated state with no
        // executors; the mail below reports that case.
        allocateTeamTask(workitem, teamMembers);
        if (teamMembers.size() == 0) {
            allocationErrorMailService.notifyNoOfferedAllocated(workitem);
        }
    }

    /**
     * team allocation
     *
     * @param workitem
     * @param teamMembers
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void allocateTeamTask(Workitem workitem, List<Membership> teamMembers) {
        // One executor row per membership, with no deduplication, so a member matched through two
        // groups gets two rows.
        for (Membership membership : teamMembers) {
            ExecutingQuser eq = new ExecutingQuser(workitem, membership);
            executingQuserDao.persist(eq);
        }
        // Changes the workitem's state only after all executor rows are saved.
        workitem.teamTaskAllocate();
    }

    /**
     * 1つのworkitemに対して自分４人が依頼されている、その担当者の木風を見る場合 リクエストされたworkitemの担当者が自分＋自分宛依頼を担当に割り当てる
     *
     * 担当者を解除する。
     * しかし、そのワークアイテムは最後に担当したユーザーにのみ戻すべきである。
     *

     * @param workitem               解除されたいワークアイテム
     * @param quser                  権限チェックとして実行者を要求するが、権限がないと言う概念とは違う。
     *                               対象のワークアイテムが自分に対して提供されているかどうか
     * @param multiReturn            引数のwirkitemに加え、他のworkitemもまとめて戻すかどうか
     * @return 戻されたworkitemの集合を Errorstatusと紐付けたもの
     * @throws NeedToBatchAcceptException wirkitemが属する引き受け済み一覧が複数の場合、ユーザーに問い合わせるために例外を返す。
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public EnumMap<com.pelvirio.bpms.core.model.Workitem.State, List<Workitem>> returnWorkitem(Workitem workitem,
                                                                                                 Quser quser, boolean multiReturn) throws NeedToBatchAcceptException {
        SwimlaneInstance swimlaneInstance = workitem.getSwimlaneInstance();
        // Team workitems have no single owner to give back, so they are rejected.
        if (swimlaneInstance.getSwimlane()
                .getSwimlaneType() == com.pelvirio.bpms.core.model.Swimlane.Type.TEAM) {
            throw new IllegalArgumentException("Team task is unable to be returned");
        }
        RootAllocationRule rule;
        try {
            rule = swimlaneInstance.getSwimlane().getRootAllocationRule();
        } catch (ParseException e) {
            throw new Error(e);
        }
        // Candidates are recomputed with retain-familiar ignored. A return is only allowed if
        // someone other than quser could take the work. Example: candidates [(u1,gA),(u1,gB)] with
        // quser u1 makes the return meaningless, and an exception is thrown.
        List<Membership> offeringQusers = rule.findMatchQusers(workitem, true);
        boolean returnable = false;
        for (Membership membership : offeringQusers) {
            if (!membership.getQuser().getId().equals(quser.getId())) {
                // 自分以外に提供されるユーザーがいる場合戻すことができる
                returnable = true;
                break;
            }
        }
        if (!returnable) {
            // linkの表示に問題があると思われる
            throw new WorkitemReturnMeaninglessException(workitem);
        }

        // Without retain-familiar, only this workitem fails with RETURN, and its token creates a
        // fresh workitem, reported under OFFERED.
        if (!rule.isRetainFamiliar()) {
            // 新しくworkitemを作成した木風
            swimlaneInstance.cancelAllocation();

            workitem.cancelAllocation(Workitem.FailType.RETURN);
            // The replacement comes from the same token, so the process position is kept while the
            // assignee is cleared.
            Workitem newOne = workitem.getToken().createWorkitem();

            EnumMap<com.pelvirio.bpms.core.model.Workitem.State, List<Workitem>> map = new EnumMap<com.pelvirio.bpms.core.model.Workitem.State, List<Workitem>>(
                    com.pelvirio.bpms.core.model.Workitem.State.class);
            map.put(Workitem.State.FAILED, Lists.newArrayList(workitem));
            map.put(com.pelvirio.bpms.core.model.Workitem.State.OFFERED, Lists.newArrayList(newOne));
            return map;
        }

        // 担当者が自分になっているすべてのworkitemの担当を外す
        List<Workitem> returns = Lists.newArrayList();
        // With retain-familiar, every delegatable sibling assigned to quser is returned together;
        // siblings owned by others are untouched.
        for (Workitem aWorkitem : swimlaneInstance.getWorkitems()) {
            // FIXME 引き受け登録された受け取りがfailedに含まれる可能性がある・・
            if (!aWorkitem.getState().isDelegatable()) {
                continue;
            }
            if (!aWorkitem.getAllocatedQuserId().equals(quser.getId())) {
                // 担当が自分以外の場合は返す必要がない
                continue;
            }
            returns.add(aWorkitem);
        }

        // Returning several siblings needs the caller's consent through multiReturn; otherwise the
        // list is sent back as an exception.
        if (!multiReturn && returns.size() > 1) {
            throw new NeedToBatchAcceptException(returns);
        }
        // No sibling still belongs to quser, so the workitem changed since the caller saw it.
        if (returns.size() == 0) {
            // クリック時間の限界・・でおこる可能性がある
            throw new ObjectIllegalStateException(workitem);
        }

        // 担当Quser, Qgroupの変更
        // 誰も担当していない状態にする
        swimlaneInstance.cancelAllocation();

        // 新しくworkitemを作成
        List<Workitem> news = Lists.newArrayList();
        // Each returned item fails with RETURN and its token creates a replacement; news keeps the
        // same order as returns.
        for (Workitem aWorkitem : returns) {
            // 担当解除された状態だが、有限作成を不可ではないため
            aWorkitem.cancelAllocation(Workitem.FailType.RETURN);

            news.add(aWorkitem.getToken().createWorkitem());
        }

        // 新旧で状態を返す
        EnumMap<com.pelvirio.bpms.core.model.Workitem.State, List<Workitem>> map = new EnumMap<com.pelvirio.bpms.core.model.Workitem.State, List<Workitem>>(
                com.pelvirio.bpms.core.model.Workitem.State.class);
        map.put(Workitem.State.FAILED, returns);
        map.put(com.pelvirio.bpms.core.model.Workitem.State.OFFERED, news);
        return map;
    }

    /**
     * activeなworkitemを指定のquserに委任する機能
     *
     * 現在の担当者から、引数で指定したquserに対して執行者を移し替えるのみを実行する。 そして委任先にさらに委任・差し戻しできる権限が在るかどうかチェックするのは別モジュールで行う。
     * workiemt#delegatable
     *
     * @param workitem
     * @param quser
     *
     */

    public EnumMap<Workitem.State, List<Workitem>> delegate(Workitem workitem, Quser quser,
                                                            Membership membership, boolean multiDelegate) {

        // Shares the private reallocate, recording DELEGATE as the failure reason; quser is the
        // delegating user named in the notice.
        EnumMap<Workitem.State, List<Workitem>> workitems = reallocate(workitem, membership, multiDelegate,
                Workitem.FailType.DELEGATE);

        // 委任を通知する
        workitemNotificationService.notifyDelegate(workitems.get(Workitem.State.ALLOCATED), quser,
                membership.getQuser());

        return workitems;
    }

    /**
     * active な workitemをある担当者から別の担当者に移し変える機能
     *
     * delegateと主な構成は総じて同じとする。
     * workitemの状態に差がある 差し戻し割り当ての場合、担当者が解除されている場合があるが、新しいworkitemを引き受けたときに担当者を決める。
     *
     * 処理できるのはデフォルトで1つのworkitemのみ 木風なしでルートノードを変更してつくりなおすため、作られたworkitemにはtoken木風がない状態になる 再実行の場合、アクティブな子のworkitmeをすべて返す
     *
     *
     * @param workitem
     * @param processManager
     */
    public EnumMap<Workitem.State, List<Workitem>> reallocate(Workitem workitem, Quser processManager,
                                                              Membership membership, boolean multiReallocate) {
        // The previous assignee is read from the workitem before it is replaced, so the notice can
        // name them; it is null if no one was assigned.
        Quser from = null;
        if (workitem.getAllocatedQuserId() != null) {
            from = quserDao.find(workitem.getAllocatedQuserId());
        }

        // The same replacement logic as delegate, with REALLOCATE as the failure reason and the
        // process manager named in the notice.
        EnumMap<Workitem.State, List<Workitem>> workitems = reallocate(workitem, membership, multiReallocate,
                Workitem.FailType.REALLOCATE);

        workitemNotificationService.notifyReallocate(workitems.get(Workitem.State.FAILED),
                workitems.get(Workitem.State.ALLOCATED), from, membership.getQuser(), processManager);

        return workitems;

    }

    /**
     * Shared by delegate and reallocate: it fails the current workitem or workitems and creates
     * replacements already allocated to the target membership. FAILED holds the old items and
     * ALLOCATED the new ones.
     */
    private EnumMap<Workitem.State, List<Workitem>> reallocate(Workitem workitem, Membership membership,
                                                               boolean multiReallocate, Workitem.FailType detail) {

        if (workitem.getSwimlaneInstance().getSwimlane()
                .getSwimlaneType() != com.pelvirio.bpms.core.model.Swimlane.Type.NORMAL) {
            // Only normal swimlanes have a single owner to move; team swimlanes use
            // reallocateTeamTask.
            throw new IllegalArgumentException("Swimlane is not normal");
        }

        // 割り当て再割り当て可能かどうか
        if (!workitem.getState().isReallocatable()) {
            // Checked on the passed workitem before any sibling is looked at.
            throw new ObjectIllegalStateException(workitem);
        }
        SwimlaneInstance swimlaneInstance = workitem.getSwimlaneInstance();
        boolean retainFamiliar = isRetainFamiliar(swimlaneInstance);

        // Without retain-familiar, only this workitem is replaced; the instance owner moves to the
        // target's user and group first.
        if (!retainFamiliar) {
            // SwimlaneInstanceの担当を変更、担当は移しかえるので
            swimlaneInstance.allocate(membership.getQuser(), membership.getQgroup());

            workitem.cancelAllocation(detail);
            Workitem newOne = workitem.getToken()
                    .createWorkitemAndReallocate(membership.getQuser(), Lists.newArrayList(membership));
            EnumMap<Workitem.State, List<Workitem>> map = new EnumMap<Workitem.State, List<Workitem>>(
                    Workitem.State.class);
            map.put(Workitem.State.FAILED, Lists.newArrayList(workitem));
            map.put(Workitem.State.ALLOCATED, Lists.newArrayList(newOne));

            return map;
        }

        // 再割り当て可能なすべてのworkitemを対象にする
        List<Workitem> reallocates = Lists.newArrayList();
        // With retain-familiar, every reallocatable sibling moves with the owner, which may
        // include the passed workitem.
        for (Workitem wi : swimlaneInstance.getWorkitems()) {
            if (!wi.getState().isReallocatable()) {
                continue;
            }
            reallocates.add(wi);
        }
        if (!multiReallocate && reallocates.size() > 1) {
            // Moving more than one sibling needs multiReallocate; otherwise the caller gets the
            // list back to confirm.
            throw new NeedToBatchAcceptException(reallocates);
        }

        List<Workitem> news = Lists.newArrayList();

        // SwimlaneInstanceの状態を変更
        swimlaneInstance.allocate(membership.getQuser(), membership.getQgroup());

        // workitemを差し替える
        for (Workitem wi : reallocates) {

            // Each old item fails with the given reason before its token creates a replacement
            // allocated to the target; the order of news matches reallocates.
            wi.cancelAllocation(detail);
            Workitem newWorkitem = wi.getToken()
                    .createWorkitemAndReallocate(membership.getQuser(), Lists.newArrayList(membership));
            news.add(newWorkitem);
        }

        EnumMap<Workitem.State, List<Workitem>> map = new EnumMap<Workitem.State, List<Workitem>>(Workitem.State.class);
        map.put(Workitem.State.FAILED, reallocates);
        map.put(Workitem.State.ALLOCATED, news);
        return map;
    }

    public EnumMap<Workitem.State, Workitem> reallocateTeamTask(Workitem workitem, Quser processManager,
                                                                Membership membership) {

        // Only team work that has been allocated or started can be handed over.
        if (workitem.getState() != com.pelvirio.bpms.core.model.Workitem.State.ALLOCATED
                && workitem.getState() != com.pelvirio.bpms.core.model.Workitem.State.STARTED) {
            // Exceptionの形をかえたほうがundoに対して都合が良いか？
            throw new ObjectIllegalStateException(workitem);
        }

        // 現在のExecutingQuserと作り替え対象のQuser
        Set<Long> ids = Sets.newHashSet();
        List<Quser> froms = Lists.newArrayList();
        // Removes every executor row while collecting the distinct former users for the notice.
        // Example: rows (u1,gA),(u1,gB),(u2,gA) become froms [u1,u2] with three rows deleted; ids
        // that no longer resolve to a user are left out.
        for (ExecutingQuser eq : executingQuserDao.findByWorkitem(workitem)) {
            if (!ids.contains(eq.getQuserId())) {
                ids.add(eq.getQuserId());

                Quser from = quserDao.find(eq.getQuserId());
                if (from != null) {
                    froms.add(from);
                }
            }
            executingQuserDao.remove(eq);
        }

        // reallocateと同じ粒度で実行したい
        // 現在のワークアイテムを FAILED 置き換える ：お通知で文言統一できる
        workitem.cancelAllocation(Workitem.FailType.REALLOCATE);
        // The old team workitem fails with REALLOCATE, and its token creates one workitem
        // allocated to the single given membership.
        Workitem newWorkitem = workitem.getToken()
                .createWorkitemAndReallocate(membership.getQuser(), Lists.newArrayList(membership));

        // 新旧の状態を通知
        // 現在のQuserからworkitem作成時に指示されるMembershipに対して通知

        workitemNotificationService.notifyReallocate(Lists.newArrayList(workitem), Lists.newArrayList(newWorkitem),
                froms, membership.getQuser(), processManager);

        // Unlike reallocate, it returns single workitems rather than lists, because exactly one
        // item is replaced.
        EnumMap<Workitem.State, Workitem> results = Maps.newEnumMap(Workitem.State.class);
        results.put(Workitem.State.FAILED, workitem);
        results.put(Workitem.State.ALLOCATED, newWorkitem);
        return results;
    }

    /**
     * ユーザー作成activeのタイミングに対応
     *
     * @param activity
     * @return
     * @throws ParseException
     */
    protected List<Membership> findStartableQusers(Activity activity) throws ParseException {
        // A node with no incoming flow, or one fed directly by a start event, can be started by
        // the swimlane's candidates; any other node yields an empty list.
        Node node = activity.getNode();
        if (node.getInputFlows().size() == 0) {
            return this.findMatchQusers(node.getSwimlane());
        }
        // One inbound start event is enough to qualify.
        for (Node inNode : node.getInNodes()) {
            // 1ノードでよいだろう
            if (inNode.getNodeType() == Node.Type.EVENT
                    && inNode.getEvent().getEventType() == Event.Type.START_EVENT) {
                return this.findMatchQusers(node.getSwimlane());
            }
        }
        return new ArrayList<Membership>();
    }

    List<Membership> findMatchQusers(Workitem workitem) throws ParseException {
        // Package-private; uses the rule's default retain-familiar handling, unlike the public
        // overload below.
        RootAllocationRule rule = workitem.getSwimlaneInstance().getSwimlane().getRootAllocationRule();
        return rule.findMatchQusers(workitem);
    }

    public List<Membership> findMatchQusers(Workitem workitem, boolean ignoreRetainFamiliar) throws ParseException {
        RootAllocationRule rule = workitem.getSwimlaneInstance().getSwimlane().getRootAllocationRule();
        // Lets the caller choose whether retain-familiar is ignored.
        return rule.findMatchQusers(workitem, ignoreRetainFamiliar);
    }

    public List<Membership> findMatchQusers(RootAllocationRule rule) {
        // TODO 代理権限があったとしても ** を使うアプリだと代理者が担当になる可能性があるな
        return rule.findMatchQusers((ProcessInstance) null);
    }

    public List<Membership> findMatchQusers(Swimlane swimlane) throws ParseException {
        return this.findMatchQusers(swimlane.getRootAllocationRule());
    }

    public List<Membership> findMatchQusers(RootAllocationRule allocationRule, ProcessInstance processInstance,
                                            List<Membership> memberships) {
        // Passes the process instance and the supplied memberships straight to the rule.
        return allocationRule.findMatchQusers(processInstance, memberships);
    }

    public List<Membership> findMatchQusers(Swimlane swimlane, ProcessInstance processInstance,
                                            List<Membership> memberships) throws ParseException {
        RootAllocationRule allocationRule = swimlane.getRootAllocationRule();
        return findMatchQusers(allocationRule, processInstance, memberships);
    }

    public List<Membership> findMatchQusers(Swimlane swimlane, List<Membership> memberships) throws ParseException {
        // Evaluates the swimlane's rule against the supplied memberships with no process instance.
        return this.findMatchQusers(swimlane, null, memberships);
    }

    public Set<Quser> findOfferedQusers(Workitem workitem) {
        if (workitem.getSwimlaneInstance().getSwimlane()
                .getSwimlaneType() != com.pelvirio.bpms.core.model.Swimlane.Type.NORMAL) {
            // Only normal, offered workitems have OfferedQuser rows to read.
            throw new IllegalArgumentException("not normal task:" + workitem.toString());
        }
        if (workitem.getState() != Workitem.State.OFFERED) {
            throw new IllegalArgumentException("not offered:" + workitem.toString());
        }
        Set<Quser> qusers = new HashSet<Quser>();
        // A user offered through several groups has several rows; the set keeps one entry per user
        // by Quser equality.
        for (OfferedQuser offeredQuser : offeredQuserDao.findByWorkitem(workitem)) {
            qusers.add(offeredQuser.getMembership().getQuser());
        }
        return qusers;
    }

    public Quser findAllocatedQuser(Workitem workitem) {
        // Null means nobody is assigned, for example while the workitem is still only offered.
        if (workitem.getAllocatedQuserId() == null) {
            return null;
        }
        return quserDao.find(workitem.getAllocatedQuserId());
    }

    /**
     * @Transactionalが無いと怒られる。 javax.persistence.TransientObjectException: object
     *                                references an unsaved transient instance - save the transient instance
     *                                before flushing
     * @param workitem
     * @return
     */
    @Transactional(readOnly = true)
    public Set<Quser> findTeamAllocatedQusers(Workitem workitem) {
        // Team workitems only; their executors are the ExecutingQuser rows rather than one
        // allocated user.
        if (workitem.getSwimlaneInstance().getSwimlane()
                .getSwimlaneType() != com.pelvirio.bpms.core.model.Swimlane.Type.TEAM) {
            throw new IllegalArgumentException("not team task:" + workitem.toString());
        }
        Set<Quser> qusers = Sets.newHashSet();
        // Rows are resolved to users, and the set removes duplicates from multi-group members; ids
        // with no user are skipped.
        for (ExecutingQuser executingQuser : executingQuserDao.findByWorkitem(workitem)) {
            Quser quser = quserDao.find(executingQuser.getQuserId());
            if (quser != null) {
                qusers.add(quser);
            }
        }
        return qusers;
    }

}
