<#-- The error page: an unexpected error, or a user without the authority for the page -->
<#if (exception.class.name)! == "com.pelvirio.bpms.core.security.AuthorityViolationException">${response.setStatus(403)}</#if>
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.error")>
<p><#if (exception.class.name)! == "com.pelvirio.bpms.core.security.AuthorityViolationException">${action.getText("message.error.authority")}<#else>${action.getText("message.error")}</#if></p>
<p><a href="${request.contextPath}/User/Top">${action.getText("menu.top")}</a></p>
</@l.page>
