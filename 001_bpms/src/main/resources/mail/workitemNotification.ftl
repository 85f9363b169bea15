Subject: [${(workitem.processInstance.processModelInfo.name)!}] ${triggerType!}: ${(workitem.processInstance.title)!}

${triggerType!}

Process: ${(workitem.processInstance.processModelInfo.name)!}
Title: ${(workitem.processInstance.title)!}
<#if workitem.activity??>
Task: ${(workitem.activity.node.name)!}
<#else>
Event: ${(workitem.event.node.name)!}
</#if>
