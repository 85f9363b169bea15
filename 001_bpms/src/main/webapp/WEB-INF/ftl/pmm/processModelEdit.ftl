<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign editing = (action.processModelInfoId > 0)>
<@l.page title=action.getText(editing?string("label.pmm.ProcessModel.edit", "label.pmm.ProcessModel.add"))>
<form method="post" action="${base}/PMM/ProcessModelEdit/${editing?string("save", "add")}">
<#if editing><input type="hidden" name="processModelInfoId" value="${action.processModelInfoId?c}"></#if>
<p><label>${action.getText("label.ProcessModelInfo.Name")} <input type="text" name="name" value="${(action.name!)?html}"></label></p>
<p><label>${action.getText("label.ProcessModelInfo.Category")} <input type="text" name="category" value="${(action.category!)?html}"></label></p>
<p><label>${action.getText("label.pmm.ProcessModelInfo.ViewPriority")} <select name="viewPriority">
<#list action.viewPriorities as p><option value="${p.key}"<#if (action.viewPriority!-1) == p.key> selected</#if>>${p.value}</option></#list>
</select></label></p>
<p><label>${action.getText("label.pmm.ProcessModelInfo.Note")}<br><textarea name="note" rows="4" cols="60">${(action.note!)?html}</textarea></label></p>
<p><input type="submit" value="${action.getText("label.pmm.save")}"></p>
</form>
<p><a href="${base}/PMM/ProcessModel/<#if editing>view?processModelInfoId=${action.processModelInfoId?c}<#else>list</#if>">${action.getText("label.pmm.back")}</a></p>
</@l.page>
