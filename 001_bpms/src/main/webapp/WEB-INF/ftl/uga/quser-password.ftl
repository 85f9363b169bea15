<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.Quser.password")>
<p>${(action.name!)?html} (${(action.email!)?html})</p>
<form method="post" action="${base}/UGA/QuserPasswordEdit/update">
<input type="hidden" name="quserId" value="${action.quserId}">
<p><label>${action.getText("label.Quser.Password")} <input type="password" name="password"></label></p>
<button type="submit">${action.getText("label.uga.save")}</button>
</form>
<p><a href="${base}/UGA/Quser/view?quserId=${action.quserId}">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
