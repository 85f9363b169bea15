/*
 * Serves, as a request-scoped action, the counts of ended workitems for the current user. daily()
 * runs the DAO query and keeps the list, which getStatistics then exposes.
 */
package com.pelvirio.bpms.userweb.api.or;

import com.pelvirio.bpms.core.dao.StatisticsDao;
import com.pelvirio.bpms.core.model.Statistics;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-or-workitemStatisticsAction")
@Scope("request")
public class WorkitemStatisticsAction extends ActionSupport {

  @Autowired
  private StatisticsDao statisticsDao;

  private List<Statistics> statistics;

  public String daily() {
    // The query is keyed only by the id of the user returned by getQuser, so the result never
    // covers other users.
    statistics = statisticsDao.queryListEndedWorkitemCount(getQuser().getId());
    return "success";
  }

  public List<Statistics> getStatistics() {
    return statistics;
  }

}
