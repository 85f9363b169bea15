<#-- Which feed events the user is told about by mail -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.user.FeedNotification")>
<#include "/WEB-INF/ftl/user/menu.ftl">
<form method="post" action="${request.contextPath}/User/FeedNotification/update">
<#list ["mentioned", "commented", "liked"] as flag>
<p><label><input type="checkbox" name="${flag}" value="true"<#if action[flag]> checked</#if>> ${action.getText("label.user.FeedNotification." + flag)}</label></p>
</#list>
<p><input type="submit" value="${action.getText("label.user.save")}"></p>
</form>
</@l.page>
