<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.SystemStatistics")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<ul class="statistics">
<#list action.statistics as line>
  <li>${line?html}</li>
</#list>
</ul>
</@l.page>
