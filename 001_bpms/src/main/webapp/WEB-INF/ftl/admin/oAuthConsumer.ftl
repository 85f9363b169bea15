<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.OAuthConsumer")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#if action.consumers?has_content>
<table>
  <tr><th>${action.getText("label.admin.OAuthConsumer.name")}</th><th>${action.getText("label.admin.OAuthConsumer.consumerKey")}</th><th>${action.getText("label.admin.OAuthConsumer.typeOfSecret")}</th><th></th></tr>
<#list action.consumers as consumer>
  <tr>
    <td>${(consumer.consumerName!)?html}</td>
    <td>${consumer.consumerKey?html}</td>
    <td>${(consumer.typeOfSecret!)?html}</td>
    <td><#if consumer.deletable><form method="post" action="${base}/Admin/OAuthConsumer/delete"><input type="hidden" name="consumerKey" value="${consumer.consumerKey?html}"><button type="submit">${action.getText("label.admin.delete")}</button></form></#if></td>
  </tr>
</#list>
</table>
<#else>
<p>${action.getText("message.admin.OAuthConsumer.none")}</p>
</#if>
<p><a href="${base}/Admin/OAuthConsumer/input">${action.getText("label.admin.OAuthConsumer.add")}</a></p>
</@l.page>
