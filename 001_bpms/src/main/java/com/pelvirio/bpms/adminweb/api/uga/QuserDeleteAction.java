/*
 * Deletes a user for one request by passing a QuserDeleteEntry, filled from request parameters, to
 * deleteQuser on the user API service; nothing from the call is stored.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.api.user.QuserDeleteEntry;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-quserDeleteAction")
@Scope("request")
public class QuserDeleteAction extends ActionSupport implements ModelDriven<QuserDeleteEntry> {
    private QuserDeleteEntry model = new QuserDeleteEntry();

    @Autowired
    private QuserApiService quserApiService;

    public String delete() throws QbpmException {
        // A QbpmException from the service ends delete without a success result.
        quserApiService.deleteQuser(model);
        return "success";
    }

    @Override
    @JSON(serialize = false)
    public QuserDeleteEntry getModel() {
        return model;
    }
}
