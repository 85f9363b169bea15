<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.OAuthToken")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#if action.tokens?has_content>
<table>
  <tr><th>${action.getText("label.admin.OAuthToken.quser")}</th><th>${action.getText("label.admin.OAuthConsumer.name")}</th><th>${action.getText("label.admin.OAuthToken.expiredTime")}</th><th></th></tr>
<#list action.tokens as token>
  <tr>
    <td>${((token.quser.name)!)?html}</td>
    <td>${((token.consumerDetails.consumerName)!)?html}</td>
    <td><#if token.expiredTime??>${token.expiredTime?datetime}</#if></td>
    <td><form method="post" action="${base}/Admin/OAuthToken/delete"><input type="hidden" name="tokenValue" value="${token.value?html}"><button type="submit">${action.getText("label.admin.delete")}</button></form></td>
  </tr>
</#list>
</table>
<#else>
<p>${action.getText("message.admin.OAuthToken.none")}</p>
</#if>
</@l.page>
