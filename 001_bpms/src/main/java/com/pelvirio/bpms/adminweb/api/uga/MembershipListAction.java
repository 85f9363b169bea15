/*
 * Lists memberships for one request through two entry points that share one GenericIdEntry model
 * filled from request parameters. listByQuser passes its id to the user lookup and listByQgroup
 * passes it to the group lookup. Either one stores the service's result in memberships for the
 * response.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.GenericIdEntry;
import com.pelvirio.bpms.api.user.MembershipEntryView;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-membershipListAction")
@Scope("request")
public class MembershipListAction extends ActionSupport implements ModelDriven<GenericIdEntry> {

    GenericIdEntry model = new GenericIdEntry();
    /**
     * Stays null until one of the list methods completes; getMemberships carries no JSON
     * annotation, so the plain property name memberships is used.
     */
    List<MembershipEntryView> memberships;

    @Autowired
    private QuserApiService quserApiService;

    public String listByQuser() throws QbpmException {
        memberships = quserApiService.listMembershipByQuser(model);
        return "success";
    }

    public String listByQgroup() throws QbpmException {
        memberships = quserApiService.listMembershipByQgroup(model);
        return "success";
    }

    @Override
    public GenericIdEntry getModel() {
        return model;
    }

    public List<MembershipEntryView> getMemberships() {
        return memberships;
    }
}
