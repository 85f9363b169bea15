<#-- One of the user's process instances: its state, its data, its tasks; stop it, or start it again with its data. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<#assign pi = action.processInstance>
<@l.page title=action.getText("menu.pe.ProcessInstance.view")>
<table class="form">
  <tr><th>${action.getText("label.ProcessInstance.Id")}</th><td>${pi.idForView?html}</td></tr>
  <tr><th>${action.getText("label.ProcessModelInfo.Name")}</th><td>${pi.processModelInfo.name?html}</td></tr>
  <tr><th>${action.getText("label.ProcessInstance.Title")}</th><td>${(pi.title!)?html}</td></tr>
  <tr><th>${action.getText("label.ProcessInstance.State")}</th><td id="state">${action.getText("label.ProcessInstance.State." + pi.state.name())}</td></tr>
  <tr><th>${action.getText("label.ProcessInstance.InitQuser")}</th><td>${(pi.initQuserName!)?html}</td></tr>
  <tr><th>${action.getText("label.ProcessInstance.StartDatetime")}</th><td>${pi.startDatetime?string("yyyy-MM-dd HH:mm")}</td></tr>
<#if pi.endDatetime??>
  <tr><th>${action.getText("label.ProcessInstance.EndDatetime")}</th><td>${pi.endDatetime?string("yyyy-MM-dd HH:mm")}</td></tr>
</#if>
  <tr><th>${action.getText("label.pe.ProcessInstance.activeTasks")}</th><td><#list pi.activeValidTokens as t>${t.node.name?html}<#if t_has_next>, </#if></#list></td></tr>
</table>
<h2>${action.getText("label.pe.ProcessInstance.data")}</h2>
<table class="form">
<#list action.processDataInstances as d>
  <tr><th>${d.processDataDefinition.name?html}</th><td><@pe.value d.valueForView!/></td></tr>
</#list>
</table>
<h2>${action.getText("menu.pe.Workitem")}</h2>
<table class="list">
  <tr><th>${action.getText("label.Activity.Name")}</th><th>${action.getText("label.Workitem.State")}</th><th>${action.getText("label.Workitem.AllocatedQuser")}</th><th>${action.getText("label.Workitem.CreateDatetime")}</th><th>${action.getText("label.Workitem.EndDatetime")}</th></tr>
<#list pi.swimlaneInstances as si><#list si.workitems as w>
  <tr><td><#if w.state.active && (w.isOffered(action.quser) || w.isExecutingBy(action.quser))><a href="${pe.base}${pe.ns}/<#if w.state.name() == "OFFERED">Workitem/accept<#else>WorkitemForm/view</#if>?workitemId=${w.id?c}">${w.activity.node.name?html}</a><#else>${w.activity.node.name?html}</#if></td>
    <td>${action.getText("label.Workitem.State." + w.state.name())}</td><td>${(w.allocatedQuserName!)?html}</td>
    <td><#if w.createDatetime??>${w.createDatetime?string("yyyy-MM-dd HH:mm")}</#if></td><td><#if w.endDatetime??>${w.endDatetime?string("yyyy-MM-dd HH:mm")}</#if></td></tr>
</#list></#list>
</table>
<#if pi.state.name() == "STARTED" && (pi.initQuserId!-1) == action.quser.id>
<form method="post" action="${pe.base}/PE/ProcessInstance/stop"><input type="hidden" name="processInstanceId" value="${pi.id?c}"><button type="submit">${action.getText("label.pe.ProcessInstance.stop")}</button></form>
</#if>
<#list action.startActivities as a>
<form method="post" action="${pe.base}/PE/ProcessInstance/startAndReuseProcessData"><input type="hidden" name="processInstanceId" value="${pi.id?c}"><input type="hidden" name="activityId" value="${a.id?c}"><button type="submit">${action.getText("label.pe.ProcessInstance.startAndReuseProcessData", [a.node.name])}</button></form>
</#list>
</@l.page>
