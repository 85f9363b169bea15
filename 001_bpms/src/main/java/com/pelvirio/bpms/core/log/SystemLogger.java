/*
 * Builds SystemLog records and stores them through SystemLogDao, in the same way as the process
 * logger. A base record carries a timestamp and the current context's user. Optional workitem,
 * token, process instance and model overloads chain downward to add the ids each one knows. The
 * public log methods set the type code, plus a detail or an explicit user where given, and then
 * persist the record.
 */
package com.pelvirio.bpms.core.log;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.SystemLogDao;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemLog;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.util.CurrentTimestamp;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each write runs in its own new transaction, so a log entry commits whether or not the caller's
 * transaction later rolls back.
 */
@Transactional(propagation=Propagation.REQUIRES_NEW)
public class SystemLogger {

    private static final Log log = LogFactory.getLog(SystemLogger.class);

    @Resource
    SystemLogDao systemLogDao;
    // ProcessInstall 以外の、 projectId とか持たない system log

    public void log(SystemLogType type) {
        // The cast picks the String overload; without it the call would be ambiguous between the
        // String, Workitem and Token overloads.
        log(type, (String)null);
    }

    public void log(SystemLogType type, String detail) {
        log(null, type, detail);
    }

    /**
     * A non-null quser replaces the context user that create() already stored. A null quser leaves
     * the context user in place, because setQuser ignores null.
     */
    public void log(Quser quser, SystemLogType type, String detail) {
        SystemLog systemLog = create();
        systemLog.setLogType(type.id);
        systemLog.setDetail(detail);

        setQuser(systemLog, quser);

        persist(systemLog);
    }

    public void log(SystemLogType type, Workitem wi) {
        SystemLog systemLog = create(wi);
        systemLog.setLogType(type.id);

        persist(systemLog);
    }

    public void log(SystemLogType type, Token token) {
        SystemLog systemLog = create(token);
        systemLog.setLogType(type.id);

        persist(systemLog);
    }

    /**
     * An exception from the DAO is caught and logged at error level and is not rethrown to the
     * caller.
     */
    public void persist(SystemLog systemLog) {
        try {
            systemLogDao.persist(systemLog);
        }
        // TODO unify Exception
        catch (Exception e) {
            log.error(new StringBuilder("log write failed.").append(e).toString());
        }
    }

    /**
     * A null token gives a record with only the base fields. If the token has no process instance
     * or no node, those parts are skipped, but the token id is kept.
     */
    private SystemLog create(Token token) {
        if (token == null) { return create(); }

        SystemLog systemLog =  create(token.getProcessInstance());

        systemLog.setTokenId(token.getId());

        setNodeInfo(systemLog, token.getNode());

        return systemLog;
    }

    /**
     * The workitem id is added last, on top of whatever the token chain produced, including the
     * bare record for a null token.
     */
    private SystemLog create(Workitem wi) {
        if (wi == null) { return create(); }
        SystemLog systemLog =  create(wi.getToken());

        systemLog.setWorkitemId(wi.getId());

        return systemLog;
    }
    
    private void setNodeInfo(SystemLog systemLog, Node node) {
        if (node == null) { return; }

        systemLog.setNodeId(node.getId());
        systemLog.setNodeName(node.getName());
        systemLog.setNodeType(node.getNodeType());
    }

    private SystemLog create(ProcessInstance pi) {
        if (pi == null) { return create(); }

        SystemLog systemLog =  create(pi.getProcessModel());

        systemLog.setProcessInstanceId(pi.getId());

        return systemLog;
    }

    /**
     * The model-info id and name are added only when the model has info attached; the version is
     * always copied from a non-null model.
     */
    private SystemLog create(ProcessModel pm) {
        if (pm == null) {
            return create();
        }
        SystemLog systemLog = create();
        systemLog.setProcessModelVersion(pm.getVersion());


        ProcessModelInfo info = pm.getProcessModelInfo();
        if (info != null) {
            systemLog.setProcessModelInfoId(info.getId());
            systemLog.setProcessModelName(info.getName());
        }
        return systemLog;
    }

    /**
     * A null user is ignored, so earlier user fields on the record stay as they were.
     */
    private void setQuser(SystemLog systemLog, Quser quser) {
        if (quser != null) {
            systemLog.setQuserId(quser.getId());
            systemLog.setQuserName(quser.getName());
        }
    }

    /**
     * The initial type code is -1, which the public log methods then overwrite. The current
     * QbpmContext must be non-null, because it is dereferenced directly.
     */
    private SystemLog create() {
        SystemLog systemLog = new SystemLog();
        systemLog.setDatetime(new CurrentTimestamp());
        systemLog.setLogType(ProcessLogType.NULL.id);

        QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
        setQuser(systemLog, context.getQuser());
        return systemLog;
    }
}
