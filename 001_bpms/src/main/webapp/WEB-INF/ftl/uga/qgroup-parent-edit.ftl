<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.Qgroup.move")>
<p>${action.qgroup.name?html}</p>
<#if action.qgroups?has_content>
<form method="post" action="${base}/UGA/QgroupParentEdit/confirm">
<input type="hidden" name="qgroupId" value="${action.qgroupId}">
<label>${action.getText("label.Qgroup.Parent")}
<select name="parentQgroupId"><#list action.qgroups as p><option value="${p.id}">${p.name?html}</option></#list></select></label>
<button type="submit">${action.getText("label.uga.next")}</button>
</form>
<#else>
<p>${action.getText("message.uga.Qgroup.move.noParent")}</p>
</#if>
<p><a href="${base}/UGA/Qgroup/view?qgroupId=${action.qgroupId}">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
