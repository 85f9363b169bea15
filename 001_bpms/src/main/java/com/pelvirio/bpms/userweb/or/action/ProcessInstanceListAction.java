/*
 * Lists the process instances of one process model through OrQbpmContext, either as a page or as
 * CSV. listView only prepares the criteria and loads the model info. list validates the action
 * with EntryValidator, then fetches one page using the inherited criteria, start and limit, and
 * stores the rows and the total count. listAllCsv fetches every instance of the model without
 * criteria or paging and renders it as CSV. convertCsv builds the CSV rows by pairing the
 * CSV_HEAD_KEYS headers with the columns written by appendCsvBodies.
 */
package com.pelvirio.bpms.userweb.or.action;

import com.opensymphony.xwork2.TextProvider;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.OrQbpmContext;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.userweb.pim.action.AbstractProcessInstanceListAction;
import com.pelvirio.bpms.util.CsvBuilder;
import com.pelvirio.bpms.util.SearchResult;

import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("or-processInstanceListAction")
@Scope("request")
public class ProcessInstanceListAction extends AbstractProcessInstanceListAction {
	private static final Logger log = LoggerFactory.getLogger(ProcessInstanceListAction.class);

    @Autowired
    private OrQbpmContext orQbpmContext;

    @Autowired
    private EntryValidator entryValidator;

    protected ProcessModelInfo processModelInfo;

    protected List<ProcessInstanceView> processInstances;
    /**
     * Stays 0 until list runs, so both count getters return 0 after listView.
     */
    protected long resultCount = 0;

    /**
     * Twelve header keys whose order must match the twelve values appendCsvBodies writes for each
     * row; adding a column means changing both.
     */
    public static final String[] CSV_HEAD_KEYS =
    new String[] {
        "label.ProcessModelInfo.Id",
        "label.ProcessModelInfo.Name",
        "label.ProcessModel.Version",
        "label.ProcessInstance.Id",
        "label.ProcessInstance.State",
        "label.ProcessInstance.InitQuserId",
        "label.ProcessInstance.InitQuser",
        "label.ProcessInstance.InitQgroupId",
        "label.ProcessInstance.InitQgroup",
        "label.ProcessInstance.Title",
        "label.ProcessInstance.StartDatetime",
        "label.ProcessInstance.EndDatetime"
        };

    public String listView() throws ValidationException {
        prepareCriteria();
        if (processModelInfoId != null && processModelInfoId >= 0) {
            processModelInfo = orQbpmContext.findInvolvedProcessModelInfo(processModelInfoId);
        }
        return SUCCESS;
    }

    @Override
    public String list() throws ValidationException {
        entryValidator.validate(this);
        prepareCriteria();

        // Integer.parseInt throws NumberFormatException on text that is not a decimal integer, so
        // start and limit must hold numbers by this point.
        SearchResult<ProcessInstanceView> result = orQbpmContext.findInvolvedProcessInstances(processModelInfoId,
            criteriaObj, Integer.parseInt(start), Integer.parseInt(limit));
        processInstances = result.getResults();
        resultCount = result.getResultCount();
        return "success";
    }

    public String listAllCsv() {
        // Skips entryValidator and the criteria, and uses the inherited no-argument convertCsv,
        // which produces UTF-8 comma-separated output honoring noLocale.
        processInstances = orQbpmContext.findInvolvedProcessInstances(processModelInfoId).getResults();
        convertCsv();
        return "success";
    }

    @Override
    protected CsvBuilder convertCsv(final char delimiter, final boolean noLocale) {
        CsvBuilder csvBuilder = new CsvBuilder(delimiter);
        appendCsvHeaders(csvBuilder, this, noLocale);
        csvBuilder.newLine();
        // One line per instance follows the header line; an empty result gives a header-only CSV.
        for (ProcessInstanceView processInstance : processInstances) {
            appendCsvBodies(csvBuilder, processInstance, noLocale);
            csvBuilder.newLine();
        }
        return csvBuilder;
    }

    protected static void appendCsvHeaders(final CsvBuilder csvBuilder, final TextProvider provider, final boolean noLocale) {
        for (String key : CSV_HEAD_KEYS) {
            // With noLocale, the raw keys such as "label.ProcessInstance.Id" are written;
            // otherwise provider translates them, and here that provider is the action itself.
            if (noLocale) {
                csvBuilder.append(key);
            } else {
                csvBuilder.append(provider.getText(key));
            }
        }
    }

    static void appendCsvBodies(CsvBuilder csvBuilder, ProcessInstanceView processInstance, boolean noLocale) {
        csvBuilder.append(processInstance.getProcessModelInfoId());
        csvBuilder.append(processInstance.getProcessModelInfoName());
        csvBuilder.append(processInstance.getProcessModelVersion());
        csvBuilder.append(processInstance.getProcessInstanceId());
        // With noLocale, the state is written as its enum constant name; otherwise the enum value
        // itself is handed to CsvBuilder.
        if (noLocale) {
            csvBuilder.append(processInstance.getProcessInstanceState().name());
        } else {
            csvBuilder.append(processInstance.getProcessInstanceState());
        }
        csvBuilder.append(processInstance.getProcessInstanceInitQuserId());
        csvBuilder.append(processInstance.getProcessInstanceInitQuserName());
        csvBuilder.append(processInstance.getProcessInstanceInitQgroupId());
        csvBuilder.append(processInstance.getProcessInstanceInitQgroupName());
        csvBuilder.append(processInstance.getProcessInstanceTitle());
        csvBuilder.append(processInstance.getProcessInstanceStartDatetime());
        csvBuilder.append(processInstance.getProcessInstanceEndDatetime());
    }

    public ProcessModelInfo getProcessModelInfo() {
        return processModelInfo;
    }

    /**
     * Returns all states in declaration order, built fresh on each call.
     */
    public EnumSet<ProcessInstance.State> getStateList() {
        return EnumSet.allOf(ProcessInstance.State.class);
    }

    public List<ProcessInstanceView> getProcessInstances() {
        return this.processInstances;
    }

    public long getResultCount() {
        return resultCount;
    }

    /**
     * Returns the same value as getResultCount under a second name.
     */
    public long getCount() {
        return resultCount;
    }

}
