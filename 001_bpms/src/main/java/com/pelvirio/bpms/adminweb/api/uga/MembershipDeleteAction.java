/*
 * Deletes a membership for one request: the MembershipEntry model is filled from request
 * parameters and passed to the user API service, and nothing from the call is kept.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.MembershipEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-membershipDeleteAction")
@Scope("request")
public class MembershipDeleteAction extends ActionSupport implements ModelDriven<MembershipEntry> {

    MembershipEntry model = new MembershipEntry();

    @Autowired
    private QuserApiService quserApiService;

    public String delete() throws QbpmException {
        // A QbpmException from the service propagates, so success is returned only after the
        // delete call completes.
        quserApiService.deleteMembership(model);
        return "success";
    }

    @Override
    @JSON(serialize = false)
    public MembershipEntry getModel() {
        return model;
    }
}
