<#-- The user's language, kept on the user; the page itself is shown in the current one -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.user.Language")>
<#include "/WEB-INF/ftl/user/menu.ftl">
<#if action.locale.language?has_content><p>${action.getText("label.user.Language.current", [action.locale.getDisplayName(action.locale)])}</p></#if>
<form method="post" action="${request.contextPath}/User/Language/update">
<p><select name="request_locale">
<#list ["en", "ja"] as code>
  <option value="${code}"<#if code == (action.request_locale)!""> selected</#if>>${action.getText("label.user.Language." + code)}</option>
</#list>
</select>
<input type="submit" value="${action.getText("label.user.save")}"></p>
</form>
</@l.page>
