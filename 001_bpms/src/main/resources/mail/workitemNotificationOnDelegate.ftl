Subject: Tasks delegated to you by ${(from.name)!}

${(to.name)!},

${(from.name)!} has delegated these tasks to you:
<#list workitems as workitem>
- [${(workitem.processInstance.processModelInfo.name)!}] ${(workitem.processInstance.title)!}: ${(workitem.activity.node.name)!}
</#list>

${contextPath!}/PE/Workitem/list
