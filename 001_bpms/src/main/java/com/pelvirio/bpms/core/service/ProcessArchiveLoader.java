/*
 * Imports a process archive bundled as a classpath resource into the database on behalf of a
 * Quser. loadAndImport finds the file by locale fallback, expands it into a ProcessArchive, parses
 * the group and user references from its process model, maps each reference to its own original
 * id, and persists everything through ProcessArchiveService. Checked exceptions at every stage are
 * logged and rethrown unchecked, as IOError for a missing file and as Error for an invalid model
 * or parse failure. createNewProcessModel runs the same path for one fixed archive name.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.archiver.file.GroupInfo;
import com.pelvirio.bpms.archiver.file.UserInfo;
import com.pelvirio.bpms.core.dao.ProcessAuthorityDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessArchive;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.validator.InvalidModelException;
import com.pelvirio.bpms.util.ResourceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOError;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ProcessArchiveLoader {
    
    private static final Logger logger = LoggerFactory.getLogger(ProcessArchiveLoader.class);
    
    /**
     * First placeholder is the locale folder, second the file name: ja_JP with "new.qar" gives
     * "archive/ja_JP/new.qar".
     */
    private static final String ARCHIVE_FILE = "archive/%s/%s";
    
    @Autowired
    private LocaleInitializingService localeInitializingService;
    
    @Autowired
    private ProcessArchiveService processArchiveService;
    
    @Autowired
    private ProcessAuthorityDao processAuthorityDao;
    
    @Transactional
    public ProcessModel loadAndImport(final Quser quser, final String archiveName) throws IOError, Error {
        ProcessModel ret = null;
        File file;
        try {
            file = loadFile(archiveName, localeInitializingService.getLocale());
            if (logger.isInfoEnabled()) {
                logger.info("load file : " + file.getAbsolutePath());
            }
            
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            throw new IOError(e);
        }
        
        ProcessArchive archive;
        try {
            // The file must expand into a valid model before any parsing, since the group and user
            // lists both come from archive.getProcessModel().
            archive = processArchiveService.binaryExpand(file);
        } catch (InvalidModelException e) {
            logger.error(e.getMessage(), e);
            throw new Error(e);
        }
        
        ProcessModel processModel = archive.getProcessModel();
        
        List<GroupInfo> groupInfos = null;
        try {
            groupInfos = processArchiveService.parseGroups(processModel);
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
            throw new Error(e);
        }
        // Setting the mapped id to the original id keeps each group reference as it appears in the
        // archive instead of pointing it at another group.
        for (GroupInfo groupInfo : groupInfos) {
            groupInfo.setMappedId(groupInfo.getOriginalId());
            if (logger.isInfoEnabled()) {
                logger.info("GroupInfo : " + ToStringBuilder.reflectionToString(groupInfo));
            }
        }
        
        List<UserInfo> userInfos = null;
        try {
            userInfos = processArchiveService.parseUsers(processModel);
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
            throw new Error(e);
        }
        // Same identity mapping as for groups, applied to users before persist receives both
        // lists.
        for (UserInfo userInfo : userInfos) {
            userInfo.setMappedId(userInfo.getOriginalId());
            if (logger.isInfoEnabled()) {
                logger.info("UserInfo : " + ToStringBuilder.reflectionToString(userInfo));
            }
        }
        try {
            ret = processArchiveService.persist(quser, archive, groupInfos, userInfos);
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
            throw new Error(e);
        } catch (InvalidModelException e) {
            logger.error(e.getMessage(), e);
            throw new Error(e);
        }
        
        return ret;
    }
    
    // ロケール、言語、root の順にアーカイブファイルを探す
    private File loadFile(final String fileName, final Locale locale) throws FileNotFoundException {
        List<String> files = new ArrayList<String>();
        files.add(String.format(ARCHIVE_FILE, locale.toString(), fileName));
        files.add(String.format(ARCHIVE_FILE, locale.getLanguage(), fileName));
        files.add(String.format(ARCHIVE_FILE, "root", fileName));
        
        File file = null;
        for (String aFile : files) {
            try {
                // A URISyntaxException or FileNotFoundException moves on to the next candidate;
                // the first read that returns without an exception ends the loop.
                file = new ResourceUtils().readFile(aFile);
            } catch (URISyntaxException e) {
                continue;
            } catch (FileNotFoundException e) {
                continue;
            }
            break;
        }
        // file is still null here when every candidate failed, which is reported with the
        // requested name rather than the last path tried.
        if (file == null) {
            throw new FileNotFoundException(fileName);
        }
        
        return file;
    }
    
    public ProcessModel createNewProcessModel(Quser quser) {
        // The blank model comes from the bundled archive "new.qar", resolved by the same locale
        // fallback.
        return loadAndImport(quser, "new.qar");
    }
    
}
