/*
 * Posts feed messages when workitems change state. init registers a WorkflowObserver, which turns
 * offer and auto-allocation events into NOTIFICATION messages from the workflow bot and finish
 * events into an ACTIVITY message posted as the allocated user. Notifications are skipped for TEAM
 * swimlanes. Texts are localized with the MessageSource in each recipient's locale and embed a "#"
 * process id and an "@[name]" mention, which is the same syntax that MessageParser recognises.
 */
package com.pelvirio.bpms.core.service.feed;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.OfferedQuserDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.OfferedQuser;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.model.observer.WorkitemEventHandler;
import com.pelvirio.bpms.core.model.observer.WorkitemObserver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MessagePostService {

  @Autowired
  private MessageService messageService;

  @Autowired
  private QuserDao quserDao;

  @Autowired
  private OfferedQuserDao offeredQuserDao;

  @Autowired
  private MessageSource messageSource;

  @Autowired
  private QbpmConfiguration qbpmConfiguration;

  @Autowired
  private WorkitemEventHandler workitemEventHandler;

  @PostConstruct
  public void init() {
    // The observer is registered only here, after injection. Without this call, workitem events
    // never reach the notify methods.
    workitemEventHandler.addObserver(new WorkflowObserver());
  }

  /**
   * add activity message
   *
   * @param workitem workitem
   */
  @Transactional
  public Message addMessage(Workitem workitem) {
    // Returns null when the workitem has no allocated user or that user no longer exists.
    // Otherwise the localized template gets the process instance's view id as its single argument.
    if (workitem.getAllocatedQuserId() == null) return null;
    Quser quser = quserDao.find(workitem.getAllocatedQuserId());
    if (quser == null) return null;
    String context = messageSource.getMessage("message.feed.Message.addOnWorkitemFinished", new Object[]{
        workitem.getProcessInstance().getIdForView()
    }, quser.getLocale());
    return messageService.addMessage(quser, context, null, Message.Type.ACTIVITY, null, null, null);
  }

  /**
   * notify notification about auto allocation via message
   *
   * @param workitem workitem
   * @return notification message
   */
  @Transactional
  public Message notifyWorkitemOnAutoAllocate(Workitem workitem) {
    Quser quser = quserDao.find(workitem.getAllocatedQuserId());
    // Returns null when the allocated user cannot be found, and nothing is posted.
    if (quser == null) return null;
    StringBuilder builder = new StringBuilder();
    // With view id "P-12" and user "alice", the text is the localized prefix followed by " #P-12
    // @[alice]".
    builder.append(messageSource.getMessage("message.mail.QuserTriggerOnAutoAllocate", null, quser.getLocale()))
        .append(" #").append(workitem.getProcessInstance().getIdForView())
        .append(" @[").append(quser.getName()).append("]");
    StringBuilder link = new StringBuilder();
    // With context path "/bpms" and process instance id 42, this gives
    // "/bpms/PE/Workitem/list?processInstanceId=42", then a newline and the localized view label.
    // It is passed as the only element of the final list argument.
    link.append(qbpmConfiguration.getContextPath())
        .append("/PE/Workitem/list?processInstanceId=").append(workitem.getProcessInstance().getId().longValue())
        .append("\n").append(messageSource.getMessage("menu.pe.ProcessInstance.view", null, quser.getLocale()));
    return messageService.addMessage(MessageService.WORKFLOW_BOT, builder.toString(), null, Message.Type.NOTIFICATION, null, null,
        Lists.newArrayList(link.toString()));
  }

  /**
   * notify workitem is offered via message
   *
   * @param workitem workitem
   * @return posted messages
   */
  @Transactional
  public List<Message> notifyWorkitemOnOffer(Workitem workitem) {
    // The set keeps one entry per user, based on Quser equality, so a user offered the workitem
    // through several memberships gets a single message.
    Set<Quser> qusers = new HashSet<Quser>();
    for (OfferedQuser offeredQuser : offeredQuserDao.findByWorkitem(workitem)) {
      qusers.add(offeredQuser.getMembership().getQuser());
    }
    List<Message> messages = Lists.newArrayList();
    for (Quser quser : qusers) {
      StringBuilder builder = new StringBuilder();
      builder.append(messageSource.getMessage("message.mail.QuserTriggerOnOffer", null, quser.getLocale()))
          .append(" #").append(workitem.getProcessInstance().getIdForView())
          .append(" @[").append(quser.getName()).append("]");
      StringBuilder link = new StringBuilder();
      // Same link as for auto-allocation, but with the "offered" query flag added so the list
      // opens on offered workitems.
      link.append(qbpmConfiguration.getContextPath())
          .append("/PE/Workitem/list?offered&processInstanceId=").append(workitem.getProcessInstance().getId().longValue())
          .append("\n").append(messageSource.getMessage("menu.pe.ProcessInstance.view", null, quser.getLocale()));
      Message message = messageService.addMessage(MessageService.WORKFLOW_BOT, builder.toString(), null, Message.Type.NOTIFICATION, null, null,
          Lists.newArrayList(link.toString()));
      messages.add(message);
    }
    return messages;
  }

  public class WorkflowObserver implements WorkitemObserver {

    /**
     * For non-team swimlanes, each offered user gets their own notification.
     */
    @Override
    public void onOffer(Workitem subject) {
      // ignore team work
      if (subject.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Swimlane.Type.TEAM) return;
      notifyWorkitemOnOffer(subject);
    }

    @Override
    public void onAutoAllocate(Workitem subject) {
      // ignore team work
      if (subject.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Swimlane.Type.TEAM) return;
      notifyWorkitemOnAutoAllocate(subject);
    }

    /**
     * Allocation and start events produce no message.
     */
    @Override
    public void onAllocate(Workitem subject) {

    }

    @Override
    public void onStart(Workitem subject) {

    }

    @Override
    public void onFinish(Workitem subject) {
      // No swimlane check is made here, so finishing a team workitem still posts an activity
      // message when it has an allocated user.
      addMessage(subject);
    }

  }

}
