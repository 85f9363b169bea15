/*
 * Uploads, shows and deletes the site-wide logo through CustomStyleService. Struts calls validate
 * before upload, which checks the uploaded file and its content type; view and delete skip
 * validation. validate and view set logoExists, and upload sets it through view, so the page knows
 * whether a logo is stored. delete leaves logoExists at its default of false.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.service.CustomStyleService;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * システム全体で共通のロゴをアップロード、削除する。
 */
@Component("admin-styleLogoAction")
@Scope(WebApplicationContext.SCOPE_REQUEST)
public class StyleLogoAction extends ActionSupport {

    @Autowired
    private CustomStyleService customStyleService;
    
    private File file;
    private String fileFileName;
    private String fileContentType;
    private String fileName;

    private boolean logoExists;
    
    public String upload() throws IOException {
        customStyleService.setLogo(file, fileContentType);
        addMessage(getText("message.admin.Style.Logo.add"));
        // Ends through view so that logoExists is read again after the logo has been stored.
        return view();
    }
    
    @Override
    public void validate() {
        super.validate();
        
        // Read before any early return, so the input page shown after a failed validation still
        // knows whether a logo exists.
        logoExists = customStyleService.logoExists();
        
        if (file == null) {
            addFieldError("file", getText("validation.required"));
            return;
        }
        
        // Only content types listed in ACCEPTABLE_LOGO_CONTENT_TYPE pass. The type checked is the
        // upload's fileContentType, not the file contents or its name.
        if (!ArrayUtils.contains(CustomStyleService.ACCEPTABLE_LOGO_CONTENT_TYPE, fileContentType)) {
            addFieldError("file", getText("message.admin.Style.Logo.fileType"));
        }
    }
    
    @SkipValidation
    public String view() {
        logoExists = customStyleService.logoExists();
        return SUCCESS;
    }

    @SkipValidation
    public String delete() {
        customStyleService.deleteLogo();
        addMessage(getText("message.admin.Style.Logo.delete"));
        return SUCCESS;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileFileName(String fileFileName) {
        this.fileFileName = fileFileName;
    }

    public void setFileContentType(String fileContentType) {
        this.fileContentType = fileContentType;
    }

    public boolean isLogoExists() {
        return logoExists;
    }
}
