<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign info = action.processModelInfo>
<@l.page title=info.name>
<table id="processModelInfo">
<tr><th>${action.getText("label.ProcessModelInfo.Id")}</th><td>${info.id?c}</td></tr>
<tr><th>${action.getText("label.ProcessModelInfo.Category")}</th><td>${(info.category!)?html}</td></tr>
<tr><th>${action.getText("label.pmm.ProcessModelInfo.ViewPriority")}</th><td>${info.viewPriority!}</td></tr>
<tr><th>${action.getText("label.pmm.ProcessModelInfo.Note")}</th><td>${(info.note!)?html}</td></tr>
</table>
<p><a href="${base}/PMM/ProcessModelEdit/edit?processModelInfoId=${info.id?c}">${action.getText("label.pmm.ProcessModel.edit")}</a>
 | <a href="${base}/PMM/ProcessModelSequence/view?processModelInfoId=${info.id?c}">${action.getText("label.pmm.ProcessModelSequence")}</a>
 | <a href="${base}/PMM/ProcessAuthority/list?processModelInfoId=${info.id?c}">${action.getText("label.pmm.ProcessAuthority")}</a>
 | <a href="${base}/PMM/ProcessModel/list">${action.getText("label.pmm.back")}</a></p>

<h2>${action.getText("label.pmm.ProcessModel.versions")}</h2>
<table id="versions">
<tr><th>${action.getText("label.ProcessModel.Version")}</th><th>${action.getText("label.pmm.ProcessModel.state")}</th><th>${action.getText("label.pmm.ProcessModel.updated")}</th><th></th></tr>
<#list info.processModels as pm>
<#assign isLatest = (info.latestProcessModel?? && info.latestProcessModel.id == pm.id)>
<tr>
  <td>${pm.versionForView}</td>
  <td><#if pm.creatingVersion>${action.getText(pm.valid?string("label.pmm.ProcessModel.valid", "label.pmm.ProcessModel.invalid"))}<#elseif pm.state>${action.getText("label.pmm.ProcessModel.active")}<#else>${action.getText("label.pmm.ProcessModel.stopped")}</#if></td>
  <td><#if pm.updateDatetime??>${pm.updateDatetime} ${(pm.updateQuserName!)?html}</#if></td>
  <td>
<#if pm.creatingVersion>
    <a href="${base}/PMM/ProcessModelVersion/edit?processModelId=${pm.id?c}">${action.getText("label.pmm.ProcessModelVersion.edit")}</a>
    <a href="${base}/PMM/ActivityFormDesign/edit?processModelId=${pm.id?c}">${action.getText("label.pmm.ActivityFormDesign")}</a>
<#if pm.valid><form method="post" action="${base}/PMM/ProcessModelVersion/activate"><input type="hidden" name="processModelId" value="${pm.id?c}"><input type="submit" value="${action.getText("label.pmm.ProcessModelVersion.activate")}"></form></#if>
<#if info.latestProcessModel??><form method="post" action="${base}/PMM/ProcessModelVersion/undo"><input type="hidden" name="processModelId" value="${pm.id?c}"><input type="submit" value="${action.getText("label.pmm.ProcessModelVersion.undo")}"></form></#if>
<#elseif isLatest>
<#if pm.state><form method="post" action="${base}/PMM/ProcessModelVersion/stop"><input type="hidden" name="processModelId" value="${pm.id?c}"><input type="submit" value="${action.getText("label.pmm.ProcessModelVersion.stop")}"></form>
<#elseif pm.valid><form method="post" action="${base}/PMM/ProcessModelVersion/restart"><input type="hidden" name="processModelId" value="${pm.id?c}"><input type="submit" value="${action.getText("label.pmm.ProcessModelVersion.restart")}"></form></#if>
</#if>
    <a href="${base}/PMM/ProcessModelVersion/archive?processModelId=${pm.id?c}">${action.getText("label.pmm.ProcessModelVersion.archive")}</a>
    <form method="post" action="${base}/PMM/ProcessModelVersion/copy"><input type="hidden" name="processModelId" value="${pm.id?c}"><input type="submit" value="${action.getText("label.pmm.ProcessModelVersion.copy")}"></form>
  </td>
</tr>
</#list>
</table>
<p>${action.getText(action.formDesigned?string("label.pmm.ActivityFormDesign.designed", "label.pmm.ActivityFormDesign.none"))}</p>

<h2>${action.getText("label.pmm.ProcessAuthority")}</h2>
<ul id="authorizedQusers">
<#list action.authorizedQusers.entrySet() as e>
<li>${action.getText(e.key.messageKey())}: <#list e.value as u>${u.name?html}<#if u_has_next>, </#if></#list></li>
</#list>
</ul>

<#if action.nodes?has_content>
<h2>${action.getText("label.pmm.ProcessModel.messageEvents")}</h2>
<table id="messageEvents">
<tr><th>${action.getText("label.Node.NodeNumber")}</th><th>${action.getText("label.pmm.Node.Name")}</th><th>${action.getText("label.pmm.Event.Type")}</th></tr>
<#list action.nodes as n>
<tr><td>${n.nodeNumber!}</td><td>${(n.name!)?html}</td><td>${action.getText("label.Event.Type." + n.event.eventType.name())}</td></tr>
</#list>
</table>
<#if action.apiKey??><p>${action.getText("label.pmm.apiKey")}: <code>${action.apiKey?html}</code></p></#if>
<#if action.processDataDefinitions?has_content>
<table id="processDataDefinitions">
<tr><th>${action.getText("label.pmm.ProcessDataDefinition.Number")}</th><th>${action.getText("label.pmm.ProcessDataDefinition.Name")}</th><th>${action.getText("label.pmm.ProcessDataDefinition.Type")}</th></tr>
<#list action.processDataDefinitions as d>
<tr><td>${d.processDataDefinitionNumber!}</td><td>${(d.name!)?html}</td><td>${(d.dataTypeForView!)?html}</td></tr>
</#list>
</table>
</#if>
</#if>

<form method="post" action="${base}/PMM/ProcessModel/remove" onsubmit="return confirm('${action.getText("message.pmm.ProcessModel.remove.confirm")?js_string?html}')">
<input type="hidden" name="processModelInfoId" value="${info.id?c}">
<input type="submit" value="${action.getText("label.pmm.ProcessModel.remove")}">
</form>
</@l.page>
