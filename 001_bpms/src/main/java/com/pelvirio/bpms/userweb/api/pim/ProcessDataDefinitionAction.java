/*
 * Lists the process data definitions of one process model for a request-scoped web action. list()
 * first resolves processModelInfoId, which the setter fills, through an authorization-checking
 * lookup on the context. It then fetches the latest definitions in view order from the DAO and
 * exposes them through getDefinitions as ProcessDataDefinitionView objects.
 */
package com.pelvirio.bpms.userweb.api.pim;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessDataDefinitionView;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pim-processDataDefinitionAction")
@Scope("request")
public class ProcessDataDefinitionAction extends ActionSupport {

    @Autowired
    private PimQbpmContext pimQbpmContext;

    @Autowired
    private ProcessDataDefinitionDao processDataDefinitionDao;

    private List<ProcessDataDefinitionView> definitions;

    private Long processModelInfoId;

    public String list() {
        final ProcessModelInfo info = pimQbpmContext.findAuthorizedProcessModelInfo(processModelInfoId);

        // Guava's Lists.transform returns a lazy, read-only view rather than a copy, so a new
        // ProcessDataDefinitionView is built each time an element is read, and not once here.
        definitions = Lists.transform(
                processDataDefinitionDao.findLatestOrderByViewOrder(info),
                new Function<ProcessDataDefinition, ProcessDataDefinitionView>() {
                    @Override
                    public ProcessDataDefinitionView apply(ProcessDataDefinition pdd) {
                        return new ProcessDataDefinitionView(pdd);
                    }
                }
        );

        return "success";
    }


    public List<ProcessDataDefinitionView> getDefinitions() {
        return definitions;
    }

    public void setProcessModelInfoId(Long processModelInfoId) {
        this.processModelInfoId = processModelInfoId;
    }
}
