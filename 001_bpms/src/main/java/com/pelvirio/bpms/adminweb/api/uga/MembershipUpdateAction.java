/*
 * Updates a membership for one request: the MembershipEntry model is filled from request
 * parameters, update passes it to the user API service, and the view the service returns is held
 * for the response through getMembership.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.MembershipEntry;
import com.pelvirio.bpms.api.user.MembershipEntryView;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-membershipUpdateAction")
@Scope("request")
public class MembershipUpdateAction extends ActionSupport implements ModelDriven<MembershipEntry> {

    @Autowired
    private QuserApiService quserApiService;

    MembershipEntry model = new MembershipEntry();
    MembershipEntryView membership;

    public String update() throws QbpmException {
        // If the service throws, membership is left null and no success result is returned.
        membership = quserApiService.updateMembership(model);
        return "success";
    }

    @Override
    public MembershipEntry getModel() {
        return model;
    }

    public MembershipEntryView getMembership() {
        return membership;
    }
}
