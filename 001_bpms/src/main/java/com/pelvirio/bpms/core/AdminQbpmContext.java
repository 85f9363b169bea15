/*
 * Administrative operations for system administrators: granting and revoking system and process
 * authorities for users or groups, listing process models, licenses and paged system and process
 * logs, database backups and system metadata. Every public method except the metadata read carries
 * @SystemAuthorized for SYSTEM_ADMINISTRATOR. Most work goes to Spring-injected DAOs and services.
 * This class adds duplicate checks, sorting, and a refresh of rights afterwards. After each change
 * to authorities, the logged-in user of the current QbpmContext has its system or process
 * authorities reset so that later checks read them again.
 */
package com.pelvirio.bpms.core;

import com.google.common.collect.Sets;
import com.pelvirio.bpms.cache.SystemAuthorityCache;
import com.pelvirio.bpms.core.dao.ProcessAuthorityDao;
import com.pelvirio.bpms.core.dao.ProcessLogDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.SystemAuthorityDao;
import com.pelvirio.bpms.core.dao.SystemLogDao;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.core.exception.SelfAuthorityDeleteException;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.log.SystemLogger;
import com.pelvirio.bpms.core.model.License;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessLog;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.model.SystemLog;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.security.SystemAuthorized;
import com.pelvirio.bpms.core.service.DatabaseService;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.core.service.MetadataService;
import com.pelvirio.bpms.core.service.ProcessAuthorityService;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.core.service.SystemAdministratorChecked;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

public class AdminQbpmContext {

	private static final Logger log = LoggerFactory.getLogger(AdminQbpmContext.class);

	@Autowired
	private ProcessAuthorityService processAuthorityService;

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	@Autowired
	private ProcessModelDao processModelDao;

	@Autowired
	private ProcessAuthorityDao processAuthorityDao;

	@Autowired
	private SystemLogDao systemLogDao;

	@Autowired
	private ProcessLogDao processLogDao;

	@Autowired
	private SystemLogger systemLogger;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	@Qualifier("licenseDao")
	private GenericJpaDao<License, Long> licenseDao;

	@Autowired
	private SystemAuthorityDao systemAuthorityDao;

	@Autowired
	private QuserDao quserDao;

	@Autowired
	private QgroupDao qgroupDao;

	@Autowired
	private QgroupService qgroupService;

	@Autowired
	private DatabaseService databaseService;

	@Autowired
	private MetadataService metadataService;

	@Autowired
	private SystemAuthorityCache systemAuthorityCache;

