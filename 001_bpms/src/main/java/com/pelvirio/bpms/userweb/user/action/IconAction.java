/*
 * Lets the signed-in user upload or remove an icon kept in the database file store under
 * "usericon/" plus their user id. The framework fills file and fileContentType through the
 * setters, and validate checks them for update. Edit and delete skip validation, so delete needs
 * no uploaded file.
 */
package com.pelvirio.bpms.userweb.user.action;

import com.pelvirio.bpms.core.service.CustomStyleService;
import com.pelvirio.bpms.core.service.DbFileService;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("user-iconAction")
@Scope("request")
public class IconAction extends ActionSupport {

    @Autowired
    private DbFileService dbFileService;

    private File file;
    private String fileContentType;

    public String update() throws IOException {
        // This builds the same key that delete removes, e.g. user 42 gives "usericon/42".
        dbFileService.put(file, "usericon/" + getQuser().getId(), fileContentType);

        addMessage(getText("message.user.Icon.add"));
        return SUCCESS;
    }

    @SkipValidation
    public String edit() {
        return "success";
    }

    @SkipValidation
    public String delete() {
        dbFileService.delete("usericon/" + getQuser().getId());

        addMessage(getText("message.user.Icon.delete"));
        return SUCCESS;
    }

    @Override
    public void validate() {
        super.validate();

        if (file == null) {
            addFieldError("file", getText("validation.required"));
            // Returning here stops the size and type checks below from running on a null file.
            return;
        }

        // The limit is 1024 * 100 = 102400 bytes, so a 102400-byte file passes and a 102401-byte
        // one fails. Both this error and the type error can be added for the same file.
        if (file.length() > 1024 * 100L) {
            addFieldError("file", getText("format.file.max", new String[]{Long.toString(100L) + "KB"}));
        }

        if (!ArrayUtils.contains(CustomStyleService.ACCEPTABLE_LOGO_CONTENT_TYPE, fileContentType)) {
            addFieldError("file", getText("message.user.Icon.fileType"));
        }
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileContentType(String fileContentType) {
        this.fileContentType = fileContentType;
    }

}
