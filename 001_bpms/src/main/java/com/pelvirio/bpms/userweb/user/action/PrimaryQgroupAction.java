/*
 * A request-scoped action that passes the group id bound from the request to the shared user
 * context, which records it as the user's primary group.
 */
package com.pelvirio.bpms.userweb.user.action;

import com.pelvirio.bpms.core.UserQbpmContext;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("user-primaryQgroupAction")
@Scope("request")
public class PrimaryQgroupAction extends ActionSupport {

    @Autowired
    private UserQbpmContext userQbpmContext;

    /**
     * The save method hands this value on exactly as it was bound, and this class does no check on
     * it.
     */
    private Long qgroupId;

    public void setQgroupId(Long qgroupId) {
        this.qgroupId = qgroupId;
    }

    public String save() {
        userQbpmContext.setPrimaryQgroup(qgroupId);
        return SUCCESS;
    }

}
