<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.YammerOAuth")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<p>${action.getText("message.admin.YammerOAuth.blank")}</p>
<form method="post" action="${base}/Admin/YammerOAuth/update">
  <p><label>${action.getText("label.admin.YammerOAuth.consumerKey")} <input type="text" name="consumerKey"></label></p>
  <p><label>${action.getText("label.admin.YammerOAuth.consumerSecret")} <input type="text" name="consumerSecret"></label></p>
  <p><button type="submit">${action.getText("label.admin.save")}</button></p>
</form>
</@l.page>
