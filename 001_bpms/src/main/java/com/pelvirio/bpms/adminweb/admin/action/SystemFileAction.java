/*
 * Manages named files kept by DbFileService and allows only names starting with "select/" or
 * "message/". list shows only such names, and upload validates the name, stores the file and then
 * clears the caches that read it. delete and download act only on allowed names. clearCache ties
 * each prefix to a cache: message files flush ResourceBundle's cache, and select files drop
 * matching entries from the item cache.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.pelvirio.bpms.core.model.DbFile;
import com.pelvirio.bpms.core.select.ItemCache;
import com.pelvirio.bpms.core.service.CustomStyleService;
import com.pelvirio.bpms.core.service.DbFileService;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * システムで使用するファイルをアップロードする。
 *
 * <ul>
 *     <li>select/sample.txt Selectoneタイプの選択肢定義をアップロード。アップロード後、メモリキャッシュを一度クリアする。</li>
 *     <li>message/sample/messages.properties メッセージ定義をアップロード。アップロード後、メモリキャッシュを一度クリアする。</li>
 * </ul>
 *
 */
@Component("admin-systemFileAction")
@Scope(WebApplicationContext.SCOPE_REQUEST)
public class SystemFileAction extends ActionSupport {

    /**
     * The only accepted name prefixes; list, upload, delete and download all check names against
     * them.
     */
    static final String[] ALLOWABLE_FILENAME_PREFIX = {"select/", "message/"};

    @Autowired
    private DbFileService dbFileService;
    @Autowired
    private CustomStyleService customStyleService;
    @Autowired
    private ItemCache itemListCache;
    
    private List<String> files;
    
    private File file;
    private String fileFileName;
    private String fileContentType;

    private String fileName;
    
    private DbFile dbFile;
    
    public String list() {
        files = dbFileService.listName();
        // Removes every stored name that starts with neither prefix, editing the list returned by
        // listName in place.
        Iterables.removeIf(files, new Predicate<String>() {
            public boolean apply(String input) {
                if (StringUtils.startsWithAny(input, ALLOWABLE_FILENAME_PREFIX)) {
                    return false;
                }
                return true;
            }
        });
        return SUCCESS;
    }
    
    public String upload() throws IOException {
        if (file == null) {
            addFieldError("file", getText("validation.required"));
        }
        if (StringUtils.isBlank(fileName)) {
            addFieldError("fileName", getText("validation.required"));
        }
        // A null or blank name also fails this check, so it can get both the required error and
        // the invalid error.
        if (!StringUtils.startsWithAny(fileName, ALLOWABLE_FILENAME_PREFIX)) {
            addFieldError("fileName", getText("validation.invalid"));
        }
        if (hasFieldErrors()) {
            // Reloads the file list so the input page can show it again.
            list();
            return INPUT;
        }
        
        dbFileService.put(file, fileName, fileContentType);
        // Runs after put, so later reads do not keep serving the old content from memory.
        clearCache();
        
        return SUCCESS;
    }
    
    private void clearCache() {
        if (fileName.startsWith("message/")) {
            // 常に全部を一気にクリアする
            ResourceBundle.clearCache();
        }
        if (fileName.startsWith("select/")) {
            // every entry read from this file, whatever its XPaths
            String prefix = new StringBuilder("file:///").append(fileName).append(' ').toString();
            for (String key : itemListCache.getKeys()) {
                if (key.startsWith(prefix)) {
                    itemListCache.remove(key);
                }
            }
        }
    }

    public String delete() {
        // A blank or disallowed name is ignored without an error, and the action still returns
        // SUCCESS.
        if (StringUtils.isNotBlank(fileName) && StringUtils.startsWithAny(fileName, ALLOWABLE_FILENAME_PREFIX)) {
            dbFileService.delete(fileName);
            clearCache();
        }
        return SUCCESS;
    }
    
    public String download() {
        // For a disallowed name, dbFile stays null.
        if (StringUtils.startsWithAny(fileName, ALLOWABLE_FILENAME_PREFIX)) {
            dbFile = dbFileService.get(fileName);
        }
        return SUCCESS;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileFileName(String fileFileName) {
        this.fileFileName = fileFileName;
    }

    public String getFileName() {
        return fileName;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileContentType(String fileContentType) {
        this.fileContentType = fileContentType;
    }

    public DbFile getDbFile() {
        return dbFile;
    }

    public InputStream getInputStream() {
        // Reads the data of the file loaded by download, so it depends on download having set
        // dbFile.
        return new ByteArrayInputStream(dbFile.getData());
    }

}
