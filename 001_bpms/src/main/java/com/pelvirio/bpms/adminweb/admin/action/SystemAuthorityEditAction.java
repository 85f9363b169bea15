/*
 * Grants a system authority either to a group or to a single user. The authority type comes from
 * authorityTypeId, used as an index into SystemAuthority.Type. add takes the group path when
 * toQgroup is set, otherwise the user path when toQuser is set. The user path accepts a mailbox
 * string, pulls the address out of it and grants by that address. A missing target sends the form
 * back with a field error, while a duplicate grant becomes a warning and still returns SUCCESS.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityNotFoundException;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

public class SystemAuthorityEditAction extends ActionSupport {

    @Autowired
    private AdminQbpmContext adminQbpmContext;
    @Autowired
    private QgroupService qgroupService;

    private Integer authorityTypeId;
    
    private Long qgroupId;
    private boolean containsDescendants = false;
    private boolean leader = false;
    
    private String toQgroup;
    
    private String quserMailbox;
    
    private String toQuser;
    
    @SkipValidation
    public String input() throws AuthorityViolationException {
        return INPUT;
    }

    public String add() throws AuthorityViolationException {
        
        // Group grants pass "_leader" as the role when leader is checked, and null otherwise.
        String role = leader ? "_leader" : null;
        
        try {
            // The group branch wins when both toQgroup and toQuser are sent. When neither is sent,
            // nothing is granted but the success message is still added.
            if (toQgroup != null) {
                if (qgroupId == null) {
                    addFieldError("qgroupId", getText("validation.required"));
                    return input();
                }

                adminQbpmContext.addSystemAuthority(getAuthorityType(),
                        qgroupId, role, containsDescendants);
                
            } else if (toQuser != null) {
                
                // Matches a quoted display name, with backslash escapes for quotes and
                // backslashes, then one or more spaces, then an address in angle brackets. Group 2
                // captures the address.
                String MAILBOX_PATTERN = "^\"((?:[^\"\\\\]|\\\\[\"\\\\])+)\" +<([-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*)>$";
                Pattern p = Pattern.compile(MAILBOX_PATTERN);
                Matcher m = p.matcher(quserMailbox);
                
                if (!m.matches()) {
                    // A malformed mailbox gets the same "user does not exist" message as an
                    // unknown user.
                    addFieldError("quserMailbox", getText("validation.Membership.QuserDoesNotExistException"));
                    return input();
                }
                
                String quserEmail = m.group(2);
                try {
                    adminQbpmContext.addSystemAuthority(getAuthorityType(), quserEmail);
                } catch (EntityNotFoundException e) {
                    // ユーザが存在しなければ
                    addFieldError("quserMailbox", getText("validation.Membership.QuserDoesNotExistException"));
                    return input();
                }
                
            }
            addMessage(getAuthorityType().name(), getText("message.admin.Authority.add"));
        } catch(DataIntegrityViolationException e) {
            addWarning(getAuthorityType().name(), getText("message.admin.Authority.add.duplicate"));
        }
        
        return SUCCESS;
    }
    
    public Integer getAuthorityTypeId() {
        return authorityTypeId;
    }

    public void setAuthorityTypeId(Integer authorityTypeId) {
        this.authorityTypeId = authorityTypeId;
    }
    
    public SystemAuthority.Type getAuthorityType() {
        // Treats authorityTypeId as an ordinal: 0 gives the first Type constant. A null id fails
        // while unboxing, and an id past the last constant fails with
        // ArrayIndexOutOfBoundsException.
        return SystemAuthority.Type.values()[authorityTypeId];
    }

    
    public Long getQgroupId() {
        return qgroupId;
    }

    public void setQgroupId(Long qgroupId) {
        this.qgroupId = qgroupId;
    }

    public boolean isContainsDescendants() {
        return containsDescendants;
    }

    public void setContainsDescendants(boolean containsDescendants) {
        this.containsDescendants = containsDescendants;
    }

    public boolean isLeader() {
        return leader;
    }

    public void setLeader(boolean leader) {
        this.leader = leader;
    }

    public void setToQgroup(String toQgroup) {
        this.toQgroup = toQgroup;
    }

    public void setToQuser(String toQuser) {
        this.toQuser = toQuser;
    }

    public void setQuserMailbox(String quserMailbox) {
        this.quserMailbox = quserMailbox;
    }
    
}
