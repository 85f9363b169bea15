<#-- deleting a system authority was refused: the last system administrator, or the user's own -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.SystemAuthority")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<p class="error"><#if (exception.class.simpleName)! == "NoneSystemAdministratorException">${action.getText("message.common.NoneSystemAdministratorException")}<#else>${action.getText("message.admin.Authority.delete.self")}</#if></p>
<p><a href="${base}/Admin/SystemAuthority/list">${action.getText("label.admin.SystemAuthority")}</a></p>
</@l.page>
