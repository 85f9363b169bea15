/*
 * Shows and saves the input form of a workitem. view() loads and checks the workitem, puts it on
 * the model and answers "html" when an HTML form design applies, otherwise "normal"; normal() and
 * html() then fill the model through executeWorkitem and open the discussion. html() finishes
 * through style(), which splits the chosen design, or the generated form HTML when there is none,
 * into named parts, and getStyle() streams the "style" part on its own. save() either stores the
 * input with the flag false and answers "saveOnly", or closes the discussion first and answers
 * "success".
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.pelvirio.bpms.api.ApiKeyService;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.FormHtmlTemplateBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pe-workitemFormAction")
@Scope("request")
public class WorkitemFormAction extends com.pelvirio.bpms.userweb.api.pe.WorkitemFormAction {

    /**
     * Takes the second space-separated token of the keyword string and parses it as a long; if the
     * string loses that shape, the static initializer throws and the class cannot load.
     */
    private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);
    private static final Logger log = LoggerFactory.getLogger(WorkitemFormAction.class);

    @Autowired
    private ApiKeyService apiKeyService;
    @Autowired
    private FormHtmlTemplateBuilder formHtmlTemplateBuilder;
    @Autowired
    private ActivityFormDesignDao activityFormDesignDao;
    @Autowired
    private PeQbpmContext peQbpmContext;

    private String workitemApiKey;

    /**
     * Starts as an empty map, so a view reading it before style() runs gets no parts rather than
     * null.
     */
    private Map<String, String> formDesign = new HashMap<String, String>();

    /**
     * Defaults to true and is only exposed to the view through isIframe().
     */
    private boolean iframe = true;

    @SkipValidation
    public String view() throws ParseException,
            AuthorityViolationException {
        if (workitemId == null || workitemId < 0) {
            throw new IllegalArgumentException("workitem id >=0");
        }

        // The workitem goes on the model before the design lookup, so whichever view is chosen can
        // read it.
        Workitem workitem = peQbpmContext.findAndCheckWorkitem(workitemId);
        getModel().setWorkitem(workitem);

        ActivityFormDesign design = getApplicableFormDesign(workitem);
        // Both lookups in getApplicableFormDesign ask for HTML designs only, so "normal" is
        // normally reached through the null branch.
        if (design == null) {
            return "normal";
        } else if (design.getType() == ActivityFormDesign.Type.HTML) {
            return "html";
        } else {
            return "normal";
        }
    }

    @SkipValidation
    public String normal() {
        // The key is computed for the "Workitem" type and this id and is read by the page through
        // getWorkitemApiKey().
        calcWorkitemApiKey();
        peQbpmContext.executeWorkitem(workitemId, getModel());
        startDiscussion();
        return "success";
    }

    @SkipValidation
    public String html() {
        // The view places the normal form's fields into the design, so the form is filled as normal() fills it.
        peQbpmContext.executeWorkitem(workitemId, getModel());
        startDiscussion();
        // style() reloads the workitem and fills formDesign, and its "success" becomes the result
        // of html().
        return style();
    }

    /** The design's parts alone: the stylesheet needs no filled form. */
    @SkipValidation
    public String style() {
        Workitem workitem = peQbpmContext.findAndCheckWorkitem(workitemId);
        getModel().setWorkitem(workitem);

        ActivityFormDesign dbDesign = getApplicableFormDesign(workitem);

        String detailHtml = "";
        // A node-level or model-level HTML design supplies its own markup; without one, the markup
        // is generated from the workitem's form by createFormHtml.
        if (dbDesign != null &&
                dbDesign.getType() == ActivityFormDesign.Type.HTML) {
            detailHtml = dbDesign.getDetail();
        } else {
            detailHtml = peQbpmContext.createFormHtml(workitemId);
        }

        // getStyle() later reads the "style" key of this map.
        formDesign = formHtmlTemplateBuilder.extractParts(detailHtml);
        return "success";
    }

    /**
     * UTF-8 is supported by every Java runtime, so the IOError wrapper only satisfies the checked
     * exception.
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
        // Empty when there is no design or no "style" part.
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Save-only keeps the discussion open and passes false to saveInputData; the full save
     * finishes the discussion before the input is stored.
     */
    @Override
    public String save()
            throws AuthorityViolationException {

        //ワークアイテムのとりあえず保存
        if (getModel().isSaveOnly()) {
            peQbpmContext.saveInputData(workitemId, getModel(), false);
            return "saveOnly";
        } else {
            finishDiscussion();
            peQbpmContext.saveInputData(workitemId, getModel());
            return "success";
        }
    }


    private void calcWorkitemApiKey() {
        workitemApiKey = apiKeyService.getKey("Workitem", workitemId);
    }

    /**
     * The design for this workitem's node wins; for example, when node 3 has no HTML design but
     * the process model has one, the model-wide design is used, and when neither exists the result
     * is null.
     */
    private ActivityFormDesign getApplicableFormDesign(Workitem workitem) {
        ProcessModel processModel = workitem.getProcessInstance().getProcessModel();
        ActivityFormDesign design = activityFormDesignDao.queryByProcessModelAndNodeNumberAndType(
                processModel, workitem.getActivity().getNode().getNodeNumber(), ActivityFormDesign.Type.HTML);
        if (design == null) {
            design = activityFormDesignDao.queryByProcessModelAndType(processModel, ActivityFormDesign.Type.HTML);
        }
        return design;
    }

    public String getWorkitemApiKey() {
        return workitemApiKey;
    }

    public Map<String, String> getFormDesign() {
        return formDesign;
    }

    public boolean isIframe() {
        return iframe;
    }

    public void setIframe(boolean iframe) {
        this.iframe = iframe;
    }

}
