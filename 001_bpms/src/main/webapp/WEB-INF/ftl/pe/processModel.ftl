<#-- One process model: the tasks that start it, and the groups in which the user may start each. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.processModel.processModelInfo.name>
<#if action.instanceExceeding><div class="warning" id="instanceExceeding">${action.getText("message.pe.ProcessModel.instanceExceeding")}</div></#if>
<p>${action.getText("label.ProcessModel.Version")}: ${action.processModel.version?c}</p>
<table class="list">
  <tr><th>${action.getText("label.Activity.Name")}</th><th>${action.getText("label.pe.ProcessModel.startableGroups")}</th><th></th></tr>
<#list action.activities.keySet() as a>
  <tr><td>${a.node.name?html}</td><td><#list action.activities.get(a) as s>${s.membership.qgroup.name?html}<#if s_has_next>, </#if></#list></td>
    <td><form method="post" action="${pe.base}/PE/ProcessInstance/start"><input type="hidden" name="activityId" value="${a.id?c}"><button type="submit">${action.getText("label.pe.ProcessInstance.start")}</button></form></td></tr>
</#list>
</table>
<p><a href="${pe.base}/PE/ProcessModel/listView">${action.getText("menu.pe")}</a></p>
</@l.page>
