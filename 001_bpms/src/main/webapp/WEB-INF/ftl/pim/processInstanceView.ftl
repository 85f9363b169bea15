<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<#assign pi = action.processInstance>
<@l.page title=action.getText("label.pim.ProcessInstance.view", [pi.idForView])>
<@or.menu "pim"/>
<table class="view">
<tr><th>${action.getText("label.ProcessInstance.Id")}</th><td>${pi.idForView?html}</td></tr>
<tr><th>${action.getText("label.ProcessInstance.Title")}</th><td>${(pi.title!)?html}</td></tr>
<tr><th>${action.getText("label.ProcessModelInfo.Name")}</th><td>${pi.processModelInfo.name?html} (${action.getText("label.ProcessModel.Version")} ${pi.processModelVersion?c})</td></tr>
<tr><th>${action.getText("label.ProcessInstance.State")}</th><td class="state">${pi.state?html}</td></tr>
<tr><th>${action.getText("label.ProcessInstance.InitQuser")}</th><td>${(pi.initQuserName!)?html}</td></tr>
<tr><th>${action.getText("label.ProcessInstance.InitQgroup")}</th><td>${(pi.initQgroupName!)?html}</td></tr>
<tr><th>${action.getText("label.ProcessInstance.StartDatetime")}</th><td>${pi.startDatetime!}</td></tr>
<tr><th>${action.getText("label.ProcessInstance.EndDatetime")}</th><td>${pi.endDatetime!}</td></tr>
</table>

<#if action.processDataInstances?has_content>
<h2>${action.getText("label.pim.ProcessData")}</h2>
<table class="view">
<#list action.processDataInstances as d>
<tr class="processData"><th>${d.processDataDefinition.name?html}</th><td><#if d.valueForView??><@or.value d.valueForView/></#if></td></tr>
</#list>
</table>
</#if>

<h2>${action.getText("label.pim.Workitem.list")}</h2>
<table class="list">
<tr><th>${action.getText("label.Activity.Name")}</th><th>${action.getText("label.Workitem.State")}</th><th>${action.getText("label.Workitem.AllocatedQuser")}</th><th>${action.getText("label.Workitem.AllocatedQgroup")}</th><th>${action.getText("label.Workitem.CreateDatetime")}</th><th>${action.getText("label.Workitem.EndDatetime")}</th><th></th></tr>
<#list pi.workitems as w>
<tr class="workitem"><td>${((w.activity.node.name)!"")?html}</td><td>${w.state?html}</td><td>${(w.allocatedQuserName!)?html}</td><td>${(w.allocatedQgroupName!)?html}</td><td>${w.createDatetime!}</td><td>${w.endDatetime!}</td>
<td><#if w.state.reallocatable><a href="${request.contextPath}/PIM/Workitem/reallocateEdit?workitemId=${w.id?c}">${action.getText("label.pim.Workitem.reallocate")}</a> </#if><a href="${request.contextPath}/PIM/Workitem/offeredUsers?workitemId=${w.id?c}">${action.getText("label.pim.Workitem.offeredUsers")}</a></td></tr>
</#list>
</table>

<p>
<#if pi.state.active><a href="${request.contextPath}/PIM/ProcessInstanceForm/view?processInstanceId=${pi.id?c}">${action.getText("label.pim.ProcessInstanceForm.edit")}</a> |</#if>
<a href="${request.contextPath}/API/PIM/ProcessInstance/viewXml?processInstanceId=${pi.id?c}">${action.getText("label.pim.ProcessInstance.xml")}</a> |
<a href="${request.contextPath}/PIM/ProcessInstance/listView?processModelInfoId=${pi.processModelInfo.id?c}">${action.getText("menu.pim.ProcessInstance")}</a>
</p>
<#if pi.state.active>
<form method="post" action="${request.contextPath}/PIM/ProcessInstance/stop"><input type="hidden" name="processInstanceId" value="${pi.id?c}">
<input type="submit" value="${action.getText("label.pim.ProcessInstance.stop")}" onclick="return confirm('${action.getText("message.pim.ProcessInstance.stop.confirm")?js_string?html}')"></form>
</#if>
<form method="post" action="${request.contextPath}/PIM/ProcessInstance/delete"><input type="hidden" name="processInstanceId" value="${pi.id?c}">
<input type="submit" value="${action.getText("label.pim.ProcessInstance.delete")}" onclick="return confirm('${action.getText("message.pim.ProcessInstance.delete.confirm")?js_string?html}')"></form>
</@l.page>
