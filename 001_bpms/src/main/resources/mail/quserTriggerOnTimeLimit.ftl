Subject: [${(workitem.processInstance.processModelInfo.name)!}] ${triggerType!}: ${(workitem.activity.node.name)!}

${(quser.name)!},

<#if toDeadline < 0>
The time limit of this task has passed.
<#else>
The time limit of this task is in ${(toDeadline / 60000)?int} minutes.
</#if>

Process: ${(workitem.processInstance.processModelInfo.name)!}
Title: ${(workitem.processInstance.title)!}
Task: ${(workitem.activity.node.name)!}
<#list dataInstances as data>
${(data.processDataDefinition.name)!}: ${(data.valueForMail)!}
</#list>

${contextPath!}/PE/Workitem/list
