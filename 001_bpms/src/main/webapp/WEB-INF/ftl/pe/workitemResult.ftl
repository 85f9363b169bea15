<#-- What came of accepting, returning or delegating a task (message.pe.Workitem.<operation>.<result>): the tasks it
     touched, the new tasks of a delegation, and for "input" the tasks of the process that must go together, with the
     form that does them all at once (multi). -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<#assign path = request.servletPath>
<#assign operation = path?substring(path?last_index_of("/") + 1)>
<#assign result = stack.context["com.opensymphony.xwork2.ActionContext.actionInvocation"].resultCode>
<@l.page title=action.getText("menu.pe.Workitem")>
<p id="result" class="<#if result == "success">message<#else>warning</#if>">${action.getText("message.pe.Workitem." + operation + "." + result)}</p>
<#if action.processInstance??><p><a href="${pe.base}/PE/ProcessInstance/view?processInstanceId=${action.processInstance.id?c}">${action.processInstance.idForView?html} ${(action.processInstance.title!)?html}</a></p></#if>
<#if action.workitems??><@pe.workitemTable action.workitems/><#elseif action.workitem??><@pe.workitemTable [action.workitem]/></#if>
<#if action.newWorkitems?has_content>
<h2>${action.getText("label.pe.Workitem.delegated")}</h2>
<@pe.workitemTable action.newWorkitems/>
</#if>
<#if result == "input">
<form method="post" action="${pe.base}${path}">
  <input type="hidden" name="workitemId" value="${action.workitemId?c}">
  <input type="hidden" name="multi" value="true">
<#if action.membershipId??>  <input type="hidden" name="membershipId" value="${action.membershipId?c}"></#if>
  <button type="submit">${action.getText("label.pe.Workitem.multi")}</button>
</form>
</#if>
<p><a href="${pe.base}${pe.ns}/Workitem/list">${action.getText("menu.pe.Workitem")}</a></p>
</@l.page>
