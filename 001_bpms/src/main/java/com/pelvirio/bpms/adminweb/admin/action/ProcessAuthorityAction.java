/*
 * Admin variant of the user-side process authority action. It overrides list, input, add and
 * delete to work on the inherited form fields through AdminQbpmContext. list, input and delete
 * first require a non-null, non-negative id and throw IllegalArgumentException otherwise. add()
 * grants the authority either to a group or to a user named by a mailbox string, and reports
 * results keyed by the authority type name.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

public class ProcessAuthorityAction extends
		com.pelvirio.bpms.userweb.pmm.action.ProcessAuthorityAction {

	@Autowired
	private AdminQbpmContext adminQbpmContext;

	@Override
	public String list() {
		if (processModelInfoId == null || processModelInfoId < 0)
			throw new IllegalArgumentException("processModelInfoId >= 0");

		processModelInfo = adminQbpmContext
				.findProcessModelInfo(this.processModelInfoId);
		processAuthorities = adminQbpmContext
				.findProcessAuthorities(this.processModelInfoId);
		authorizedQusers = adminQbpmContext
				.findAuthorizedQusers(this.processModelInfoId);

		return SUCCESS;
	}

	@Override
	public String input() {
		if (processModelInfoId == null || processModelInfoId < 0)
			throw new IllegalArgumentException("processModelInfoId >= 0");

		adminQbpmContext.findProcessModelInfo(this.processModelInfoId);
		return INPUT;
	}

	@Override
	public String add() {
		String role = leader ? "_leader" : null;

		try {
			// The group branch wins when both toQgroup and toQuser are set. The leader role chosen
			// above is passed only here.
			if (toQgroup != null) {

				adminQbpmContext.addProcessAuthority(this.processModelInfoId,
						getAuthorityType(), this.qgroupId, role,
						this.containsDescendants);

			} else if (toQuser != null) {

				// mailbox of the form "Display Name" <address>; group 2 is the address
				Pattern p = Pattern
						.compile("^\"((?:[^\"\\\\]|\\\\[\"\\\\])+)\" +<([-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*)>$");
				Matcher m = p.matcher(quserMailbox);
				// matches() requires the whole string to fit, so a bare address without the quoted
				// display name is rejected. The form is shown again through input(), which also
				// re-checks processModelInfoId.
				if (!m.matches()) {
					addFieldError("quserMailbox",
							getText("validation.Membership.QuserDoesNotExistException"));
					return input();
				}
				String quserEmail = m.group(2);

				try {
					adminQbpmContext.addProcessAuthority(this.processModelInfoId, getAuthorityType(),
							quserEmail);
				} catch (QuserDoesNotExistException e) {
					// An unknown user returns to the form with a field error.
					addFieldError("quserMailbox",
							getText("validation.Membership.QuserDoesNotExistException"));
					return input();
				}
			}

			addMessage(getAuthorityType().name(),
					getText("message.pmm.ProcessModel.Authority.add"));

		} catch (DataIntegrityViolationException e) {
			// A data integrity violation from either branch is shown as a duplicate warning, and
			// the action still returns SUCCESS.
			addWarning(getAuthorityType().name(), getText("message.pmm.ProcessModel.Authority.add.duplicate"));
		}

		return SUCCESS;
	}

	@Override
	public String delete() {
		if (processAuthorityId == null || processAuthorityId < 0)
			throw new IllegalArgumentException("processAuthorityId >= 0");

		processAuthority = adminQbpmContext.deleteProcessAuthority(this.processAuthorityId);
        // The model id comes from the removed authority, so it is set after the call even though
        // the request named only the authority.
        this.processModelInfoId = processAuthority.getProcessModelInfo().getId();

		addMessage(processAuthority.getAuthority().name(), getText("message.pmm.ProcessModel.Authority.delete"));

        return SUCCESS;
	}
}
