<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.GoogleCalendar")>
<p>${action.getText("message.GoogleCalendar.added", [action.googleAppsDomain])}</p>
<p><a href="${action.link?html}">${action.what?html}</a> ${action.when}</p>
</@l.page>
