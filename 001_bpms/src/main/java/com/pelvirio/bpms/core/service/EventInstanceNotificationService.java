/*
 * Sends e-mail notifications when a work item (EventInstance) starts or finishes. At bean
 * start-up, an inner Observer is registered with the EventInstanceEventHandler. Its callbacks look
 * up the process triggers of the matching type for the event's node. For each trigger they build
 * one plain-text message from the workitemNotification template in the current locale, address it
 * to the groups named by the trigger's Mail actions, and put it on the EmailService queue.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.dao.ProcessTriggerDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.ProcessTrigger;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.observer.EventInstanceEventHandler;
import com.pelvirio.bpms.core.model.observer.EventInstanceObserver;
import com.pelvirio.bpms.core.model.trigger.Mail;
import com.pelvirio.bpms.core.model.trigger.TriggerAction;
import com.pelvirio.bpms.mail.EmailAddress;
import com.pelvirio.bpms.mail.EmailAddressType;
import com.pelvirio.bpms.mail.EmailBuildException;
import com.pelvirio.bpms.mail.EmailMessage;
import com.pelvirio.bpms.mail.EmailMessageProducer;
import com.pelvirio.bpms.mail.EmailService;
import com.pelvirio.bpms.mail.MailFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * 作業通知サービス
 */
public class EventInstanceNotificationService implements InitializingBean {

	private final static Logger log =
			LoggerFactory.getLogger(EventInstanceNotificationService.class);

	@Autowired
	private EventInstanceEventHandler eventInstanceEventHandler;

	/**
	 * Set in afterPropertiesSet, after the handler field has been injected, since registration
	 * needs the handler.
	 */
	private Observer observer;

	@Autowired
	private ProcessTriggerDao processTriggerDao;

	@Autowired
	private EmailService emailService;

	@Autowired
	private EmailMessageProducer emailMessageProducer;

	@Autowired
	private LocaleInitializingService localeInitializingService;

	@Autowired
	private QgroupDao qgroupDao;

	@Override
	public void afterPropertiesSet() throws Exception {
		observer = new Observer();
		eventInstanceEventHandler.addObserver(observer);
	}

	/**
	 * オブザーバ
	 */
	public class Observer implements EventInstanceObserver {

		@Override
		@Transactional(readOnly = true)
		public void onStart(EventInstance ei) {
			if (log.isInfoEnabled()) {
				log.info("start:" + ei.getEvent().getNode().getName());
			}

			// A start maps to the START trigger type, and a finish, below, to END.
			notifyProcessTrigger(AbstractTrigger.TriggerType.START, ei);
		}

		@Override
		public void onFinish(EventInstance ei) {
			if (log.isInfoEnabled()) {
				log.info("finish:" + ei.getEvent().getNode().getName());
			}

			notifyProcessTrigger(AbstractTrigger.TriggerType.END, ei);
		}
	}

	/**
	 * 作業通知を行います。
	 * @param type トリガータイプ
	 * @param ei 作業
	 */
	public void notifyProcessTrigger(AbstractTrigger.TriggerType type, EventInstance ei) {
		/*
		 * 関連するトリガーを検索
		 */
		List<ProcessTrigger> processTriggers = processTriggerDao.findByTriggerTypeAndNode(type, ei.getEvent().getNode());
		/*
		 * メール作成
		 */
		for (ProcessTrigger processTrigger : processTriggers) {
			// A build failure for one trigger is logged and the remaining triggers are still
			// processed; only EmailBuildException is caught here.
			try {
				EmailMessage message = getEmailMessage(processTrigger, ei);
				emailService.enqueue(message);
			} catch (EmailBuildException e) {
				log.error("an error occurred while buiding email.", e);
			}
		}
	}

	/**
	 * メールメッセージを作成して返却します。
	 * @param processTrigger プロセストリガー
	 * @param ei 作業
	 * @return 作成されたメールメッセージ
	 * @throws EmailBuildException メール作成エラーが発生した場合
	 */
	private EmailMessage getEmailMessage(ProcessTrigger processTrigger, EventInstance ei) throws EmailBuildException {
		/*
		 * 引数用のMapを作成
		 */
		Map<String, Object> arguments = new HashMap<String, Object>();

		/*
		 * テンプレートに渡す引数をセット
		 */
		AbstractTrigger.TriggerType triggerType = processTrigger.getTrigger();
		String emailTemplate = "workitemNotification";
		Locale locale = localeInitializingService.getLocale();
		// The template receives two arguments: triggerType, the trigger's type rendered as text
		// for the locale, and workitem, the EventInstance itself.
		arguments.put("triggerType", triggerType.toString(locale));
		arguments.put("workitem", ei);

		// The message is produced before any recipients are added, so a trigger with no Mail
		// action yields a message with no recipients.
		EmailMessage message = emailMessageProducer.produce(emailTemplate, locale, MailFormat.PLAIN, arguments);

		/*
		 * トリガのアクションに基づいてメールの宛先を取得
		 */
		for (TriggerAction triggerAction : processTrigger.getActionList()) {
			// Only Mail actions add recipients, and other action types are ignored. Each Mail
			// action adds one To address with the group's e-mail and name, looked up by the group
			// id in the action's mailTo.
			if (triggerAction instanceof Mail) {
				Qgroup qgroup = qgroupDao.find(((Mail) triggerAction).getMailTo().getToQgroupId());
				EmailAddress emailAddress = new EmailAddress();
				emailAddress.setEmailAddress(qgroup.getEmail());
				emailAddress.setFullName(qgroup.getName());
				emailAddress.setAddressType(EmailAddressType.To);
				message.addRecipient(emailAddress);
			}
		}

		return message;
	}

}
