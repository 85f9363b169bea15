/*
 * Declares lookups for process data instances of subtype T, keyed on process instances: by one
 * instance, by a collection of instances or of their ids, by ids filtered with a definition
 * number, and a single result for one instance and data definition id.
 */
package com.pelvirio.bpms.core.dao.processdata;

import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.Collection;
import java.util.List;

public interface GenericDataInstanceDao<T extends ProcessDataInstance> extends
        GenericJpaDao<T, Long> {

    public List<T> findByProcessInstance(ProcessInstance processInstance);

    public List<T> findByProcessInstances(Collection<ProcessInstance> processInstances);

    public List<T> findByProcessInstanceIds(Collection<Long> processInstanceIds);

    public List<T> findByProcessInstanceIdsAndDefinitionNumber(
            Collection<Long> processInstanceIds, Long processDataDefinitionNumber);

    public T queryByProcessInstanceAndProcessDataDefinitionId(
            ProcessInstance processInstance, Long processDataDefinitionId);

}
