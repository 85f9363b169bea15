/*
 * Imports and activates the process archives named in a config file, one archive name per line, in
 * a single transaction that also rolls back on Error or IOException. setup reads the config as
 * UTF-8, finds the importing user once on the first line, then has the archive loader import each
 * archive and the model service activate the result. Any failure to open the file or to store a
 * model is raised as an Error, ending the whole setup.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.ConcurrentProcessModelModificationException;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.annotation.Resource;
import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ProcessModelInitializer {

    private final static Logger logger = LoggerFactory.getLogger(ProcessModelInitializer.class);

    @Resource
    private ProcessModelService processModelService;

    @Autowired
    private ProcessArchiveLoader processArchiveLoader;

    @Resource
    private QuserDao quserDao;

    public final static String CONFIG_FILE = "archive/archive.config";
    private final static String ARCHIVE_FILE = "archive/%s/%s";

    @Resource
    private QbpmContext qbpmContext;

    /**
     * First user id tried; findInportQuser probes ids 0 through 9.
     */
    private final static Long SETUP_QUSER_ID = 0L;

    @Transactional(rollbackFor = { Error.class, IOException.class })
    public void setup(String config) throws IOException {
        BufferedReader configReader;
        Quser quser = null;
        try {
            configReader = new BufferedReader(new InputStreamReader(
                    new ResourceUtils().readFileAsStream(config), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(), e);
            throw new IOError(e);
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            throw new IOError(e);
        }

        String archiveName;
        try {
        while ((archiveName = configReader.readLine()) != null) {
           
            // The user is looked up only when the file has a line to process, so an empty config
            // needs no user.
            if (quser == null) {
                quser = this.findInportQuser(quser);
            }

            // Each line read, a blank one included, is passed on as an archive name.
            this.storeProcessModel(quser, archiveName);
        }
        } finally {
            // The reader is closed even when an import throws.
            configReader.close();
        }
    }

    // SETUP_QUSER_ID から順に最大10件、存在するユーザを探す
    private Quser findInportQuser(Quser quser) {
        int count = 0;
        while (quser == null && count < 10) {
            quser = this.quserDao.find(ProcessModelInitializer.SETUP_QUSER_ID + count);
            count++;
        }
        // Example: with no user for any of ids 0 to 9, count ends at 10 and the message reads
        // "quser: id=0..9".
        if (quser == null) {
            throw new EntityNotFoundException(
                    "quser: id=" + ProcessModelInitializer.SETUP_QUSER_ID 
                    + ".." + (ProcessModelInitializer.SETUP_QUSER_ID + count - 1));
        }
        return quser;
    }

    /**
     * ConcurrentProcessModelModificationException is wrapped in an Error, which rolls back the
     * setup transaction and stops the archives that follow.
     */
    private void storeProcessModel(Quser user, String archiveName) throws Error {
        try {
            ProcessModel processModel = this.processArchiveLoader.loadAndImport(user, archiveName);
            this.processModelService.activateProcessModel(user, processModel);
        } catch (ConcurrentProcessModelModificationException e) {
            logger.error(e.getMessage(), e);
            throw new Error(e);
        }
    }
}
