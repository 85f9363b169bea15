<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign sys = enums["com.pelvirio.bpms.core.model.SystemAuthority$Type"]>
<@l.page title=action.getText("menu.pmm")>
<#if action.quser.hasSystemAuthority(sys.PROCESS_MODEL_CREATOR)>
<p><a href="${base}/PMM/ProcessModelEdit/input">${action.getText("label.pmm.ProcessModel.add")}</a>
 | <a href="${base}/PMM/ProcessArchive/showUpload">${action.getText("label.pmm.ProcessModel.upload")}</a></p>
</#if>
<form method="get" action="${base}/PMM/ProcessModel/list">
<select name="option">
<#list action.options as o><option value="${o.key?html}"<#if o.isSelected> selected</#if>>${o.value?html}</option></#list>
</select>
<input type="submit" value="${action.getText("label.pmm.search")}">
</form>
<#assign invalids = action.invalidProcessModelInfos>
<#if action.processModelInfos?has_content>
<table id="processModels">
<tr><th>${action.getText("label.ProcessModelInfo.Name")}</th><th>${action.getText("label.ProcessModelInfo.Category")}</th><th>${action.getText("label.pmm.ProcessModel.latest")}</th><th>${action.getText("label.pmm.ProcessModel.state")}</th></tr>
<#list action.processModelInfos as info>
<tr>
  <td><#if action.hasProcessModelManagerAuthority(info)><a href="${base}/PMM/ProcessModel/view?processModelInfoId=${info.id?c}">${info.name?html}</a><#else>${info.name?html}</#if></td>
  <td>${(info.category!)?html}</td>
<#if info.latestProcessModel??>
  <td>${info.latestProcessModel.versionForView}</td>
  <td><#if info.latestProcessModel.state>${action.getText("label.pmm.ProcessModel.active")}<#else>${action.getText("label.pmm.ProcessModel.stopped")}</#if><#if invalids?seq_contains(info)> ${action.getText("label.pmm.ProcessModel.invalid")}</#if></td>
<#else>
  <td>-</td><td>${action.getText("label.pmm.ProcessModel.notActivated")}</td>
</#if>
</tr>
</#list>
</table>
<#else>
<p>${action.getText("message.pmm.ProcessModel.list.empty")}</p>
</#if>
</@l.page>
