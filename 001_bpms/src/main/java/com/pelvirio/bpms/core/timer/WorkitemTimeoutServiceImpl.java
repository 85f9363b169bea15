/*
 * Runs the time-limit actions of one workitem inside a single transaction. The public execute
 * loads the workitem by id, takes a pessimistic write lock on it, and passes each action of its
 * activity to the private execute. That method resolves the Spring bean named by the action and
 * calls it as a TimerAction. Actions whose bean is unnamed, missing or of the wrong type are
 * logged and skipped, and the loop goes on with the next one.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.timelimit.action.Action;

import java.util.List;

import javax.persistence.LockModeType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

/**
 * 期限切れ実行指定のワークアイテムを、排他ロックして、すべての実行指定を実行します。
 */
public class WorkitemTimeoutServiceImpl implements WorkitemTimeoutService {

  private static final Log log = LogFactory
      .getLog(WorkitemTimeoutServiceImpl.class);
  
  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private WorkitemDao workitemDao;

  @Transactional
  @Override
  public void execute(Long workitemId) throws ParseException {
    // A missing workitem is logged and ends the call with no action run.
    Workitem workitem = workitemDao.find(workitemId);
    if (workitem == null) {
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder("workitem not found :").append(workitemId)
            .toString());
      }
      return;
    }
    // Locking before the actions run makes other transactions that want to write this workitem
    // wait until this one commits or rolls back.
    workitemDao.lock(workitem, LockModeType.PESSIMISTIC_WRITE);
    List<Action> actions = workitem.getActivity().getActions().getActions();
    if (actions != null) {
      for (Action action : actions) {
        execute(action, workitem);
      }
    }
  }

  /**
   * 処理の実行
   * @param action 処理
   * @param workitem ワークアイテム
   */
  private void execute(Action action, Workitem workitem) {
    if (action.getServiceComponentName() == null) {
      log.error(new StringBuilder("ServiceComponent が定義されていません:")
          .append(action.getClass().getCanonicalName()).toString());
      return;
    }
    // containsBean is checked first because getBean throws for an unknown name; this way the case
    // is only logged.
    Object bean = applicationContext.containsBean(action.getServiceComponentName())
        ? applicationContext.getBean(action.getServiceComponentName()) : null;
    if (bean == null) {
      log.error(new StringBuilder("Bean が見つかりません name:")
          .append(action.getServiceComponentName()).toString());
      return;
    }
    if (!(bean instanceof TimerAction)) {
      log.error(new StringBuilder(
          "タイマーで起動されるサービスは TimerAction でなければいけません class:")
          .append(bean.getClass()).toString());
      return;
    }
    TimerAction timerAction = (TimerAction) bean;
    // Exceptions from the action are not caught here and leave the public execute; a runtime
    // exception rolls back the whole transaction, including the work of earlier actions.
    timerAction.execute(action, workitem);
  }
}
