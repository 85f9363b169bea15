<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.ProcessModel")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#if action.processModelInfos?has_content>
<table>
  <tr><th>${action.getText("label.ProcessModelInfo.Id")}</th><th>${action.getText("label.ProcessModelInfo.Name")}</th><th>${action.getText("label.ProcessModelInfo.Category")}</th><th>${action.getText("label.ProcessModel.Version")}</th><th></th></tr>
<#list action.processModelInfos as info>
  <tr>
    <td>${info.idForView?html}</td>
    <td>${info.name?html}</td>
    <td>${(info.category!)?html}</td>
    <td><#if info.latestProcessModel??>${info.latestProcessModel.versionForView?html}</#if></td>
    <td><a href="${base}/Admin/ProcessAuthority/list?processModelInfoId=${info.id?c}">${action.getText("label.admin.ProcessAuthority")}</a></td>
  </tr>
</#list>
</table>
<#else>
<p>${action.getText("message.admin.ProcessModel.none")}</p>
</#if>
</@l.page>
