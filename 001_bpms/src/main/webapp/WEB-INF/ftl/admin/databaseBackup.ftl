<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.Database")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<p>${action.getText("message.admin.Database.backup", [action.backupFile])?html}</p>
<p><a href="${base}/Admin/Database/list">${action.getText("label.admin.Database")}</a></p>
</@l.page>
