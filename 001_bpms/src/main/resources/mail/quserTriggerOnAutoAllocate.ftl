Subject: [${(workitem.processInstance.processModelInfo.name)!}] ${triggerType!}: ${(workitem.activity.node.name)!}

${(quser.name)!},

A task has been allocated to you.

Process: ${(workitem.processInstance.processModelInfo.name)!}
Title: ${(workitem.processInstance.title)!}
Task: ${(workitem.activity.node.name)!}
<#list dataInstances as data>
${(data.processDataDefinition.name)!}: ${(data.valueForMail)!}
</#list>

${contextPath!}/PE/Workitem/list
