<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.login")>
<#if !action.passwordFormDisabled>
<form method="post" action="${request.contextPath}/j_spring_security_check">
<#if action.forOAuth??><input type="hidden" name="forOAuth" value="${action.forOAuth?html}"></#if>
<p><label>${action.getText("label.Quser.Email")} <input type="text" name="j_username" value="${(action.j_username!)?html}"></label></p>
<p><label>${action.getText("label.Quser.Password")} <input type="password" name="j_password"></label></p>
<p><label><input type="checkbox" name="_spring_security_remember_me" value="true"> ${action.getText("label.login.rememberMe")}</label></p>
<p><input type="submit" value="${action.getText("label.login")}"></p>
</form>
</#if>
<#if action.ssoEnabled><p><a href="${request.contextPath}/saml/login">${action.getText("label.login.sso")}</a></p></#if>
<#if action.googleAppsDomain?has_content>
<#-- Google Apps log-in: the domain's OpenID identifier at Google Accounts (system property qbpms.google.login.url) -->
<form method="post" action="${request.contextPath}/j_spring_openid_security_check">
<input type="hidden" name="openid_identifier" value="${statics["java.lang.System"].getProperty("qbpms.google.login.url", "https://www.google.com")?html}/accounts/o8/site-xrds?hd=${action.googleAppsDomain?url}">
<p><input type="submit" value="${action.getText("label.login.googleApps", [action.googleAppsDomain])?html}"></p>
</form>
</#if>
</@l.page>
