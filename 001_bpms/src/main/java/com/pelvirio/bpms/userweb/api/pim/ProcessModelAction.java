/*
 * Serves read-only process model queries. list() returns the process model infos the user is
 * authorized for, viewXml() streams the XML of one model, and statistics() fetches statistics for
 * one month. The setters bind the request parameters before the action method runs, and each
 * method stores its result in a field that the matching getter exposes.
 */
package com.pelvirio.bpms.userweb.api.pim;

import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessModelInfoStats;
import com.pelvirio.bpms.core.model.ProcessModelInfoView;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pim-processModelAction")
@Scope("request")
public class ProcessModelAction extends ActionSupport {

    @Autowired
    private PimQbpmContext pimQbpmContext;

    public List<ProcessModelInfoView> processModelInfos;

    private InputStream inputStream;

    private Long processModelInfoId;

    private Long processModelId;

    private Integer year = null;

    private Integer month = null;

    private List<ProcessModelInfoStats> stats;

    public String list() {
        processModelInfos = pimQbpmContext.findAuthorizedProcessModelInfoViews();
        return "success";
    }

    public String viewXml() throws ParseException {
        // At least one id must be given. When both are set, processModelId takes precedence and
        // processModelInfoId is ignored; otherwise the latest model of the given info is streamed.
        if (processModelInfoId == null && processModelId == null) {
            throw new IllegalArgumentException("processModelInfoId and processModelId == null");
        }

        if (processModelId != null) {
            inputStream = pimQbpmContext.findProcessModelAsXml(processModelId);
        } else {
            inputStream = pimQbpmContext.findLatestProcessModelAsXml(processModelInfoId);
        }

        return "success";
    }

    public String statistics() {
        final Calendar calendar = Calendar.getInstance();

        // A missing year or month defaults to the current date in the default time zone, and the
        // default is written back into the field.
        if (year == null) {
            year = calendar.get(Calendar.YEAR);
        }
        if (month == null) {
            // Calendar.MONTH counts from zero, so for March it returns 2, and adding 1 gives 3, a
            // month in the range 1 to 12.
            month = calendar.get(Calendar.MONTH) + 1;
        }

        stats = pimQbpmContext.statistics(year, month);

        return "success";
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public List<ProcessModelInfoView> getProcessModelInfos() {
        return processModelInfos;
    }

    public void setProcessModelInfoId(Long processModelInfoId) {
        this.processModelInfoId = processModelInfoId;
    }

    public void setProcessModelId(Long processModelId) {
        this.processModelId = processModelId;
    }

    public List<ProcessModelInfoStats> getStats() {
        return stats;
    }

    public void setYear(final Integer year) {
        this.year = year;
    }

    public void setMonth(final Integer month) {
        this.month = month;
    }
}
