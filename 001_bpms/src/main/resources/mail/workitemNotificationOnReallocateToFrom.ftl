Subject: Your tasks were reallocated to ${(to.name)!}

These tasks of yours have been reallocated to ${(to.name)!}<#if processManager??> by ${processManager.name}</#if>:
<#list workitems as workitem>
- [${(workitem.processInstance.processModelInfo.name)!}] ${(workitem.processInstance.title)!}: ${(workitem.activity.node.name)!}
</#list>

${contextPath!}/PE/Workitem/list
