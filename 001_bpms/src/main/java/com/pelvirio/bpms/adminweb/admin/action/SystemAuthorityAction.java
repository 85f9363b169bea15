/*
 * Lists system authorities and deletes one by id. list loads all authorities and, separately, the
 * users holding each authority type as an ordered set per type. delete removes one authority and
 * reports which type was removed.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;

public class SystemAuthorityAction extends ActionSupport {

    @Autowired
    private AdminQbpmContext adminQbpmContext;
    private List<SystemAuthority> systemAuthorities;
    /**
     * Keyed by authority type. Each LinkedHashSet holds a user once and keeps the order in which
     * users were inserted.
     */
    private Map<SystemAuthority.Type, LinkedHashSet<Quser>> authorizedQusers;
    
    private Long systemAuthorityId;
    private SystemAuthority systemAuthority;

    public List<SystemAuthority> getSystemAuthorities() {
        return systemAuthorities;
    }

    public Map<SystemAuthority.Type, LinkedHashSet<Quser>> getAuthorizedQusers() {
        return authorizedQusers;
    }
    
    @SkipValidation
    public String list() {
        systemAuthorities = adminQbpmContext.findSystemAuthorities();
        authorizedQusers = adminQbpmContext.findAuthorizedQusers();
        return SUCCESS;
    }

    public SystemAuthority getSystemAuthority() {
        return systemAuthority;
    }
    
    /**
     * 操作対象のシステム権限IDを受け取る。
     *
     * id PK only
     */
    public void setSystemAuthorityId(Long systemAuthorityId) {
        this.systemAuthorityId = systemAuthorityId;
    }

    /**
     * 編集する行を特定して削除する。
     * 指定された編集行をDBから削除する。
     *
     * id PK only
     */
    @SkipValidation
    public String delete() {
        // A null or negative id fails with IllegalArgumentException before the context is called;
        // zero is accepted.
        if (systemAuthorityId == null || systemAuthorityId < 0) {
            throw new IllegalArgumentException("systemAuthorityId >= 0");
        }
        
        systemAuthority = adminQbpmContext.deleteSystemAuthority(systemAuthorityId);
        // The message is keyed by the deleted authority's type name, taken from the entity that
        // the delete call returned.
        addMessage(systemAuthority.getAuthority().name(), getText("message.admin.Authority.delete"));
        return SUCCESS;
    }

}
