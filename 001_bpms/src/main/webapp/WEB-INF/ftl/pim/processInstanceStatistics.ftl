<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.pim.ProcessInstance.statistics")>
<@or.menu "pim"/>
<@or.model/>
<p>${action.getText("message.pim.ProcessInstance.statistics")}</p>
<form method="get" action="${request.contextPath}/API/PIM/ProcessModel/statistics">
<label>${action.getText("label.or.year")} <input name="year" size="4"></label>
<label>${action.getText("label.or.month")} <input name="month" size="2"></label>
<input type="submit" value="${action.getText("label.or.show")}">
</form>
<ul>
<li><a href="${request.contextPath}/API/PIM/ProcessModel/list">${action.getText("label.pim.ProcessModel.authorized")}</a></li>
<#if action.processModelInfo??>
<li><a href="${request.contextPath}/API/PIM/ProcessModel/viewXml?processModelInfoId=${action.processModelInfo.id?c}">${action.getText("label.pim.ProcessModel.xml")}</a></li>
<li><a href="${request.contextPath}/API/PIM/ProcessDataDefinition/list?processModelInfoId=${action.processModelInfo.id?c}">${action.getText("label.pim.ProcessDataDefinition.list")}</a></li>
</#if>
</ul>
</@l.page>
