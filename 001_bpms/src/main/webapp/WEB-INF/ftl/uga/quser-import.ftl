<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.Quser.import")>
<p>${action.getText("message.uga.Quser.import.format")}</p>
<form method="post" action="${base}/UGA/QuserImport/confirm">
<input type="hidden" name="type" value="csv">
<textarea name="csvText" rows="15" cols="80">${(action.csvText!)?html}</textarea>
<p><button type="submit">${action.getText("label.uga.next")}</button></p>
</form>
<p><a href="${base}/UGA/Quser/list">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
