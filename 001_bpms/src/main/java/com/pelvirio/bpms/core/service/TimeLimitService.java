/*
 * Computes a workitem's time-limit timestamp from the time limit defined on its activity and
 * stores it with setTimeLimitDatetime. setTimeLimit dispatches on the criteria type: time-method
 * criteria add a number of minutes to a base time taken from the workitem or its process instance,
 * while process-data criteria read a date or datetime value stored for the process instance
 * through the two data instance DAOs. Where no base time or value is found the workitem is left
 * unchanged; only a mismatched process model or an unsupported data type throws.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.processdata.InstanceDate;
import com.pelvirio.bpms.core.model.processdata.InstanceDatetime;
import com.pelvirio.bpms.core.model.timelimit.CreationTime;
import com.pelvirio.bpms.core.model.timelimit.Criteria;
import com.pelvirio.bpms.core.model.timelimit.ProcessDataCriteria;
import com.pelvirio.bpms.core.model.timelimit.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.model.timelimit.TimeLimit;
import com.pelvirio.bpms.core.model.timelimit.TimeMethod;
import com.pelvirio.bpms.core.model.timelimit.TimeMethodCriteria;
import com.pelvirio.bpms.core.model.timelimit.WorkitemCriteria;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TimeLimitService {

    /** ロガー */
    private static final Logger log = LoggerFactory.getLogger(TimeLimitService.class);

    @Autowired
    private ProcessDataDefinitionDao processDataDefinitionDao;

    @Autowired
    @Qualifier("instanceDatetimeDao")
    private GenericDataInstanceDao<InstanceDatetime> instanceDatetimeDao;

    @Autowired
    @Qualifier("instanceDateDao")
    private GenericDataInstanceDao<InstanceDate> instanceDateDao;

    /**
     * ワークアイテムにタイムリミットを設定します。
     *
     * @param workitem
     */
    public void setTimeLimit(Workitem workitem) {

        TimeLimit timeLimit;
        // A time limit that fails to parse is logged and skipped, so the caller sees no exception
        // and the workitem gets no limit.
        try {
            timeLimit = workitem.getActivity().getTimeLimit();
        } catch (ParseException e) {
            log.error("タイムリミットのパースに失敗", e);
            return;
        }
        if (timeLimit == null) {
            return;
        }
        // Criteria of any other type fall through both branches and set nothing.
        Criteria criteria = timeLimit.getCriteria();
        if (criteria instanceof TimeMethodCriteria) {
            executeTimeMethodCriteria(workitem, (TimeMethodCriteria) criteria);

        } else if (criteria instanceof ProcessDataCriteria){
            executeProcessDataCriteria(workitem, (ProcessDataCriteria) criteria);
        }
    }

    private void executeTimeMethodCriteria(Workitem workitem, TimeMethodCriteria criteria) {
        Timestamp baseTime = null;

        // 起点決定
        TimeMethod method = criteria.getMethod();
        // Only the CreationTime method yields a base time; any other method leaves baseTime null
        // and no limit is set.
        if (criteria instanceof WorkitemCriteria) {
            if (method instanceof CreationTime) {
                baseTime = workitem.getCreateDatetime();
            }

        } else if (criteria instanceof ProcessInstanceCriteria) {
            if (method instanceof CreationTime) {
                baseTime = workitem.getProcessInstance().getStartDatetime();
            }
        }

        // タイムリミット登録
        if (baseTime != null) {
            // The minutes are converted in long arithmetic; 90 minutes adds 90 * 60000 = 5,400,000
            // ms to the base time.
            Timestamp timeLimitDatetime = new Timestamp(baseTime.getTime() + method.getMinutes() * 60000L);
            workitem.setTimeLimitDatetime(timeLimitDatetime);
            if (log.isInfoEnabled()) {
                log.info(new StringBuilder()
                        .append("ワークアイテムのタイムリミットを設定します。")
                        .append(": woritemId<").append(workitem.getId()).append(">")
                        .append(" limit:").append(timeLimitDatetime)
                        .toString());
            }
        }
    }

    private void executeProcessDataCriteria(Workitem workitem, ProcessDataCriteria criteria) {
        // 起点決定
        long pddId = criteria.getProcessDataDefinitionId();
        ProcessDataDefinition pdd = processDataDefinitionDao.find(pddId);
        // A missing definition is only logged and skipped, unlike the model mismatch below, which
        // throws.
        if (pdd == null) {
            if (log.isWarnEnabled()) {
                log.warn(new StringBuilder()
                        .append("ProcessDataDefinition not found:")
                        .append(pddId)
                        .toString());
            }
            return;
        }
        // Compares the ids as primitive longs, since != on two Long objects would compare identity
        // rather than value.
        if (pdd.getProcessModel().getId().longValue() != workitem.getProcessInstance().getProcessModel().getId().longValue()){
            throw new IllegalArgumentException(new StringBuilder()
                    .append("Process Model is not matched : From PDD ")
                    .append(pdd.getProcessModel().getId())
                    .append(" From Workitem ")
                    .append(workitem.getProcessInstance().getProcessModel().getId())
                    .toString());
        }

        Timestamp timeLimitDatetime = null;
        if (pdd.getDataType() == ProcessDataDefinition.DataType.DATETIME){
            InstanceDatetime data = instanceDatetimeDao.queryByProcessInstanceAndProcessDataDefinitionId(workitem.getProcessInstance(), pddId);
            // A missing data row or a null value leaves timeLimitDatetime null, so nothing is set.
            if (data != null && data.getValue() != null) {
                timeLimitDatetime = data.getValue();
            }
        } else if (pdd.getDataType() == ProcessDataDefinition.DataType.DATE && pdd.getSubType() == ProcessDataDefinition.SubType.DATE_YMD) {
            InstanceDate data = instanceDateDao.queryByProcessInstanceAndProcessDataDefinitionId(workitem.getProcessInstance(), pddId);
            if (data != null && data.getValue() != null) {
                Date date = new Date(data.getValue().getTime());
                // Moves the limit to 23:59 of the stored day in the default time zone that
                // DateUtils' Calendar uses; seconds and milliseconds stay as stored, so a value at
                // midnight becomes 23:59:00.000.
                date = DateUtils.setHours(date, 23);
                date = DateUtils.setMinutes(date, 59);

                timeLimitDatetime = new Timestamp(date.getTime());
            }
        } else {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("PDD is not suitable ")
                    .append(pdd.getDataType())
                    .append(" ")
                    .append(pdd.getSubType())
                    .toString());
        }

        // タイムリミット登録
        if (timeLimitDatetime != null) {
            workitem.setTimeLimitDatetime(timeLimitDatetime);
            if (log.isInfoEnabled()) {
                log.info(new StringBuilder()
                        .append("ワークアイテムのタイムリミットを設定します。")
                        .append(": woritemId<").append(workitem.getId()).append(">")
                        .append(" limit:").append(timeLimitDatetime)
                        .toString());
            }
        }
    }
}
