/*
 * Adds a workitem's deadline as an event in the user's Google calendar and exposes the sent values
 * to the result view. addWorkitem takes the calendar OAuth token from the request and loads the
 * workitem. It builds the event title and an absolute link back to the workitem list. It passes
 * these, with the domain and consumer secret from system metadata, to GoogleCalendarService. The
 * getters return what that call filled in, so the request and workitemId setters must run before
 * it.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.util.ServiceException;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.core.service.MetadataService;
import com.pelvirio.bpms.google.GoogleCalendarService;
import com.pelvirio.bpms.util.CurrentTimestamp;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.views.util.UrlHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.oauth.consumer.OAuthConsumerToken;
import org.springframework.stereotype.Component;

@Component("pe-googleCalendarAction")
@Scope("request")
public class GoogleCalendarAction extends ActionSupport implements ServletRequestAware {
    @Autowired private PeQbpmContext peQbpmContext;
    @Autowired private MetadataService metadataService;
    @Autowired private GoogleCalendarService googleCalendarService;
    private HttpServletRequest request;

    private String googleAppsDomain;
    private Long workitemId;

    private String what;
    private Timestamp when;
    private String link;

    public String addWorkitem() throws OAuthException, IOException, ServiceException {
        //get access token
        OAuthConsumerToken accessToken = null;
        // The token list is expected as a request attribute set earlier in the filter chain. The
        // first token whose resource id equals the calendar feeds resource is used. A missing list
        // or no match ends in the exception below.
        @SuppressWarnings("unchecked")
        List<OAuthConsumerToken> accessTokens = (List<OAuthConsumerToken>)request.getAttribute("OAUTH_ACCESS_TOKENS");
        if (accessTokens != null) {
            for (OAuthConsumerToken candidate : accessTokens) {
                if (candidate.getResourceId().equals("https://www.google.com/calendar/feeds/")) {
                    accessToken = candidate;
                    break;
                }
            }
        }

        if (accessToken == null) {
            throw new IllegalArgumentException("Access token for Google Apps not found.");
        }

        if (workitemId == null) {
            throw new IllegalArgumentException("workitemId is null");
        }

        WorkitemView workitem = peQbpmContext.findWorkitemView(workitemId);

        // A workitem without a time limit still gets an event, placed at the current time.
        when = workitem.getTimeLimitDatetime();
        if (when == null) {
            when = new CurrentTimestamp();
        }

        // The title is the localized time-limit label in brackets, then the process model name,
        // then the instance title if it is not blank. For example, label "Deadline", model
        // "Expense" and title "Trip" give "[Deadline] Expense Trip".
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(getText("label.Workitem.TimeLimitDatetime")).append("] ");
        sb.append(workitem.getProcessModelInfoName());
        if (StringUtils.isNotBlank(workitem.getProcessInstanceTitle())) {
            sb.append(" ").append(workitem.getProcessInstanceTitle());
        }
        what = sb.toString();

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("processInstanceId", workitem.getProcessInstanceId().toString());
        // Builds the URL with the request's scheme, context path included, not encoded, and with
        // scheme, host and port forced, so the calendar entry can link back from outside the
        // application.
        String peWorkitemViewUrl = UrlHelper.buildUrl("/PE/Workitem/list", request, null, parameters,
            request.getScheme(), true, false, true);

        googleAppsDomain = metadataService.getSystemMetadataString("google_apps_domain");
        String consumerSecret = metadataService
            .getSystemMetadataString("google_apps_oauth_consumer_secret");
        // The returned link to the created event is kept for the view.
        link = googleCalendarService.addEvent(googleAppsDomain, consumerSecret,
            accessToken.getValue(), accessToken.getSecret(), when, what, peWorkitemViewUrl);

        return SUCCESS;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setWorkitemId(Long workitemId) {
        this.workitemId = workitemId;
    }

    public String getGoogleAppsDomain() {
        return googleAppsDomain;
    }

    public String getWhat() {
        return what;
    }

    public Timestamp getWhen() {
        return when;
    }

    public String getLink() {
        return link;
    }
}
