<#-- Smartphone: the processes the user can start. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.getText("menu.pe")>
<ul class="startable">
<#list action.startableActivities as a>
  <li><a href="${pe.base}/SP/PE/ProcessInstance/startConfirm?activityId=${a.id?c}">${a.processModelInfoName?html} - ${a.nodeName?html}</a></li>
</#list>
</ul>
<p><a href="${pe.base}/SP/PE/Workitem/list">${action.getText("menu.pe.Workitem")}</a></p>
</@l.page>
