/*
 * Serves process-instance lookups, saved search reports and process-data form editing, getting the
 * current user and authority checks from the current QbpmContext. Report add and update parse
 * criteria XML, check authority against the process model the criteria name, then pass the work to
 * the report service. Form editing is two calls: prepareForm loads the instance and its form data
 * in a read-only transaction, then saveForm merges the edited data in a write transaction. Both
 * form calls first require an active instance and two authority types. All dependencies are
 * field-injected by Spring.
 */
package com.pelvirio.bpms.core;

import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceReportDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.exception.ObjectIllegalStateException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.ProcessAuthority.Type;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.ProcessInstanceDataForm;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteriaParser;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceReportService;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.security.ProcessAuthorized;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.core.service.ProcessInstanceSearchService;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.core.service.WorkitemSearchService;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class PdvQbpmContext {

    @Autowired
    private QuserService quserService;

    @Autowired
    private ProcessModelInfoDao processModelInfoDao;

    @Autowired
    private ProcessModelDao processModelDao;

    @Autowired
    private ProcessInstanceDao processInstanceDao;

    @Autowired
    private MembershipDao membershipDao;

    @Autowired
    private WorkitemDao workitemDao;

    @Autowired
    private ProcessDataService processDataService;

    @Autowired
    private ProcessInstanceSearchService processInstanceSearchService;

    @Autowired
    private WorkitemSearchService workitemSearchService;

    @Autowired
    private ProcessInstanceReportService processInstanceReportService;

    @Autowired
    private ProcessInstanceReportDao processInstanceReportDao;

    /**
     * Fetched on every call rather than kept in a field, so each method uses the context that is
     * current when it runs.
     */
    private QbpmContext getQbpmContext() {
        return QbpmConfiguration.getCurrentQbpmContext();
    }

    /**
     * One parser instance is shared by addReport and updateReport to turn criteria XML into
     * ProcessInstanceCriteria.
     */
    private ProcessInstanceCriteriaParser parser = ProcessInstanceCriteriaParser
            .getInstance();

    @ProcessAuthorized(types = Type.PROCESS_DATA_HISTORY_VIEWER , target = ProcessInstance.class)
    @Transactional(readOnly = true)
    public ProcessInstance findProcessInstanceAndProcessDataInstances(
            long processInstanceId, List<ProcessDataInstance> processDataInstances) {
        final ProcessInstance processInstance = processInstanceDao.findOrException(processInstanceId);
        // Touching tokens' nodes, workitems and event instances while the read-only transaction is
        // open loads them, so the caller can read them after this method returns.
        for (Token token : processInstance.getActiveValidTokens()) {
            // for initializing lazy objects
            token.getNode().getName();
        }
        for (Workitem workitem : processInstance.getWorkitems()) {
            // for initializing lazy objects
            workitem.getId();
        }
        for (EventInstance ei : processInstance.getEventInstances()) {
            // for initializing lazy objects
            ei.getId();
        }
        // The authority check gates only the process data. A user without
        // PROCESS_DATA_HISTORY_VIEWER still gets the instance back. The exception is caught and
        // dropped, and the caller's list is not filled by this call.
        try {
            getQbpmContext().checkProcessAuthority(
                    processInstance.getProcessModelInfo(),
                    Type.PROCESS_DATA_HISTORY_VIEWER);
            // Fills the caller-supplied list in place; the return value carries only the instance.
            processDataService.findProcessDataInstances(processInstance,
                    processDataInstances);
            // Each view value is read inside the transaction, in the same way as the loops above.
            for (ProcessDataInstance dataInstance: processDataInstances) {
                dataInstance.getValueForView();
            }
        } catch (AuthorityViolationException e) {
        }
        return processInstance;
    }

    @ProcessAuthorized
    public List<ProcessInstanceReport> findReports() {
        final Quser quser = getQbpmContext().getQuser();
        // Returns only the reports the report service finds authorized for this user.
        return processInstanceReportService.findAuthorized(quser);
    }

    @ProcessAuthorized(target = ProcessInstanceReport.class)
    public ProcessInstanceReport findReport(long id) {
        final ProcessInstanceReport report = processInstanceReportService
                .findAndCheckReport(id);
        // Unshared reports are visible only to their creator; shared reports skip this check. The
        // ids are compared with longValue, so two distinct Long objects holding the same number
        // match.
        if (!report.isShare()) {
            final Quser quser = getQbpmContext().getQuser();
            if (report.getCreateQuserId().longValue() != quser.getId().longValue()) {
                throw new AuthorityViolationException("report is not created by "
                        + quser.getName());
            }
        }
        return report;
    }

    @ProcessAuthorized
    public ProcessInstanceReport addReport(final String name,
                                           final String criteriaXml, final boolean share) {
        ProcessInstanceCriteria criteria;
        try {
            // Malformed XML surfaces as an IllegalArgumentException that wraps the ParseException.
            criteria = parser.unmarshal(criteriaXml);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        // A null or negative model id skips the per-model check below. For example, -1 skips it
        // and 0 is checked.
        if (criteria.getProcessModelInfoId() != null
                && criteria.getProcessModelInfoId() >= 0L) {
            ProcessModelInfo info = processModelInfoDao.find(criteria
                    .getProcessModelInfoId());
            // Criteria without data conditions are checked against three authority types. Once any
            // data condition is present, only PROCESS_DATA_HISTORY_VIEWER is checked.
            if (criteria.getDataCriteria().isEmpty())
                quserService.checkProcessAuthority(
                        getQbpmContext().getQuser(),
                        info, Type.PROCESS_DATA_HISTORY_VIEWER,
                        Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER);
            else
                quserService.checkProcessAuthority(
                        getQbpmContext().getQuser(),
                        info, Type.PROCESS_DATA_HISTORY_VIEWER);
        }
        // Reached only after parsing succeeds and any per-model check has not thrown.
        return processInstanceReportService.add(name, criteria, share);
    }

    @ProcessAuthorized(target = ProcessInstanceReport.class)
    public ProcessInstanceReport updateReport(final Long id,
                                              final String name, final String criteriaXml) {
        ProcessInstanceCriteria criteria;
        try {
            criteria = parser.unmarshal(criteriaXml);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        // Same parsing and authority rules as addReport, so a report cannot be changed to criteria
        // its owner could not have created.
        if (criteria.getProcessModelInfoId() != null
                && criteria.getProcessModelInfoId() >= 0L) {
            ProcessModelInfo info = processModelInfoDao.find(criteria
                    .getProcessModelInfoId());
            if (criteria.getDataCriteria().isEmpty())
                quserService.checkProcessAuthority(
                        getQbpmContext().getQuser(),
                        info, Type.PROCESS_DATA_HISTORY_VIEWER,
                        Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER);
            else
                quserService.checkProcessAuthority(
                        getQbpmContext().getQuser(), info,
                        Type.PROCESS_DATA_HISTORY_VIEWER);
        }
        // The id, new name and parsed criteria go to the report service as one update.
        return processInstanceReportService.update(id, name, criteria);
    }

    @ProcessAuthorized(target = ProcessInstanceReport.class)
    public void deleteReport(final Long id) {
        // The body makes no check of its own; the method's annotation is the only authority rule
        // applied here.
        processInstanceReportService.delete(id);
    }

    @Transactional(readOnly = true)
    public void prepareForm(ProcessInstanceDataForm form) {
        ProcessInstance processInstance = processInstanceDao.find(form
                .getProcessInstanceId());
        // Runs before loading form data, so a failed state or authority check leaves the form
        // untouched.
        checkDataEditableAuthorityAndState(processInstance);
        Set<FormData> data = processDataService
                .prepareForProcessInstanceForm(processInstance);
        // The instance is stored on the form so that saveForm can check and merge against it
        // later.
        form.setData(data);
        form.setProcessInstance(processInstance);
    }

    @Transactional
    public void saveForm(ProcessInstanceDataForm form) {
        // State and authority are checked again on save, because the form's instance may no longer
        // be active after prepareForm.
        checkDataEditableAuthorityAndState(form.getProcessInstance());
        processDataService.mergeProcessDataInstances(
                form.getProcessInstance(), null, form);
    }

    private void checkDataEditableAuthorityAndState(ProcessInstance pi)
            throws AuthorityViolationException, ObjectIllegalStateException {
        // The state check comes first: a non-active instance raises ObjectIllegalStateException
        // before any authority lookup.
        if (!pi.getState().isActive()) {
            throw new ObjectIllegalStateException(pi);
        }
        ProcessModelInfo pmi = pi.getProcessModelInfo();
        // The two types are checked in separate calls, so both are required and either one failing
        // throws AuthorityViolationException.
        getQbpmContext().checkProcessAuthority(pmi,
                Type.PROCESS_DATA_HISTORY_VIEWER);
        getQbpmContext().checkProcessAuthority(pmi,
                Type.PROCESS_INSTANCE_MANAGER);
    }
}
