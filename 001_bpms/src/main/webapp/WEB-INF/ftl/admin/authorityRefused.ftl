<#-- removing one's own system administrator authority was refused -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.SystemAuthority")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<p class="error">${action.getText("message.admin.Authority.delete.self")}</p>
<p><a href="${base}/Admin/SystemAuthority/list">${action.getText("label.admin.SystemAuthority")}</a></p>
</@l.page>
