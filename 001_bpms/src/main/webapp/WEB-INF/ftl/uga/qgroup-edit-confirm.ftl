<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.Qgroup.move")>
<p>${action.getText("message.uga.Qgroup.move.confirm", [action.qgroup.name, (action.parentQgroup.name)!""])}</p>
<#include "members.ftl">
<form method="post" action="${base}/UGA/QgroupEdit/update">
<input type="hidden" name="confirm" value="true">
<input type="hidden" name="qgroupId" value="${action.qgroupId}">
<input type="hidden" name="name" value="${(action.name!)?html}">
<input type="hidden" name="email" value="${(action.email!)?html}">
<#if action.parentQgroupId??><input type="hidden" name="parentQgroupId" value="${action.parentQgroupId}"></#if>
<button type="submit">${action.getText("label.uga.save")}</button>
</form>
<p><a href="${base}/UGA/QgroupEdit/edit?qgroupId=${action.qgroupId}">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
