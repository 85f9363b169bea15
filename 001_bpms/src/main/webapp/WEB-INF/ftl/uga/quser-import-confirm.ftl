<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign model = action.model>
<@l.page title=action.getText("label.uga.Quser.import")>
<p>${action.getText("message.uga.Quser.import.count", [model.insertCount, model.updateCount])}</p>
<form method="post" action="${base}/UGA/QuserImport/update">
<table>
<tr><th></th><th>${action.getText("label.Quser.Name")}</th><th>${action.getText("label.Quser.Email")}</th><th></th><th>${action.getText("label.uga.Membership.list")}</th></tr>
<#list model.entries as e>
<tr><td><input type="checkbox" name="entries[${e_index}].checked" value="true"<#if e.checked> checked</#if>><input type="hidden" name="__checkbox_entries[${e_index}].checked" value="true"></td>
<td>${e.name?html}</td><td>${e.email?html}</td>
<td>${action.getText(e.updated?string("label.uga.import.update", "label.uga.import.insert"))}</td>
<td><#list e.groups?values as m><#if m.leader>!</#if>${m.name?html}<#if m_has_next>, </#if></#list></td></tr>
</#list>
</table>
<button type="submit">${action.getText("label.uga.save")}</button>
</form>
<p><a href="${base}/UGA/QuserImport/input">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
