<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.or.ProcessInstance.statistics")>
<@or.menu "or"/>
<@or.model/>
<p>${action.getText("message.or.ProcessInstance.statistics")}</p>
<form method="get" action="${request.contextPath}/API/OR/ProcessModel/statistics">
<label>${action.getText("label.or.year")} <input name="year" size="4"></label>
<label>${action.getText("label.or.month")} <input name="month" size="2"></label>
<input type="submit" value="${action.getText("label.or.show")}">
</form>
<p><a href="${request.contextPath}/API/OR/ProcessModel/list">${action.getText("label.or.ProcessModel.involved")}</a></p>
</@l.page>
