/*
 * Deletes a group for one request by passing a GenericIdEntry, filled from request parameters, to
 * the user API service; no result is stored.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.user.GenericIdEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.exception.QbpmException;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-uga-qgroupDeleteAction")
@Scope("request")
public class QgroupDeleteAction extends ActionSupport implements ModelDriven<GenericIdEntry> {
    private GenericIdEntry model = new GenericIdEntry();

    @Autowired
    private QuserApiService quserApiService;

    public String delete() throws QbpmException {
        // Any QbpmException propagates out of delete instead of a success result.
        quserApiService.deleteQgroup(model);
        return "success";
    }

    @Override
    @JSON(serialize = false)
    public GenericIdEntry getModel() {
        return model;
    }
}