	/**
	 * The context is looked up from QbpmConfiguration on every call instead of being held in a
	 * field, so each method works with whichever context is current when it runs.
	 */
	private QbpmContext getQbpmContext() {
		return QbpmConfiguration.getCurrentQbpmContext();
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public List<SystemAuthority> findSystemAuthorities() {
		List<SystemAuthority> authorities = systemAuthorityDao.findAll();
		// The list returned by findAll is sorted in place by the natural order of SystemAuthority
		// and handed back.
		Collections.sort(authorities);
		return authorities;
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	@Transactional(readOnly=true)
	public Map<SystemAuthority.Type, LinkedHashSet<Quser>> findAuthorizedQusers() {
		// EnumMap keeps entries in enum declaration order, and one query runs per type, so every
		// type gets an entry, an empty set when no user holds it; the LinkedHashSet keeps the
		// query order and drops a user returned twice.
		Map<SystemAuthority.Type, LinkedHashSet<Quser>> map = new EnumMap<SystemAuthority.Type, LinkedHashSet<Quser>>(SystemAuthority.Type.class);
		Set<SystemAuthority.Type> types = EnumSet.allOf(SystemAuthority.Type.class);
		for (SystemAuthority.Type type : types) {
			List<Quser> qusers = quserDao.findBySystemAuthority(type);
			map.put(type, Sets.newLinkedHashSet(qusers));
		}
		return map;
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	@Transactional
	public SystemAuthority addSystemAuthority(SystemAuthority.Type authorityType, long quserId) {
		Quser quser = quserDao.findOrException(quserId);
		return addSystemAuthority(authorityType, quser);
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	@Transactional
	public SystemAuthority addSystemAuthority(SystemAuthority.Type authorityType, String quserEmail) {
		// An unknown email throws EntityNotFoundException before any authority is built.
		Quser quser = quserDao.queryByEmail(quserEmail);
		if (quser == null) {
			throw new EntityNotFoundException();
		}
		return addSystemAuthority(authorityType, quser);
	}

	/**
	 * Shared by both user variants: builds the authority, refuses an existing type-and-user pair,
	 * persists, then refreshes rights.
	 */
	private SystemAuthority addSystemAuthority(SystemAuthority.Type authorityType, Quser quser) {
		SystemAuthority authority = new SystemAuthority();
		authority.setAuthority(authorityType);
		authority.setQuser(quser);
		// Any existing row for the same type and user makes the grant a
		// DataIntegrityViolationException, so nothing is persisted twice through this path.
		if (systemAuthorityDao.findByTypeQuser(authorityType, quser).size() != 0) {
			throw new DataIntegrityViolationException("SystemAuthority is duplicate");
		}
		systemAuthorityDao.persist(authority);
		// This resets the rights cached on the logged-in caller, not on the user object just
		// granted, which may be a different person.
		getQbpmContext().getQuser().resetSystemAuthorities();
		return authority; // *** ログなし !!!
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	@Transactional
	public void addSystemAuthority(SystemAuthority.Type authorityType,
			long qgroupId, String role, boolean containsDescendants) {
		// With containsDescendants false, a duplicate on the group is rethrown and nothing more
		// happens. With true, a duplicate on the root or on any descendant is skipped and the rest
		// still receive the grant. Example: the root already holds the type and has two children
		// without it; true grants both children and returns normally, false throws.
		Qgroup qgroup = qgroupDao.findOrException(qgroupId);
		try {
			addSystemAuthority(authorityType, role, qgroup);
		} catch (DataIntegrityViolationException e) {
			if (containsDescendants == false) {
				throw e;
			}
		}
		if (containsDescendants == true) {
			for (Qgroup aQgroup : qgroupService.findDescendantQgroups(qgroupId)) {
				try {
					addSystemAuthority(authorityType, role, aQgroup);
				} catch (DataIntegrityViolationException e) {
					// ignore
				}
			}
		}
		// Runs once, after the group and all its descendants are processed.
		getQbpmContext().getQuser().resetSystemAuthorities();
	}

	 // 必ず違いはQgroup
	private SystemAuthority addSystemAuthority(SystemAuthority.Type authorityType, String role, Qgroup qgroup) {
		SystemAuthority authority = new SystemAuthority();
		authority.setAuthority(authorityType);
		authority.setQgroup(qgroup);
		authority.setRole(role);
		// With a null role the duplicate lookup passes only type and group; with a role it also
		// passes the role to findByTypeQgroupRole.
		if (role == null) {
			if (systemAuthorityDao.findByTypeQgroup(authorityType, qgroup).size() != 0) {
				throw new DataIntegrityViolationException("SystemAuthority is duplicate");
			}
		} else {
			if (systemAuthorityDao.findByTypeQgroupRole(authorityType, qgroup, role).size() != 0) {
				throw new DataIntegrityViolationException("SystemAuthority is duplicate");
			}
		}
		systemAuthorityDao.persist(authority);
		return authority; // *** ログなし !!!
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	@SystemAdministratorChecked
	@Transactional
	public SystemAuthority deleteSystemAuthority(long systemAuthorityId) {
		// The authority is removed first and the caller's rights are then checked, so the check
		// answers whether the caller is still an administrator after the removal.
		SystemAuthority authority = systemAuthorityDao.find(systemAuthorityId);
		systemAuthorityDao.remove(authority);
		// Reset, in the user and in the cache that is cleared only after a commit, before the
		// check so that it sees the state after removal rather than the cached rights.
		systemAuthorityCache.remove(getQbpmContext().getQuser().getId());
		getQbpmContext().getQuser().resetSystemAuthorities();
		try {
			// Throws AuthorityViolationException when the removed row was the caller's last
			// SYSTEM_ADMINISTRATOR right.
			getQbpmContext().checkSystemAuthority(SystemAuthority.Type.SYSTEM_ADMINISTRATOR);
		} catch (AuthorityViolationException e) {
			// 自分自身から管理者権限を消すことになってしまったので元に戻して例外を投げる
			systemAuthorityCache.remove(getQbpmContext().getQuser().getId());
			getQbpmContext().getQuser().resetSystemAuthorities();
			// Cached rights are reset once more before SelfAuthorityDeleteException, carrying the
			// removed authority, leaves the method.
			throw new SelfAuthorityDeleteException(authority);
		}
		return authority; // *** ログなし !!!
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	@Transactional
	public List<ProcessModelInfo> findProcessModelInfos() {
		List<ProcessModelInfo> processModelInfos = processModelInfoDao.findAll();

		// findLatest and the loop that reads each latest model's id both run inside this
		// transaction, so the latest models are reached before the infos leave it; infos with no
		// latest model are passed over.
		processModelDao.findLatest();
		for (ProcessModelInfo processModelInfo : processModelInfos) {
			if (processModelInfo.getLatestProcessModel() != null) {
				processModelInfo.getLatestProcessModel().getId();
			}
		}
		// Sorted in place by the natural order of ProcessModelInfo.
		Collections.sort(processModelInfos);
		return processModelInfos;
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public ProcessModelInfo findProcessModelInfo(long processModelInfoId) {
		return processModelInfoDao.findOrException(processModelInfoId);
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public List<ProcessAuthority> findProcessAuthorities(long processModelInfoId) {
		// An unknown model info id fails in findOrException before the authority query runs.
		ProcessModelInfo processModelInfo = processModelInfoDao.findOrException(processModelInfoId);
		return processAuthorityDao.findByProcessModelInfo(processModelInfo);
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public Map<ProcessAuthority.Type, LinkedHashSet<Quser>> findAuthorizedQusers(long processModelInfoId) {
		return processAuthorityService.findAuthorizedQusers(processModelInfoId);
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public ProcessAuthority addProcessAuthority(long processModelInfoId,
			ProcessAuthority.Type authorityType, String quserEmail) throws QuserDoesNotExistException {
		// The grant is done by ProcessAuthorityService; QuserDoesNotExistException is declared to
		// pass through, and the caller's cached process authorities are reset only after the
		// service returns.
		ProcessAuthority authority = processAuthorityService.addProcessAuthority(
				processModelInfoId, authorityType, quserEmail);
		getQbpmContext().getQuser().resetProcessAuthorities();
		return authority;
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public void addProcessAuthority(long processModelInfoId, ProcessAuthority.Type authorityType,
			long qgroupId, String role, boolean containsDescendants) {
		// Group and descendant handling, duplicates included, is left to ProcessAuthorityService;
		// only the caller's process authorities are reset here.
		processAuthorityService.addProcessAuthority(
				processModelInfoId, authorityType, qgroupId, role, containsDescendants);
		getQbpmContext().getQuser().resetProcessAuthorities();
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	@Transactional
	public ProcessAuthority deleteProcessAuthority(long processAuthorityId) {
		ProcessAuthority authority = processAuthorityDao.findOrException(processAuthorityId);
		processAuthorityDao.remove(authority);
		getQbpmContext().getQuser().resetProcessAuthorities();
		return authority;
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public List<License> findAllLicenses() {
		List<License> result = new ArrayList<License>();
		List<License> dbList = new ArrayList<License>();
		// Only licenses whose isValid returns true are kept from the database.
		for (License license : licenseDao.findAll()) {
			if (license.isValid()) dbList.add(license);
		}

		License preset = licenseService.getPresetKeyAsLicense();
		try {
			// The preset key is listed only when no valid stored license exists and its
			// ValidDaysNum entry is above zero, and then it comes first. Example: no valid rows
			// and ValidDaysNum 30 give a one-element list with the preset; one valid row gives
			// just that row.
			if (dbList.isEmpty() && preset != null && (Integer)preset.getInfoMap().get("ValidDaysNum") > 0) {
				result.add(preset);
			}
		} catch (LicenseException e) {
			// A LicenseException while reading the preset is logged at info and the preset is left
			// out; the stored licenses are still returned.
			log.info("invalid preset key", e);
		}

		result.addAll(dbList);
		return result;
	}

	/**
	 * ライセンスを追加する。
	 */
	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public License addLicenses(String hexText, String userInfo) throws LicenseException {
		try {
			return licenseService.addLicenses(hexText, userInfo);
		} catch (LicenseException e) {
			// Logged and rethrown unchanged, so the caller still sees the failure.
			log.info("Add License Error: " + e.toString());
			throw e;
		}
	}

	/**
	 * ライセンスを削除する。
	 */
	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public void deleteLicense(long licenseId) {
		licenseService.deleteLicense(licenseId);
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public List<SystemLog> findSystemLog(int start, int limit) {
		// start and limit go unchanged to the DAO's sorted paging; countSystemLog gives the total
		// for the pager.
		return systemLogDao.pageFindAllSorted(start, limit);
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public int countSystemLog() {
		// The DAO's count is turned into an int with intValue.
		return systemLogDao.queryCountAll().intValue();
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public List<ProcessLog> findProcessLog(int start, int limit) {
		// Same paging scheme as findSystemLog, over process logs.
		return processLogDao.pageFindAllSorted(start, limit);
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public int countProcessLog() {
		return processLogDao.queryCountAll().intValue();
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public String backupDatabase(String backupDir) throws Exception {
		return databaseService.backup(backupDir);
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public File[] listBackupFiles(String backupDir) {
		return databaseService.listBackupFiles(backupDir);
	}

	public String getSystemMetadataString(String key) {
		return metadataService.getSystemMetadataString(key);
	}

	@SystemAuthorized(types={SystemAuthority.Type.SYSTEM_ADMINISTRATOR})
	public void setSystemMetadata(String key, String value) {
		metadataService.setSystemMetadata(key, value);
	}
}
