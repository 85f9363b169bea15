/*
 * Manages star and read marks on work items through the context's star methods, using two fixed
 * classes: "workitem" for stars and "workitem-unread" for the marks set by addRead. list and
 * listReads return marks for a set of work item ids, while add, remove and addRead change a single
 * one.
 */
package com.pelvirio.bpms.userweb.api.user;

import com.google.inject.internal.Lists;
import com.pelvirio.bpms.core.UserQbpmContext;
import com.pelvirio.bpms.core.model.Star;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "api-user-workitemStarAction")
@Scope("request")
public class WorkitemStarAction extends ApiActionSupport {

  private static final String CLASS_STAR = "workitem";
  private static final String CLASS_READ = "workitem-unread";
  @Autowired
  private UserQbpmContext userQbpmContext;
  // fields for input
  private List<Long> workitemIds;
  private Long workitemId;
  // fields for ouput
  private List<Star> stars;

  /**
   * When there are no ids, sets stars to a fresh empty list and returns true so callers skip the
   * lookup; otherwise leaves stars alone and returns false.
   */
  private boolean setEmptyResultIfWorkitemIdsIsEmpty() {
    if (workitemIds == null || workitemIds.isEmpty()) {
      stars = Lists.newArrayList();
      return true;
    }
    return false;
  }

  public String list() {
    if (!setEmptyResultIfWorkitemIdsIsEmpty()) {
      stars = userQbpmContext.findStars(CLASS_STAR, workitemIds);
    }
    return SUCCESS;
  }

  public String add() {
    // Every star added here carries the value "1".
    userQbpmContext.addStar(CLASS_STAR, workitemId, "1");
    return SUCCESS;
  }

  public String remove() {
    userQbpmContext.removeStar(CLASS_STAR, workitemId);
    return SUCCESS;
  }

  public String listReads() {
    if (!setEmptyResultIfWorkitemIdsIsEmpty()) {
      stars = userQbpmContext.findStars(CLASS_READ, workitemIds);
    }
    return SUCCESS;
  }

  /**
   * Adds under the read class; remove works only on the star class, so no method here deletes
   * these marks.
   */
  public String addRead() {
    userQbpmContext.addStar(CLASS_READ, workitemId, "1");
    return SUCCESS;
  }

  public List<Star> getStars() {
    return stars;
  }

  public void setWorkitemIds(List<Long> workitemIds) {
    this.workitemIds = workitemIds;
  }

  public void setWorkitemId(Long workitemId) {
    this.workitemId = workitemId;
  }
}
