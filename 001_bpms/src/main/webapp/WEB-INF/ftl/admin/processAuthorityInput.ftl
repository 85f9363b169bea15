<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.ProcessAuthority.add")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#if action.authorityTypeId??><h2>${action.getText("label.ProcessAuthority.Type." + action.authorityType.name())}</h2></#if>
<form method="post" action="${base}/Admin/ProcessAuthority/add">
  <input type="hidden" name="processModelInfoId" value="${action.processModelInfoId?c}">
  <input type="hidden" name="authorityTypeId" value="${(action.authorityTypeId?c)!}">
  <p><label>${action.getText("label.admin.Authority.qgroupId")} <input type="text" name="qgroupId"></label></p>
  <p><label><input type="checkbox" name="leader" value="true"> ${action.getText("label.admin.Authority.leader")}</label>
     <label><input type="checkbox" name="containsDescendants" value="true"> ${action.getText("label.admin.Authority.containsDescendants")}</label></p>
  <p><button type="submit" name="toQgroup" value="1">${action.getText("label.admin.Authority.toQgroup")}</button></p>
</form>
<form method="post" action="${base}/Admin/ProcessAuthority/add">
  <input type="hidden" name="processModelInfoId" value="${action.processModelInfoId?c}">
  <input type="hidden" name="authorityTypeId" value="${(action.authorityTypeId?c)!}">
  <p><label>${action.getText("label.admin.Authority.quserMailbox")} <input type="text" name="quserMailbox" size="50"></label></p>
  <p><button type="submit" name="toQuser" value="1">${action.getText("label.admin.Authority.toQuser")}</button></p>
</form>
<p><a href="${base}/Admin/ProcessAuthority/list?processModelInfoId=${action.processModelInfoId?c}">${action.getText("label.admin.ProcessAuthority")}</a></p>
</@l.page>
