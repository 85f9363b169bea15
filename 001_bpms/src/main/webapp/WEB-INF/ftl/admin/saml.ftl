<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.Saml")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<form method="post" action="${base}/Admin/Saml/edit">
  <p><label><input type="checkbox" name="enable" value="true"<#if action.enable> checked</#if>> ${action.getText("label.admin.Saml.enable")}</label></p>
  <p><label>${action.getText("label.admin.Saml.entityId")} <input type="text" name="entityId" size="60" value="${(action.entityId!)?html}"></label></p>
  <p><label>${action.getText("label.admin.Saml.ssoUrl")} <input type="text" name="ssoUrl" size="60" value="${(action.ssoUrl!)?html}"></label></p>
  <p><label>${action.getText("label.admin.Saml.logoutUrl")} <input type="text" name="logoutUrl" size="60" value="${(action.logoutUrl!)?html}"></label></p>
  <p><label>${action.getText("label.admin.Saml.certificate")}<br><textarea name="certificate" rows="10" cols="70">${(action.certificate!)?html}</textarea></label></p>
  <p><label><input type="checkbox" name="disablePasswordAuthentication" value="true"<#if action.disablePasswordAuthentication> checked</#if>> ${action.getText("label.admin.disablePasswordAuthentication")}</label></p>
  <p><button type="submit">${action.getText("label.admin.save")}</button></p>
</form>
</@l.page>
