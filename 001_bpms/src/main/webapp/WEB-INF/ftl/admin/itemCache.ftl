<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.ItemCache")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#if action.items?has_content>
<#list action.items?keys as url>
<h2>${url?html}</h2>
<form method="post" action="${base}/Admin/ItemCache/remove"><input type="hidden" name="url" value="${url?html}"><button type="submit">${action.getText("label.admin.ItemCache.remove")}</button></form>
<table class="items">
<#list action.items[url]?values as item>
  <tr><td>${(item.value!)?html}</td><td>${(item.display!)?html}</td></tr>
</#list>
</table>
</#list>
<#else>
<p>${action.getText("message.admin.ItemCache.none")}</p>
</#if>
</@l.page>
