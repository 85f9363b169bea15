<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.pim.ProcessInstance")>
<@or.menu "pim"/>
<@or.model/>
<#if action.report??>
<p class="report">${action.getText("label.pim.ProcessInstanceReport")}: ${action.report.name?html}</p>
<#assign text = action.report.criteriaXml>
<#else>
<#assign text = action.criteria!"">
</#if>
<@or.searchForm path="/PIM/ProcessInstance/list" sorts=or.processInstanceSorts text=text exports={"label.or.csv": "/PIM/ProcessInstance/listCsv"}/>
<h2>${action.getText("label.pim.ProcessInstanceReport.save")}</h2>
<form method="post" action="${request.contextPath}/API/PIM/ProcessInstanceReport/save">
<#if action.report??><input type="hidden" name="reportId" value="${action.report.id?c}"></#if>
<p><label>${action.getText("label.pim.ProcessInstanceReport.name")} <input name="name" value="${((action.report.name)!"")?html}"></label>
<#if !action.report??><label><input type="checkbox" name="share" value="true" checked> ${action.getText("label.pim.ProcessInstanceReport.share")}</label><input type="hidden" name="__checkbox_share" value="true"></#if></p>
<p><textarea name="criteria" rows="6" cols="90">${text?html}</textarea></p>
<p><input type="submit" value="${action.getText("label.pim.ProcessInstanceReport.save")}"></p>
</form>
<p><a href="${request.contextPath}/PIM/ProcessInstance/listAllCsv?processModelInfoId=${action.processModelInfoId?c}">${action.getText("label.or.csvAll")}</a>
<#if action.processModelInfo??> | <a href="${request.contextPath}/PIM/ProcessData/listView?processModelInfoId=${action.processModelInfo.id?c}">${action.getText("menu.pim.ProcessData")}</a></#if></p>
</@l.page>
