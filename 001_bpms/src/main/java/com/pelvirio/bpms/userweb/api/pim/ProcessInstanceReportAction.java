/*
 * Saves and loads process instance reports, each of which holds a criteria string, and hands the
 * result back as a stream for the response to read. save() creates a report when reportId is
 * negative (it defaults to -1) and updates the existing one otherwise, then streams the id as
 * text. view() loads the report named by reportId and streams its criteria XML as UTF-8 bytes. The
 * setters bind the request parameters before either method runs.
 */
package com.pelvirio.bpms.userweb.api.pim;

import com.pelvirio.bpms.core.PdvQbpmContext;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pim-processInstanceReportAction")
@Scope("request")
public class ProcessInstanceReportAction extends ActionSupport {

    private final static Logger log = LoggerFactory.getLogger(ProcessInstanceReportAction.class);

    @Autowired
    private PdvQbpmContext pdvQbpmContext;

    private long reportId = -1L;

    private String name;

    private String criteria;

    private boolean share = true;

    private InputStream inputStream;

    public String save() {
        // Without criteria nothing is stored, and inputStream stays null.
        if (criteria == null) {
            return "success";
        }

        // a negative id means the report has not been saved yet
        if (reportId < 0) {
            final ProcessInstanceReport report = pdvQbpmContext.addReport(name, criteria, share);
            reportId = report.getId();
        } else {
            // An update passes only name and criteria, because share is handed to the context only
            // when the report is created.
            pdvQbpmContext.updateReport(reportId, name, criteria);
        }

        // The id is sent as decimal text, so id 42 becomes the characters "42", encoded with the
        // platform default charset since getBytes() is given no argument.
        inputStream = new ByteArrayInputStream(Long.toString(reportId).getBytes());

        return "success";
    }

    public String view() {
        ProcessInstanceReport report = pdvQbpmContext.findReport(reportId);
        criteria = report.getCriteriaXml();
        try {
            inputStream = new ByteArrayInputStream(criteria.getBytes("UTF-8"));
            return "success";
        } catch (UnsupportedEncodingException e) {
            throw new IOError(e);
        }
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }
}
