<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.pmm.ProcessModelVersion.stop")>
<p>${action.getText("message.pmm.ProcessModel.stop.confirm", [action.processModel.processModelInfo.name, action.processInstances?size])}</p>
<table id="processInstances">
<tr><th>${action.getText("label.ProcessInstance.Id")}</th><th>${action.getText("label.ProcessInstance.Title")}</th><th>${action.getText("label.ProcessInstance.StartDatetime")}</th></tr>
<#list action.processInstances as pi>
<tr><td>${pi.id?c}</td><td>${(pi.title!)?html}</td><td>${pi.startDatetime!}</td></tr>
</#list>
</table>
<form method="post" action="${base}/PMM/ProcessModelVersion/stop">
<input type="hidden" name="processModelId" value="${action.processModelId?c}">
<p><label><input type="radio" name="stopProcessInstance" value="false" checked> ${action.getText("label.pmm.ProcessModelVersion.stop.modelOnly")}</label><br>
<label><input type="radio" name="stopProcessInstance" value="true"> ${action.getText("label.pmm.ProcessModelVersion.stop.withInstances")}</label></p>
<p><input type="submit" value="${action.getText("label.pmm.ProcessModelVersion.stop")}"></p>
</form>
<p><a href="${base}/PMM/ProcessModel/view?processModelId=${action.processModelId?c}">${action.getText("label.pmm.back")}</a></p>
</@l.page>
