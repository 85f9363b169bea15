/*
 * Builds ProcessLog records from a process instance, workitem or token and stores them through the
 * JPA DAO. Each public log call first builds a base record. It then adds the type code (and a
 * detail, for workitems) and persists the record. Private create overloads chain downward:
 * workitem to token, token to process instance, process instance to process model, and process
 * model to a bare record. Each level adds its own ids, so a record holds every id on the path that
 * is not null.
 */
package com.pelvirio.bpms.core.log;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessLog;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.jpa.GenericJpaDao;
import com.pelvirio.bpms.util.CurrentTimestamp;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * REQUIRES_NEW suspends any caller transaction, so each log write commits or rolls back on its
 * own, apart from the business work that caused it.
 */
@Transactional(propagation=Propagation.REQUIRES_NEW)
public class ProcessLogger {

    private static final Log log = LogFactory.getLog(ProcessLogger.class);

    @Resource
    GenericJpaDao<ProcessLog, Long> processLogDao;

    public void log(ProcessLogType type, ProcessInstance pi) {
        ProcessLog processLog = create(pi);
        processLog.setLogType(type.id);

        persist(processLog);
    }

    /**
     * Only the workitem overload records a detail text; the other overloads leave detail unset.
     */
    public void log(ProcessLogType type, Workitem wi, String detail) {
        ProcessLog processLog = create(wi);
        processLog.setLogType(type.id);
        processLog.setDetail(detail);

        persist(processLog);
    }

    public void log(ProcessLogType type, Token token) {
        ProcessLog processLog = create(token);
        processLog.setLogType(type.id);

        persist(processLog);
    }

    /**
     * An exception thrown by the DAO call is caught and only written to the error log, so the
     * caller is not interrupted by a failed log write.
     */
    public void persist(ProcessLog processLog) {
        try {
            processLogDao.persist(processLog);
        }
        // TODO unify Exception
        catch (Exception e) {
            log.error(new StringBuilder("log write failed.").append(e).toString());
        }
    }

    /**
     * A null token gives a bare record with no ids. A token whose process instance is null still
     * keeps its token id and node fields, because create(ProcessInstance) falls back to the bare
     * record.
     */
    private ProcessLog create(Token token) {
        if (token == null) { return create(); }

        ProcessLog processLog =  create(token.getProcessInstance());

        processLog.setTokenId(token.getId());

        setNodeInfo(processLog, token.getNode());

        return processLog;
    }

    private ProcessLog create(Workitem wi) {
        if (wi == null) { return create(); }
        ProcessLog processLog =  create(wi.getToken());

        processLog.setWorkitemId(wi.getId());

        return processLog;
    }

    /**
     * Node fields are copied only when the token has a node; otherwise they stay unset.
     */
    private void setNodeInfo(ProcessLog processLog, Node node) {
        if (node == null) { return; }

        processLog.setNodeId(node.getId());
        processLog.setNodeName(node.getName());
        processLog.setNodeType(node.getNodeType());
    }

    private ProcessLog create(ProcessInstance pi) {
        if (pi == null) { return create(); }

        ProcessLog processLog =  create(pi.getProcessModel());

        processLog.setProcessInstanceId(pi.getId());

        return processLog;
    }

    /**
     * The model version is always copied here. The model-info id and name are copied only when the
     * info is present.
     */
    private ProcessLog create(ProcessModel pm) {
        if (pm == null) {
            return create();
        }
        ProcessLog processLog = create();
        processLog.setProcessModelVersion(pm.getVersion());

        ProcessModelInfo info = pm.getProcessModelInfo();
        if (info != null) {
            processLog.setProcessModelInfoId(info.getId());
            processLog.setProcessModelName(info.getName());
        }
        return processLog;
    }

    /**
     * Every record starts here with the current timestamp, type -1, and the user from the current
     * QbpmContext when there is one. That context must exist, because it is used without a null
     * check.
     */
    private ProcessLog create() {
        ProcessLog processLog = new ProcessLog();
        processLog.setDatetime(new CurrentTimestamp());
        processLog.setLogType(ProcessLogType.NULL.id);

        QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
        Quser quser = context.getQuser();
        if (quser != null) {
            processLog.setQuserId(quser.getId());
            processLog.setQuserName(quser.getName());
        }
        return processLog;
    }
}
