<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.License.add")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<form method="post" action="${base}/Admin/License/add">
  <p><label>${action.getText("label.admin.License.key")}<br><textarea name="licenseText" rows="8" cols="80">${(action.licenseText!)?html}</textarea></label></p>
  <p><label>${action.getText("label.admin.License.UserInfo")} <input type="text" name="userInfo" value="${(action.userInfo!)?html}"></label></p>
  <p><button type="submit">${action.getText("label.admin.add")}</button></p>
</form>
</@l.page>
