<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.oauth.confirmAccess")>
<p>${action.getText("message.oauth.confirmAccess", [action.consumerDetails.consumerName])?html}</p>
<form method="post" action="${request.contextPath}/OAuth/authorize">
<input type="hidden" name="requestToken" value="${action.oauth_token?html}">
<p><input type="submit" value="${action.getText("label.oauth.authorize")}"></p>
</form>
<p><a href="${request.contextPath}/User/Top">${action.getText("label.oauth.deny")}</a></p>
</@l.page>
