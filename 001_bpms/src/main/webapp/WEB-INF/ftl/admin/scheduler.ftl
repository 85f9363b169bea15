<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.Scheduler")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<p>${action.getText("message.admin.Scheduler.list")}</p>
</@l.page>
