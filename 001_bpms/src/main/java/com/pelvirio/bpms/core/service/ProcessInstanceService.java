/*
 * Starts and removes process instances and decides when one has ended. Creating an instance runs
 * one sequence: license, user-count, quota and model checks, then persisting the instance with an
 * optional starting user and group, its process data, one swimlane instance per model swimlane,
 * and a single initial token on the given node. The overloads differ in whether a workitem is
 * allocated, the token is driven into its node, or nothing further happens. remove deletes
 * attached files, stars and then the instance, while checkFinish derives the instance's end state
 * from the states of all its tokens. The newInstance methods are synchronized on this singleton
 * bean, so creations are serialized within one JVM.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.dao.StartableQuserDao;
import com.pelvirio.bpms.core.dao.SwimlaneInstanceDao;
import com.pelvirio.bpms.core.dao.TokenDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.license.InstanceNumberExceedingException;
import com.pelvirio.bpms.core.license.OverQuotaException;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.log.ProcessLogType;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.SwimlaneInstance;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.Workitem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("singleton")
public class ProcessInstanceService {

    private final static Logger log = LoggerFactory.getLogger(ProcessInstanceService.class);

    @Autowired
    private ProcessInstanceDao processInstanceDao;

    @Autowired
    private WorkitemDao workitemDao;

    @Autowired
    private SwimlaneInstanceDao swimlaneInstanceDao;

    @Autowired
    private TokenDao tokenDao;

    @Autowired
    private ProcessDataDefinitionDao processDataDefinitionDao;

    @Autowired
    private StartableQuserDao startableQuserDao;

    @Autowired
    private ProcessDataService processDataService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private QfileDao qfileDao;

    @Autowired
    private FileRepository fileRepository;

    @Autowired
    private QuotaService quotaService;

    @Autowired
    private StarService starService;

    /**
     * Called first by both full newInstance overloads, so every check here runs before any entity
     * of the new instance is created or persisted.
     */
    void validateNewInstance(ProcessModel processModel) throws UserNumberExceedingException,
            InstanceNumberExceedingException, OverQuotaException {

        // 契約内のインスタンス数
        this.licenseService.throwExceptionOnExceedingInstanceLimit();
        // アクセス権付与されているユーザ数が契約済数に収まっているか確認
        this.licenseService.throwExceptionOnExceedingUserLimit(0);

        // データ容量の余裕があるか、データ容量をインクリメント
        this.quotaService.checkAndUpdate(1);

        // Both flags must be true; either one being false rejects the start.
        if (!processModel.getValid() || !processModel.getState()) {
            throw new IllegalStateException("ProcessModel is invalid or not startable");
        }

    }

    /**
     * 指定ノードで新しいインスタンスを開始し、割り当てられたWorkitemを返す。<br>
     * memberships は全て quser のものでなければならない。
     * 
     * @param node
     * @param quser
     * @param memberships
     * @return
     * @throws UserNumberExceedingException
     * @throws InstanceNumberExceedingException
     * @throws OverQuotaException
     */
    public synchronized Workitem newInstance(final Node node, Quser quser, List<Membership> memberships)
            throws UserNumberExceedingException, InstanceNumberExceedingException, OverQuotaException {

        validateNewInstance(node.getProcessModel());

        // Requires a user and at least one membership, and every membership must belong to that
        // user.
        if (quser == null || memberships == null || memberships.size() == 0) {
            throw new IllegalArgumentException();
        }
        for (Membership mebership : memberships) {
            // Ids are compared as primitive values because the Long objects may be distinct
            // instances, where == would compare references.
            if (mebership.getQuser().getId().longValue() != quser.getId().longValue()) {
                throw new IllegalArgumentException();
            }
        }

        final ProcessInstance processInstance;
        // With exactly one membership its group is recorded on the instance; with several, e.g.
        // groups A and B, no group is recorded and null is passed.
        if (memberships.size() == 1) {
            processInstance = registerProcessInstance(quser, memberships.get(0).getQgroup(), node.getProcessModel());
        } else {
            processInstance = registerProcessInstance(quser, null, node.getProcessModel());
        }

        // Runs only after registerProcessInstance has persisted the instance.
        processDataService.persistProcessDataInstance(processInstance);

        registerSwimlaneInstances(processInstance);

        Token token = createInitialToken(processInstance, node);

        // The token starts the activity on the node and allocates it to the user under the given
        // memberships, producing the workitem handed back to the caller.
        Workitem workitem = token.startActivityAndAllocate(node, quser, memberships);
        // 永続化コンテキストをクリアしてWorkitemを再取得
        this.workitemDao.clear();
        // After clear the earlier object is detached, so the lookup by id returns a managed copy
        // loaded from the database instead of the object built during allocation.
        workitem = this.workitemDao.find(workitem.getId());

        return workitem;
    }

    /**
     * Starts an instance without an initiating user by delegating with null user and memberships,
     * which skips the membership checks and swimlane allocation.
     */
    @Transactional
    public synchronized ProcessInstance newInstance(final Node node, boolean kickToken)
            throws UserNumberExceedingException, InstanceNumberExceedingException, OverQuotaException {
        return this.newInstance(node, null, null, kickToken);
    }

    /**
     * A null initUser is allowed here and memberships are then ignored; the instance is returned
     * instead of a workitem, and the token moves only when kickToken is true.
     */
    public synchronized ProcessInstance newInstance(final Node node, Quser initUser, List<Membership> memberships,
            boolean kickToken) throws UserNumberExceedingException, InstanceNumberExceedingException, OverQuotaException {

        validateNewInstance(node.getProcessModel());

        if (initUser != null) {
            // A given user needs at least one membership, each owned by that user.
            if (Iterables.isEmpty(memberships)) {
                throw new IllegalArgumentException();
            }
            for (Membership m : memberships) {
                if (m.getQuser().getId().longValue() != initUser.getId().longValue()) {
                    throw new IllegalArgumentException();
                }
            }
        }

        final ProcessInstance processInstance;
        if (initUser == null) {
            processInstance = registerProcessInstance(null, null, node.getProcessModel());
        } else {
            if (memberships.size() == 1) {
                processInstance = registerProcessInstance(initUser, memberships.get(0).getQgroup(),
                        node.getProcessModel());
            } else {
                processInstance = registerProcessInstance(initUser, null, node.getProcessModel());
            }
        }

        processDataService.persistProcessDataInstance(processInstance);

        List<SwimlaneInstance> sis = registerSwimlaneInstances(processInstance);
        if (initUser != null) {
            for (SwimlaneInstance si : sis) {
                /* assign initial user to swimlane of initial node */
                if (Objects.equal(si.getSwimlane(), node.getSwimlane())) {
                    if (memberships.size() == 1) {
                        si.allocate(initUser, memberships.get(0).getQgroup());
                    } else {
                        si.allocate(initUser, null);
                    }
                }
            }
        }

        // The token is persisted in NODE_LEAVED state; with kickToken it enters the start node
        // right away, otherwise it stays in that state on the node.
        Token token = createInitialToken(processInstance, node);
        if (kickToken) /* Tokenインスタンスをキックする場合 */
            token.enterNode(node);

        return processInstance;
    }

    /**
     * Creates, starts and persists the instance, copying the model's initial title onto it; quser
     * and qgroup may be null.
     */
    private ProcessInstance registerProcessInstance(Quser quser, Qgroup qgroup, ProcessModel processModel) {
        ProcessInstance processInstance = new ProcessInstance(quser, qgroup, processModel);
        processInstance.start();

        String initTitle = processModel.getInitTitle();

        processInstance.setInitTitle(initTitle);
        processInstance.persist();

        return processInstance;
    }

    /**
     * Persists one swimlane instance per model swimlane and sets the full list on the instance,
     * replacing its previous list; a model with no swimlanes yields an empty list.
     */
    private List<SwimlaneInstance> registerSwimlaneInstances(ProcessInstance processInstance) {
        List<SwimlaneInstance> swimlaneInstances = new ArrayList<SwimlaneInstance>();
        List<Swimlane> swimlanes = processInstance.getProcessModel().getSwimlanes();
        for (Swimlane swimlane : swimlanes) {
            SwimlaneInstance swimlaneInstance = new SwimlaneInstance();
            swimlaneInstance.setProcessInstance(processInstance);
            swimlaneInstance.setSwimlane(swimlane);
            this.swimlaneInstanceDao.persist(swimlaneInstance);
            swimlaneInstances.add(swimlaneInstance);
        }
        processInstance.setSwimlaneInstances(swimlaneInstances);
        return swimlaneInstances;
    }

    /**
     * Builds the single start token, stamped with the current time, placed on the node and made
     * the instance's only token.
     */
    private Token createInitialToken(ProcessInstance processInstance, Node node) {
        Token token = new Token();
        token.setProcessInstance(processInstance);
        token.setStartDatetime(new Timestamp(new Date().getTime()));
        token.setState(Token.State.NODE_LEAVED);
        token.setNode(node);
        this.tokenDao.persist(token);

        List<Token> tokens = new ArrayList<Token>();
        tokens.add(token);
        processInstance.setTokens(tokens);
        // Returns the DAO's copy found by the id assigned on persist rather than the local object.
        return this.tokenDao.find(token.getId());
    }

    @Transactional
    public void remove(ProcessInstance processInstance) {

        List<Qfile> qfiles = this.qfileDao.findByProcessInstance(processInstance);

        // A file repository error is only logged, so failing file deletion still lets stars and
        // the instance be removed.
        try {
            this.fileRepository.removeFiles(qfiles);
        } catch (FileRepositoryIOException e) {
            if (log.isWarnEnabled())
                log.warn(e.getMessage(), e);
        }

        // Stars that refer to the instance id are removed before the instance itself.
        this.starService.removeByProcessInstanceId(processInstance.getId());

        this.processInstanceDao.remove(processInstance);
    }

    /**
     * フローインスタンスの終了チェックを行う。<br>
     * 終了していた場合にはステートを変更してtrueを返す。<br>
     * 終了していない場合にはfalseを返す。<br>
     * 
     * @param processInstanceId
     * @return 終了したか
     */
    @Transactional
    public boolean checkFinish(Long processInstanceId, boolean withLock) {

        ProcessInstance pi = this.processInstanceDao.findOrException(processInstanceId);

        /* instanceが active 状態ではない場合、終了 */
        if (!pi.getState().isActive()) {
            // An instance that is no longer active counts as finished without locking or
            // inspecting tokens.
            return true;
        }

        // With withLock a pessimistic write lock is taken before the tokens are read, so
        // concurrent finish checks on the same instance wait for each other inside their
        // transactions.
        if (withLock) {
            /* ロック取得 */
            this.processInstanceDao.lock(pi, LockModeType.PESSIMISTIC_WRITE);
        }

        boolean allTokenFinished = true;
        boolean allTokenInvalid = true;

        /* 各Tokenの終了をbooleanで保持 */
        for (Token token : pi.getTokens()) {
            // The non-short-circuit & visits every token; both flags start true, so an instance
            // with no tokens counts as all invalid. Example: one finished valid token and one
            // active token leave both flags false, and false is returned.
            allTokenFinished = allTokenFinished & !token.getState().isActiveState();
            allTokenInvalid = allTokenInvalid & !token.getState().isValidState();
        }

        // Invalidity is tested first, so when every token is both inactive and invalid the
        // instance fails rather than finishes.
        if (allTokenInvalid) {
            // 有効なTokenインスタンスがない場合、このinstanceを失敗として終了
            pi.fail();
            return true;
        } else if (allTokenFinished) {
            // 全てのTokenインスタンスが終了している場合、このinstanceを終了
            pi.finish(ProcessLogType.PROCESS_INSTANCE_FINISH);
            return true;
        } else {
            return false;
        }
    }

}
