/*
 * Declares the archive operations that ProcessArchiveLoader chains together. binaryExpand reads a
 * file into a ProcessArchive, parseGroups and parseUsers extract group and user references from
 * its model, and persist stores the archive for a Quser using those references. binaryArchive goes
 * the other way, turning a stored model id into a stream.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.archiver.file.GroupInfo;
import com.pelvirio.bpms.archiver.file.UserInfo;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.ProcessArchive;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.validator.InvalidModelException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface ProcessArchiveService {
    
    @Transactional
    InputStream binaryArchive(long processModelId) throws ParseException, IOException;
    
    void initializeProcessModel(ProcessModel processModel, List<ActivityFormDesign> activityFormDesigns);
    
    ProcessArchive binaryExpand(File file) throws InvalidModelException;
    
    /**
     * Expects the group and user lists to already carry their mapped ids, as the loader sets them
     * before calling.
     */
    ProcessModel persist(Quser quser, ProcessArchive archive, List<GroupInfo> groupInfos, List<UserInfo> userInfos)
            throws ParseException, InvalidModelException;
    
    List<GroupInfo> parseGroups(ProcessModel processModel) throws ParseException;
    
    List<UserInfo> parseUsers(ProcessModel processModel) throws ParseException;
    
}
