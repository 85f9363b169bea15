<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.OAuthConsumer.add")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<form method="post" action="${base}/Admin/OAuthConsumer/add">
  <p><label>${action.getText("label.admin.OAuthConsumer.name")} <input type="text" name="name" value="${(action.name!)?html}"></label></p>
  <p><label>${action.getText("label.admin.OAuthConsumer.consumerKey")} <input type="text" name="consumerKey" value="${(action.consumerKey!)?html}"></label></p>
  <p><label>${action.getText("label.admin.OAuthConsumer.consumerSecret")} <input type="text" name="consumerSecret" value="${(action.consumerSecret!)?html}"></label></p>
  <p><label>${action.getText("label.admin.OAuthConsumer.typeOfSecret")} <select name="typeOfSecret"><#list action.typeOfSecrets as type><option<#if type == action.typeOfSecret!> selected</#if>>${type?html}</option></#list></select></label></p>
  <p><button type="submit">${action.getText("label.admin.add")}</button></p>
</form>
</@l.page>
