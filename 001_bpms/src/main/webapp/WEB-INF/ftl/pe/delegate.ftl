<#-- Delegating a task: the members it may go to, by group, and the managers of the process. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.getText("label.pe.Workitem.delegate")>
<p>${action.workitem.activity.node.name?html} - <a href="${pe.base}/PE/ProcessInstance/view?processInstanceId=${action.processInstance.id?c}">${action.processInstance.idForView?html} ${(action.processInstance.title!)?html}</a></p>
<form method="post" action="${pe.base}${pe.ns}/Workitem/delegate">
  <input type="hidden" name="workitemId" value="${action.workitemId?c}">
<#list action.membershipMap.keySet() as g>
  <fieldset><legend>${g.name?html}</legend>
<#list action.membershipMap.get(g) as m>
    <label><input type="radio" name="membershipId" value="${m.id?c}">${m.quser.name?html}<#if m.leader> (${action.getText("label.Membership.Role.Leader")})</#if></label><br>
</#list>
  </fieldset>
</#list>
<#if action.membershipMap.size() gt 0><button type="submit">${action.getText("label.pe.Workitem.delegate")}</button><#else><p id="noCandidate">${action.getText("message.pe.Workitem.delegate.noCandidate")}</p></#if>
</form>
<#if action.processManagers?has_content>
<p>${action.getText("label.ProcessAuthority.Type.PROCESS_INSTANCE_MANAGER")}: <#list action.processManagers as q>${q.name?html}<#if q_has_next>, </#if></#list></p>
</#if>
</@l.page>
