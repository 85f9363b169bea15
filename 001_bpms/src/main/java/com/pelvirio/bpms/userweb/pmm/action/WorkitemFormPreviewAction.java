/*
 * Shows a preview of the workitem form for one node of a process model that is still being edited,
 * without a real process instance. putProcessModel stores the submitted model XML in the HTTP
 * session under a key built from the class name, so it must be called before preview or previewXml
 * in the same session. preview reads that XML back and parses it, then fills the session-scoped
 * WorkitemForm model with prepared form data, a dummy workitem and, for form routing, the outgoing
 * flows. It returns "html" when the node has an HTML form design and type is not "normal", and
 * "normal" otherwise. previewXml marshals the filled model, and getXml streams that XML as UTF-8.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.opensymphony.xwork2.interceptor.ScopedModelDriven;
import com.pelvirio.bpms.archiver.ProcessParser;
import com.pelvirio.bpms.archiver.WorkitemFormJaxbParser;
import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.FlowCondition;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelQuery;
import com.pelvirio.bpms.core.model.SwimlaneInstance;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.core.service.FormHtmlTemplateBuilder;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.util.CurrentTimestamp;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkitemFormPreviewAction extends ActionSupport implements ScopedModelDriven<WorkitemForm> {
    private static final Logger log = Logger.getLogger(WorkitemFormPreviewAction.class);
    
    @Autowired private PmmQbpmContext pmmQbpmContext;
    @Autowired private ProcessParser parser;
    @Autowired private ProcessDataService processDataService;
    @Autowired private ProcessModelDao processModelDao;
    @Autowired private WorkitemFormJaxbParser workitemFormJaxbParser;
    @Autowired private ActivityFormDesignDao activityFormDesignDao;
    @Autowired private FormHtmlTemplateBuilder formHtmlTemplateBuilder;

    private Long processModelId;
    private String processModelXml;
    private ProcessModel processModel;
    private Long nodeId;
    private WorkitemForm model;
    private String xml;
    private String type;
    /**
     * Starts as an empty map, so on the "normal" path, where html never runs, getFormDesign
     * returns an empty map rather than null.
     */
    private Map<String, String> formDesign = new HashMap<String, String>();

    /**
     * The scope key is fixed to the class name, so every request shares the same scoped
     * WorkitemForm; setScopeKey has an empty body and so ignores any key passed to it.
     */
    @Override
    public String getScopeKey() {
        return WorkitemFormPreviewAction.class.getCanonicalName();
    }
    
    @Override
    public void setScopeKey(final String scopeKey) {}
    
    /**
     * Overwrites any model XML stored earlier under the same session key; buildProcessModel later
     * reads it from that key.
     */
    public String putProcessModel() {
        final Map<String, Object> session = getSession();
        session.put(WorkitemFormPreviewAction.class.getCanonicalName() + ".ProcessModel", processModelXml);
        return "success";
    }
    
    public boolean isIframe() {
        return false;
    }
    
    /**
     * nodeId is checked before the session is touched. buildProcessModel must run before
     * prepareDummyWorkitemForm, because the node lookup queries the parsed processModel.
     */
    public String preview() throws ParseException {
        if (nodeId == null) throw new IllegalArgumentException("node id is null");
        buildProcessModel();
        prepareDummyWorkitemForm();
        // A type of "normal" forces the plain view even when an HTML design exists, and skips the
        // design lookup entirely.
        if ("normal".equals(type)) {
            return "normal";
        }
        
        // findNode cannot return null here, because prepareDummyWorkitemForm has already thrown
        // for a missing node; the design is looked up by the node's number, not by its id.
        final ActivityFormDesign activityFormDesign = pmmQbpmContext.findActivityFormDesign(processModel, (new ProcessModelQuery(processModel)).findNode(nodeId).getNodeNumber());
        if (activityFormDesign != null && activityFormDesign.getType() == ActivityFormDesign.Type.HTML) {
            return html(activityFormDesign);
        }
        return "normal";
    }
    
    private String html(final ActivityFormDesign activityFormDesign) throws ParseException {
        // Replaces the empty default with the named parts split out of the stored HTML design
        // detail, which the "html" view reads through getFormDesign.
        formDesign = formHtmlTemplateBuilder.extractParts(activityFormDesign.getDetail());
        return "html";
    }

    public String previewXml() throws ParseException {
        // The result name is discarded; preview is called only so that it fills the model, and its
        // exceptions propagate unchanged.
        this.preview();
        final WorkitemForm workitemForm = getModel();
        // Marshalling failures are logged and answered with null instead of a result name, so xml
        // keeps its earlier value.
        try {
            xml = workitemFormJaxbParser.marshal(workitemForm);
        } catch (final RuntimeException e) {
            log.error(e.getMessage(), e);
            return null;
        } catch (final ParseException e) {
            log.error(e.getMessage(), e);
            return null;
        }
        return "success";
    }
    
    public InputStream getXml() {
        try {
            // Java guarantees UTF-8 support, so the catch is not expected to run; it rethrows as
            // an Error only to satisfy the checked exception.
            return new ByteArrayInputStream(xml.getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            throw new java.io.IOError(e);
        }
    }

    /**
     * Builds an unsaved workitem in STARTED state with id 0 and all timestamps set to now. The
     * time limit is set to now only when the activity has a limit. Its process instance, also id
     * 0, uses the stored model found by processModelId, not the parsed preview model, and records
     * the current user as initiator.
     */
    private Workitem prepareDummyWorkitem(final Node node) throws ParseException {
        final ProcessModel pm = pmmQbpmContext.findProcessModel(processModelId);
        {
            final Workitem workitem = new Workitem();
            workitem.setId(0L);
            
            workitem.setActivity(node.getActivity());
            workitem.setAllocatedQgroupId(-1L);
            // Sets the roles on the form model, not on the workitem, leaving the preview with an
            // empty executing role list.
            model.setExecutingRoles(new ArrayList<>());
            workitem.setCreateDatetime(new CurrentTimestamp());
            workitem.setAllocateDatetime(new CurrentTimestamp());
            workitem.setStartDatetime(new CurrentTimestamp());
            if (node.getActivity().getTimeLimit() != null) {
                workitem.setTimeLimitDatetime(new CurrentTimestamp());
            }
            workitem.setState(Workitem.State.STARTED);
            
            final ProcessInstance processInstance = new ProcessInstance();
            processInstance.setId(0L);
            processInstance.setProcessModel(pm);
            processInstance.setProcessModelInfo(pm.getProcessModelInfo());
            processInstance.setStartDatetime(new CurrentTimestamp());
            processInstance.setInitQuserId(getQuser().getId());
            processInstance.setInitQuserName(getQuser().getName());
            workitem.setProcessInstance(processInstance);
            
            // Ties the node's swimlane to the dummy instance so the form can resolve swimlane
            // data.
            final SwimlaneInstance swimlaneInstance = new SwimlaneInstance();
            swimlaneInstance.setSwimlane(node.getSwimlane());
            swimlaneInstance.setProcessInstance(processInstance);
            workitem.setSwimlaneInstance(swimlaneInstance);

            return workitem;
        }
    }
    
    private void buildProcessModel() throws ParseException {
        final Map<String, Object> session = getSession();
        final String scopeKey = WorkitemFormPreviewAction.class.getCanonicalName();
        // The XML comes only from the session; a processModelXml request parameter set before this
        // call is overwritten.
        processModelXml = (String) session.get(scopeKey + ".ProcessModel");
        if (processModelXml == null) {
            throw new IllegalStateException("process model is null in session");
        }
        processModel = parser.unmarshal(processModelXml);
        {
            // Iterator.remove is used because removing through the list while looping over it
            // would throw ConcurrentModificationException. getWillDelete is a Boolean that may be
            // null, and a null flag keeps the definition.
            final Iterator<ProcessDataDefinition> iterator = processModel.getProcessDataDefinitions().iterator();
            while (iterator.hasNext()) {
                final ProcessDataDefinition def = iterator.next();
                if (def.getWillDelete() != null && def.getWillDelete()) {
                    iterator.remove();
                }
            }
        }
        // Gives the parsed model the persisted model's id and info, so data preparation treats it
        // as that stored model.
        processModel.setId(processModelId);
        processModel.setProcessModelInfo(pmmQbpmContext.findProcessModel(processModelId).getProcessModelInfo());
    }

    private void prepareDummyWorkitemForm() throws ParseException {
        final Node node = (new ProcessModelQuery(processModel)).findNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("node not found : " + nodeId);
        }
        // Form data are prepared against the parsed model, so unsaved edits show in the preview.
        final Set<FormData> data = processDataService.prepareForWorkitemPreview(processModel, node);
        model.setData(data);
        final Workitem workitem = prepareDummyWorkitem(node);
        model.setWorkitem(workitem);
        
        model.setTitle(processModel.getInitTitle());
        model.setTitleDescription(processModel.getTitleDescription());
        model.setTitleColumns(processModel.getTitleColumns());
        model.setTitleAccessibility(node.getTitleAccessibility());
        model.setPreview(true);

        // Conditions are sorted by their natural order, then each distinct flow is kept once, in
        // the order it first appears. The first condition to reach an unnamed flow lends it its
        // name. For example, A→f1, B→f1, C→f2 with f1 unnamed gives [f1 named "A", f2].
        if (node.getRoutingType() == Node.RoutingType.FORM_ROUTING) {
            final List<FlowCondition> flowConditions = node.getFlowConditions();
            Collections.sort(flowConditions);
            final List<Flow> flows = new ArrayList<Flow>();
            for (final FlowCondition flowCondition : flowConditions) {
                if (!flows.contains(flowCondition.getFlow())) {
                    if (StringUtils.isEmpty(flowCondition.getFlow().getName())) {
                        flowCondition.getFlow().setName(flowCondition.getName());
                    }
                    flows.add(flowCondition.getFlow());
                }
            }
            model.setFlows(flows);
            // touch each target node so it is available when the form is rendered
            for (final Flow f : model.getFlows()) {
                f.getToNode();
            }
        }
    }
    
    @Override
    public void setModel(final WorkitemForm model) {
        this.model = model;
    }

    @Override
    public WorkitemForm getModel() {
        return model;
    }

    public void setProcessModelXml(final String processModelXml) {
        this.processModelXml = processModelXml;
    }

    public void setProcessModelId(final Long processModelId) {
        this.processModelId = processModelId;
    }
    
    public Long getProcessModelId() {
        return processModelId;
    }
    
    public void setNodeId(final Long nodeId) {
        this.nodeId = nodeId;
    }
    
    public Long getNodeId() {
        return nodeId;
    }
    
    public void setType(final String type) {
        this.type = type;
    }
    
    public Map<String, String> getFormDesign() {
        return formDesign;
    }
}
