<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.Quser.list")>
<p>
<#if action.userExceeding>${action.getText("message.uga.Quser.add.exceeded")}<#else><a href="${base}/UGA/QuserEdit/input">${action.getText("label.uga.Quser.add")}</a></#if>
| <a href="${base}/UGA/QuserImport/input">${action.getText("label.uga.Quser.import")}</a>
| <a href="${base}/UGA/QuserExport/list">${action.getText("label.uga.Quser.export")}</a>
| <a href="${base}/UGA/Qgroup/list">${action.getText("label.uga.Qgroup.list")}</a>
| <a href="${base}/UGA/QorgTree/view">${action.getText("label.uga.QorgTree")}</a>
</p>
<table>
<tr><th>${action.getText("label.Quser.Name")}</th><th>${action.getText("label.Quser.Email")}</th></tr>
<#list action.qusers as u>
<tr><td><a href="${base}/UGA/Quser/view?quserId=${u.id}">${u.name?html}</a></td><td>${u.email?html}</td></tr>
</#list>
</table>
</@l.page>
