<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.Qgroup.import")>
<p>${action.getText("message.uga.Qgroup.import.format")}</p>
<form method="post" action="${base}/UGA/QgroupImport/confirm">
<input type="hidden" name="type" value="csv">
<textarea name="csvText" rows="15" cols="80">${(action.csvText!)?html}</textarea>
<p><button type="submit">${action.getText("label.uga.next")}</button></p>
</form>
<#if (action.domain!)?has_content>
<h2>${action.getText("label.uga.import.google", [action.domain])}</h2>
<form method="post" action="${base}/UGA/QgroupImport/confirm">
<input type="hidden" name="type" value="googleClientLogin">
<p><label>${action.getText("label.Quser.Email")} <input type="text" name="email" value="${(action.email!)?html}"></label>
<label>${action.getText("label.Quser.Password")} <input type="password" name="password"></label>
<button type="submit">${action.getText("label.uga.next")}</button></p>
</form>
<p><a href="${base}/UGA/QgroupImport/confirm?type=googleOAuth">${action.getText("label.uga.import.googleOAuth")}</a></p>
</#if>
<p><a href="${base}/UGA/Qgroup/list">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
