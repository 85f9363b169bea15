/*
 * Streams the XML form of one process instance, chosen by the processInstanceId that the setter
 * fills before viewXml() is called.
 */
package com.pelvirio.bpms.userweb.api.pim;

import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pim-processInstanceTokenViewAction")
@Scope("request")
public class ProcessInstanceTokenViewAction {

    private Long processInstanceId;

    @Autowired
    private PimQbpmContext pimQbpmContext;

    private InputStream inputStream;


    public String viewXml() throws ParseException {
        // A null or negative id is rejected with IllegalArgumentException before any lookup takes
        // place, while zero passes this check.
        if (processInstanceId == null || processInstanceId < 0) {
            throw new IllegalArgumentException("processInstanceId > 0");
        }

        // The stream comes straight from the context, and a ParseException raised there propagates
        // to the caller.
        inputStream = pimQbpmContext.findProcessInstanceAsXml(processInstanceId);

        return "success";

    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
