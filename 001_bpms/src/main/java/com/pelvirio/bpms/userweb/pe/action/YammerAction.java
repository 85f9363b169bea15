/*
 * Posts a message with an attached stored file to Yammer for the signed-in user, after checking
 * that the user may see that file. The request supplies the file id, the process data instance id
 * and the message through setters; download() loads the file, checks that its stored instance id
 * matches the submitted one and then picks a permission path. A user whose email equals the file's
 * owner posts directly; anyone else must find the file among the instance files visible to them
 * for that instance.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.web.ActionSupport;
import com.pelvirio.bpms.yammer.YammerService;

import java.io.IOException;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class YammerAction extends ActionSupport {

    private static final Logger log = LoggerFactory.getLogger(YammerAction.class);

    @Autowired
    private YammerService yammerService;
    @Autowired
    private QfileDao qfileDao;
    @Autowired
    private ProcessDataService processDataService;
    @Autowired
    @Qualifier("instanceFile2Dao")
    private GenericDataInstanceDao<InstanceFile2> instanceFile2Dao;

    /**
     * Id of the Qfile to post; the request sets it and download() reads it.
     */
    private Long id;
    private Long processDataInstanceId;
    private String message;


    public String download() throws IOException {
        // A missing file id ends the request in the DAO before any check runs.
        Qfile qf = qfileDao.findOrException(id);

        // processDataInstanceIdを偽装されていないかチェック
        if (!qf.getProcessDataInstanceId().equals(processDataInstanceId)) {
            throw new AuthorityViolationException();
        }

        // 閲覧権限を持っているかで処理を分ける
        if (getQuser().getEmail().equals(qf.getOwner())) {
            // 所有するユーザの場合
            yammerService.postMessage(getQuser(), message, qf);
        } else {
            // For example, asking for file 12 in instance 5 posts when the user's visible value
            // for instance 5 holds files 10 and 12, and throws AuthorityViolationException when it
            // holds only 10.
            InstanceFile2 instanceFile = processDataService.findInstanceFile2(
                    this.getQuser(), this.processDataInstanceId);
            // No visible instance file for this user and instance ends the request with
            // EntityNotFoundException rather than an authority error.
            if (instanceFile == null) {
                throw new EntityNotFoundException();
            }

            // このユーザーが参照可能な結果の中に指定されたファイルが含まれているかをチェック
            boolean found = false;
            for (Qfile qf2 : instanceFile.getValue()) {
                if (qf2.getId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new AuthorityViolationException();
            }

            yammerService.postMessage(getQuser(), message, qf);
        }

        return "success";
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setProcessDataInstanceId(Long processDataInstanceId) {
        this.processDataInstanceId = processDataInstanceId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
