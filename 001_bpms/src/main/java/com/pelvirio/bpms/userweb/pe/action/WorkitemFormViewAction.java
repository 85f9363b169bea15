/*
 * Struts action that shows and saves a workitem's form. view() checks the workitem and picks a
 * result name from the HTML form design found for its activity, and normal(), designed() or html()
 * then prepares that page. normal() and viewXml() execute the workitem into the model and open
 * discussion sessions for its writable discussion fields. save() and saveDirect() append any
 * pending console text to those discussions and close them before storing the input data. XML
 * output is kept in the xml field and streamed by getXml().
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.api.ApiKeyService;
import com.pelvirio.bpms.archiver.WorkitemFormJaxbParser;
import com.pelvirio.bpms.archiver.WorkitemFormResultJaxbParser;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.error.ProcessDataValidationErrors;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.formdata.DataDiscussion;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.core.model.formdata.WorkitemFormResult;
import com.pelvirio.bpms.core.model.processdata.MeQgroup;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.FormHtmlTemplateBuilder;
import com.pelvirio.bpms.userweb.action.AbstractDataFormAction;
import com.pelvirio.bpms.userweb.pe.discussion.Discussion;
import com.pelvirio.bpms.userweb.pe.discussion.DiscussionFactory;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.validation.SkipValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkitemFormViewAction extends AbstractDataFormAction<WorkitemForm> implements ServletRequestAware {
    private static final long serialVersionUID = 2L;
    private static final Logger log = LoggerFactory.getLogger(WorkitemFormViewAction.class);

    /**
     * Injected through ServletRequestAware and read by getScopeKey when workitemId has not been
     * bound yet.
     */
    private HttpServletRequest request;

    @Autowired
    private DiscussionFactory discussionFactory;
    @Autowired
    private ApiKeyService apiKeyService;
    @Autowired
    private FormHtmlTemplateBuilder formHtmlTemplateBuilder;
    @Autowired
    private ActivityFormDesignDao activityFormDesignDao;
    @Autowired
    private PeQbpmContext peQbpmContext;
    @Autowired
    private WorkitemFormJaxbParser workitemFormJaxbParser;
    @Autowired
    private WorkitemFormResultJaxbParser workitemFormResultJaxbParser;

    @Override
    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public WorkitemForm getModel() {
        return super.getModel();
    }

    /**
     * The key is the model class name plus the workitem id, taken from the field or else from the
     * raw request parameter. For example, id 42 yields the canonical name followed by "42", so
     * each workitem gets its own key. With neither present, all requests share the bare class
     * name.
     */
    @Override
    public String getScopeKey() {
        String key = WorkitemForm.class.getCanonicalName();
        if (workitemId != null)
            return key + workitemId.toString();
        if (request.getParameter("workitemId") != null)
            return key + request.getParameter("workitemId");
        return key;
    }

    /**
     * Bound from the request by setWorkitemId, and every action and discussion helper reads it.
     */
    private Long workitemId;
    private String workitemApiKey;
    /**
     * When true, both save paths pass false as the extra saveInputData argument, and save()
     * returns "saveOnly" instead of SUCCESS.
     */
    private boolean saveOnly = false;

    public void setWorkitemId(Long workitemId) {
        this.workitemId = workitemId;
    }

    private boolean iframe = true;

    public boolean isIframe() {
        return iframe;
    }

    public void setIframe(boolean iframe) {
        this.iframe = iframe;
    }

    /**
     * Null or negative ids are rejected, so -1 throws IllegalArgumentException. With no design
     * found the result is "normal". An applicable design gives "designed", an HTML-typed one gives
     * "html", and anything else falls back to "normal".
     */
    @SkipValidation
    public String view() throws ParseException, AuthorityViolationException {
        if (workitemId == null || workitemId < 0)
            throw new IllegalArgumentException("workitem id >=0");
        Workitem workitem = peQbpmContext.findAndCheckWorkitem(workitemId);
        getModel().setWorkitem(workitem);

        ActivityFormDesign formDesign = getApplicableFormDesign(workitem);
        if (formDesign == null) {
            return "normal";
        }
        if (formDesign.isApplicable()) {
            return "designed";
        }

        if (formDesign.getType() == ActivityFormDesign.Type.HTML) {
            return "html";
        }
        return "normal";
    }

    /**
     * The API key is computed first so the page can read it through getWorkitemApiKey.
     * startDiscussion runs after executeWorkitem so it walks the data the model holds at that
     * point.
     */
    @SkipValidation
    public String normal() {
        calcWorkitemApiKey();
        getQbpmContext().executeWorkitem(workitemId, getModel());
        startDiscussion();
        return SUCCESS;
    }

    /**
     * Only loads and checks the workitem. It neither executes it nor opens discussions.
     */
    @SkipValidation
    public String designed() {
        Workitem workitem = peQbpmContext.findAndCheckWorkitem(workitemId);
        getModel().setWorkitem(workitem);
        return SUCCESS;
    }

    /**
     * The design's own detail is used only for an HTML-typed design. Otherwise the context
     * generates the HTML. extractParts turns it into the map exposed by getFormDesign, whose
     * "style" entry getStyle serves.
     */
    @SkipValidation
    public String html() {
        Workitem workitem = peQbpmContext.findAndCheckWorkitem(workitemId);
        getModel().setWorkitem(workitem);

        String html = "";
        ActivityFormDesign formDesign = getApplicableFormDesign(workitem);
        if (formDesign != null && formDesign.getType() == ActivityFormDesign.Type.HTML) {
            html = formDesign.getDetail();
        } else {
            html = peQbpmContext.createFormHtml(workitemId);
        }
        this.formDesign = formHtmlTemplateBuilder.extractParts(html);

        return SUCCESS;
    }

    /**
     * If marshalling throws, the error is logged and null is returned in place of a result name,
     * leaving xml as it was.
     */
    @SkipValidation
    public String viewXml() throws AuthorityViolationException, ParseException {
        getQbpmContext().executeWorkitem(workitemId, getModel());
        startDiscussion();
        WorkitemForm model = getModel();
        try {
            xml = workitemFormJaxbParser.marshal(model);
            return "success";
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return null;
        } catch (ParseException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Filled by viewXml or saveDirect and streamed to the response through getXml.
     */
    private String xml = null;

    /**
     * The text is encoded as UTF-8, and the checked encoding exception is rethrown as an IOError.
     */
    public InputStream getXml() {
        try {
            return new ByteArrayInputStream(xml.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IOError(e);
        }
    }

    /**
     * Returns null when html() has not filled the map or the map has no "style" entry.
     */
    public InputStream getStyle() {
        if (formDesign != null) {
            String style = formDesign.get("style");
            if (style != null) {
                try {
                    return new ByteArrayInputStream(style.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IOError(e);
                }
            }
        }
        return null;
    }

    /**
     * Starts empty and is replaced by the map from extractParts in html().
     */
    private Map<String, String> formDesign = new HashMap<String, String>();

    private List<Qgroup> qgroups = null;

    /**
     * Fetched once and cached for the life of this action instance.
     */
    public List<Qgroup> getQgroups() {
        if (qgroups == null) {
            qgroups = getQbpmContext().findQgroups();
        }
        return qgroups;
    }

    private List<Qgroup> qgroupsWithMe = null;

    /**
     * Copies the cached list and puts a MeQgroup at index 0, so getQgroups keeps returning the
     * list without it.
     */
    public List<Qgroup> getQgroupsWithMe() {
        if (qgroupsWithMe == null) {
            getQgroups();
            qgroupsWithMe = Lists.newArrayList(qgroups);
            qgroupsWithMe.add(0, new MeQgroup());
        }
        return qgroupsWithMe;
    }


    /**
     * Discussions are finished before the data is stored, so any console text is appended and
     * cleared first.
     */
    public String save() throws AuthorityViolationException {
        finishDiscussion();
        if (saveOnly) {
            getQbpmContext().saveInputData(workitemId, getModel(), false);
            return "saveOnly";
        }
        getQbpmContext().saveInputData(workitemId, getModel());
        return SUCCESS;
    }

    @SkipValidation
    public String saveDirect() throws AuthorityViolationException, ParseException {
        validate();

        WorkitemFormResult result = new WorkitemFormResult();

        if (hasErrors()) {
            result.setSuccess(false);
            ProcessDataValidationErrors errors = new ProcessDataValidationErrors();
            buildError(errors);
            result.setErrors(errors);
            xml = workitemFormResultJaxbParser.marshal(result);
            return ERROR;
        }

        finishDiscussion();
        if (saveOnly) {
            getQbpmContext().saveInputData(workitemId, getModel(), false);
        } else {
            getQbpmContext().saveInputData(workitemId, getModel());
        }
        xml = workitemFormResultJaxbParser.marshal(result);
        return SUCCESS;
    }

    //// helper //// //// //// //// //// //// //// //// //// //// ////

    private void finishDiscussion() {
        updateDiscussion();
        endDiscussion();
    }

    /**
     * Opens one session per writable discussion field, keyed by workitem and field id, for the
     * current context's user.
     */
    private void startDiscussion() {
        for (FormData formData : getModel().getData().values()) {
            if (formData.getDataType() == ProcessDataDefinition.DataType.DISCUSSION
                    && formData.getAccessibility().isWritable()) {
                discussionFactory.create(workitemId, formData.getId(), QbpmConfiguration.getCurrentQbpmContext().getQuser());
            }
        }
    }

    /**
     * Closes the sessions for the same writable discussion fields that startDiscussion opened.
     */
    private void endDiscussion() {
        for (FormData formData : getModel().getData().values()) {
            if (formData.getDataType() == ProcessDataDefinition.DataType.DISCUSSION
                    && formData.getAccessibility().isWritable()) {
                discussionFactory.close(workitemId, formData.getId());
            }
        }
    }

    /**
     * Fields with an empty console are skipped. Otherwise the console text is formatted with the
     * user's name and appended to the field's discussion.
     */
    private void updateDiscussion() {
        Quser quser = getQbpmContext().getQuser();
        for (FormData formData : getModel().getData().values()) {
            if (formData.getDataType() == ProcessDataDefinition.DataType.DISCUSSION
                    && formData.getAccessibility().isWritable()) {
                DataDiscussion dd = (DataDiscussion) formData;
                if (StringUtils.isEmpty(dd.getConsole())) {
                    continue;
                }
                boolean discussionExists = true;
                Discussion discussion = null;
                try {
                    // A get that throws IllegalStateException means no session is open. One is
                    // then created just for this append and closed again below.
                    discussion = discussionFactory.get(dd.getId(), workitemId, quser);
                } catch (IllegalStateException e) {
                    discussionExists = false;
                    discussionFactory.create(workitemId, formData.getId(), quser);
                    discussion = discussionFactory.get(dd.getId(), workitemId, quser);
                }
                discussion.append(Discussion.format(dd.getConsole(), quser.getName()));
                // Cleared so the appended text no longer sits in the model handed to saveInputData
                // afterwards.
                dd.setConsole("");
                if (!discussionExists) {
                    discussionFactory.close(workitemId, formData.getId());
                }
            }
        }
    }

    private void calcWorkitemApiKey() {
        // Looked up under the "Workitem" type name for the current id, and exposed by
        // getWorkitemApiKey.
        workitemApiKey = apiKeyService.getKey("Workitem", workitemId);
    }

    public String getWorkitemApiKey() {
        return workitemApiKey;
    }

    public void setSaveOnly(boolean saveOnly) {
        this.saveOnly = saveOnly;
    }

    public Map<String, String> getFormDesign() {
        return formDesign;
    }

    private ActivityFormDesign getApplicableFormDesign(Workitem workitem) {
        // An HTML design for this activity's node takes precedence over the model-wide one. The
        // result is null when neither exists.
        ActivityFormDesign formDesign = activityFormDesignDao
                .queryByProcessModelAndNodeNumberAndType(workitem.getProcessInstance().getProcessModel(),
                        workitem.getActivity().getNode().getNodeNumber(), ActivityFormDesign.Type.HTML);
        if (formDesign == null) {
            formDesign = activityFormDesignDao.queryByProcessModelAndType(workitem.getProcessInstance()
                    .getProcessModel(), ActivityFormDesign.Type.HTML);
        }
        return formDesign;
    }
}
