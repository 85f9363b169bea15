/*
 * Grants process authority on a process model to a user (found by email) or to a group (with an
 * optional role), and reads back which users hold each authority type. Each grant goes through
 * buildProcessAuthority for an unsaved entity with model and type set. A private overload then
 * attaches the user or group, asks ProcessAuthorityDao for a matching existing grant, and either
 * throws DataIntegrityViolationException or persists. Group grants can also be copied to every
 * descendant group returned by QgroupService.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.collect.Sets;
import com.pelvirio.bpms.core.dao.ProcessAuthorityDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessAuthority.Type;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.security.AuthorityViolationException;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

// 注意：ロールチェックができていないので。
public class ProcessAuthorityService {

    @Autowired
    private ProcessModelInfoDao processModelInfoDao;

    @Autowired
    private QuserDao quserDao;

    @Autowired
    private QgroupDao qgroupDao;

    @Autowired
    private QgroupService qgroupService;

    @Autowired
    private ProcessAuthorityDao processAuthorityDao;

    @Transactional(readOnly = true)
    public Map<Type, LinkedHashSet<Quser>> findAuthorizedQusers(long processModelInfoId) {

        ProcessModelInfo processModelInfo = processModelInfoDao
                .find(processModelInfoId);
        // The model is checked here because the per-type queries below take the entity, not the
        // id.
        if (processModelInfo == null) {
            throw new EntityNotFoundException("ProcessModelInfo not found :"
                    + processModelInfoId);
        }

        // Every Type becomes a key, even one with no users, because an empty DAO list still yields
        // an empty set; the LinkedHashSet keeps DAO order while dropping repeated users.
        Map<Type, LinkedHashSet<Quser>> map = new EnumMap<ProcessAuthority.Type, LinkedHashSet<Quser>>(
                Type.class);

        EnumSet<Type> types = EnumSet.allOf(Type.class);
        for (Type type : types) {
            List<Quser> qusers = quserDao.findByProcessAuthorityAndProcessModelInfo(
                    type, processModelInfo);
            map.put(type, Sets.newLinkedHashSet(qusers));
        }

        return map;
    }

    /**
     * Unlike findAuthorizedQusers, this neither checks the model for null nor loads it by id; the
     * caller supplies the entity.
     */
    @Transactional(readOnly = true)
    public LinkedHashSet<Quser> findAuthorizedQusersByType(
            ProcessModelInfo processModelInfo, Type type) {
        List<Quser> qusers = quserDao.findByProcessAuthorityAndProcessModelInfo(
                type, processModelInfo);
        return Sets.newLinkedHashSet(qusers);
    }

    /**
     * Spring rolls back by default only on unchecked exceptions, so the checked
     * QuserDoesNotExistException is listed to roll back too.
     */
    @Transactional(rollbackFor = QuserDoesNotExistException.class)
    public ProcessAuthority addProcessAuthority(long processModelInfoId,
            Type authorityType, String quserEmail)
            throws QuserDoesNotExistException {

        Quser quser = quserDao.queryByEmail(quserEmail);
        if (quser == null) {
            throw new QuserDoesNotExistException(quserEmail);
        }

        return addProcessAuthority(processModelInfoId, authorityType, quser);
    }

    private ProcessAuthority addProcessAuthority(long processModelInfoId,
            Type authorityType, Quser quser) {

        ProcessAuthority authority = buildProcessAuthority(
                processModelInfoId, authorityType);

        authority.setQuser(quser);

        // A grant counts as a duplicate when model, type and user all match.
        if (processAuthorityDao
                .findByProcessModelInfoTypeQuser( authority.getProcessModelInfo(),
                        authorityType, quser).size() != 0) {
            throw new DataIntegrityViolationException(
                    "ProcessAuthority is duplicate");
        }

        processAuthorityDao.persist(authority);
        return authority;
    }

    @Transactional
    public ProcessAuthority addProcessAuthority(long processModelInfoId,
            Type authorityType, long qgroupId, String role,
            boolean containsDescendants) {

        Qgroup qgroup = qgroupDao.findOrException(qgroupId);
        ProcessAuthority authority = null;

        // With containsDescendants true, a duplicate on the root group is swallowed and authority
        // stays null. For example, re-granting to a group that already holds the grant returns
        // null but still adds the grant to descendants that lack it.
        try {
            authority = addProcessAuthority(processModelInfoId, authorityType,
                    role, qgroup);
        } catch (DataIntegrityViolationException e) {
            if (containsDescendants == false) {
                throw e;
            }
        }

        if (containsDescendants) {
            // A duplicate on one descendant is skipped so that group's existing grant does not
            // stop the rest of the subtree.
            for (Qgroup aQgroup : qgroupService.findDescendantQgroups(qgroupId)) {
                try {
                    addProcessAuthority(processModelInfoId, authorityType,
                            role, aQgroup);
                } catch (DataIntegrityViolationException e) {
                    // ignore
                }
            }
        }

        return authority;
    }

    private ProcessAuthority addProcessAuthority(long processModelInfoId,
            Type authorityType, String role, Qgroup qgroup) {

        ProcessAuthority authority = buildProcessAuthority(
                processModelInfoId, authorityType);

        authority.setQgroup(qgroup);
        authority.setRole(role);

        // A null role uses the group-only duplicate lookup; any other role uses the lookup that
        // also matches on role.
        if (role == null) {
            if (processAuthorityDao.findByProcessModelInfoTypeQgroup(
                    authority.getProcessModelInfo(), authorityType, qgroup)
                    .size() != 0) {
                throw new DataIntegrityViolationException(
                        "ProcessAuthority is duplicate");
            }
        } else {
            if (processAuthorityDao.findByProcessModelInfoTypeQgroupRole(
                    authority.getProcessModelInfo(), authorityType,
                    qgroup, role).size() != 0) {
                throw new DataIntegrityViolationException(
                        "ProcessAuthority is duplicate");
            }
        }


        processAuthorityDao.persist(authority);
        return authority;
    }

    /**
     * Returns an unsaved authority with only type and model set, so callers must attach a user or
     * a group before persisting.
     */
    private ProcessAuthority buildProcessAuthority(long processModelInfoId,
            Type authorityType) throws AuthorityViolationException {

        ProcessModelInfo processModelInfo = processModelInfoDao
                .findOrException(processModelInfoId);

        ProcessAuthority authority = new ProcessAuthority();

        authority.setAuthority(authorityType);
        authority.setProcessModelInfo(processModelInfo);
        return authority;
    }

}
