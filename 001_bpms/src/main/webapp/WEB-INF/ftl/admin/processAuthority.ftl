<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.ProcessAuthority")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<p>${action.getText("label.ProcessModelInfo.Name")}: ${action.processModelInfo.name?html}</p>
<#list statics["com.pelvirio.bpms.core.model.ProcessAuthority$Type"].values() as type>
<h2>${action.getText("label.ProcessAuthority.Type." + type.name())}</h2>
<table class="authorities" data-type="${type.name()}">
<#list action.processAuthorities as authority>
<#if authority.authority == type>
  <tr>
    <td>${authority.targetForView?html}</td>
    <td><form method="post" action="${base}/Admin/ProcessAuthority/delete"><input type="hidden" name="processAuthorityId" value="${authority.id?c}"><button type="submit">${action.getText("label.admin.delete")}</button></form></td>
  </tr>
</#if>
</#list>
</table>
<p>${action.getText("label.admin.ProcessAuthority.qusers")}: <#list action.authorizedQusers.get(type)! as quser>${quser.name?html}<#if quser_has_next>, </#if></#list></p>
<p><a href="${base}/Admin/ProcessAuthority/input?processModelInfoId=${action.processModelInfoId?c}&amp;authorityTypeId=${type.ordinal()?c}">${action.getText("label.admin.ProcessAuthority.add")}</a></p>
</#list>
<p><a href="${base}/Admin/ProcessModel/list">${action.getText("label.admin.ProcessModel")}</a></p>
</@l.page>
