/*
 * Turns workitem lifecycle events, time-limit checks, delegations and reallocations into queued
 * plain-text emails. After injection, afterPropertiesSet registers an inner Observer with the
 * WorkitemEventHandler. Its callbacks check the workitem's state, then call notifyProcessTrigger,
 * which mails the groups named by process triggers on the workitem's node, and notifyQuserTrigger,
 * which looks up triggers that users set for themselves. Time-limit notices enter through
 * notifyProcessTriggerOnTimeLimit and notifyQuserTriggerOnTimelimit. Every message is rendered by
 * EmailMessageProducer from a template code plus an argument map, then handed to EmailService
 * through enqueueMessage, which logs failures and swallows them.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ibm.icu.util.Calendar;
import com.pelvirio.bpms.core.dao.ExecutingQuserDao;
import com.pelvirio.bpms.core.dao.OfferedQuserDao;
import com.pelvirio.bpms.core.dao.ProcessTriggerDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.QuserTriggerDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.model.AbstractTrigger.TriggerType;
import com.pelvirio.bpms.core.model.ExecutingQuser;
import com.pelvirio.bpms.core.model.OfferedQuser;
import com.pelvirio.bpms.core.model.ProcessTrigger;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.QuserTrigger;
import com.pelvirio.bpms.core.model.Swimlane.Type;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.Workitem.State;
import com.pelvirio.bpms.core.model.observer.WorkitemEventHandler;
import com.pelvirio.bpms.core.model.observer.WorkitemObserver;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.model.trigger.Mail;
import com.pelvirio.bpms.core.model.trigger.TriggerAction;
import com.pelvirio.bpms.mail.EmailAddress;
import com.pelvirio.bpms.mail.EmailAddressType;
import com.pelvirio.bpms.mail.EmailBuildException;
import com.pelvirio.bpms.mail.EmailMessage;
import com.pelvirio.bpms.mail.EmailMessageProducer;
import com.pelvirio.bpms.mail.EmailService;
import com.pelvirio.bpms.mail.MailFormat;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.LockModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class WorkitemNotificationServiceImpl implements InitializingBean, WorkitemNotificationService {

    private static final Logger log = LoggerFactory.getLogger(WorkitemNotificationServiceImpl.class);

    @Autowired
    private WorkitemEventHandler workitemEventHandler;

    /**
     * Created and registered in afterPropertiesSet; a reference is kept here.
     */
    private Observer observer;

    @Autowired
    private ProcessTriggerDao processTriggerDao;

    @Autowired
    private QuserTriggerDao quserTriggerDao;

    @Autowired
    private EmailService emailService;

    @Autowired
    private EmailMessageProducer emailMessageProducer;

    @Autowired
    private LocaleInitializingService localeInitializingService;

    @Autowired
    private WorkitemDao workitemDao;

    @Autowired
    private ExecutingQuserDao executingQuserDao;

    @Autowired
    private OfferedQuserDao offeredQuserDao;

    @Autowired
    private QuserDao quserDao;

    @Autowired
    private QgroupDao qgroupDao;

    @Autowired
    private ProcessDataService processDataService;

    /**
     * Passed to templates as "contextPath"; it stays null unless setContextPath is called.
     */
    private String contextPath;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once after Spring has injected the fields, so workitemEventHandler is set; without
        // this registration no lifecycle event reaches the notification code.
        this.observer = new Observer();
        this.workitemEventHandler.addObserver(observer);
    }

    /**
     * A non-static inner class, so its callbacks use the enclosing service's DAOs and private
     * notify methods.
     */
    public class Observer implements WorkitemObserver {

        @Override
        public void onOffer(final Workitem workitem) {
            if (log.isInfoEnabled()) {
                log.info("offer:" + workitem.getActivity().getNode().getName());
            }

            // The event is acted on only if the workitem is still in the matching state; otherwise
            // nothing is sent.
            if (workitem.getState() != Workitem.State.OFFERED) {
                return;
            }

            notifyProcessTrigger(TriggerType.OFFER, workitem);
            notifyQuserTrigger(TriggerType.OFFER, workitem);
        }

        @Override
        public void onAllocate(final Workitem workitem) {
            log.info("allocate:" + workitem.getActivity().getNode().getName());

            if (workitem.getState() != Workitem.State.ALLOCATED) {
                return;
            }

            notifyProcessTrigger(TriggerType.ALLOCATE, workitem);
            notifyQuserTrigger(TriggerType.ALLOCATE, workitem);
        }

        @Override
        public void onAutoAllocate(final Workitem workitem) {
            // Unlike the other callbacks, this one makes no state check and consults no process
            // triggers; only user triggers of type AUTO_ALLOCATE are looked up.
            notifyQuserTrigger(TriggerType.AUTO_ALLOCATE, workitem);
        }

        @Override
        public void onStart(final Workitem workitem) {
            if (log.isInfoEnabled()) {
                log.info("start:" + workitem.getActivity().getNode().getName());
            }

            if (workitem.getState() != Workitem.State.STARTED) {
                return;
            }

            // Start events reach process triggers only; no user triggers are looked up.
            notifyProcessTrigger(TriggerType.START, workitem);
        }

        @Override
        public void onFinish(final Workitem workitem) {
            if (log.isInfoEnabled()) {
                log.info("finish:" + workitem.getActivity().getNode().getName());
            }

            if (workitem.getState() != Workitem.State.ENDED) {
                return;
            }

            notifyProcessTrigger(TriggerType.END, workitem);
            notifyQuserTrigger(TriggerType.END, workitem);
        }

    }

    @Override
    public void notifyProcessTriggerOnTimeLimit(long workitemId) {
        // No state check is made here, so the timeout mail is built whatever state the workitem is
        // in.
        Workitem workitem = workitemDao.findOrException(workitemId);
        notifyProcessTrigger(TriggerType.TIME_LIMIT, workitem);
    }

    private void notifyProcessTrigger(final AbstractTrigger.TriggerType type, final Workitem workitem) {
        // Triggers are matched by trigger type and by the node of the workitem's activity; an
        // empty result sends nothing.
        List<ProcessTrigger> processTriggers = processTriggerDao.findByTriggerTypeAndNode(type, workitem.getActivity()
                .getNode());
        for (ProcessTrigger processTrigger : processTriggers) {
            try {
                EmailMessage message = getEmailMessage(processTrigger, workitem);
                enqueueMessage(message);
            } catch (EmailBuildException e) {
                log.error("an error occured while building email. " + workitem + " trigger:" + type, e);
            }
        }
    }

    private EmailMessage getEmailMessage(final ProcessTrigger processTrigger, final Workitem workitem)
            throws EmailBuildException {
        Map<String, Object> arguments = new HashMap<>();
        String emailTemplate;
        AbstractTrigger.TriggerType triggerType = processTrigger.getTrigger();
        // TIME_LIMIT triggers use their own template and get a "timeBefore" argument; every other
        // type uses the generic template.
        if (triggerType == TriggerType.TIME_LIMIT) {
            emailTemplate = "workitemNotificationTimeout";
            long ms = workitem.getTimeLimitDatetime().getTime() - Calendar.getInstance().getTimeInMillis();
            // Uses 90% of the configured lead time as a threshold. Example: timeBefore 60 minutes
            // gives 60*60000*0.9 = 3,240,000 ms (54 minutes). With 50 minutes left, ms is below it
            // and -1 is passed; with 58 minutes left, 60 is passed.
            if (ms < processTrigger.getTimeBefore() * 60L * 1000L * 0.9) {
                arguments.put("timeBefore", -1);
            } else {
                arguments.put("timeBefore", processTrigger.getTimeBefore());
            }
        } else {
            emailTemplate = "workitemNotification";
        }
        // Process-trigger mails use the locale from LocaleInitializingService, not a recipient's
        // locale.
        Locale locale = localeInitializingService.getLocale();
        arguments.put("triggerType", triggerType.toString(locale));
        arguments.put("workitem", workitem);
        final EmailMessage message = this.emailMessageProducer.produce(emailTemplate, locale, MailFormat.PLAIN,
                arguments);

        // 送信先の取得
        Iterable<? extends TriggerAction> actions = processTrigger.getActionList();
        // Each Mail action adds its target group's address as a To recipient; actions of other
        // kinds are ignored.
        for (TriggerAction action : actions) {
            if (action instanceof Mail) {
                Mail mail = (Mail) action;

                Qgroup qgroup = qgroupDao.find(mail.getMailTo().getToQgroupId());
                // A group id that resolves to nothing is skipped. If no group resolves, the
                // message is returned without recipients and the caller still enqueues it.
                if (qgroup == null) {
                    continue;
                }

                EmailAddress emailAddress = new EmailAddress();
                emailAddress.setEmailAddress(qgroup.getEmail());
                emailAddress.setFullName(qgroup.getName());
                emailAddress.setAddressType(EmailAddressType.To);
                message.addRecipient(emailAddress);
            }
        }

        return message;
    }

    /**
     * Logs and swallows both EmailBuildException and RuntimeException from the queue, so one
     * failed enqueue never reaches the caller and never stops a loop over triggers or recipients.
     */
    private void enqueueMessage(final EmailMessage message) {
        try {
            this.emailService.enqueue(message);
        } catch (final EmailBuildException e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }
        } catch (final RuntimeException e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    @Override
    @Transactional
    public void notifyQuserTriggerOnTimelimit(Set<TriggerType> types, long workitemId) {
        // An empty set means nothing to notify, so the workitem is not even loaded.
        if (Iterables.isEmpty(types)) {
            return;
        }
        // The whole call is skipped if any type other than the two time-limit reminders is
        // present.
        if (!Iterables.all(
                types,
                Predicates.or(Predicates.equalTo(TriggerType.TIME_LIMIT_1DAY_BEFORE),
                        Predicates.equalTo(TriggerType.TIME_LIMIT_1HOUR_BEFORE)))) {
            return;
        }

        Workitem workitem = workitemDao.findOrException(workitemId);
        // The pessimistic write lock lasts until this transaction ends, so a second concurrent
        // call for the same workitem waits here until the first one finishes.
        workitemDao.lock(workitem, LockModeType.PESSIMISTIC_WRITE);

        // Workitems no longer in an active state get no reminders.
        if (!Workitem.State.activeStates.contains(workitem.getState())) {
            return;
        }

        final List<QuserTrigger> quserTriggers;
        // In a team swimlane the recipients are the users executing the workitem, looked up by
        // their ids.
        if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Type.TEAM) {
            Set<Quser> qusers = new HashSet<>();
            for (ExecutingQuser executing : executingQuserDao.findByWorkitem(workitem)) {
                qusers.add(quserDao.find(executing.getQuserId()));
            }
            if (qusers.isEmpty()) {
                return;
            }
            quserTriggers = quserTriggerDao.findByQusersAndTriggerTypesAndWorkitemType(qusers, types, Type.TEAM);
        } else {
            // ワークアイテムの状態に応じて処理を分岐
            if (workitem.getState() == State.OFFERED) {
                // In a normal swimlane, an offered workitem goes to every user it is offered to,
                // taken from each offer's membership.
                Set<Quser> qusers = new HashSet<>();
                for (OfferedQuser offered : offeredQuserDao.findByWorkitem(workitem)) {
                    qusers.add(offered.getMembership().getQuser());
                }
                if (qusers.isEmpty()) {
                    return;
                }
                quserTriggers = quserTriggerDao.findByQusersAndTriggerTypesAndWorkitemType(qusers, types, Type.NORMAL);
            } else {
                // Otherwise only the allocated user is notified; with no allocated user nothing is
                // sent.
                if (workitem.getAllocatedQuserId() == null) {
                    return;
                }
                Quser quser = quserDao.find(workitem.getAllocatedQuserId());
                quserTriggers = quserTriggerDao.findByQusersAndTriggerTypesAndWorkitemType(Sets.newHashSet(quser),
                        types, Type.NORMAL);
            }
        }

        // メール送信
        List<ProcessDataInstance> dataInstances = processDataService.findProcessDataInstances(workitem);
        // Holds users who have already been mailed in this call. Example: if a user has both a
        // 1-day and a 1-hour trigger and both types were passed, only the first trigger returned
        // yields a mail. A user is added only when building succeeded, so after a build failure
        // that user's next trigger is tried.
        Set<Quser> sentQusers = Sets.newHashSet();
        for (QuserTrigger quserTrigger : quserTriggers) {
            // メール設定以外のアクションが出てきた場合は読み飛ばす
            if (sentQusers.contains(quserTrigger.getQuser())) {
                continue;
            }
            for (TriggerAction action : quserTrigger.getActionList()) {
                if (action instanceof Mail) {
                    try {
                        EmailMessage message = getEmailMessage(quserTrigger, workitem, dataInstances);
                        enqueueMessage(message);
                        sentQusers.add(quserTrigger.getQuser());
                    } catch (EmailBuildException e) {
                        log.error("an error occurred while building email." + quserTrigger.toString(), e);
                    }
                    // Stops at the first Mail action, so a trigger produces at most one message
                    // however many Mail actions it holds.
                    break;
                }
            }
        }
    }

    /**
     * MANDATORY propagation: Spring throws if no transaction is already active, so callers must
     * open one; the observer callbacks call this method directly on the same instance.
     */
    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    public void notifyQuserTrigger(final AbstractTrigger.TriggerType type, final Workitem workitem) {
        // Time-limit reminders are sent only by notifyQuserTriggerOnTimelimit.
        if (type == TriggerType.TIME_LIMIT_1DAY_BEFORE || type == TriggerType.TIME_LIMIT_1HOUR_BEFORE) {
            return;
        }
        if (!type.equals(workitem.getState())) {
            return;
        }

        final List<QuserTrigger> quserTriggers;
        if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Type.TEAM) {
            // Offer notices are never sent to team members.
            if (type == TriggerType.OFFER) {
                return;
            }
            Set<Quser> qusers = new HashSet<>();
            for (ExecutingQuser executing : executingQuserDao.findByWorkitem(workitem)) {
                qusers.add(quserDao.find(executing.getQuserId()));
            }
            if (qusers.isEmpty()) {
                return;
            }
            quserTriggers = quserTriggerDao.findByQusersAndTriggerTypeAndWorkitemType(qusers, type, Type.TEAM);
        } else {
            // ワークアイテムの状態に応じて処理を分岐
            if (workitem.getState() == State.OFFERED && type == TriggerType.OFFER) {
                // The offered users are used only when the workitem is OFFERED and the event is an
                // offer; every other case falls through to the allocated user.
                Set<Quser> qusers = new HashSet<>();
                for (OfferedQuser offered : offeredQuserDao.findByWorkitem(workitem)) {
                    qusers.add(offered.getMembership().getQuser());
                }
                if (qusers.isEmpty()) {
                    return;
                }
                quserTriggers = quserTriggerDao.findByQusersAndTriggerTypeAndWorkitemType(qusers, type, Type.NORMAL);
            } else {
                // A workitem with no allocated user yields no mail.
                if (workitem.getAllocatedQuserId() == null) {
                    return;
                }
                Quser quser = quserDao.find(workitem.getAllocatedQuserId());
                quserTriggers = quserTriggerDao.findByQuserAndTriggerTypeAndWorkitemType(quser, type, Type.NORMAL);
            }
        }

        // メール送信
        List<ProcessDataInstance> dataInstances = processDataService.findProcessDataInstances(workitem);
        // Unlike the time-limit path, users are not de-duplicated here, so a user with several
        // matching triggers gets one mail per trigger.
        for (QuserTrigger quserTrigger : quserTriggers) {
            // メール設定以外のアクションが出てきた場合は読み飛ばす
            for (TriggerAction action : quserTrigger.getActionList()) {
                if (action instanceof Mail) {
                    try {
                        EmailMessage message = getEmailMessage(quserTrigger, workitem, dataInstances);
                        enqueueMessage(message);
                    } catch (EmailBuildException e) {
                        log.error("an error occured while building email. " + quserTrigger.toString(), e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds one mail to the trigger's owner, rendered in that user's locale.
     */
    private EmailMessage getEmailMessage(final QuserTrigger quserTrigger, final Workitem workitem,
            List<ProcessDataInstance> dataInstances) throws EmailBuildException {
        final Map<String, Object> arguments = new HashMap<>();
        final Quser quser = quserTrigger.getQuser();
        arguments.put("workitem", workitem);
        arguments.put("triggerType", quserTrigger.getTrigger().toString(quser.getLocale()));
        arguments.put("quser", quser);
        arguments.put("dataInstances", dataInstances);
        arguments.put("contextPath", this.contextPath);
        // One timestamp feeds both "currentDatetime" and the "toDeadline" computation, so the two
        // are consistent within a mail.
        Date current = new Date();
        arguments.put("currentDatetime", current);
        String templateCode = "quserTrigger";
        // The template code is "quserTrigger" plus a suffix chosen by swimlane type and trigger.
        // Example: NORMAL with OFFER gives "quserTriggerOnOffer", TEAM with END gives
        // "quserTriggerOnTeamEnd", and NORMAL with END matches no branch and stays "quserTrigger".
        if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Type.NORMAL
                && quserTrigger.getTrigger() == TriggerType.OFFER) {
            templateCode += "OnOffer";
        } else if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Type.NORMAL
                && quserTrigger.getTrigger() == TriggerType.AUTO_ALLOCATE) {
            templateCode += "OnAutoAllocate";
        } else if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Type.TEAM
                && quserTrigger.getTrigger() == TriggerType.ALLOCATE) {
            templateCode += "OnTeamAllocate";
        } else if (workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType() == Type.TEAM
            && quserTrigger.getTrigger() == TriggerType.END) {
            templateCode += "OnTeamEnd";
        } else if (quserTrigger.getTrigger() == TriggerType.TIME_LIMIT_1DAY_BEFORE
                || quserTrigger.getTrigger() == TriggerType.TIME_LIMIT_1HOUR_BEFORE) {
            templateCode += "OnTimeLimit";
            // Milliseconds left until the time limit, negative once it has passed.
            arguments.put("toDeadline", workitem.getTimeLimitDatetime().getTime() - current.getTime());
        }
        final EmailMessage message = this.emailMessageProducer.produce(templateCode, quser.getLocale(),
                MailFormat.PLAIN, arguments);

        // 送信先の取得
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setEmailAddress(quser.getEmail());
        emailAddress.setFullName(quser.getName());
        emailAddress.setAddressType(EmailAddressType.To);
        message.addRecipient(emailAddress);

        return message;
    }

    @Override
    public void notifyDelegate(List<Workitem> workitems, Quser from, Quser to) {
        // Sends one mail, addressed only to the receiving user and rendered in that user's locale.
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("workitems", workitems);
        arguments.put("from", from);
        arguments.put("to", to);
        arguments.put("contextPath", contextPath);
        arguments.put("currentDatetime", new Date());

        final EmailMessage message;
        try {
            message = this.emailMessageProducer.produce("workitemNotificationOnDelegate", to.getLocale(),
                    MailFormat.PLAIN, arguments);
            EmailAddress emailAddress = new EmailAddress();
            emailAddress.setEmailAddress(to.getEmail());
            emailAddress.setFullName(to.getName());
            emailAddress.setAddressType(EmailAddressType.To);
            message.addRecipient(emailAddress);
            enqueueMessage(message);
        } catch (EmailBuildException e) {
            // A build failure is only logged; the delegation itself is not affected.
            log.error("an error occurred while building email.", e);
        }
    }

    @Override
    public void notifyReallocate(List<Workitem> fails, List<Workitem> news, Quser from, Quser to, Quser processManager) {
        // A null from becomes an empty list, so the list overload sends only the mail to the new
        // assignee.
        List<Quser> froms = Lists.newArrayList();
        if (from != null) {
            froms.add(from);
        }
        this.notifyReallocate(fails, news, froms, to, processManager);
    }

    @Override
    public void notifyReallocate(List<Workitem> fails, List<Workitem> news, List<Quser> froms, Quser to,
            Quser processManager) {
        // A null list is replaced. Otherwise nulls are removed in place, which changes the
        // caller's list and needs a modifiable one.
        if (froms == null) {
            froms = Lists.newArrayList();
        } else {
            Iterables.removeIf(froms, Predicates.isNull());
        }
        Map<String, Object> arguments = new HashMap<>();
        // The new assignee's mail lists the newly assigned workitems ("news").
        arguments.put("workitems", news);
        arguments.put("froms", froms);
        arguments.put("to", to);
        arguments.put("processManager", processManager);
        arguments.put("contextPath", contextPath);
        arguments.put("currentDatetime", new Date());
        try {
            EmailMessage message = this.emailMessageProducer.produce("workitemNotificationOnReallocate",
                    to.getLocale(), MailFormat.PLAIN, arguments);
            EmailAddress emailAddress = new EmailAddress();
            emailAddress.setEmailAddress(to.getEmail());
            emailAddress.setFullName(to.getName());
            emailAddress.setAddressType(EmailAddressType.To);
            message.addRecipient(emailAddress);
            enqueueMessage(message);
        } catch (EmailBuildException e) {
            log.error("an error occurred while building email to notify reallocate.", e);
        }

        // toと異なるfromに対してメール送信
        arguments.put("workitems", fails);
        // "workitems" is overwritten with the failed items only after the new assignee's message
        // has been produced; the same map is then reused for every previous holder.
        if (froms.isEmpty()) {
            return;
        }
        for (Quser from : froms) {
            // Objects.equal is null-safe. A previous holder who is also the new assignee is
            // skipped, so that user gets only the mail listing the new items.
            if (!Objects.equal(from, to)) {
                notifyReallocateToFrom(from, arguments);
            }
        }

    }

    /**
     * Sends one mail to a previous holder, in that user's locale; a build failure is logged and
     * the remaining holders are still processed.
     */
    private void notifyReallocateToFrom(Quser from, Map<String, Object> arguments) {
        try {
            EmailMessage message = this.emailMessageProducer.produce("workitemNotificationOnReallocateToFrom",
                    from.getLocale(), MailFormat.PLAIN, arguments);
            EmailAddress emailAddress = new EmailAddress();
            emailAddress.setEmailAddress(from.getEmail());
            emailAddress.setFullName(from.getName());
            emailAddress.setAddressType(EmailAddressType.To);
            message.addRecipient(emailAddress);
            enqueueMessage(message);
        } catch (EmailBuildException e) {
            log.error("an error occurred while building email to notify reallocate.", e);
        }
    }

    /**
     * Sets the value that later mails pass to their templates as "contextPath".
     */
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

}
