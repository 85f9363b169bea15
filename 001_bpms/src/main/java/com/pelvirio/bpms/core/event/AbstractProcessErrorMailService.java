/*
 * Builds plain-text error notification emails about a process model and addresses them.
 * getEmailMessage renders a template in the current locale through the injected producer, then
 * setRecipients fills the recipient list. The recipients are the process instance managers of the
 * given process model. When there is no id, no matching model or no managers, every system
 * administrator gets the email instead. Subclasses reach the mail collaborators through the
 * protected fields, while the DAO and locale services stay private to these helpers.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.service.LocaleInitializingService;
import com.pelvirio.bpms.mail.EmailAddress;
import com.pelvirio.bpms.mail.EmailAddressType;
import com.pelvirio.bpms.mail.EmailBuildException;
import com.pelvirio.bpms.mail.EmailMessage;
import com.pelvirio.bpms.mail.EmailMessageProducer;
import com.pelvirio.bpms.mail.EmailService;
import com.pelvirio.bpms.mail.MailFormat;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public abstract class AbstractProcessErrorMailService {
  
  @Resource
  protected EmailService emailService;
  
  @Resource
  protected EmailMessageProducer emailMessageProducer;
  
  @Resource
  private ProcessModelInfoDao processModelInfoDao;
  
  @Resource
  private QuserDao quserDao;
  
  @Resource
  private LocaleInitializingService localeInitializingService;
  
  /**
   * Administrators are used in three cases: a null id, an id that finds no model, or a model with
   * no instance managers. Managers and administrators are never both added.
   */
  protected void setRecipients( EmailMessage message, Long processModelInfoId) {
    ProcessModelInfo processModelInfo = null;
    if(processModelInfoId != null){
      processModelInfo = processModelInfoDao.find(processModelInfoId);
    }
    if(processModelInfo != null) {
      List<Quser> recipients = quserDao.findByProcessAuthorityAndProcessModelInfo(ProcessAuthority.Type.PROCESS_INSTANCE_MANAGER, processModelInfo);
      if(recipients.size() > 0) {
        for(Quser quser : recipients) {
          addEmailAddress(message, quser, EmailAddressType.To);
        }
        
        // Returning here keeps administrators off the list once at least one manager was added.
        return;
      }
      
      // cannot send to PROCESS_INSTANCE_MANAGER, then send to all SYSTEM_ADMINISTRATOR
    }
    
    List<Quser> systemAdminUsers = quserDao.findBySystemAuthority(SystemAuthority.Type.SYSTEM_ADMINISTRATOR);
    for(Quser quser : systemAdminUsers) {
      addEmailAddress(message, quser, EmailAddressType.To);
    }
  }
  
  protected EmailMessage getEmailMessage(String templateName, Map<String, Object> params, Long processModelInfoId) throws EmailBuildException {
    EmailMessage message = emailMessageProducer.produce(templateName, localeInitializingService.getLocale(), 
        MailFormat.PLAIN, params);
    
    // Recipients are added only after the template has produced the message, so an
    // EmailBuildException from produce skips the user lookups entirely.
    setRecipients(message, processModelInfoId);
    
    return message;
  }
  
  /**
   * add recipient on email message with name and mail type.
   * 
   * @param message
   * @param quser
   * @param emailAddressType
   */
  private void addEmailAddress( EmailMessage message, Quser quser, EmailAddressType emailAddressType) {
    // A new EmailAddress is built for each user, so recipients never share an address object.
    EmailAddress returnPath = new EmailAddress();
    returnPath.setEmailAddress(quser.getEmail());
    returnPath.setFullName(quser.getName());
    returnPath.setAddressType(emailAddressType);
    message.addRecipient(returnPath);
  }
}
