<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.Qgroup.move")>
<p>${action.getText("message.uga.Qgroup.move.confirm", [action.qgroup.name, action.parentQgroup.name])}</p>
<#include "members.ftl">
<form method="post" action="${base}/UGA/QgroupParentEdit/update">
<input type="hidden" name="qgroupId" value="${action.qgroupId}">
<input type="hidden" name="parentQgroupId" value="${action.parentQgroupId}">
<button type="submit">${action.getText("label.uga.save")}</button>
</form>
<p><a href="${base}/UGA/QgroupParentEdit/edit?qgroupId=${action.qgroupId}">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
