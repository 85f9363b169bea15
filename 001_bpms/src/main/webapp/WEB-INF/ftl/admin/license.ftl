<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.License")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#if action.licenses?has_content>
<table>
  <tr><th>${action.getText("label.admin.License.ID")}</th><th>${action.getText("label.admin.License.UserInfo")}</th><th>${action.getText("label.admin.License.StartDate")}</th><th>${action.getText("label.admin.License.ExpireDate")}</th><th>${action.getText("label.admin.License.UserNum")}</th><th>${action.getText("label.admin.License.InstanceNum")}</th><th></th></tr>
<#list action.licenses as license>
<#assign info = license.infoMap>
  <tr>
    <td>${(info.ID!)?html}</td>
    <td>${(info.UserInfo!)?html}</td>
    <td><#if info.StartDate??>${info.StartDate?date?string("yyyy-MM-dd")}</#if></td>
    <td><#if info.ExpireDate??>${info.ExpireDate?date?string("yyyy-MM-dd")}</#if></td>
    <td>${info.UserNum!}</td>
    <td>${info.InstanceNum!}</td>
    <td><#if license.id??><form method="post" action="${base}/Admin/License/delete"><input type="hidden" name="licenseId" value="${license.id?c}"><button type="submit">${action.getText("label.admin.delete")}</button></form></#if></td>
  </tr>
</#list>
</table>
<#else>
<p>${action.getText("message.admin.License.none")}</p>
</#if>
<p><a href="${base}/Admin/License/input">${action.getText("label.admin.License.add")}</a></p>
</@l.page>
