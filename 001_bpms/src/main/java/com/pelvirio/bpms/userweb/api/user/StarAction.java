/*
 * Manages star marks on objects of a named class. list returns the stars of objectClass for a set
 * of object ids, add stores a star with a value, and remove deletes one. The request supplies
 * objectClass, objectIds or objectId, and value through the setters.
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

@Component(value = "api-user-starAction")
@Scope("request")
public class StarAction extends ApiActionSupport {

  @Autowired
  private UserQbpmContext userQbpmContext;
  // fields for output
  private List<Star> stars;
  // fields for input
  private List<Long> objectIds;
  private String objectClass;
  private Long objectId;
  private String value;

  public String list() {
    // Null or empty ids give an empty list without calling the context, so getStars never yields
    // null after list.
    if (objectIds == null || objectIds.isEmpty()) {
      stars = Lists.newArrayList();
    } else {
      stars = userQbpmContext.findStars(objectClass, objectIds);
    }
    return SUCCESS;
  }

  /**
   * Inputs are passed on unchecked; a missing objectId reaches the context as null.
   */
  public String add() {
    userQbpmContext.addStar(objectClass, objectId, value);
    return SUCCESS;
  }

  public String remove() {
    userQbpmContext.removeStar(objectClass, objectId);
    return SUCCESS;
  }

  public List<Star> getStars() {
    return stars;
  }

  public void setObjectIds(List<Long> objectIds) {
    this.objectIds = objectIds;
  }

  public void setObjectClass(String objectClass) {
    this.objectClass = objectClass;
  }

  public void setObjectId(Long objectId) {
    this.objectId = objectId;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
