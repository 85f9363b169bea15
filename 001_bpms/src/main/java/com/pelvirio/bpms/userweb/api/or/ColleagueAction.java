/*
 * Fetches task statistics for the colleagues in one group. setQgroupId receives the group id,
 * mytasks asks OrQbpmContext for that group's statistics, and getStatistics exposes the result.
 */
package com.pelvirio.bpms.userweb.api.or;

import com.pelvirio.bpms.core.OrQbpmContext;
import com.pelvirio.bpms.core.model.Statistics;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * グループの同僚のワークフロー実行状況を取得する。
 */
@Component("api-or-colleagueStatisticsAction")
@Scope("request")
public class ColleagueAction extends ActionSupport {

    @Autowired
    private OrQbpmContext orQbpmContext;

    private Long qgroupId;
    private List<Statistics> statistics;

    public String mytasks() {
        // A qgroupId that was never set reaches the context as null.
        statistics = orQbpmContext.colleagueMytasks(qgroupId);
        return "success";
    }

    public void setQgroupId(Long qgroupId) {
        this.qgroupId = qgroupId;
    }

    public List<Statistics> getStatistics() {
        return statistics;
    }
}
