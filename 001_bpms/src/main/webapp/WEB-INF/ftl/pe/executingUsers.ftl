<#-- The users working on a (team) task now, with the group each works for. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.pe.Workitem.executingUsers")>
<table class="list">
  <tr><th>${action.getText("label.Workitem.AllocatedQuser")}</th><th>${action.getText("label.Workitem.AllocatedQgroup")}</th></tr>
<#list action.executingQusers as e>
  <tr><td>${e.quserName?html}</td><td>${e.qgroupName?html}</td></tr>
</#list>
</table>
</@l.page>
