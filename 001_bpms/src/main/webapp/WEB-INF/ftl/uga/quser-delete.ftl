<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign u = action.AQuser>
<@l.page title=action.getText("label.uga.Quser.delete")>
<p>${u.name?html} (${u.email?html})</p>
<p>${action.getText("message.uga.Quser.delete.needDelegate")}</p>
<form method="post" action="${base}/UGA/Quser/delete">
<input type="hidden" name="quserId" value="${u.id}">
<input type="hidden" name="editDelegate" value="true">
<label>${action.getText("label.uga.Quser.delegateMembershipId")}
<input type="text" name="delegateMembershipId" value="${(action.delegateMembershipId)!}"></label>
<#if action.delegateQuserName??>(${action.delegateQuserName?html})</#if>
<button type="submit">${action.getText("label.uga.Quser.delete")}</button>
</form>
<p><a href="${base}/UGA/Quser/view?quserId=${u.id}">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
