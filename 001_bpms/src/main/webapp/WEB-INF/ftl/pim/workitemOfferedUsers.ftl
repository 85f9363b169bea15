<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("label.pim.Workitem.offeredUsers")>
<@or.menu "pim"/>
<#if action.offeredQusers?has_content>
<ul><#list action.offeredQusers as o><li class="offeredQuser">${o.membership.quser.name?html} (${o.membership.qgroup.name?html})</li></#list></ul>
<#else>
<p>${action.getText("message.pim.Workitem.offeredUsers.none")}</p>
</#if>
</@l.page>
