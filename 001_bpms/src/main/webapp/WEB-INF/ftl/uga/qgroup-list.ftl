<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.Qgroup.list")>
<p><a href="${base}/UGA/QgroupEdit/input">${action.getText("label.uga.Qgroup.add")}</a>
| <a href="${base}/UGA/QgroupImport/input">${action.getText("label.uga.Qgroup.import")}</a>
| <a href="${base}/UGA/Qgroup/tree">${action.getText("label.uga.QorgTree")}</a>
| <a href="${base}/UGA/Quser/list">${action.getText("label.uga.Quser.list")}</a></p>
<form method="get" action="${base}/UGA/Qgroup/list">
<input type="text" name="groupName" value="${(action.groupName!)?html}">
<button type="submit">${action.getText("label.uga.search")}</button>
</form>
<table>
<tr><th>${action.getText("label.Qgroup.Name")}</th><th>${action.getText("label.Quser.Email")}</th><th>${action.getText("label.Qgroup.Parent")}</th></tr>
<#list action.qgroups as g>
<tr><td><a href="${base}/UGA/Qgroup/view?qgroupId=${g.id}">${g.name?html}</a></td><td>${(g.email!)?html}</td><td>${((g.parentQgroup.name)!"")?html}</td></tr>
</#list>
</table>
</@l.page>
