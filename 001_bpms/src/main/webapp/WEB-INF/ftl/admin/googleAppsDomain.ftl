<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.GoogleAppsDomain")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<form method="post" action="${base}/Admin/GoogleAppsDomain/update">
  <p><label>${action.getText("label.admin.GoogleAppsDomain.domain")} <input type="text" name="domain" value="${(action.domain!)?html}"></label></p>
  <p><label>${action.getText("label.admin.GoogleAppsDomain.oAuthConsumerSecret")} <input type="text" name="OAuthConsumerSecret" value="${(action.OAuthConsumerSecret!)?html}"></label></p>
  <p><label><input type="checkbox" name="disablePasswordAuthentication" value="true"<#if action.disablePasswordAuthentication> checked</#if>> ${action.getText("label.admin.disablePasswordAuthentication")}</label></p>
  <p><button type="submit">${action.getText("label.admin.save")}</button></p>
</form>
</@l.page>
