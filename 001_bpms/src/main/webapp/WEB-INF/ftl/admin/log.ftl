<#-- SystemLog/list and ProcessLog/list -->
<#assign model = action.class.simpleName?replace("Action", "")>
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin." + model)>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#include "/WEB-INF/ftl/admin/logForm.ftl">
</@l.page>
