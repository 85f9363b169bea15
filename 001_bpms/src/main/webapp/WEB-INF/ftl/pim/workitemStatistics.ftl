<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.pim.Workitem.statistics")>
<@or.menu "pim"/>
<@or.model/>
<ul>
<li><a href="${request.contextPath}/API/PIM/Workitem/errorList">${action.getText("label.pim.Workitem.errorList")}</a></li>
<li><a href="${request.contextPath}/API/PIM/ProcessModel/statistics">${action.getText("menu.pim.ProcessInstance.statistics")}</a></li>
</ul>
</@l.page>
