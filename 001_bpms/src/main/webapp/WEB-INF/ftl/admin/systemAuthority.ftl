<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.SystemAuthority")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#list statics["com.pelvirio.bpms.core.model.SystemAuthority$Type"].values() as type>
<h2>${action.getText("label.SystemAuthority.Type." + type.name())}</h2>
<table class="authorities" data-type="${type.name()}">
<#list action.systemAuthorities as authority>
<#if authority.authority == type>
  <tr>
    <td>${authority.targetForView?html}</td>
    <td><form method="post" action="${base}/Admin/SystemAuthority/delete"><input type="hidden" name="systemAuthorityId" value="${authority.id?c}"><button type="submit">${action.getText("label.admin.delete")}</button></form></td>
  </tr>
</#if>
</#list>
</table>
<p>${action.getText("label.admin.SystemAuthority.qusers")}: <#list action.authorizedQusers.get(type) as quser>${quser.name?html}<#if quser_has_next>, </#if></#list></p>
<p><a href="${base}/Admin/SystemAuthorityEdit/input?authorityTypeId=${type.ordinal()?c}">${action.getText("label.admin.SystemAuthority.add")}</a></p>
</#list>
</@l.page>
