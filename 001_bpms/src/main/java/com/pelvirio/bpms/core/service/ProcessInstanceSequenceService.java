/*
 * Hands out numbered values from stored per-id counters that reset to their initial value once a
 * stored refresh time has passed. getNext and updateSequence both go through getSequence, which
 * creates a missing counter and applies any due reset. getNext then locks the row, returns the
 * current value and stores that value plus one.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.dao.ProcessInstanceSequenceDao;
import com.pelvirio.bpms.core.model.ProcessInstanceSequence;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.LockModeType;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProcessInstanceSequenceService {

    @Autowired ProcessInstanceSequenceDao processInstanceSequenceDao;

    @Transactional
    public Long getNext(Long id) {
        final ProcessInstanceSequence seq = this.getSequence(id);
        // The write lock makes concurrent transactions wait here, so two callers cannot read the
        // same value.
        processInstanceSequenceDao.lock(seq, LockModeType.PESSIMISTIC_WRITE);
        final Long next = seq.getNextValue();
        seq.setNextValue(next + 1);
        processInstanceSequenceDao.merge(seq);
        return next;
    }

    /**
     * Sets the next reset to the start of the following day, month or year; for example, at 14:30
     * on 10 March a DAILY counter gets 11 March 00:00. Any other refresh type clears the
     * timestamp, so the counter never resets.
     */
    void updateRefreshTimestamp(ProcessInstanceSequence seq) {
        Date nextDate = null;
        switch (seq.getRefreshType()) {
        case DAILY:
            nextDate = DateUtils.addDays(DateUtils.truncate(new CurrentTimestamp(), Calendar.DAY_OF_MONTH), 1);
            break;
        case MONTHLY:
            nextDate = DateUtils.addMonths(DateUtils.truncate(new CurrentTimestamp(), Calendar.MONTH), 1);
            break;
        case YEARLY:
            nextDate = DateUtils.addYears(DateUtils.truncate(new CurrentTimestamp(), Calendar.YEAR), 1);
            break;
        default:
            seq.setRefreshTimestamp(null);
            return;
        }
        seq.setRefreshTimestamp(new Timestamp(nextDate.getTime()));
    }

    @Transactional
    public ProcessInstanceSequence getSequence(final Long id) {
        ProcessInstanceSequence seq = processInstanceSequenceDao.find(id);
        if (seq == null) {
            seq = new ProcessInstanceSequence(id);
            processInstanceSequenceDao.persist(seq);
        }
        final Timestamp now = new CurrentTimestamp();
        // A refresh time equal to now already counts as due.
        if (seq.getRefreshTimestamp() != null && !seq.getRefreshTimestamp().after(now)) {
            seq.setNextValue(seq.getInitValue());
            updateRefreshTimestamp(seq);
            processInstanceSequenceDao.merge(seq);
        }
        return seq;
    }

    @Transactional
    public void updateSequence(Long id, Long nextValue, Long initValue, ProcessInstanceSequence.RefreshType refreshType) {
        ProcessInstanceSequence seq = this.getSequence(id);
        // A null nextValue keeps the current count, while initValue and refreshType are always
        // overwritten.
        if (nextValue != null) {
            seq.setNextValue(nextValue);
        }
        seq.setInitValue(initValue);
        seq.setRefreshType(refreshType);
        this.updateRefreshTimestamp(seq);
        processInstanceSequenceDao.merge(seq);
    }
}
