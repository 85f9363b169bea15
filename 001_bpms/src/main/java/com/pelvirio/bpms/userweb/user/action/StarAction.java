/*
 * A request-scoped action that lists, adds and removes stars on objects by passing its
 * setter-filled fields to UserQbpmContext. Each action method returns "success". The list method
 * also keeps the stars it found so the view can read them through getStars.
 */
package com.pelvirio.bpms.userweb.user.action;

import com.pelvirio.bpms.core.UserQbpmContext;
import com.pelvirio.bpms.core.model.Star;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * user-web-star
 */
@Component("user-starAction")
@Scope("request")
public class StarAction extends ActionSupport {
    @Autowired
    private UserQbpmContext userQbpmContext;

    /**
     * Filled only by list, so it stays null in any request where list is not run, because each
     * request gets a new instance.
     */
    private List<Star> stars;
    private String objectClass;
    private Long objectId;
    private String value;

    public String list() {
        stars = userQbpmContext.findStars(objectClass);
        return "success";
    }

    /**
     * Set objectClass, objectId and value through the setters before calling this, because the
     * fields are passed on as they stand, including any that are null.
     */
    public String add() {

        userQbpmContext.addStar(objectClass, objectId, value);

        return "success";
    }

    public String remove() {
        userQbpmContext.removeStar(objectClass, objectId);
        return "success";
    }


    public List<Star> getStars() {
        return stars;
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
