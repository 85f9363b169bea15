<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.oauth.accessGranted")>
<p>${action.getText("message.oauth.accessGranted")}</p>
<p>${action.getText("label.oauth.verifier")}: <code id="verifier">${(request.getParameter("oauth_verifier")!)?html}</code></p>
</@l.page>
