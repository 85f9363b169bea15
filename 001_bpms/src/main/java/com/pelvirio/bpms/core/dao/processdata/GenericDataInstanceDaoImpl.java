/*
 * Implements the process-data-instance lookups for any ProcessDataInstance subtype by building
 * JPQL at run time from the entity class's simple name, so one class serves each subtype passed to
 * its constructor. List queries go through the JPA template's positional find and are ordered by
 * id. The single-result lookup instead runs its query through a JpaCallback on the EntityManager.
 */
package com.pelvirio.bpms.core.dao.processdata;

import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.jpa.GenericJpaDaoImpl;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaCallback;

public class GenericDataInstanceDaoImpl<E extends ProcessDataInstance> extends
        GenericJpaDaoImpl<E, Long> implements GenericDataInstanceDao<E> {

    /**
     * The given class decides which entity every query targets; its simple name is spliced in as
     * the JPQL entity name, so queries resolve only if the entity's JPQL name equals that simple
     * name.
     */
    public GenericDataInstanceDaoImpl(Class<E> entityClass) {
        super(entityClass);
    }

    @Override
    public List<E> findByProcessInstance(ProcessInstance processInstance) {

        final String sql = new StringBuilder().append("select i from ")
                .append(getEntityClass().getSimpleName()).append(
                        " i where i.processInstance=?1 order by i.id").toString();

        return getJpaTemplate().find(sql, processInstance);
    }

    @Override
    public List<E> findByProcessInstances(
            Collection<ProcessInstance> processInstances) {

        // The whole collection binds to ?1 inside the in clause rather than being expanded element
        // by element here.
        final String sql = new StringBuilder().append("select i from ")
                .append(getEntityClass().getSimpleName()).append(
                        " i where i.processInstance in (?1) order by i.id").toString();

        return getJpaTemplate().find(sql, processInstances);
    }

    @Override
    public List<E> findByProcessInstanceIds(Collection<Long> ids) {
        final String sql = new StringBuilder().append("select i from ")
                .append(getEntityClass().getSimpleName()).append(
                        " i where i.processInstance.id in (?1) order by i.id")
                .toString();

        return getJpaTemplate().find(sql, ids);
    }

    @Override
    public List<E> findByProcessInstanceIdsAndDefinitionNumber(
            Collection<Long> processInstanceIds, Long processDataDefinitionNumber) {

        // Parameters bind by position: the id collection to ?1 and the definition number to ?2,
        // matching the argument order passed to find.
        final String sql = new StringBuilder().append("select i from ").append(
                getEntityClass().getSimpleName()).append(
                " i where i.processInstance.id in (?1) "
                        + "and i.processDataDefinitionNumber = ?2 "
                        + "order by i.id").toString();

        return getJpaTemplate().find(sql, processInstanceIds,
                processDataDefinitionNumber);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E queryByProcessInstanceAndProcessDataDefinitionId(
            final ProcessInstance processInstance,
            final Long processDataDefinitionId) {
        final String sql = new StringBuilder()
                .append("select i from ")
                .append(getEntityClass().getSimpleName())
                .append(" i where i.processInstance=?1 and i.processDataDefinition.id=?2")
                .toString();

        // The template's find returns a list, so a callback reaches the EntityManager to call
        // getSingleResult and yield one entity.
        return (E) this.getJpaTemplate().execute(new JpaCallback() {
            @Override
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query query = em.createQuery(sql);
                query.setParameter(1, processInstance);
                query.setParameter(2, processDataDefinitionId);
                try {
                    // No match gives null instead of an exception; more than one match is not
                    // caught here, so the JPA NonUniqueResultException propagates to the caller.
                    return query.getSingleResult();
                } catch (NoResultException e) {
                    return null;
                }
            }
        });

    }

}
