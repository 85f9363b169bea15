<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.or.Workitem.statistics")>
<@or.menu "or"/>
<@or.model/>
<p><a href="${request.contextPath}/API/OR/WorkitemStatistics/daily">${action.getText("label.or.Workitem.daily")}</a></p>
<form method="get" action="${request.contextPath}/API/OR/ColleagueStatistics/mytasks">
<label>${action.getText("label.or.Workitem.colleagues")} <select name="qgroupId"><#list action.qbpmContext.findQgroups() as g><option value="${g.id?c}">${g.name?html}</option></#list></select></label>
<input type="submit" value="${action.getText("label.or.show")}">
</form>
</@l.page>
