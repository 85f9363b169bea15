<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.pmm.ProcessModel.upload")>
<p><a href="${base}/PMM/ProcessArchive/viewUploadXml">${action.getText("label.pmm.ProcessArchive.viewXml")}</a></p>
<form method="post" action="${base}/PMM/ProcessArchive/commitUpload">
<p><label>${action.getText("label.ProcessModelInfo.Name")} <input type="text" name="name" value="${(action.name!)?html}"></label></p>
<p><label>${action.getText("label.ProcessModelInfo.Category")} <input type="text" name="category" value="${(action.category!)?html}"></label></p>
<p><label>${action.getText("label.pmm.ProcessModelInfo.ViewPriority")} <select name="viewPriority">
<#list action.viewPriorities as p><option value="${p.key}"<#if (action.viewPriority!-1) == p.key> selected</#if>>${p.value}</option></#list>
</select></label></p>
<p><label>${action.getText("label.pmm.ProcessModelInfo.Note")}<br><textarea name="note" rows="4" cols="60">${(action.note!)?html}</textarea></label></p>
<#if action.groupMaps?has_content>
<h2>${action.getText("label.pmm.ProcessArchive.groups")}</h2>
<table id="groupMaps">
<#list action.groupMaps as g>
<tr><td><#list g.descriptions as d>${d?html}<br></#list></td>
<td><select name="groupMaps[${g_index}].mappedId"><option value=""></option>
<#list action.qgroups! as q><option value="${q.id?c}"<#if (g.mappedId!g.originalId) == q.id> selected</#if>>${q.name?html}</option></#list>
</select></td></tr>
</#list>
</table>
</#if>
<#if action.userMaps?has_content>
<h2>${action.getText("label.pmm.ProcessArchive.users")}</h2>
<table id="userMaps">
<#list action.userMaps as u>
<tr><td><#list u.descriptions as d>${d?html}<br></#list></td>
<td><label>${action.getText("label.pmm.ProcessArchive.quserId")} <input type="text" name="userMaps[${u_index}].mappedId" value="${(u.mappedId!u.originalId)?c}"></label></td></tr>
</#list>
</table>
</#if>
<p><input type="submit" value="${action.getText("label.pmm.ProcessArchive.commit")}"></p>
</form>
<p><a href="${base}/PMM/ProcessArchive/showUpload">${action.getText("label.pmm.back")}</a></p>
</@l.page>
