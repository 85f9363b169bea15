<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.or.ProcessModel")>
<@or.menu "or"/>
<form method="get" action="${request.contextPath}/OR/ProcessModel/list">
<select name="option"><#list action.options as o><option value="${o.key?html}"<#if o.isSelected> selected</#if>>${o.value?html}</option></#list></select>
<input type="submit" value="${action.getText("label.or.show")}">
</form>
<table class="list">
<tr><th>${action.getText("label.ProcessModelInfo.Id")}</th><th>${action.getText("label.ProcessModelInfo.Name")}</th><th>${action.getText("label.ProcessModelInfo.Category")}</th><th></th></tr>
<#list action.processModelInfos as m>
<tr class="processModel"><td>${m.idForView?html}</td><td>${m.name?html}</td><td>${(m.category!)?html}</td>
<td><a href="${request.contextPath}/OR/ProcessInstance/listView?processModelInfoId=${m.id?c}">${action.getText("menu.or.ProcessInstance")}</a>
<a href="${request.contextPath}/OR/Workitem/listView?processModelInfoId=${m.id?c}">${action.getText("menu.or.Workitem")}</a>
<a href="${request.contextPath}/OR/ProcessInstance/statistics?processModelInfoId=${m.id?c}">${action.getText("menu.or.ProcessInstance.statistics")}</a></td></tr>
</#list>
</table>
</@l.page>
