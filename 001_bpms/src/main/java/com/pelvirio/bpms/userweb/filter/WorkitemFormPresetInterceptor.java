/*
 * Prepares the WorkitemForm of a WorkitemFormAction before the action runs and can turn any
 * failure into an XML result. When the action asks for a preset form and the form has no workitem
 * yet, constructWorkitemForm reads workitemId, makes sure QbpmContext has a user, and lets
 * peQbpmContext.executeWorkitem fill the form. If no user is logged in, the workitem's allocated
 * user is adopted, but only after the key parameter passes apiKeyService.checkKeyForce for that
 * workitem. On failure, constructResultXml marshals an unsuccessful WorkitemFormResult and puts it
 * on the value stack as "xml"; otherwise the exception is rethrown.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.pelvirio.bpms.api.ApiKeyService;
import com.pelvirio.bpms.archiver.WorkitemFormResultJaxbParser;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.error.KeyValueListedErrors;
import com.pelvirio.bpms.core.exception.ObjectIllegalStateException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.core.model.formdata.WorkitemFormResult;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.userweb.ParameterUtils;
import com.pelvirio.bpms.userweb.api.pe.WorkitemFormAction;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * {@link WorkitemFormAction} の {@link WorkitemForm} をセットするためのインターセプタ
 * @see WorkitemFormAction
 */
public class WorkitemFormPresetInterceptor extends AbstractFormPresetInterceptor {
    private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $"
        .split(" ")[1]);
    private static final Log log = LogFactory.getLog(WorkitemFormPresetInterceptor.class);

    @Autowired
    private ApplicationContext applicationContext;
    // コンテキストの取得
    @Autowired
    private PeQbpmContext peQbpmContext;
    // API KeyService
    @Autowired
    private ApiKeyService apiKeyService;
    // Userを取得するためのdao
    @Autowired
    private QuserDao quserDao;
    // Workitemを取得するためのdao
    @Autowired
    private WorkitemDao workitemDao;
    // エラーと最低限のxmlを返すため
    @Autowired
    private WorkitemFormResultJaxbParser workitemFormResultJaxbParser;

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        // Read from the action before anything that can throw, so the catch block knows which
        // error style to use; it stays false for actions that are not WorkitemFormAction, and
        // their exceptions are always rethrown.
        boolean errorAsXml = false;
        try {
            if (invocation.getAction() instanceof WorkitemFormAction) {
                WorkitemFormAction action = (WorkitemFormAction) invocation.getAction();
                errorAsXml = action.isErrorAsXml();
                if (action.isPresetForm()) {
                    WorkitemForm form = action.getModel();
                    if (form == null) {
                        throw new Exception("workitem form is null");
                    }
                    // A form that already carries a workitem is left as it is, so the lookup runs
                    // only when the workitem is still missing.
                    if (form.getWorkitem() == null) {
                        // Workitemがなければformをつくる
                        constructWorkitemForm(invocation, action, form);
                        action.setModel(form);
                    }
                }
            }
            // 次のインターセプタを呼び出す
            return invocation.invoke();
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }
            if (errorAsXml) {
                constructResultXml(invocation, e);
                return "error";
            }
            throw e;
        }
    }

    private void constructWorkitemForm(ActionInvocation invocation,
            WorkitemFormAction action, WorkitemForm form) {
        Map<String, Object> parameters = invocation.getInvocationContext()
            .getParameters();
        Long workitemId = ParameterUtils.getFirstAsLong(parameters, "workitemId");
        // A missing id becomes a field error rather than an exception, so the chain still
        // continues and the action's own error handling decides the outcome.
        if (workitemId == null) {
            // IDが指定されていないとき
            action.addFieldError("workitemId", action.getText("validation.required"));
        } else {
            // QbpmContext(contextの取得先）
            QbpmContext qbpmContext = applicationContext.getBean(QbpmContext.class);
            // Only the not-logged-in case is handled here; a logged-in user keeps their identity
            // and no key is checked.
            if (qbpmContext.getQuser() == null) {
                // 未ログインの場合、該当ワークIDにリンクされた担当IDにとりかえる
                Workitem workitem = workitemDao.findOrException(workitemId);
                Long uid = workitem.getAllocatedQuserId();
                String receivedKey = ParameterUtils.getFirst(parameters, "key");
                // The checks run in this order: the workitem is loaded, it must have an allocated
                // user, that user is loaded, then the key must match the workitem. QbpmContext
                // receives the user only if all of them pass.
                if (uid == null) {
                    throw new AuthorityViolationException();
                }
                Quser quser = quserDao.findOrException(uid);
                // apiKeyが担当IDに該当するはずのワークIDと合っているか調べる
                if (!apiKeyService.checkKeyForce(receivedKey, "Workitem", workitemId)) {
                    throw new AuthorityViolationException();
                }
                qbpmContext.setQuser(quser);
            }

            // Only EntityNotFoundException becomes the "validation.invalid" field error; any other
            // exception from executeWorkitem reaches the catch in intercept.
            try {
                // EntityNotFoundException
                peQbpmContext.executeWorkitem(workitemId, form);
            } catch (EntityNotFoundException e) {
                action.addFieldError("workitemId", action.getText("validation.invalid"));
            }
        }
    }

    private void constructResultXml(ActionInvocation invocation, Exception e)
        throws ParseException, IOError {
        WorkitemFormResult result = new WorkitemFormResult();
        result.setSuccess(false);
        KeyValueListedErrors errors = new KeyValueListedErrors();
        // The default message is the exception's class name, e.g.
        // "java.lang.IllegalStateException". The two state and authority exceptions instead get
        // the localized text of message.pe.Workitem.Form.ObjectIllegalStateException in the
        // configured locale.
        String message = e.getClass().getCanonicalName();
        if (e instanceof ObjectIllegalStateException
            || e instanceof AuthorityViolationException) {
            message = applicationContext.getMessage(
                "message.pe.Workitem.Form.ObjectIllegalStateException", null,
                QbpmConfiguration.getLocale());
        }
        // The entry key is always the name of java.lang.Exception, whatever the actual type; only
        // the message varies.
        errors.addEntry(Exception.class.getCanonicalName(), message);
        result.setErrors(errors);
        // resultからxmlを建てる
        String xml = workitemFormResultJaxbParser.marshal(result);

        // The XML is stored on the value stack under "xml" as a UTF-8 byte stream. Every JVM
        // supports UTF-8, so the catch only wraps the checked exception as an IOError.
        try {
            invocation.getInvocationContext()
                .getValueStack()
                .set(
                    "xml",
                    new ByteArrayInputStream(
                        xml.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException uee) {
            throw new IOError(uee);
        }
    }
    
}
