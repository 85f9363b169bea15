<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.oauth.confirmAccess")>
<p>${action.getText("message.oauth.invalidToken")}</p>
</@l.page>
