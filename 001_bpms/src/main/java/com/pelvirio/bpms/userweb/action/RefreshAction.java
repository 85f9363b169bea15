/*
 * Reloads the license, empties the process model, authority and file caches, and resets quotas,
 * all within one request.
 */
package com.pelvirio.bpms.userweb.action;

import com.pelvirio.bpms.cache.DbFileCache;
import com.pelvirio.bpms.cache.ProcessAuthorityCache;
import com.pelvirio.bpms.cache.ProcessModelXmlCache;
import com.pelvirio.bpms.cache.SystemAuthorityCache;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.core.service.QuotaService;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;

public class RefreshAction extends ActionSupport {
	@Autowired
	private LicenseService licenseService;

	@Autowired
	private QuotaService quotaService;

	@Autowired
	private ProcessModelXmlCache processModelXmlCache;

	@Autowired
	private ProcessAuthorityCache processAuthorityCache;

	@Autowired
	private SystemAuthorityCache systemAuthorityCache;

	@Autowired
	private DbFileCache dbFileCache;

	/**
	 * ライセンス情報を再読込し、各キャッシュとクォータをリセットします。
	 */
	public String refresh() {
		// The steps run in sequence with no error handling, so an exception from any one of them
		// skips the remaining steps and SUCCESS is not returned.
		licenseService.refresh();
		processModelXmlCache.clear();
		processAuthorityCache.clear();
		systemAuthorityCache.clear();
		dbFileCache.clear();
		quotaService.reset();
		return SUCCESS;
	}
}
