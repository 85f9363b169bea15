/*
 * Finds process models that refer to groups or users which no longer exist. It parses the groups
 * and users each model references and compares their original ids with the ids currently stored.
 * The batch method loads both id lists once and reuses them for every latest and creating model,
 * while the public single-model checks reload the lists on each call. A missing reference raises
 * InvalidModelException, which the batch method handles by marking the model invalid; latest
 * models are also stopped first.
 */
package com.pelvirio.bpms.core.validator;

import com.pelvirio.bpms.archiver.file.GroupInfo;
import com.pelvirio.bpms.archiver.file.UserInfo;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.ProcessArchiveService;
import com.pelvirio.bpms.core.service.ProcessModelService;
import com.pelvirio.bpms.core.timer.TimerEventSchedulerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class ProcessModelGroupChecker {

  private static final Logger log = LoggerFactory.getLogger(ProcessModelGroupChecker.class);

  @Resource
  private ProcessArchiveService processArchiveService;

  @Resource
  private ProcessModelDao processModelDao;

  @Resource
  private QgroupDao qgroupDao;

  @Resource
  private QuserDao quserDao;

  @Resource
  private TimerEventSchedulerService schedulerService;

  @Resource
  private ProcessModelService processModelService;

  /**
   * Qgroup削除時に使用しているプロセスモデルを使用停止にする（再定義フラグを立てる）
   * Quser削除時に使用しているプロセスモデルを使用停止にする（再定義フラグを立てる）
   */
  @Transactional
  public void checkUsingNonExistenceQgroupQuser() {
    // Loads the ids once before both loops, so each model check is a list lookup rather than a new
    // query.
    List<Long> qgroupIds = getQgroupIds();
    List<Long> quserIds = getQuserIds();
    List<ProcessModel> processModels = processModelDao.findLatest();
    // For each latest model, the group check runs first; if it throws, the user check is skipped
    // because the model is already marked invalid. Invalid latest models are stopped through
    // processModelService before being flagged and merged.
    for (ProcessModel pm : processModels) {
      try {
        checkUsingNonExistenceQgroup(pm, qgroupIds);
        checkUsingNonExistenceQuser(pm, quserIds);
      } catch (InvalidModelException e) {
        processModelService.stopProcessModel(pm.getId());
        pm.setValid(false);
        processModelDao.merge(pm);
      }
    }
    // Models still being created are only flagged invalid and merged; they are not stopped.
    List<ProcessModel> processModelsCreating = processModelDao.findCreating();
    for (ProcessModel pm : processModelsCreating) {
      try {
        checkUsingNonExistenceQgroup(pm, qgroupIds);
        checkUsingNonExistenceQuser(pm, quserIds);
      } catch (InvalidModelException e) {
        pm.setValid(false);
        processModelDao.merge(pm);
      }
    }
  }

  /**
   * プロセスモデル存在チェック時に使用しているQgroupの存在をチェックする
   *
   * @param processModel プロセスモデル
   * @throws InvalidModelException
   */
  public void checkUsingNonExistenceQgroup(ProcessModel processModel) throws InvalidModelException {
    // Reads the current group ids fresh on every call, unlike the batch method.
    List<Long> qgroupIds = getQgroupIds();
    checkUsingNonExistenceQgroup(processModel, qgroupIds);
  }

  /**
   *
   * @param processModel プロセスモデル
   * @param qgroupIds qgroupのIDリスト
   * @throws InvalidModelException
   */
  private void checkUsingNonExistenceQgroup(ProcessModel processModel, List<Long> qgroupIds) throws InvalidModelException {
    List<GroupInfo> groupInfos;
    try {
      groupInfos = this.processArchiveService.parseGroups(processModel);
    } catch (ParseException e) {
      // Wrapping in Error keeps parse failures out of the InvalidModelException handlers. Spring
      // rolls back a transaction on an Error by default.
      throw new Error(e);
    }
    // Removes each referenced group whose original id still exists, so what remains is missing.
    // For example, references 3 and 7 against stored ids [3, 5] leave 7, which throws. it.remove
    // needs parseGroups to return a list that supports removal.
    for (Iterator<GroupInfo> it = groupInfos.iterator(); it.hasNext();) {
      GroupInfo groupInfo = it.next();
      if (qgroupIds.contains(groupInfo.getOriginalId())) {
        it.remove();
      }
    }
    if (groupInfos.size() != 0) {
      throw new InvalidModelException();
    }
  }

  /**
   * プロセスモデル存在チェック時に使用しているQuserの存在をチェックする
   *
   * @param processModel プロセスモデル
   * @throws InvalidModelException
   */
  public void checkUsingNonExistenceQuser(ProcessModel processModel) throws InvalidModelException {
    List<Long> quserIds = getQuserIds();
    checkUsingNonExistenceQuser(processModel, quserIds);
  }

  /**
   * Same procedure as the group check, applied to the users parsed from the model and the stored
   * user ids.
   */
  private void checkUsingNonExistenceQuser(ProcessModel processModel, List<Long> quserIds) throws InvalidModelException {
    List<UserInfo> userInfos;
    try {
      userInfos = this.processArchiveService.parseUsers(processModel);
    } catch (ParseException e) {
      throw new Error(e);
    }
    for (Iterator<UserInfo> it = userInfos.iterator(); it.hasNext();) {
      UserInfo userInfo = it.next();
      if (quserIds.contains(userInfo.getOriginalId())) {
        it.remove();
      }
    }
    if (userInfos.size() != 0) {
      throw new InvalidModelException();
    }
  }

  /**
   * Collects the ids of every stored group. contains on the resulting ArrayList is a linear scan
   * for each reference.
   */
  private List<Long> getQgroupIds() {
    List<Qgroup> qgroups = qgroupDao.findAll();
    List<Long> qgroupIds = new ArrayList<Long>();
    for (Qgroup qgroup : qgroups) {
      qgroupIds.add(qgroup.getId());
    }
    return qgroupIds;
  }

  private List<Long> getQuserIds() {
    List<Quser> qusers = quserDao.findAll();
    List<Long> quserIds = new ArrayList<Long>();
    for (Quser quser : qusers) {
      quserIds.add(quser.getId());
    }
    return quserIds;
  }
}
