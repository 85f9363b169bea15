<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.Database")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<p>${action.getText("label.admin.Database.backupDir")}: ${action.backupDir?html}</p>
<p>${action.getText("label.admin.Database.fileRepositoryDir")}: ${action.fileRepositoryDir?html}</p>
<#if action.backupFiles?has_content>
<table>
  <tr><th>${action.getText("label.admin.Database.file")}</th><th>${action.getText("label.admin.Database.size")}</th><th>${action.getText("label.admin.Database.date")}</th></tr>
<#list action.backupFiles as file>
  <tr><td>${file.name?html}</td><td>${file.length()?c}</td><td>${action.toDate(file.lastModified())?datetime}</td></tr>
</#list>
</table>
<#else>
<p>${action.getText("message.admin.Database.none")}</p>
</#if>
<form method="post" action="${base}/Admin/Database/backup"><button type="submit">${action.getText("label.admin.Database.backup")}</button></form>
</@l.page>
