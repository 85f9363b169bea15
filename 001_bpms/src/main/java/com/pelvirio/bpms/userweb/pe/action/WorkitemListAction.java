/*
 * Builds work item lists for the current user and hands them to a view. list asks the shared
 * context to fill offered, own and team lists, then merges the team tasks into the own list.
 * dataOffered and dataAllocated query the DAO instead and pick a JSON or default result through
 * returnResult. listAtom first switches the context to the user given by quserId and then reuses
 * list.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.util.CurrentTimestamp;
import com.pelvirio.bpms.web.ActionSupport;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth.provider.OAuthAuthenticationDetails;

public class WorkitemListAction extends ActionSupport {
	private static final Logger log = LoggerFactory
			.getLogger(WorkitemListAction.class);

	@Resource
	private WorkitemDao workitemDao;
	@Resource
	private QuserDao quserDao;

	/**
	 * Only listAtom reads this id, which is set through setQuserId.
	 */
	private Long quserId;

	private List<Workitem> workitems;

	/**
	 * Only list fills this; the DAO-based actions leave it as it was.
	 */
	private List<Workitem> offeredWorkitems;

	/**
	 * Response format asked for by the request parameter "mime" (e.g. mime=JSON); null renders the
	 * default view.
	 */
	private MimeType mime;

	public enum MimeType {
		JSON
	}

	/**
	 * 自身のワークアイテム一覧を取得する
	 */
	public String list() {
		offeredWorkitems = new LinkedList<Workitem>();
		workitems = new LinkedList<Workitem>();
		List<Workitem> teamTasks = new LinkedList<Workitem>();

		// The context fills the three lists in place, so they must exist before this call.
		getQbpmContext().findWorkitems(offeredWorkitems, workitems, teamTasks);
		workitems.addAll(teamTasks);

		return "success";
	}

	/**
	 * オファーされているワークアイテム一覧を取得する
	 */
	public String dataOffered() {
		if (log.isInfoEnabled()) {
			log.info("dataOffered");
		}
		workitems = workitemDao.findOfferedByOfferedQuser(getQuser());
		return returnResult();
	}

	private String returnResult() {
		if (log.isInfoEnabled()) {
			Authentication auth = SecurityContextHolder.getContext()
					.getAuthentication();
			// Request details are logged only for OAuth-authenticated calls and only when info
			// logging is on.
			if (auth.getDetails() instanceof OAuthAuthenticationDetails) {
				if (auth.getDetails() != null) {
					OAuthAuthenticationDetails details = (OAuthAuthenticationDetails) auth
							.getDetails();

					log.info("remote address:" + details.getRemoteAddress());
					log.info("session id:" + details.getSessionId());
					log.info("consumer key:"
							+ details.getConsumerDetails().getConsumerKey());
				}
			}
		}
		// For example, mime=JSON gives "workitemJson" and a null mime gives "success".
		return getMime() == MimeType.JSON ? "workitemJson" : "success";
	}

	/**
	 * 割り当て済み・開始済みのワークアイテムとチームタスクの一覧を取得する
	 */
	public String dataAllocated() {
		if (log.isInfoEnabled()) {
			log.info("dataAllocated");
		}
		workitems = workitemDao
				.findAllocatedAndStartedByQuserId(getQuser().getId());
		List<Workitem> workitemTeams = workitemDao.findTeamByQuserId(getQuser()
				.getId());
		// Team tasks follow the allocated and started items in the same list.
		workitems.addAll(workitemTeams);
		return returnResult();
	}

	/**
	 * 指定ユーザの自身のワークアイテム一覧を取得する
	 */
	public String listAtom() {
		Quser pePerformer = quserDao.find(quserId);
		// Placed before list so the context holds this user when findWorkitems runs.
		getQbpmContext().setQuser(pePerformer);
		list();
		return "success";
	}

	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}

	public MimeType getMime() {
		return mime;
	}

	public void setMime(MimeType mime) {
		this.mime = mime;
	}

	public List<Workitem> getWorkitems() {
		return workitems;
	}

	public List<Workitem> getOfferedWorkitems() {
		return offeredWorkitems;
	}

	/**
	 * 一覧を取得した時点での現在時刻を取得する
	 */
	public Timestamp getCurrentTimestamp() {
		// Each call creates a new timestamp.
		return new CurrentTimestamp();
	}
}
