<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.pim.ProcessInstanceReport")>
<@or.menu "pim"/>
<table class="list">
<tr><th>${action.getText("label.pim.ProcessInstanceReport.name")}</th><th>${action.getText("label.ProcessModelInfo.Name")}</th><th>${action.getText("label.pim.ProcessInstanceReport.share")}</th><th>${action.getText("label.pim.ProcessInstanceReport.updated")}</th><th></th></tr>
<#list action.reports as r>
<tr class="report"><td><a href="${request.contextPath}/PIM/ProcessInstance/listView?reportId=${r.id?c}<#if r.processModelInfo??>&processModelInfoId=${r.processModelInfo.id?c}</#if>">${(r.name!)?html}</a></td>
<td>${((r.processModelInfo.name)!"")?html}</td><td>${r.share?string(action.getText("label.or.yes"), action.getText("label.or.no"))}</td><td>${r.updateDatetime!} ${(r.updateQuserName!)?html}</td>
<td><a href="${request.contextPath}/API/PIM/ProcessInstanceReport/view?reportId=${r.id?c}">${action.getText("label.or.criteria")}</a>
<form method="post" action="${request.contextPath}/PIM/ProcessInstanceReport/delete" style="display:inline"><input type="hidden" name="reportId" value="${r.id?c}"><input type="submit" value="${action.getText("label.pim.ProcessInstanceReport.delete")}"></form></td></tr>
</#list>
</table>
</@l.page>
