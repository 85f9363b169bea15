<#-- Parts shared by the or and pim pages: <#import "/WEB-INF/ftl/or/lib.ftl" as or> -->
<#function param name default="">
<#return (request.getParameter(name))!default>
</#function>

<#function number text default>
<#if text?matches("[0-9]{1,9}")><#return text?number><#else><#return default></#if>
</#function>

<#-- the search of a list action: its criteria (XML) unless criteria=false, sort, direction and page; hidden = other
     fields to send; text = the criteria to show (the action's); exports = label key: path of buttons that send the same search elsewhere (CSV); the nested
     content adds fields; the process and task lists also send it to Google Spreadsheets when Google Apps is set -->
<#macro searchForm path sorts hidden={} criteria=true exports={} text=(action.criteria!"")>
<form method="post" action="${request.contextPath}${path}">
<#list hidden?keys as k><input type="hidden" name="${k}" value="${hidden[k]?html}"></#list>
<#nested>
<#if criteria><p><label>${action.getText("label.or.criteria")}<br><textarea name="criteria" rows="6" cols="90">${text?html}</textarea></label></p></#if>
<p><label>${action.getText("label.or.sort")} <select name="sort"><#list sorts?keys as s><option value="${s}"<#if s == param("sort")> selected</#if>>${action.getText(sorts[s])}</option></#list></select></label>
<select name="dir"><option value="DESC">${action.getText("label.or.dir.DESC")}</option><option value="ASC"<#if param("dir") == "ASC"> selected</#if>>${action.getText("label.or.dir.ASC")}</option></select>
<label>${action.getText("label.or.start")} <input name="start" size="4" value="${param("start", "0")?html}"></label>
<label>${action.getText("label.or.limit")} <input name="limit" size="4" value="${param("limit", "20")?html}"></label>
<input type="submit" value="${action.getText("label.or.search")}">
<#list exports?keys as k><input type="submit" formaction="${request.contextPath}${exports[k]}" value="${action.getText(k)}"></#list>
<#if path?matches("/(OR|PIM)/(ProcessInstance|Workitem)/list") && action.enableGoogleFunctions><input type="submit" formaction="${request.contextPath}${path?replace("/list", "/exportGoogleSpreadsheets")}" value="${action.getText("label.or.googleSpreadsheets")}"></#if></p>
</form>
</#macro>

<#-- links to the previous and next page of a list, with the same criteria -->
<#macro pager path count>
<#assign start = number(param("start"), 0) limit = number(param("limit"), 20)>
<#assign query = "criteria=" + (action.criteria!)?url("UTF-8") + "&limit=" + limit?c>
<#if param("sort") != ""><#assign query = query + "&sort=" + param("sort")?url("UTF-8")></#if>
<#if param("dir") != ""><#assign query = query + "&dir=" + param("dir")?url("UTF-8")></#if>
<p class="pager">${action.getText("label.or.count", [count?c])}
<#if (start > 0)> <a href="${request.contextPath}${path}?${query}&start=${(start > limit)?string((start - limit)?c, "0")}">${action.getText("label.or.previous")}</a></#if>
<#if (start + limit < count)> <a href="${request.contextPath}${path}?${query}&start=${(start + limit)?c}">${action.getText("label.or.next")}</a></#if>
</p>
</#macro>

<#-- process instances (ProcessInstanceView); pim: link to the managed instance -->
<#macro processInstances list pim=false>
<table class="list">
<tr><th>${action.getText("label.ProcessInstance.Id")}</th><th>${action.getText("label.ProcessInstance.Title")}</th><th>${action.getText("label.ProcessModelInfo.Name")}</th><th>${action.getText("label.ProcessModel.Version")}</th><th>${action.getText("label.ProcessInstance.State")}</th><th>${action.getText("label.ProcessInstance.InitQuser")}</th><th>${action.getText("label.ProcessInstance.InitQgroup")}</th><th>${action.getText("label.ProcessInstance.StartDatetime")}</th><th>${action.getText("label.ProcessInstance.EndDatetime")}</th></tr>
<#list list as pi>
<tr class="processInstance">
<td><#if pim><a href="${request.contextPath}/PIM/ProcessInstance/view?processInstanceId=${pi.processInstanceId?c}">${pi.processInstanceIdForView?html}</a><#else><a href="${request.contextPath}/PE/ProcessInstance/view?processInstanceId=${pi.processInstanceId?c}">${pi.processInstanceIdForView?html}</a></#if></td>
<td>${(pi.processInstanceTitle!)?html}</td><td>${(pi.processModelInfoName!)?html}</td><td>${(pi.processModelVersion!)?html}</td><td>${pi.processInstanceState?html}</td>
<td>${(pi.processInstanceInitQuserName!)?html}</td><td>${(pi.processInstanceInitQgroupName!)?html}</td><td>${pi.processInstanceStartDatetime!}</td><td>${pi.processInstanceEndDatetime!}</td>
</tr>
</#list>
</table>
</#macro>

<#-- tasks (WorkitemView); pim: links to reallocate a task and to see whom it is offered to -->
<#macro workitems list pim=false>
<table class="list">
<tr><th>${action.getText("label.ProcessInstance.Id")}</th><th>${action.getText("label.ProcessInstance.Title")}</th><th>${action.getText("label.ProcessModelInfo.Name")}</th><th>${action.getText("label.Activity.Name")}</th><th>${action.getText("label.Workitem.State")}</th><th>${action.getText("label.Workitem.AllocatedQuser")}</th><th>${action.getText("label.Workitem.AllocatedQgroup")}</th><th>${action.getText("label.Workitem.CreateDatetime")}</th><th>${action.getText("label.Workitem.TimeLimitDatetime")}</th><th>${action.getText("label.Workitem.EndDatetime")}</th><#if pim><th></th></#if></tr>
<#list list as w>
<tr class="workitem">
<td>${w.processInstanceIdForView?html}</td><td>${(w.processInstanceTitle!)?html}</td><td>${(w.processModelInfoName!)?html}</td><td>${(w.nodeName!)?html}</td><td>${w.state?html}</td>
<td>${(w.allocatedQuserName!)?html}</td><td>${(w.allocatedQgroupName!)?html}</td><td>${w.createDatetime!}</td><td>${w.timeLimitDatetime!}</td><td>${w.endDatetime!}</td>
<#if pim><td><#if w.state.reallocatable><a href="${request.contextPath}/PIM/Workitem/reallocateEdit?workitemId=${w.id?c}">${action.getText("label.pim.Workitem.reallocate")}</a> </#if><a href="${request.contextPath}/PIM/Workitem/offeredUsers?workitemId=${w.id?c}">${action.getText("label.pim.Workitem.offeredUsers")}</a></td></#if>
</tr>
</#list>
</table>
</#macro>

<#-- the quick filters of a task list and its model -->
<#macro workitemOptions>
<p><label>${action.getText("label.or.Workitem.option")} <select name="option"><#list action.options as o><option value="${o.name()}"<#if action.option?? && action.option.name() == o.name()> selected</#if>>${o?html}</option></#list></select></label>
<label>${action.getText("label.ProcessModelInfo.Name")} <select name="processModelInfoId"><option value="-1"></option><#list action.processModelInfos! as m><option value="${m.id?c}"<#if (action.processModelInfoId!-1) == m.id> selected</#if>>${m.name?html}</option></#list></select></label>
<label>${action.getText("label.or.Workitem.offerDatetime")} <input name="offerDatetime" size="12" value="${param("offerDatetime")?html}"></label></p>
</#macro>

<#-- a process data value as text; a shared file as its download link -->
<#macro value v><#if v?is_enumerable><#list v as x><@value x/><#if x_has_next>, </#if></#list><#elseif v?is_date>${v?datetime}<#elseif v?is_boolean>${v?string}<#elseif (v.processDataInstanceId)??><a href="${request.contextPath}/PE/File/download?id=${v.id?c}&amp;processDataInstanceId=${v.processDataInstanceId?c}">${v.name?html}</a><#elseif (v.display)??>${v.display?html}<#elseif (v.value)??>${v.value?html}<#else>${v?string?html}</#if></#macro>

<#assign processInstanceSorts = {"processInstanceStartDatetime": "label.ProcessInstance.StartDatetime", "processInstanceEndDatetime": "label.ProcessInstance.EndDatetime"}>
<#assign workitemSorts = {"offerDatetime": "label.Workitem.CreateDatetime", "endDatetime": "label.Workitem.EndDatetime", "timeLimitDatetime": "label.Workitem.TimeLimitDatetime", "allocatedQuserId": "label.Workitem.AllocatedQuserId"}>

<#-- the pages of an area (or, pim) -->
<#macro menu area>
<p class="submenu">
<#if area == "or">
<a href="${request.contextPath}/OR/ProcessModel/list">${action.getText("menu.or.ProcessModel")}</a> |
<a href="${request.contextPath}/OR/ProcessInstance/listView">${action.getText("menu.or.ProcessInstance")}</a> |
<a href="${request.contextPath}/OR/Workitem/listView">${action.getText("menu.or.Workitem")}</a> |
<a href="${request.contextPath}/OR/ProcessInstance/statistics">${action.getText("menu.or.ProcessInstance.statistics")}</a> |
<a href="${request.contextPath}/OR/Workitem/statistics">${action.getText("menu.or.Workitem.statistics")}</a>
<#else>
<a href="${request.contextPath}/PIM/ProcessModel/list">${action.getText("menu.pim.ProcessModel")}</a> |
<a href="${request.contextPath}/PIM/ProcessInstance/listView">${action.getText("menu.pim.ProcessInstance")}</a> |
<a href="${request.contextPath}/PIM/Workitem/listView">${action.getText("menu.pim.Workitem")}</a> |
<a href="${request.contextPath}/PIM/ProcessInstanceReport/list">${action.getText("menu.pim.ProcessInstanceReport")}</a> |
<a href="${request.contextPath}/PIM/ProcessInstance/statistics">${action.getText("menu.pim.ProcessInstance.statistics")}</a> |
<a href="${request.contextPath}/PIM/Workitem/statistics">${action.getText("menu.pim.Workitem.statistics")}</a>
</#if>
</p>
</#macro>

<#-- the model a page is about, if any -->
<#macro model><#if action.processModelInfo??><p class="model">${action.getText("label.ProcessModelInfo.Name")}: ${action.processModelInfo.name?html}</p></#if></#macro>
