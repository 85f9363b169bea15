<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign editing = action.quserId??>
<@l.page title=action.getText(editing?string("label.uga.Quser.edit", "label.uga.Quser.add"))>
<form method="post" action="${base}/UGA/QuserEdit/${editing?string("update", "add")}">
<#if editing><input type="hidden" name="quserId" value="${action.quserId}"></#if>
<p><label>${action.getText("label.Quser.Email")} <input type="text" name="email" value="${(action.email!)?html}"></label></p>
<p><label>${action.getText("label.Quser.Name")} <input type="text" name="name" value="${(action.name!)?html}"></label></p>
<#if !editing><p><label>${action.getText("label.Quser.Password")} <input type="password" name="password"></label></p></#if>
<button type="submit">${action.getText("label.uga.save")}</button>
</form>
<p><a href="${base}/UGA/<#if editing>Quser/view?quserId=${action.quserId}<#else>Quser/list</#if>">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
