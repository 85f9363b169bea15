/*
 * Stores saved process-instance search reports and decides which of them a user may see. add and
 * update both go through setProperties, which derives the linked process model and the share range
 * from the criteria and the share flag. findAuthorized builds a JPQL query whose or-branches match
 * those share ranges against the process models the user holds authorities for. findAndCheckReport
 * drops data criteria whose definition number is no longer among the latest definitions, and
 * merges only when something was dropped. At startup it registers an observer so that a user's
 * reports are removed before the user is removed.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvirio.bpms.core.dao.ProcessInstanceReportDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.model.ProcessAuthority.Type;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.core.model.ProcessInstanceReport.ShareRange;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.observer.AbstractObserver;
import com.pelvirio.bpms.core.model.observer.QuserEventHandler;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.core.service.QuserService;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProcessInstanceReportService {

	@Autowired
	private QuserService quserService;
	@Autowired
	private ProcessDataService processDataService;
	@Autowired
	private QuserEventHandler quserEventHandler; 
	@Autowired
	private ProcessInstanceReportDao processInstanceReportDao;
	@Autowired
	private ProcessModelInfoDao processModelInfoDao;
	@Autowired
	private ApplicationContext applicationContext;
	
	@PostConstruct
	public void init() {
		// Registered once after injection; from then on each user removal reaches beforeRemove and
		// then deleteByQuser.
		quserEventHandler.addObserver(new QuserObserver());
	}
	
	public List<ProcessInstanceReport> findAuthorized(Quser quser) {
		// histories covers all three authority types, while includeDatas covers only data-history
		// viewers, so a data-history viewer's models appear in both lists.
		List<ProcessModelInfo> histories = quserService.findProcessModelInfos(quser
				, new Type[]{Type.PROCESS_DATA_HISTORY_VIEWER, Type.PROCESS_INSTANCE_MANAGER, Type.PROCESS_HISTORY_VIEWER});
		
		List<ProcessModelInfo> includeDatas = quserService.findProcessModelInfos(quser, new Type[]{Type.PROCESS_DATA_HISTORY_VIEWER});
		
		// JPQL "and" binds tighter than "or", so each "and" pair is its own branch: the user's own
		// unshared reports, or shared reports tied to no process model, plus the branches appended
		// below.
		String jpql = "select r from ProcessInstanceReport r where r.createQuserId = :quserId and r.shareRange=com.pelvirio.bpms.core.model.ProcessInstanceReport$ShareRange.NONE"
			+ " or r.processModelInfo is null and r.shareRange=com.pelvirio.bpms.core.model.ProcessInstanceReport$ShareRange.PROCESS_HISTORY_VIEWERS";
		final Map<String, Object> params = Maps.newHashMap();
		params.put("quserId", quser.getId());

		// Each "in" branch is appended, and its parameter bound, only when its list is non-empty,
		// so the query never binds an empty collection.
		if(!histories.isEmpty()) {
			jpql += " or r.processModelInfo in :histories and r.shareRange=com.pelvirio.bpms.core.model.ProcessInstanceReport$ShareRange.PROCESS_HISTORY_VIEWERS";
			params.put("histories", histories);
		}
		
		if(!includeDatas.isEmpty()) {
			jpql += " or r.processModelInfo in :includeDatas and r.shareRange=com.pelvirio.bpms.core.model.ProcessInstanceReport$ShareRange.PROCESS_DATA_HISTORY_VIEWERS";
			params.put("includeDatas", includeDatas);
		}
		jpql += " order by r.id";
		
		// The JpaTemplate is looked up from the context on every call rather than injected; rows
		// come back in id order.
		return applicationContext.getBean(JpaTemplate.class).findByNamedParams(jpql, params);
	}
	
	/**
	 * メタデータとクライテリアの内容が不一致の場合は、除去した状態を返す. <br />
	 * また、除去した内容がない場合は、元フォームを返す.
	 * @param reportId
	 * @return 除去したクライテリアを持つプロセスインスタンスレポートか、元インスタンスレポート
	 */
	@Transactional
	public ProcessInstanceReport findAndCheckReport(Long reportId) {
		ProcessInstanceReport report = processInstanceReportDao.find(reportId);
		if(report == null) {
			return null;
		}
		List<ProcessDataDefinition> processDataDefinitions = processDataService.findLatestProcessDataDefinitions(report.getProcessModelInfo());
		
		ProcessInstanceCriteria criteriaObj = report.getCriteria();
		List<AbstractDataCriteria> newDataCriteria = Lists.newArrayList();
		
		for (ProcessDataDefinition def : processDataDefinitions) {
			for(AbstractDataCriteria dataCriteria : criteriaObj.getDataCriteria()) {
				// Definition numbers are compared as long values, so equal numbers in different
				// Long instances still match. Example: criteria numbers 1, 3 and 5 against latest
				// definitions 1 and 5 keep two criteria, and the size check below triggers a
				// merge.
				if(def.getProcessDataDefinitionNumber().longValue() == dataCriteria.getDataDefinitionNumber().longValue()) {
					newDataCriteria.add(dataCriteria);
				}
			}
		}
		
		// A size difference is the only sign that a criterion was dropped; when nothing was
		// dropped, the report is returned without a merge.
		if(criteriaObj.getDataCriteria().size() != newDataCriteria.size()) {
			criteriaObj.setDataCriteria(newDataCriteria);
			report.setCriteria(criteriaObj);
			return processInstanceReportDao.merge(report);
		}
		
		return report;
	}
	
	@Transactional
	public ProcessInstanceReport add(String name, ProcessInstanceCriteria criteria, boolean share) {
		ProcessInstanceReport report = new ProcessInstanceReport();
		setProperties(report, name, criteria, share);
		processInstanceReportDao.persist(report);

		return report;
	}

	@Transactional
	public ProcessInstanceReport update(Long id, String name, ProcessInstanceCriteria criteria) {
		ProcessInstanceReport report = processInstanceReportDao.find(id);
		// update passes in the stored share flag, so only the name and criteria change, and the
		// share range is then re-derived from the new criteria.
		setProperties(report, name, criteria, report.isShare());
		return processInstanceReportDao.merge(report);
	}
	
	private void setProperties(ProcessInstanceReport report, String name, ProcessInstanceCriteria criteria, boolean share) {
		report.setCriteria(criteria);
		Long infoId = report.getCriteria().getProcessModelInfoId();
		// A null or negative model id means the report spans all models. A shared report of that
		// kind becomes PROCESS_HISTORY_VIEWERS and is found through the "processModelInfo is null"
		// branch of findAuthorized.
		if(infoId != null && infoId >= 0) {
			report.setProcessModelInfo(processModelInfoDao.find(infoId));
			if(share) {
				// A shared report with data criteria is visible only to data-history viewers of
				// its model (the includeDatas branch). Without data criteria it is visible to any
				// of the three history roles.
				if(criteria.getDataCriteria().isEmpty()) {
					report.setShareRange(ShareRange.PROCESS_HISTORY_VIEWERS);
				} else {
					report.setShareRange(ShareRange.PROCESS_DATA_HISTORY_VIEWERS);
				}
			} else {
				report.setShareRange(ShareRange.NONE);
			}
		} else {
			report.setProcessModelInfo(null);
			if(share) {
				report.setShareRange(ShareRange.PROCESS_HISTORY_VIEWERS);
			} else {
				report.setShareRange(ShareRange.NONE);
			}
		}
		// An empty name keeps the current name, so update can change the criteria alone, while a
		// new report keeps a null name.
		if(StringUtils.isNotEmpty(name)) {
			report.setName(name);
		}
	}
	
	@Transactional
	public ProcessInstanceReport delete(Long id) {
		ProcessInstanceReport report = processInstanceReportDao.find(id);
		processInstanceReportDao.remove(report);
		
		return report;
	}

	/**
	 * Package-private; reached from QuserObserver, removing every report whose creator id is the
	 * user's id.
	 */
	void deleteByQuser(Quser quser) {
		processInstanceReportDao.removeByQuserId(quser.getId());
	}

	/**
	 * A non-static inner class, so beforeRemove can call deleteByQuser on the enclosing service
	 * instance.
	 */
	public class QuserObserver extends AbstractObserver<Quser> {
		@Override
		public void beforeRemove(Quser subject) {
			deleteByQuser(subject);
		}
	}
}
