<#-- Change the password: the current one, then the new one twice -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.user.Password")>
<#include "/WEB-INF/ftl/user/menu.ftl">
<form method="post" action="${request.contextPath}/User/Password/update">
<p><label>${action.getText("label.user.Password.current")} <input type="password" name="currentPassword"></label></p>
<p><label>${action.getText("label.user.Password.new")} <input type="password" name="newPassword1"></label> ${action.getText("format.string.minmax", ["8", "16"])}</p>
<p><label>${action.getText("label.user.Password.confirm")} <input type="password" name="newPassword2"></label></p>
<p><input type="submit" value="${action.getText("label.user.save")}"></p>
</form>
</@l.page>
