/*
 * Adds one membership with a role, linking a user and a group, from either side. From a user page,
 * both IDs are given. From a group page, the user is given as a quoted display name followed by an
 * angle-bracketed address, and only the address is passed on. Any failure becomes a warning and
 * the INPUT result.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.UgaQbpmContext;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.MembershipExistsException;
import com.pelvirio.bpms.core.exception.QgroupDoesNotExistException;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("uga-membershipAddAction")
@Scope("request")
public class MembershipAddAction extends ActionSupport {

	private static final Logger log = LoggerFactory.getLogger(MembershipAddAction.class);
	
	/* ========== サービス層、ＤＡＯ ========== */
	@Autowired
	private UgaQbpmContext ugaQbpmContext;
	@Autowired
	private QuserApiService quserApiService;
	@Autowired
	private QuserDao quserDao;
	
	/* ========== WEBパラメータ ========== */
	
	/** 設定対象の Quser の Qmailbox */
	private String quserMailbox;
	/** 設定対象の Qgroup ID */
	private Long qgroupId;
	/** 設定対象の Quser ID */
	private Long quserId;	
	/** 設定対象の Qgroup の Qmailbox */
	private String qgroupMailbox;
	
	/** Membership の「役割」 */
	private String role;

	/* ========== WEBレスポンス ========== */
	
	//なし
	
	/* ========== 処理メソッド ========== */

	public String add() {
		// quserId wins: when both IDs are sent, the user-side path is used.
		if (quserId != null) {
			return addFromQuser();
		} else if (qgroupId != null) {
			return addFromQgroup();
		}
		// With neither ID, the form is shown again without any warning.
		return INPUT;
	}

	private String addFromQuser() {
		// A missing group ID is reported with the same message as a group that does not exist.
		if (qgroupId == null) {
			addWarning(getText("validation.Membership.QgroupDoesNotExistException"));
			return INPUT;
		}
		try {
			ugaQbpmContext.addMembership(quserId, qgroupId, role);
			return SUCCESS;
		} catch (MembershipExistsException e) {
			// The warning names the group taken from the exception.
			addWarning(getText("validation.Membership.MembershipExistsException",
					new String[] { e.getQgroup().getName() }));
			return INPUT;
		} catch (QgroupDoesNotExistException e) {
			addWarning(getText("validation.Membership.QgroupDoesNotExistException"));
			return INPUT;
		}
	}

	private String addFromQgroup() {
		// The pattern is anchored at both ends: a double-quoted name in which only quotes and
		// backslashes may be backslash-escaped, one or more spaces, then a local-part@domain
		// address in angle brackets.
		String qmailbox = "^\"((?:[^\"\\\\]|\\\\[\"\\\\])+)\" +<([-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*)>$";
		Pattern p = Pattern.compile(qmailbox);
		Matcher m = p.matcher(quserMailbox);

		// A string in any other form, such as a bare address without a name, is reported as an
		// unknown user.
		if (!m.matches()) {
			addWarning(getText("validation.Membership.QuserDoesNotExistException"));
			return INPUT;
		}

		// Group 2 is the bare address inside the brackets; the display name in group 1 is not
		// used.
		String quserEmail = m.group(2);
		try {
			ugaQbpmContext.addMembership(quserEmail, qgroupId, role);
			
			return SUCCESS;
		} catch (MembershipExistsException e) {
			// Here the warning names the user, since the group is fixed by the page.
			addWarning(getText("validation.Membership.MembershipExistsException",
					new String[] { e.getQuser().getName() }));
			return INPUT;
		} catch (QuserDoesNotExistException e) {
			addWarning(getText("validation.Membership.QuserDoesNotExistException"));
			return INPUT;
		}
	}

	/* ========== ゲッター・セッター ========== */


	public void setQuserMailbox(String quserMailbox) {
		this.quserMailbox = quserMailbox;
	}

	public void setQgroupId(Long qgroupId) {
		this.qgroupId = qgroupId;
	}

	public Long getQgroupId() {
		return qgroupId;
	}
	public Long getQuserId() {
		return quserId;
	}
	
	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}

	public void setQgroupMailbox(String qgroupMailbox) {
		this.qgroupMailbox = qgroupMailbox;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
}
