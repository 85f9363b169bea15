<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign model = action.model>
<@l.page title=action.getText("label.uga.Qgroup.import")>
<form method="post" action="${base}/UGA/QgroupImport/update">
<table>
<tr><th></th><th>${action.getText("label.Qgroup.Name")}</th><th>${action.getText("label.Quser.Email")}</th><th>${action.getText("label.Qgroup.Parent")}</th></tr>
<#list model.entries as e>
<tr><td><input type="checkbox" name="entries[${e_index}].checked" value="true"<#if e.checked> checked</#if>><input type="hidden" name="__checkbox_entries[${e_index}].checked" value="true"></td>
<td>${e.name?html}</td><td>${(e.email!)?html}</td>
<td><select name="entries[${e_index}].parentGroupId"><#list model.groupChoice as p><#if p.id != e.id><option value="${p.id}"<#if p.id == e.parentGroupId> selected</#if>>${p.name?html}</option></#if></#list></select></td></tr>
</#list>
</table>
<button type="submit">${action.getText("label.uga.save")}</button>
</form>
<p><a href="${base}/UGA/QgroupImport/input">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
