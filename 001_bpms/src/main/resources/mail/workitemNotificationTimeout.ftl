Subject: [${(workitem.processInstance.processModelInfo.name)!}] ${triggerType!}: ${(workitem.processInstance.title)!}

<#if timeBefore < 0>
The time limit of this task has passed or is near.
<#else>
The time limit of this task is in ${timeBefore} minutes.
</#if>

Process: ${(workitem.processInstance.processModelInfo.name)!}
Title: ${(workitem.processInstance.title)!}
Task: ${(workitem.activity.node.name)!}
Time limit: ${(workitem.timeLimitDatetime)!}
